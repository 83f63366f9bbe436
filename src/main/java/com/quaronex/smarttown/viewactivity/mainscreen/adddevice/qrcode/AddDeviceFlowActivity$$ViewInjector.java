/*
 * Binds AddDeviceFlowActivity's title-bar left button to btnLeft and its loading ImageView to
 * ivLoading. The single lookup of btn_title_left fills the field and also carries the listener
 * that calls onClickBackBtn.
 */
package com.quaronex.smarttown.viewactivity.mainscreen.adddevice.qrcode;

import android.view.View;
import android.widget.Button;
import android.widget.ImageView;

import butterknife.ButterKnife;
import butterknife.internal.DebouncingOnClickListener;

import com.quaronex.smarttown.R;

public class AddDeviceFlowActivity$$ViewInjector<T extends com.quaronex.smarttown.viewactivity.mainscreen.adddevice.qrcode.AddDeviceFlowActivity> implements ButterKnife.Injector<T> {
  @Override public void inject(final ButterKnife.Finder finder, final T target, Object source) {
    View view;
    view = finder.findRequiredView(source, R.id.btn_title_left, "field 'btnLeft' and method 'onClickBackBtn'");
    target.btnLeft = (Button) finder.castView(view, R.id.btn_title_left, "field 'btnLeft'");
    view.setOnClickListener(
      new DebouncingOnClickListener() {
        @Override public void doClick(
          View p0
        ) {
          target.onClickBackBtn();
        }
      });
    view = finder.findRequiredView(source, R.id.ivLoading, "field 'ivLoading'");
    target.ivLoading = (ImageView) finder.castView(view, R.id.ivLoading, "field 'ivLoading'");
  }

  /**
   * Only the fields are cleared; the listener set in inject stays on the button.
   */
  @Override public void reset(T target) {
    target.btnLeft = null;
    target.ivLoading = null;
  }
}
