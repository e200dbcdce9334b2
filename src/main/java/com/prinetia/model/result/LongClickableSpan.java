/*
 * Clickable span that also requires subclasses to handle a long click.
 */
package com.prinetia.model.result;

import android.text.style.ClickableSpan;
import android.view.View;

public abstract class LongClickableSpan extends ClickableSpan {
    public abstract void onLongClick(View widget);
}
