/*
 * Attaches the back-to-home button of the success screen to the activity's handler through a click
 * listener that drops repeat taps. No fields are bound, so reset has nothing to clear.
 */
package com.quaronex.smarttown.viewactivity.mainscreen.adddevice.qrcode;

import android.view.View;

import butterknife.ButterKnife;
import butterknife.internal.DebouncingOnClickListener;

import com.quaronex.smarttown.R;

public class AddDeviceSuccessfulActivity$$ViewInjector<T extends AddDeviceSuccessfulActivity> implements ButterKnife.Injector<T> {
    @Override public void inject(final ButterKnife.Finder finder, final T target, Object source) {
        View view;
        view = finder.findRequiredView(source, R.id.btnBackToHome, "method 'onClickBackToHomeBtn'");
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
      }
    }
