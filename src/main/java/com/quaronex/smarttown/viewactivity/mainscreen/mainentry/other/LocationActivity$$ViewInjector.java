/*
 * Binds the views of LocationActivity's layout to its annotated fields and attaches click handlers
 * to four of them; reset undoes the field binding. The activity calls ButterKnife.inject(this)
 * right after setContentView, which runs inject here with the activity as both target and source.
 * After that, every field listed here refers to a view of the current layout, and taps on the
 * drop-down, geofence and two title-bar buttons reach the matching activity methods.
 */
package com.quaronex.smarttown.viewactivity.mainscreen.mainentry.other;

import android.support.percent.PercentRelativeLayout;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import butterknife.ButterKnife;
import butterknife.internal.DebouncingOnClickListener;

import com.quaronex.smarttown.R;

/**
 * Generic over the activity type so the same injector can serve LocationActivity or a subclass of
 * it.
 */
public class LocationActivity$$ViewInjector<T extends com.quaronex.smarttown.viewactivity.mainscreen.mainentry.other.LocationActivity> implements ButterKnife.Injector<T> {
  /**
   * Looks up each view by id, casts it to the field's declared type and stores it on the target.
   * The view local is reused so that a click listener can be set on the found view before the next
   * lookup.
   */
  @Override public void inject(final ButterKnife.Finder finder, final T target, Object source) {
    View view;
    // findRequiredView fails with an error if the id is missing from the layout; the quoted text
    // names the field, and the handler where there is one, in that error message.
    view = finder.findRequiredView(source, R.id.historyLayout, "field 'historyLayout'");
    target.historyLayout = (LinearLayout) finder.castView(view, R.id.historyLayout, "field 'historyLayout'");
    view = finder.findRequiredView(source, R.id.tabLayout, "field 'tabLayout'");
    target.tabLayout = (RelativeLayout) finder.castView(view, R.id.tabLayout, "field 'tabLayout'");
    view = finder.findRequiredView(source, R.id.historyBar, "field 'historyBar'");
    target.historyBar = (RelativeLayout) finder.castView(view, R.id.historyBar, "field 'historyBar'");
    view = finder.findRequiredView(source, R.id.layout_title_bar, "field 'layoutTitleBar'");
    target.layoutTitleBar = (RelativeLayout) finder.castView(view, R.id.layout_title_bar, "field 'layoutTitleBar'");
    // onClickDropDowntBtn is the one bound handler that takes the clicked view, so p0 is passed
    // through; the other three handlers take no arguments.
    view = finder.findRequiredView(source, R.id.btnDropDown, "field 'btnDropDown' and method 'onClickDropDowntBtn'");
    target.btnDropDown = (ImageButton) finder.castView(view, R.id.btnDropDown, "field 'btnDropDown'");
    // DebouncingOnClickListener ignores a second click that arrives before the first has been
    // handled, so a rapid double tap runs the handler once.
    view.setOnClickListener(
      new DebouncingOnClickListener() {
        @Override public void doClick(
          android.view.View p0
        ) {
          target.onClickDropDowntBtn(
            p0
          );
        }
      });
    view = finder.findRequiredView(source, R.id.btnGeofence, "field 'btnGeofence' and method 'onClickGeofenceBtn'");
    target.btnGeofence = (ImageButton) finder.castView(view, R.id.btnGeofence, "field 'btnGeofence'");
    view.setOnClickListener(
      new DebouncingOnClickListener() {
        @Override public void doClick(
          android.view.View p0
        ) {
          // The clicked view is dropped here because onClickGeofenceBtn has no parameters.
          target.onClickGeofenceBtn(
          );
        }
      });
    view = finder.findRequiredView(source, R.id.btn_title_left, "field 'btnTitleLeft' and method 'onClickLeftBtn'");
    target.btnTitleLeft = (Button) finder.castView(view, R.id.btn_title_left, "field 'btnTitleLeft'");
    view.setOnClickListener(
      new DebouncingOnClickListener() {
        @Override public void doClick(
          android.view.View p0
        ) {
          target.onClickLeftBtn(
          );
        }
      });
    view = finder.findRequiredView(source, R.id.btn_title_right, "field 'btnTitleRight' and method 'onClickRightBtn'");
    target.btnTitleRight = (Button) finder.castView(view, R.id.btn_title_right, "field 'btnTitleRight'");
    view.setOnClickListener(
      new DebouncingOnClickListener() {
        @Override public void doClick(
          android.view.View p0
        ) {
          target.onClickRightBtn(
          );
        }
      });
    view = finder.findRequiredView(source, R.id.txt_titlebar, "field 'txtTitlebar'");
    target.txtTitlebar = (TextView) finder.castView(view, R.id.txt_titlebar, "field 'txtTitlebar'");
    view = finder.findRequiredView(source, R.id.ivBattery, "field 'ivBattery'");
    target.ivBattery = (ImageView) finder.castView(view, R.id.ivBattery, "field 'ivBattery'");
    view = finder.findRequiredView(source, R.id.tvBattery, "field 'tvBattery'");
    target.tvBattery = (TextView) finder.castView(view, R.id.tvBattery, "field 'tvBattery'");
    view = finder.findRequiredView(source, R.id.ivLoraSignal, "field 'ivLoraSignal'");
    target.ivLoraSignal = (ImageView) finder.castView(view, R.id.ivLoraSignal, "field 'ivLoraSignal'");
    view = finder.findRequiredView(source, R.id.tvDevName, "field 'tvDevName'");
    target.tvDevName = (TextView) finder.castView(view, R.id.tvDevName, "field 'tvDevName'");
    view = finder.findRequiredView(source, R.id.ivBatteryBg, "field 'ivBatteryBg'");
    target.ivBatteryBg = (ImageView) finder.castView(view, R.id.ivBatteryBg, "field 'ivBatteryBg'");
    view = finder.findRequiredView(source, R.id.layoutHomeSafetyMask, "field 'layoutHomeSafetyMask'");
    target.layoutHomeSafetyMask = (PercentRelativeLayout) finder.castView(view, R.id.layoutHomeSafetyMask, "field 'layoutHomeSafetyMask'");
    view = finder.findRequiredView(source, R.id.ivHomeSafety, "field 'ivHomeSafety'");
    target.ivHomeSafety = (ImageView) finder.castView(view, R.id.ivHomeSafety, "field 'ivHomeSafety'");
  }

  /**
   * Clears the sixteen fields set by inject. The click listeners stay attached to the views
   * themselves.
   */
  @Override public void reset(T target) {
    target.historyLayout = null;
    target.tabLayout = null;
    target.historyBar = null;
    target.layoutTitleBar = null;
    target.btnDropDown = null;
    target.btnGeofence = null;
    target.btnTitleLeft = null;
    target.btnTitleRight = null;
    target.txtTitlebar = null;
    target.ivBattery = null;
    target.tvBattery = null;
    target.ivLoraSignal = null;
    target.tvDevName = null;
    target.ivBatteryBg = null;
    target.layoutHomeSafetyMask = null;
    target.ivHomeSafety = null;
  }
}
