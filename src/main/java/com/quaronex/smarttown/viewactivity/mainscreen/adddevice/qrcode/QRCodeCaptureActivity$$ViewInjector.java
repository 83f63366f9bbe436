/*
 * Wires QRCodeCaptureActivity's title bar back button: inject fails if btn_title_left is missing,
 * stores it in btnLeft and sends clicks to onClickBackBtn; reset clears the field again.
 */
package com.quaronex.smarttown.viewactivity.mainscreen.adddevice.qrcode;

import android.view.View;
import android.widget.Button;

import butterknife.ButterKnife;
import butterknife.internal.DebouncingOnClickListener;

import com.quaronex.smarttown.R;

public class QRCodeCaptureActivity$$ViewInjector<T extends QRCodeCaptureActivity> implements ButterKnife.Injector<T> {
  @Override public void inject(final ButterKnife.Finder finder, final T target, Object source) {
    View view;
    view = finder.findRequiredView(source, R.id.btn_title_left, "field 'btnLeft' and method 'onClickBackBtn'");
    target.btnLeft = finder.castView(view, R.id.btn_title_left, "field 'btnLeft'");
    // The debouncing listener drops a second click that arrives before the first one is handled.
    view.setOnClickListener(
      new DebouncingOnClickListener() {
        @Override public void doClick(
          android.view.View p0
        ) {
          target.onClickBackBtn();
        }
      });
  }

  @Override public void reset(T target) {
    target.btnLeft = null;
  }
}
