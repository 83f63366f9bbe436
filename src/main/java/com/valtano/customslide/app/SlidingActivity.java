/*
 * Sends everything the activity shows into a SlidingMenu: content views go into its above
 * container and menu views into its behind container. The SlidingMenu is created on first use by
 * getSlidingMenu and becomes the window's root view, and onCreate makes sure this happens early.
 * Each setter replaces what its container held before. toggle, showMenu and showContent pass
 * straight to the SlidingMenu.
 */
package com.valtano.customslide.app;

import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.view.ViewGroup;

import com.valtano.customslide.SlidingMenu;

/**
 * A FragmentActivity whose content sits above a menu view. setContentView fills the content;
 * setBehindContentView fills the menu.
 */
public class SlidingActivity extends FragmentActivity implements SlidingActivityBase {

    private SlidingMenu slidingMenu;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getSlidingMenu();
    }

    @Override
    public SlidingMenu getSlidingMenu() {
        if (slidingMenu == null) {
            slidingMenu = new SlidingMenu(this);
            // The super call is needed: calling this class's own setContentView here would put the
            // SlidingMenu inside its own content container.
            super.setContentView(slidingMenu);
        }
        return slidingMenu;
    }

    @Override
    public void setContentView(int layoutResID) {
        ViewGroup content = getSlidingMenu().getContent();
        // Clearing first makes a second call replace the earlier content instead of stacking on
        // top of it.
        content.removeAllViews();
        // With attachToRoot true, the inflated layout's root gets FrameLayout parameters from its
        // XML and is added to the container.
        getLayoutInflater().inflate(layoutResID, content, true);
    }

    @Override
    public void setContentView(View view) {
        // A view passed without parameters fills the whole content area.
        setContentView(view, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT));
    }

    @Override
    public void setContentView(View view, ViewGroup.LayoutParams params) {
        ViewGroup content = getSlidingMenu().getContent();
        content.removeAllViews();
        content.addView(view, params);
    }

    @Override
    public void setBehindContentView(View view, ViewGroup.LayoutParams layoutParams) {
        ViewGroup menu = getSlidingMenu().getMenu();
        menu.removeAllViews();
        menu.addView(view, layoutParams);
    }

    @Override
    public void setBehindContentView(View view) {
        setBehindContentView(view, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT));
    }

    @Override
    public void setBehindContentView(int resId) {
        ViewGroup menu = getSlidingMenu().getMenu();
        menu.removeAllViews();
        getLayoutInflater().inflate(resId, menu, true);
    }

    @Override
    public void toggle() {
        getSlidingMenu().toggle();
    }

    @Override
    public void showMenu() {
        getSlidingMenu().showMenu();
    }

    /** There is a single menu here, so the secondary one is the same. */
    @Override
    public void showSecondaryMenu() {
        getSlidingMenu().showMenu();
    }

    @Override
    public void showContent() {
        getSlidingMenu().showContent();
    }

    /** The action bar stays with the window; nothing to do. */
    @Override
    public void setSlidingActionBarEnabled(boolean enabled) {
    }
}
