package github.chenupt.multiplemodel.viewpager;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;

import github.chenupt.multiplemodel.ItemEntity;

/**
 * Stand-in for the multiple-model library, which no registry serves: makes each entity's fragment
 * and hands it the entity's content as the argument ARG_CONTENT.
 */
public class ModelPagerAdapter extends FragmentPagerAdapter {

    public static final String ARG_CONTENT = "content";

    private final PagerManager pagerManager;

    public ModelPagerAdapter(FragmentManager fm, PagerManager pagerManager) {
        super(fm);
        this.pagerManager = pagerManager;
    }

    @Override
    public Fragment getItem(int position) {
        ItemEntity entity = pagerManager.getEntities().get(position);
        try {
            Fragment fragment = entity.getModelView().newInstance();
            Bundle arguments = new Bundle();
            arguments.putSerializable(ARG_CONTENT, entity.getContent());
            fragment.setArguments(arguments);
            return fragment;
        } catch (InstantiationException | IllegalAccessException e) {
            throw new IllegalStateException(e);
        }
    }

    @Override
    public int getCount() {
        return pagerManager.getEntities().size();
    }

    @Override
    public CharSequence getPageTitle(int position) {
        return position < pagerManager.getTitles().length ? pagerManager.getTitles()[position] : null;
    }
}
