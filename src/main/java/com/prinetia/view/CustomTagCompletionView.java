/*
 * Makes a token field for plain string tags. Each token inflates the edit_tag_token layout with
 * the tag as its text, and a picked suggestion's text becomes the token unchanged.
 */
package com.prinetia.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;

import com.prinetia.R;
import com.prinetia.view.tokencomplete.TokenCompleteTextView;

/**
 * Tag tokens, each shown as an EditTagTokenLayout.
 */
public class CustomTagCompletionView extends TokenCompleteTextView<String> {

    public CustomTagCompletionView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected View getViewForObject(String tag) {
        EditTagTokenLayout token = (EditTagTokenLayout) LayoutInflater.from(getContext())
                .inflate(R.layout.edit_tag_token, null);
        token.setText(tag);
        return token;
    }

    @Override
    protected String defaultObject(String completionText) {
        return completionText;
    }
}
