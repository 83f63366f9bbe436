/*
 * Binds the fourteen views that BaseLocationActivity declares to its fields, and wires five of
 * them, all buttons, to its click handlers. inject finds each id through the Finder, casts the
 * view to the field's declared type and stores it on the target. For the clickable ones it also
 * attaches a DebouncingOnClickListener that forwards the tap to the matching activity method.
 * reset nulls the same fields, so both methods must list exactly the views annotated in the
 * activity.
 */
package com.quaronex.smarttown.viewactivity.customactivity.locationactivity;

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

public class BaseLocationActivity$$ViewInjector<T extends BaseLocationActivity> implements ButterKnife.Injector<T> {

    @Override /** Binds the views and click listeners of the given activity {@code target}. */
        public void inject(ButterKnife.Finder finder, final T target, Object source) {
        View view;
        // findRequiredView fails when the id is absent from source, and the quoted description is
        // what the failure message names; the same view is then cast to the field's type.
        view = finder.findRequiredView(source, R.id.historyLayout, "field 'historyLayout'");
        target.historyLayout = (LinearLayout) finder.castView(view, R.id.historyLayout, "field 'historyLayout'");
        view = finder.findRequiredView(source, R.id.tabLayout, "field 'tabLayout'");
        target.tabLayout = (RelativeLayout) finder.castView(view, R.id.tabLayout, "field 'tabLayout'");
        view = finder.findRequiredView(source, R.id.historyBar, "field 'historyBar'");
        target.historyBar = (RelativeLayout) finder.castView(view, R.id.historyBar, "field 'historyBar'");
        view = finder.findRequiredView(source, R.id.layout_title_bar, "field 'layoutTitleBar'");
        target.layoutTitleBar = (RelativeLayout) finder.castView(view, R.id.layout_title_bar, "field 'layoutTitleBar'");
        // The description names both the field and its click method because this view is stored
        // and also gets a listener.
        view = finder.findRequiredView(source, R.id.btnDropDown, "field 'btnDropDown' and method 'onClickDropDowntBtn'");
        target.btnDropDown = (ImageButton) finder.castView(view, R.id.btnDropDown, "field 'btnDropDown'");
        // The listener goes on the same view object just stored in the field; the debouncing base
        // class drops rapid repeat taps so a handler does not fire twice for one gesture.
        view.setOnClickListener(
                new DebouncingOnClickListener() {
                    @Override public void doClick(
                            View p0) {
                        // Only the drop-down handler receives the clicked view; the other four
                        // handlers take no arguments.
                        target.onClickDropDowntBtn(p0);
                    }
                });
        view = finder.findRequiredView(source, R.id.btnGeofence, "field 'btnGeofence' and method 'onClickGeofenceBtn'");
        target.btnGeofence = (ImageButton) finder.castView(view, R.id.btnGeofence, "field 'btnGeofence'");
        view.setOnClickListener(
                new DebouncingOnClickListener() {
                    @Override public void doClick(
                            View p0) {
                        target.onClickGeofenceBtn();
                    }
                });
        view = finder.findRequiredView(source, R.id.btn_title_left, "field 'btnTitleLeft' and method 'onClickLeftBtn'");
        target.btnTitleLeft = (Button) finder.castView(view, R.id.btn_title_left, "field 'btnTitleLeft'");
        view.setOnClickListener(
                new DebouncingOnClickListener() {
                    @Override public void doClick(
                            View p0) {
                        target.onClickLeftBtn();
                    }
                });
        view = finder.findRequiredView(source, R.id.btn_title_right, "field 'btnTitleRight' and method 'onClickRightBtn'");
        target.btnTitleRight = (Button) finder.castView(view, R.id.btn_title_right, "field 'btnTitleRight'");
        view.setOnClickListener(
                new DebouncingOnClickListener() {
                    @Override public void doClick(
                            View p0) {
                        target.onClickRightBtn();
                    }
                });
        view = finder.findRequiredView(source, R.id.btn_titlebar_title, "field 'btnTitlebarTitle' and method 'onClickTitleBtn'");
        target.btnTitlebarTitle = (Button) finder.castView(view, R.id.btn_titlebar_title, "field 'btnTitlebarTitle'");
        view.setOnClickListener(
                new DebouncingOnClickListener() {
                    @Override public void doClick(
                            View p0) {
                        target.onClickTitleBtn();
                    }
                });
        // The remaining five views are display-only, so they are stored without listeners.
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
    }

    /**
     * Clears every field set in inject so the activity stops referencing the views; the click
     * listeners attached in inject are left on the views themselves.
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
        target.btnTitlebarTitle = null;
        target.ivBattery = null;
        target.tvBattery = null;
        target.ivLoraSignal = null;
        target.tvDevName = null;
        target.ivBatteryBg = null;
    }
}
