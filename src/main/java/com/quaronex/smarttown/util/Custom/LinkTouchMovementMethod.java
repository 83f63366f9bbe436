/*
 * Tracks the span under the finger from ACTION_DOWN to ACTION_UP or ACTION_CANCEL. On down it
 * finds the CustomClickableSpan at the touch offset, marks it pressed and selects its text; on up
 * or cancel it clears both. Every event is then passed on to LinkMovementMethod.
 */
package com.quaronex.smarttown.util.Custom;

import android.text.Selection;
import android.text.Spannable;
import android.text.method.LinkMovementMethod;
import android.view.MotionEvent;
import android.widget.TextView;

/**
 * LinkMovementMethod that shows a CustomClickableSpan as pressed while a finger is down on it.
 * The click itself is still dispatched by LinkMovementMethod on ACTION_UP.
 */
public class LinkTouchMovementMethod extends LinkMovementMethod {

    /**
     * Span pressed by the current gesture; null between gestures, and one instance tracks one
     * touch at a time.
     */
    private CustomClickableSpan mPressedSpan;

    @Override
    public boolean onTouchEvent(TextView textView, Spannable spannable, MotionEvent event) {
        int action = event.getAction();
        if (action == MotionEvent.ACTION_DOWN) {
            mPressedSpan = getPressedSpan(textView, spannable, event);
            if (mPressedSpan != null) {
                mPressedSpan.setPressed(true);
                Selection.setSelection(spannable, spannable.getSpanStart(mPressedSpan),
                        spannable.getSpanEnd(mPressedSpan));
            }
        } else if (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL) {
            if (mPressedSpan != null) {
                mPressedSpan.setPressed(false);
                mPressedSpan = null;
            }
            Selection.removeSelection(spannable);
        }
        // ACTION_CANCEL is not a click; LinkMovementMethod only clicks on ACTION_UP.
        return super.onTouchEvent(textView, spannable, event);
    }

    private CustomClickableSpan getPressedSpan(TextView textView, Spannable spannable, MotionEvent event) {
        // Converts view coordinates to layout coordinates, e.g. a touch at x 40 with left padding
        // 16 and scroll 0 is layout x 24.
        int x = (int) event.getX() - textView.getTotalPaddingLeft() + textView.getScrollX();
        int y = (int) event.getY() - textView.getTotalPaddingTop() + textView.getScrollY();
        if (textView.getLayout() == null) {
            return null;
        }
        int line = textView.getLayout().getLineForVertical(y);
        int offset = textView.getLayout().getOffsetForHorizontal(line, x);
        CustomClickableSpan[] spans = spannable.getSpans(offset, offset, CustomClickableSpan.class);
        // Where spans overlap at the offset, the first one returned is used.
        return spans.length > 0 ? spans[0] : null;
    }
}
