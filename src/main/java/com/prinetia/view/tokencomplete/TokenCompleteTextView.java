/*
 * Keeps tokens as spans over runs of ", " in the field's own text. addObject inserts that run and
 * attaches a TokenSpan that measures and draws the subclass's view, getObjects reads the spans
 * back sorted by position, and the span watcher tells the listener when one is removed. Typed text
 * is split at commas and white space by the tokenizer. A picked suggestion passes through
 * convertSelectionToString and then replaceText, which swaps the typed fragment for a token. The
 * duplicate, limit, best-guess, collapse and tap-style settings are plain fields, read only when
 * they are used.
 */
package com.prinetia.view.tokencomplete;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.text.Editable;
import android.text.Layout;
import android.text.SpanWatcher;
import android.text.Spannable;
import android.text.Spanned;
import android.text.style.ReplacementSpan;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.MultiAutoCompleteTextView;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;

/**
 * A text field that turns entries into tokens. Each token stands in the text as ", ", which a span
 * draws as the view the subclass makes for it, so deleting that text removes the token.
 * A suggestion picked from the drop-down becomes a token too.
 */
public abstract class TokenCompleteTextView<T> extends MultiAutoCompleteTextView {

    public enum TokenClickStyle {
        None,
        SelectDeselect
    }

    public interface TokenListener {
        void onTokenAdded(Object token);

        void onTokenRemoved(Object token);

        void onClearTokens();
    }

    /**
     * Every token covers exactly these two characters, so the n-th token, counting from 0, starts
     * at offset 2n when the tokens lead the text.
     */
    private static final String TOKEN_TEXT = ", ";

    private TokenListener listener;
    private TokenClickStyle tokenClickStyle = TokenClickStyle.None;
    private boolean allowDuplicates = true;
    private boolean performBestGuess = true;
    private boolean allowCollapse = true;
    /**
     * Any negative value means no limit.
     */
    private int tokenLimit = -1;
    /**
     * Set in convertSelectionToString, then read and cleared in replaceText.
     */
    private Object selectedSuggestion;

    /**
     * A token of typed text runs between separators: ',' or white space.
     */
    private final Tokenizer tokenizer = new Tokenizer() {
        @Override
        public int findTokenStart(CharSequence text, int cursor) {
            int start = cursor;
            // Walks back to just after the nearest separator. For "ab,cd" with the cursor at 5, it
            // stops at 3.
            while (start > 0 && !isSeparator(text.charAt(start - 1))) {
                start--;
            }
            return start;
        }

        @Override
        public int findTokenEnd(CharSequence text, int cursor) {
            int end = cursor;
            // Walks forward to the next separator or to the end of the text.
            while (end < text.length() && !isSeparator(text.charAt(end))) {
                end++;
            }
            return end;
        }

        @Override
        public CharSequence terminateToken(CharSequence text) {
            // Appends nothing, because a finished entry becomes a span rather than text followed
            // by a separator.
            return text;
        }
    };

    public TokenCompleteTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setTokenizer(tokenizer);
        // The watcher covers the whole text and is inclusive at both ends, so it stays attached as
        // text is inserted and sees every token span that is removed.
        getText().setSpan(new TokenSpanWatcher(), 0, getText().length(), Spanned.SPAN_INCLUSIVE_INCLUSIVE);
    }

    private static boolean isSeparator(char c) {
        return c == ',' || Character.isWhitespace(c);
    }

    /**
     * The view that shows a token.
     */
    protected abstract View getViewForObject(T object);

    /**
     * The token for a suggestion picked from the drop-down.
     */
    protected abstract T defaultObject(String completionText);

    public void allowDuplicates(boolean allow) {
        allowDuplicates = allow;
    }

    public void setTokenLimit(int tokenLimit) {
        this.tokenLimit = tokenLimit;
    }

    /**
     * Whether Enter on an open drop-down with nothing selected picks its first suggestion.
     */
    public void performBestGuess(boolean guess) {
        performBestGuess = guess;
    }

    public void setTokenListener(TokenListener listener) {
        this.listener = listener;
    }

    public void setTokenClickStyle(TokenClickStyle style) {
        tokenClickStyle = style;
    }

    /**
     * Whether the field shrinks to one line when it loses focus.
     */
    public void allowCollapse(boolean allow) {
        allowCollapse = allow;
    }

    /**
     * The tokens in the order they stand in the text.
     */
    public List<T> getObjects() {
        List<T> objects = new ArrayList<>();
        for (TokenSpan span : getTokenSpans()) {
            objects.add(span.token);
        }
        return objects;
    }

    /**
     * Adds the token after the tokens already there, unless it is a refused duplicate or the limit
     * is reached.
     */
    public void addObject(T object) {
        TokenSpan[] spans = getTokenSpans();
        // contains compares with equals. With tokenLimit 2 and two tokens already present, the new
        // token is dropped silently and the listener is not called.
        if ((!allowDuplicates && getObjects().contains(object)) || (tokenLimit >= 0 && spans.length >= tokenLimit)) {
            return;
        }
        Editable text = getText();
        // Inserts right after the last token, so tokens stay together at the front and any typed
        // fragment stays behind them. With tokens at 0–2 and 2–4, the new one goes in at 4.
        int at = spans.length == 0 ? 0 : text.getSpanEnd(spans[spans.length - 1]);
        text.insert(at, TOKEN_TEXT);
        // Exclusive at both ends, so characters typed next to a token never join its span.
        text.setSpan(new TokenSpan(object), at, at + TOKEN_TEXT.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        if (listener != null) {
            listener.onTokenAdded(object);
        }
    }

    public void removeText(int start, int end) {
        // A token span whose whole range is deleted is dropped from the text, and the watcher then
        // reports it to the listener.
        getText().delete(start, end);
    }

    public List<T> getSelectedTokens() {
        List<T> selected = new ArrayList<>();
        for (TokenSpan span : getTokenSpans()) {
            if (span.view.isSelected()) {
                selected.add(span.token);
            }
        }
        return selected;
    }

    public void removeSelectedTokens() {
        Editable text = getText();
        for (TokenSpan span : getTokenSpans()) {
            if (span.view.isSelected()) {
                // Positions are read at deletion time for each span, since every earlier deletion
                // shifts the spans after it.
                text.delete(text.getSpanStart(span), text.getSpanEnd(span));
            }
        }
    }

    private TokenSpan[] getTokenSpans() {
        final Editable text = getText();
        TokenSpan[] spans = text.getSpans(0, text.length(), TokenSpan.class);
        Arrays.sort(spans, new Comparator<TokenSpan>() {
            @Override
            public int compare(TokenSpan lhs, TokenSpan rhs) {
                // getSpans gives no position order, so the spans are sorted by start offset and
                // results follow the text.
                return text.getSpanStart(lhs) - text.getSpanStart(rhs);
            }
        });
        return spans;
    }

    @Override
    protected CharSequence convertSelectionToString(Object selectedItem) {
        // Keeps the raw item, because replaceText receives only its string form.
        selectedSuggestion = selectedItem;
        return super.convertSelectionToString(selectedItem);
    }

    /**
     * The text typed for the suggestion gives way to the suggestion's token.
     */
    @Override
    protected void replaceText(CharSequence text) {
        Editable editable = getText();
        int end = getSelectionEnd();
        // Deletes the fragment typed since the last separator. For ", su" with the cursor at 4,
        // the walk stops after the space at 1, so offsets 2 to 4 are removed.
        int start = tokenizer.findTokenStart(editable, end);
        editable.delete(start, end);
        // Without a remembered item, the completion text itself becomes the token.
        addObject(defaultObject(selectedSuggestion != null ? selectedSuggestion.toString() : text.toString()));
        selectedSuggestion = null;
    }

    @Override
    public void performCompletion() {
        if (performBestGuess && isPopupShowing() && getListSelection() < 0 && getAdapter() != null
                && getAdapter().getCount() > 0) {
            // Selecting row 0 makes the base completion take the first suggestion instead of doing
            // nothing.
            setListSelection(0);
        }
        super.performCompletion();
    }

    @Override
    protected void onFocusChanged(boolean focused, int direction, Rect previouslyFocusedRect) {
        super.onFocusChanged(focused, direction, previouslyFocusedRect);
        if (allowCollapse && !focused) {
            // Only shrinks the field when focus is lost and collapsing is allowed.
            setMaxLines(1);
        }
    }

    /**
     * With SelectDeselect a tap on a token selects it, and a tap on a selected token deselects it.
     */
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        Layout layout = getLayout();
        if (tokenClickStyle == TokenClickStyle.SelectDeselect && event.getAction() == MotionEvent.ACTION_UP
                && layout != null) {
            // Turns the touch position into layout coordinates by removing the padding and adding
            // the scroll offset.
            float x = event.getX() - getTotalPaddingLeft() + getScrollX();
            int line = layout.getLineForVertical((int) (event.getY() - getTotalPaddingTop() + getScrollY()));
            int offset = layout.getOffsetForHorizontal(line, x);
            // getOffsetForHorizontal gives the nearest character boundary, which may be the one
            // after the tapped character, so the offset steps back when the tap lies left of that
            // boundary.
            if (x < layout.getPrimaryHorizontal(offset)) {
                offset--;
            }
            // Looks only at the one character under the tap; a tap on plain text finds no span and
            // falls through to normal editing.
            TokenSpan[] tapped = getText().getSpans(offset, offset + 1, TokenSpan.class);
            if (tapped.length > 0) {
                tapped[0].view.setSelected(!tapped[0].view.isSelected());
                invalidate();
                // Consuming the event keeps the base view from moving the cursor or opening the
                // keyboard for a token tap.
                return true;
            }
        }
        return super.onTouchEvent(event);
    }

    /**
     * Draws a token's view in place of its text.
     */
    private class TokenSpan extends ReplacementSpan {
        private final T token;
        private final View view;

        TokenSpan(T token) {
            this.token = token;
            // The view is made once per span and kept, so the selection state set on it survives
            // redraws.
            this.view = getViewForObject(token);
        }

        @Override
        public int getSize(Paint paint, CharSequence text, int start, int end, Paint.FontMetricsInt fm) {
            // Before the first layout the width is 0, so the view is capped at a very large width;
            // shifting by 2 keeps that value within the size bits of a measure spec.
            int maxWidth = getWidth() - getTotalPaddingLeft() - getTotalPaddingRight();
            view.measure(MeasureSpec.makeMeasureSpec(maxWidth > 0 ? maxWidth : Integer.MAX_VALUE >> 2, MeasureSpec.AT_MOST),
                    MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
            // Laid out at its measured size so that draw renders it at full size.
            view.layout(0, 0, view.getMeasuredWidth(), view.getMeasuredHeight());
            if (fm != null) {
                Paint.FontMetricsInt metrics = paint.getFontMetricsInt();
                // Grows the line upward by however much the view is taller than the font. With
                // ascent -30 and descent 8 the font spans 38; a 50 px view gives extra 12, so
                // ascent becomes -42.
                int extra = view.getMeasuredHeight() - (metrics.descent - metrics.ascent);
                fm.ascent = metrics.ascent - Math.max(0, extra);
                fm.descent = metrics.descent;
                fm.top = fm.ascent;
                fm.bottom = fm.descent;
            }
            return view.getMeasuredWidth();
        }

        @Override
        public void draw(Canvas canvas, CharSequence text, int start, int end, float x, int top, int y, int bottom, Paint paint) {
            canvas.save();
            // Aligns the view's bottom with the bottom of the line.
            canvas.translate(x, bottom - view.getMeasuredHeight());
            view.draw(canvas);
            canvas.restore();
        }
    }

    /**
     * Tells the listener of a token whose text left the field.
     */
    private class TokenSpanWatcher implements SpanWatcher {
        @Override
        public void onSpanAdded(Spannable text, Object what, int start, int end) {
        }

        @Override
        public void onSpanRemoved(Spannable text, Object what, int start, int end) {
            // Other spans in the text, such as the selection, are ignored.
            if (what instanceof TokenCompleteTextView.TokenSpan) {
                if (listener != null) {
                    listener.onTokenRemoved(((TokenSpan) what).token);
                }
            }
        }

        @Override
        public void onSpanChanged(Spannable text, Object what, int ostart, int oend, int nstart, int nend) {
        }
    }
}
