/*
 * Holds three colours fixed at construction and one mutable pressed flag. updateDrawState reads
 * that flag each time the text is drawn, so a call to setPressed shows only at the next redraw of
 * the span.
 */
package com.quaronex.smarttown.util.Custom;

import android.text.TextPaint;
import android.text.style.ClickableSpan;

/**
 * Clickable span without underline that shows a pressed text and background colour while
 * LinkTouchMovementMethod marks it pressed. Subclasses supply onClick(View).
 */
public abstract class CustomClickableSpan extends ClickableSpan {

    private final int mNormalTextColor;
    private final int mPressedTextColor;
    private final int mPressedBackgroundColor;
    private boolean mIsPressed;

    public CustomClickableSpan(int normalTextColor, int pressedTextColor, int pressedBackgroundColor) {
        mNormalTextColor = normalTextColor;
        mPressedTextColor = pressedTextColor;
        mPressedBackgroundColor = pressedBackgroundColor;
    }

    public void setPressed(boolean isPressed) {
        mIsPressed = isPressed;
    }

    @Override
    public void updateDrawState(TextPaint ds) {
        super.updateDrawState(ds);
        ds.setColor(mIsPressed ? mPressedTextColor : mNormalTextColor);
        // A bgColor of 0 paints no background, so a released span shows only the normal text
        // colour.
        ds.bgColor = mIsPressed ? mPressedBackgroundColor : 0;
        ds.setUnderlineText(false);
    }
}
