/*
 * TextView whose background switches between a selected drawable and a default drawable each time
 * its selection state is set.
 */
package com.prinetia.view;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.TextView;

import com.prinetia.R;

public class EditTagTokenLayout extends TextView {

    public EditTagTokenLayout(Context context) {
        super(context);
    }

    public EditTagTokenLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public void setSelected(boolean selected) {
        super.setSelected(selected);

        // A TextView has no children, so findViewById can only return this view itself, which
        // requires it to carry the editableTagToken id; otherwise the lookup gives null.
        EditTagTokenLayout tagToken = (EditTagTokenLayout) findViewById(R.id.editableTagToken);
        if (selected) {
            tagToken.setBackgroundResource(R.drawable.edit_tag_selected);
        } else {
            tagToken.setBackgroundResource(R.drawable.edit_tag_default);
        }
    }
}
