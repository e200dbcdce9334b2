/*
 * Shows a showcase screen with a sample tag name and a formatted post count, and records that the
 * screen has been seen when the user leaves. The button and the back key both end in
 * onBackPressed, which writes the flag and closes the screen without animation.
 */
package com.prinetia;

import android.app.Activity;
import android.content.SharedPreferences;
import android.graphics.Typeface;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.gc.materialdesign.views.ButtonRectangle;
import com.prinetia.util.Utils;

public class ShowcaseSearchActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_search_showcase);

        TextView tagName = (TextView) findViewById(R.id.showcasePopupLayoutName);
        tagName.setText("#selfie");

        Typeface font = Typeface.createFromAsset(getAssets(), "fonts/Roboto-Light.ttf");

        TextView tagNum = (TextView) findViewById(R.id.showcasePopupLayoutCount);
        tagNum.setTypeface(font);

        // The sample count is passed as a string through Utils.splitDecimal before it is
        // displayed.
        tagNum.setText(Utils.splitDecimal("223458810"));

        ButtonRectangle btn = (ButtonRectangle) findViewById(R.id.showcaseButton);
        btn.setText(getResources().getString(R.string.showcase_context_menu_button).toUpperCase());
        btn.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                AppController.getInstance().playClickSoundEffect();
                // Routing the button through onBackPressed means both ways out store the flag.
                ShowcaseSearchActivity.this.onBackPressed();
            }
        });

    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        // The preferences file and its key share one name, and the flag is set to true on every
        // exit.
        SharedPreferences showcasePreferences = getSharedPreferences("showcase_context_menu_v1_shown", MODE_PRIVATE);
        SharedPreferences.Editor editor = showcasePreferences.edit();
        editor.putBoolean("showcase_context_menu_v1_shown", true);
        // apply writes in the background, so closing the screen right after it does not wait on
        // storage.
        editor.apply();

        finish();
        // Zero for both animations removes the closing transition.
        overridePendingTransition(0, 0);
    }
}
