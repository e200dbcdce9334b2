/*
 * Shows a two-page help guide in a swipeable pager with a circle indicator, and closes without an
 * exit animation when the footer button is tapped. Both pages use GuideFragment;
 * getModelPagerManager builds their entries and pairs them with the titles array.
 */
package com.prinetia;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.TextView;

import com.prinetia.fragment.help.GuideFragment;
import com.prinetia.view.CircleIndicator;

import github.chenupt.multiplemodel.ItemEntity;
import github.chenupt.multiplemodel.ItemEntityUtil;
import github.chenupt.multiplemodel.viewpager.ModelPagerAdapter;
import github.chenupt.multiplemodel.viewpager.PagerManager;
import github.chenupt.springindicator.viewpager.ScrollerViewPager;

import java.util.ArrayList;
import java.util.List;

public class HelpActivity extends AppCompatActivity {

    /**
     * There is one title per page, so its length matches the two entries built in
     * getModelPagerManager.
     */
    private final String [] titles = new String[] {"1", "2"};
    ScrollerViewPager viewPager;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_help);

        viewPager = (ScrollerViewPager) findViewById(R.id.viewpager_help_activity);
        CircleIndicator indicator = (CircleIndicator) findViewById(R.id.indicator_help_activity);

        ModelPagerAdapter adapter = new ModelPagerAdapter(getSupportFragmentManager(), getModelPagerManager());
        viewPager.setAdapter(adapter);
        viewPager.fixScrollSpeed();

        indicator.setViewPager(viewPager);

        TextView closeBtn = (TextView) findViewById(R.id.help_footer_close_btn);

        closeBtn.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                AppController.getInstance().playClickSoundEffect();
                finish();
                // Passing 0 for both animations turns off the closing transition.
                overridePendingTransition(0, 0);
            }
        });

    }

    private PagerManager getModelPagerManager(){
        List<ItemEntity> fragmentList = new ArrayList<>();
        // Each entry gets its own id and the same GuideFragment class, and attach appends it to
        // fragmentList in page order.
        ItemEntityUtil.create(1).setModelView(GuideFragment.class).attach(fragmentList);
        ItemEntityUtil.create(2).setModelView(GuideFragment.class).attach(fragmentList);
        return PagerManager.begin().addFragments(fragmentList).setTitles(titles);

    }

}
