/*
 * Binds SettingActivity's title-bar back button and settings list from the layout. It also routes
 * debounced clicks on that button to onClickBackBtn, and reset() clears both fields again.
 */
package com.quaronex.smarttown.viewactivity.mainscreen.mainentry.other;

import android.view.View;
import android.widget.Button;
import android.widget.ListView;

import butterknife.ButterKnife;
import butterknife.internal.DebouncingOnClickListener;

import com.quaronex.smarttown.R;

public class SettingActivity$$ViewInjector<T extends SettingActivity> implements ButterKnife.Injector<T> {
  @Override public void inject(final ButterKnife.Finder finder, final T target, Object source) {
    View view;
    // The required lookup fails if the id is absent from the layout. The quoted text names the
    // field and method in that error message.
    view = finder.findRequiredView(source, R.id.btn_title_left, "field 'btnLeft' and method 'onClickBackBtn'");
    target.btnLeft = finder.castView(view, R.id.btn_title_left, "field 'btnLeft'");
    view.setOnClickListener(
      new DebouncingOnClickListener() {
        @Override public void doClick(
          View p0
        ) {
          target.onClickBackBtn();
        }
      });
    view = finder.findRequiredView(source, R.id.lvSettingItem, "field 'lvSettingItem'");
    target.lvSettingItem = finder.castView(view, R.id.lvSettingItem, "field 'lvSettingItem'");
  }

  /**
   * Nulling the fields drops the references to the views so they can be released.
   */
  @Override public void reset(T target) {
    target.btnLeft = null;
    target.lvSettingItem = null;
  }
}
