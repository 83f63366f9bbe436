/*
 * Connects the device-settings screen's views to its activity. inject looks up each required view
 * by id, casts it into the matching activity field, and attaches click listeners that forward to
 * the activity's back, mode and next handlers. reset clears the fields again. inject needs the
 * content view to be set first, and the activity does this by calling setContentView before
 * ButterKnife.inject.
 */
package com.quaronex.smarttown.viewactivity.mainscreen.adddevice.qrcode;

import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.RelativeLayout;
import android.widget.TextView;

import butterknife.ButterKnife;
import butterknife.internal.DebouncingOnClickListener;

import com.quaronex.smarttown.R;

/**
 * The bound type may be the activity or any subclass, because each field and handler is reached
 * through target.
 */
public class AddDeviceSettingActivity$$ViewInjector<T extends AddDeviceSettingActivity> implements ButterKnife.Injector<T> {
    @Override public void inject(final ButterKnife.Finder finder, final T target, Object source) {
        View view;
        // The text argument describes the field and the method bound to this view, and it is used
        // in the error raised when the id is not in the layout. The back button gets both a field
        // and a listener.
        view = finder.findRequiredView(source, R.id.btn_title_left, "field 'btnLeft' and method 'onClickBackBtn'");
        target.btnLeft = finder.castView(view, R.id.btn_title_left, "field 'btnLeft'");
        // The debouncing listener drops a repeat click that arrives before the earlier one has
        // been handled, so one quick double tap runs onClickBackBtn once.
        view.setOnClickListener(
          new DebouncingOnClickListener() {
            @Override public void doClick(
              View p0
            ) {
              target.onClickBackBtn();
            }
          });
        view = finder.findRequiredView(source, R.id.etDeviceName, "field 'etDeviceName'");
        target.etDeviceName = finder.castView(view, R.id.etDeviceName, "field 'etDeviceName'");
        view = finder.findRequiredView(source, R.id.etName, "field 'etName'");
        target.etName = finder.castView(view, R.id.etName, "field 'etName'");
        view = finder.findRequiredView(source, R.id.etAddress, "field 'etAddress'");
        target.etAddress = finder.castView(view, R.id.etAddress, "field 'etAddress'");
        view = finder.findRequiredView(source, R.id.etPhone, "field 'etPhone'");
        target.etPhone = finder.castView(view, R.id.etPhone, "field 'etPhone'");
        view = finder.findRequiredView(source, R.id.rlActiveTime, "field 'rlActiveTime'");
        target.rlActiveTime = finder.castView(view, R.id.rlActiveTime, "field 'rlActiveTime'");
        // All three mode buttons forward to the same onClick(View). That method tells them apart
        // by view id, so each button must keep its own id.
        view = finder.findRequiredView(source, R.id.btnPIRModel1, "field 'btnPIRModel1' and method 'onClick'");
        target.btnPIRModel1 = finder.castView(view, R.id.btnPIRModel1, "field 'btnPIRModel1'");
        view.setOnClickListener(
          new DebouncingOnClickListener() {
            @Override public void doClick(
              View p0
            ) {
              target.onClick(p0);
            }
          });
        view = finder.findRequiredView(source, R.id.btnPIRModel2, "field 'btnPIRModel2' and method 'onClick'");
        target.btnPIRModel2 = finder.castView(view, R.id.btnPIRModel2, "field 'btnPIRModel2'");
        view.setOnClickListener(
          new DebouncingOnClickListener() {
            @Override public void doClick(
              View p0
            ) {
              target.onClick(p0);
            }
          });
        view = finder.findRequiredView(source, R.id.btnPIRModel3, "field 'btnPIRModel3' and method 'onClick'");
        target.btnPIRModel3 = finder.castView(view, R.id.btnPIRModel3, "field 'btnPIRModel3'");
        view.setOnClickListener(
          new DebouncingOnClickListener() {
            @Override public void doClick(
              View p0
            ) {
              target.onClick(p0);
            }
          });
        view = finder.findRequiredView(source, R.id.layoutSeekBar, "field 'layoutSeekBar'");
        target.layoutSeekBar = finder.castView(view, R.id.layoutSeekBar, "field 'layoutSeekBar'");
        view = finder.findRequiredView(source, R.id.txt_mode_hint, "field 'txtModeHint'");
        target.txtModeHint = finder.castView(view, R.id.txt_mode_hint, "field 'txtModeHint'");
        view = finder.findRequiredView(source, R.id.txt_hours, "field 'txtHours'");
        target.txtHours = finder.castView(view, R.id.txt_hours, "field 'txtHours'");
        // The Next button is bound only to a listener and has no field, so reset does not touch
        // it.
        view = finder.findRequiredView(source, R.id.btnNext, "method 'onClickNextBtn'");
        view.setOnClickListener(
          new DebouncingOnClickListener() {
            @Override public void doClick(
              View p0
            ) {
              target.onClickNextBtn();
            }
          });
      }

      /**
       * Sets every field that inject assigned back to null. The click listeners stay attached to
       * the views themselves.
       */
      @Override public void reset(T target) {
        target.btnLeft = null;
        target.etDeviceName = null;
        target.etName = null;
        target.etAddress = null;
        target.etPhone = null;
        target.rlActiveTime = null;
        target.btnPIRModel1 = null;
        target.btnPIRModel2 = null;
        target.btnPIRModel3 = null;
        target.layoutSeekBar = null;
        target.txtModeHint = null;
        target.txtHours = null;
      }
    }
