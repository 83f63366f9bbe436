/*
 * Binds the delete-geofence screen's views to the activity's fields and routes both title buttons
 * to the activity's click handler. inject must run after the layout is set, because each lookup
 * requires the view to exist; reset clears the same four fields.
 */
package com.quaronex.smarttown.viewactivity.mainscreen.mainentry.geofence;

import android.view.View;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import butterknife.ButterKnife;
import butterknife.internal.DebouncingOnClickListener;

import com.quaronex.smarttown.R;

public class DeleteGeofenceActivity$$ViewInjector<T extends DeleteGeofenceActivity> implements ButterKnife.Injector<T> {
  @Override public void inject(final ButterKnife.Finder finder, final T target, Object source) {
    View view;
    // The description string is what ButterKnife reports if this required view is missing from the
    // layout.
    view = finder.findRequiredView(source, R.id.btn_title_left, "field 'btnTitleLeft' and method 'onClick'");
    target.btnTitleLeft = finder.castView(view, R.id.btn_title_left, "field 'btnTitleLeft'");
    // The debouncing listener drops rapid repeat taps before forwarding to onClick, which then
    // switches on the view id.
    view.setOnClickListener(
      new DebouncingOnClickListener() {
        @Override public void doClick(
          android.view.View p0
        ) {
          target.onClick(p0);
        }
      });
    view = finder.findRequiredView(source, R.id.btn_title_right, "field 'btnTitleRight' and method 'onClick'");
    target.btnTitleRight = finder.castView(view, R.id.btn_title_right, "field 'btnTitleRight'");
    view.setOnClickListener(
      new DebouncingOnClickListener() {
        @Override public void doClick(
          android.view.View p0
        ) {
          target.onClick(p0);
        }
      });
    view = finder.findRequiredView(source, R.id.txt_titlebar, "field 'txtTitlebar'");
    target.txtTitlebar = finder.castView(view, R.id.txt_titlebar, "field 'txtTitlebar'");
    view = finder.findRequiredView(source, R.id.lvDeleteGeoList, "field 'lvDeleteGeoList'");
    target.lvDeleteGeoList = finder.castView(view, R.id.lvDeleteGeoList, "field 'lvDeleteGeoList'");
  }

  /**
   * Nulls every field that inject set, so the activity no longer holds the views after unbinding.
   */
  @Override public void reset(T target) {
    target.btnTitleLeft = null;
    target.btnTitleRight = null;
    target.txtTitlebar = null;
    target.lvDeleteGeoList = null;
  }
}
