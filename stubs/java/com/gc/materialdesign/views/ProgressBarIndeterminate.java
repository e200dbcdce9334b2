package com.gc.materialdesign.views;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ProgressBar;

/**
 * Stand-in for the material design library's indeterminate progress bar, which no registry
 * serves: Android's own indeterminate ProgressBar does the work.
 */
public class ProgressBarIndeterminate extends ProgressBar {

    public ProgressBarIndeterminate(Context context, AttributeSet attrs) {
        super(context, attrs, android.R.attr.progressBarStyleHorizontal);
        setIndeterminate(true);
    }
}
