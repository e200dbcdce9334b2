/*
 * Mirrors a ViewPager's pages as dots. setViewPager rebuilds one plain child view per adapter
 * page, marks the current page and registers a page-change listener. select repaints every dot, so
 * only the current one is dark and in the selected state. The pager's adapter must be set before
 * setViewPager is called.
 */
package com.prinetia.view;

import android.content.Context;
import android.graphics.drawable.GradientDrawable;
import android.support.v4.content.ContextCompat;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.View;
import android.widget.LinearLayout;

import com.prinetia.R;

/**
 * A dot for each page of a ViewPager; the dot of the current page is selected and drawn darker.
 */
public class CircleIndicator extends LinearLayout {

    private static final int DOT_SIZE_DP = 8;

    public CircleIndicator(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setViewPager(ViewPager viewPager) {
        // Clears the old dots so calling this again does not stack a second row.
        removeAllViews();
        // Converts the dot size from dp to pixels. At density 2.0, 8 dp becomes 16 px, and the 8
        // px margins on each side leave a 16 px gap between neighbouring dots.
        int size = (int) (DOT_SIZE_DP * getResources().getDisplayMetrics().density);
        for (int i = 0; i < viewPager.getAdapter().getCount(); i++) {
            View dot = new View(getContext());
            LayoutParams params = new LayoutParams(size, size);
            params.setMargins(size / 2, 0, size / 2, 0);
            addView(dot, params);
        }
        // Marks the page that is already current, since onPageSelected fires only on later
        // changes.
        select(viewPager.getCurrentItem());
        viewPager.addOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
            @Override
            public void onPageSelected(int position) {
                select(position);
            }
        });
    }

    private void select(int position) {
        for (int i = 0; i < getChildCount(); i++) {
            // Each dot gets its own new drawable, because a view's background drawable should not
            // be shared with another view.
            GradientDrawable dot = new GradientDrawable();
            dot.setShape(GradientDrawable.OVAL);
            dot.setColor(ContextCompat.getColor(getContext(), i == position ? R.color.gray_dark : R.color.light_gray));
            getChildAt(i).setBackground(dot);
            // The selected state is set next to the colour, so code and tests can read the current
            // dot without inspecting colours.
            getChildAt(i).setSelected(i == position);
        }
    }
}
