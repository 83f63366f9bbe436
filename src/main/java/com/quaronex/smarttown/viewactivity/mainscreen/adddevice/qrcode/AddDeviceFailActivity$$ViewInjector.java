/*
 * Binds AddDeviceFailActivity's views through ButterKnife's Finder. inject looks up both views by
 * id, stores the message TextView in messageTxt, and routes clicks on the back-to-home button to
 * onClickBackToHomeBtn. reset clears only the field; the click listener stays on the view.
 */
package com.quaronex.smarttown.viewactivity.mainscreen.adddevice.qrcode;

import android.view.View;
import android.widget.TextView;

import butterknife.ButterKnife;
import butterknife.internal.DebouncingOnClickListener;

import com.quaronex.smarttown.R;

public class AddDeviceFailActivity$$ViewInjector<T extends com.quaronex.smarttown.viewactivity.mainscreen.adddevice.qrcode.AddDeviceFailActivity> implements ButterKnife.Injector<T> {
  @Override public void inject(final ButterKnife.Finder finder, final T target, Object source) {
    View view;
    view = finder.findRequiredView(source, R.id.tvSetupFailMsg, "field 'messageTxt'");
    target.messageTxt = (TextView) finder.castView(view, R.id.tvSetupFailMsg, "field 'messageTxt'");
    view = finder.findRequiredView(source, R.id.btnBackToHome, "method 'onClickBackToHomeBtn'");
    // DebouncingOnClickListener drops rapid repeat taps, so one tap leads to a single navigation
    // to the menu.
    view.setOnClickListener(
      new DebouncingOnClickListener() {
        @Override public void doClick(
          View p0
        ) {
          target.onClickBackToHomeBtn();
        }
      });
  }

  @Override public void reset(T target) {
    target.messageTxt = null;
  }
}
