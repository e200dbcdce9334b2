/*
 * Clickable text span for a tag that is drawn in one fixed color with no underline; subclasses
 * supply the click behavior.
 */
package com.prinetia.model;

import android.text.TextPaint;
import android.text.style.ClickableSpan;
import android.view.View;

public abstract class TagSpan extends ClickableSpan {
    private int color;
    private String tag;

    public TagSpan(String tag, int color) {
        this.color = color;
        this.tag = tag;
    }

    public String getTag() {
        // Strips a single leading '#', so "#art" yields "art"; a '#' elsewhere, as in "a#b", is
        // kept.
        return tag.indexOf("#") == 0 ? tag.substring(1, tag.length()) : tag;
    }

    @Override
    public void updateDrawState(TextPaint ds) {
        ds.setUnderlineText(false); // set to false to remove underline
        ds.linkColor = color;
        ds.setColor(color);
    }

    @Override
    public abstract void onClick(View widget);
}
