/*
 * Declares the calls an activity offers for working with its SlidingMenu: setting the behind view
 * from a View, optionally with layout params, or from a resource id, getting the menu, and
 * switching between menus and content.
 */
package com.valtano.customslide.app;

import android.view.View;
import android.view.ViewGroup;

import com.valtano.customslide.SlidingMenu;

public interface SlidingActivityBase {

    void setBehindContentView(View view, ViewGroup.LayoutParams layoutParams);

    void setBehindContentView(View view);

    void setBehindContentView(int resId);

    SlidingMenu getSlidingMenu();

    void toggle();

    void showMenu();

    void showSecondaryMenu();

    void showContent();

    void setSlidingActionBarEnabled(boolean enabled);

}
