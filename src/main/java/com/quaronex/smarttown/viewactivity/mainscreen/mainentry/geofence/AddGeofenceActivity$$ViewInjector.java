/*
 * Binds the views of an AddGeofenceActivity layout to its fields and wires its two title-bar
 * buttons to click handlers. inject looks up each id in the source, casts it to the field's type
 * and stores it in the target; reset clears the same eight fields. The click listeners call back
 * into the target, so the target's handler methods must be accessible.
 */
package com.quaronex.smarttown.viewactivity.mainscreen.mainentry.geofence;

import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import butterknife.ButterKnife;
import butterknife.internal.DebouncingOnClickListener;

import com.quaronex.smarttown.R;

/**
 * The type parameter lets the same binder serve AddGeofenceActivity and any subclass of it.
 */
public class AddGeofenceActivity$$ViewInjector<T extends AddGeofenceActivity> implements ButterKnife.Injector<T> {
  @Override public void inject(final ButterKnife.Finder finder, final T target, Object source) {
    View view;
    // findRequiredView fails when the id is absent from the layout; the description string names
    // the field and method that needed it, for that error.
    view = finder.findRequiredView(source, R.id.btn_title_left, "field 'btnTitleLeft' and method 'onClickLeftBtn'");
    target.btnTitleLeft = finder.castView(view, R.id.btn_title_left, "field 'btnTitleLeft'");
    // DebouncingOnClickListener drops further taps until the current one has been handled, so a
    // quick double tap runs onClickLeftBtn once.
    view.setOnClickListener(
      new DebouncingOnClickListener() {
        @Override public void doClick(
          android.view.View p0
        ) {
          target.onClickLeftBtn();
        }
      });
    view = finder.findRequiredView(source, R.id.btn_title_right, "field 'btnTitleRight' and method 'onClickRightBtn'");
    target.btnTitleRight = finder.castView(view, R.id.btn_title_right, "field 'btnTitleRight'");
    view.setOnClickListener(
      new DebouncingOnClickListener() {
        @Override public void doClick(
          android.view.View p0
        ) {
          target.onClickRightBtn();
        }
      });
    view = finder.findRequiredView(source, R.id.txt_titlebar, "field 'txtTitlebar'");
    target.txtTitlebar = finder.castView(view, R.id.txt_titlebar, "field 'txtTitlebar'");
    view = finder.findRequiredView(source, R.id.radiogroup, "field 'radiogroup'");
    target.radiogroup = finder.castView(view, R.id.radiogroup, "field 'radiogroup'");
    view = finder.findRequiredView(source, R.id.editGeofenceName, "field 'editGeofenceName'");
    target.editGeofenceName = finder.castView(view, R.id.editGeofenceName, "field 'editGeofenceName'");
    view = finder.findRequiredView(source, R.id.staticGeo, "field 'staticGeo'");
    target.staticGeo = finder.castView(view, R.id.staticGeo, "field 'staticGeo'");
    view = finder.findRequiredView(source, R.id.dynamicGeo, "field 'dynamicGeo'");
    target.dynamicGeo = finder.castView(view, R.id.dynamicGeo, "field 'dynamicGeo'");
    view = finder.findRequiredView(source, R.id.layoutGeoController, "field 'controllerLayout'");
    target.controllerLayout = finder.castView(view, R.id.layoutGeoController, "field 'controllerLayout'");
  }

  /**
   * Nulls every bound field so views stop being reachable through the target after unbinding.
   */
  @Override public void reset(T target) {
    target.btnTitleLeft = null;
    target.btnTitleRight = null;
    target.txtTitlebar = null;
    target.radiogroup = null;
    target.editGeofenceName = null;
    target.staticGeo = null;
    target.dynamicGeo = null;
    target.controllerLayout = null;
  }
}
