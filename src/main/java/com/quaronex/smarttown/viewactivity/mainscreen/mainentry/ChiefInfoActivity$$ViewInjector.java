/*
 * Wires ChiefInfoActivity's two title bar buttons: each must exist in the layout, is stored in its
 * field and routes clicks through a debouncing listener. btn_title_left goes to onClickBackBtn and
 * btn_title_right goes to onClickSettingBtn; reset clears both fields.
 */
package com.quaronex.smarttown.viewactivity.mainscreen.mainentry;

import android.view.View;
import android.widget.Button;

import butterknife.ButterKnife;
import butterknife.internal.DebouncingOnClickListener;

import com.quaronex.smarttown.R;

public class ChiefInfoActivity$$ViewInjector<T extends ChiefInfoActivity> implements ButterKnife.Injector<T> {
  @Override public void inject(final ButterKnife.Finder finder, final T target, Object source) {
    View view;
    view = finder.findRequiredView(source, R.id.btn_title_left, "field 'btnLeft' and method 'onClickBackBtn'");
    target.btnLeft = finder.castView(view, R.id.btn_title_left, "field 'btnLeft'");
    view.setOnClickListener(
      new DebouncingOnClickListener() {
        @Override public void doClick(
          android.view.View p0
        ) {
          target.onClickBackBtn();
        }
      });
    // The local view variable is reused for the second button; the first listener already holds
    // its own reference.
    view = finder.findRequiredView(source, R.id.btn_title_right, "field 'btnRight' and method 'onClickSettingBtn'");
    target.btnRight = finder.castView(view, R.id.btn_title_right, "field 'btnRight'");
    view.setOnClickListener(
      new DebouncingOnClickListener() {
        @Override public void doClick(
          android.view.View p0
        ) {
          target.onClickSettingBtn();
        }
      });
  }

  @Override public void reset(T target) {
    target.btnLeft = null;
    target.btnRight = null;
  }
}
