/*
 * Builds one help-guide page as a bare ImageView. The page number comes from the fragment
 * arguments under the pager adapter's content key.
 */
package com.prinetia.fragment.help;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.prinetia.R;

import github.chenupt.multiplemodel.viewpager.ModelPagerAdapter;

/**
 * One page of the help guide: the picture of the page number that the pager adapter hands in.
 */
public class GuideFragment extends Fragment {

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The argument must be an Integer; if it is absent, unboxing the null throws.
        int page = (Integer) getArguments().getSerializable(ModelPagerAdapter.ARG_CONTENT);
        ImageView guide = new ImageView(getActivity());
        // Page 1 shows the first picture, and any other number shows the second.
        guide.setImageResource(page == 1 ? R.drawable.help_guide_1 : R.drawable.help_guide_2);
        return guide;
    }
}
