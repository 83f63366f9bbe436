package com.valtano.customslide;

import android.content.Context;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

/**
 * A side menu: a "behind" container under the "above" content. Showing the menu slides the
 * content aside so that the behind view shows; showing the content slides it back.
 */
public class SlidingMenu extends FrameLayout {

    private static final int SLIDE_DURATION_MS = 250;

    private final FrameLayout behindView;
    private final FrameLayout aboveView;

    private int mode;
    private int touchModeAbove;
    private int touchModeBehind;
    private int shadowWidth;
    private int behindOffset;
    private int aboveOffset;
    private boolean menuShowing;

    public SlidingMenu(Context context) {
        super(context);
        behindView = new FrameLayout(context);
        aboveView = new FrameLayout(context);
        addView(behindView, new LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT));
        addView(aboveView, new LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT));
        behindView.setVisibility(View.INVISIBLE);
    }

    /** The container the main content goes into. */
    public FrameLayout getContent() {
        return aboveView;
    }

    /** The container the menu view goes into. */
    public FrameLayout getMenu() {
        return behindView;
    }

    public void setMode(int mode) {
        this.mode = mode;
    }

    public void setTouchModeAbove(int touchModeAbove) {
        this.touchModeAbove = touchModeAbove;
    }

    public void setTouchModeBehind(int touchModeBehind) {
        this.touchModeBehind = touchModeBehind;
    }

    public void setShadowWidth(int shadowWidth) {
        this.shadowWidth = shadowWidth;
    }

    /** The width of content that stays visible when the menu is shown. */
    public void setBehindOffset(int behindOffset) {
        this.behindOffset = behindOffset;
        LayoutParams params = (LayoutParams) behindView.getLayoutParams();
        params.rightMargin = behindOffset;
        behindView.setLayoutParams(params);
    }

    public void setAboveOffset(int aboveOffset) {
        this.aboveOffset = aboveOffset;
    }

    public void toggle() {
        if (menuShowing) {
            showContent();
        } else {
            showMenu();
        }
    }

    public void showMenu() {
        menuShowing = true;
        behindView.setVisibility(View.VISIBLE);
        float slide = Math.max(0, getWidth() - behindOffset);
        aboveView.animate().translationX(slide).setDuration(SLIDE_DURATION_MS);
    }

    public void showContent() {
        menuShowing = false;
        aboveView.animate().translationX(0).setDuration(SLIDE_DURATION_MS)
                .withEndAction(new Runnable() {
                    @Override
                    public void run() {
                        if (!menuShowing) {
                            behindView.setVisibility(View.INVISIBLE);
                        }
                    }
                });
    }

    /** While the menu is shown, a tap on the visible part of the content closes it. */
    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        return menuShowing && ev.getX() >= aboveView.getTranslationX();
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (menuShowing && event.getActionMasked() == MotionEvent.ACTION_UP) {
            showContent();
        }
        return menuShowing || super.onTouchEvent(event);
    }
}
