/*
 * Binds the title bar's back and delete buttons, the geofence list and the add button from the
 * activity's layout to its fields, and sends clicks on the three buttons to its handler methods.
 */
package com.quaronex.smarttown.viewactivity.mainscreen.mainentry.other;

import android.view.View;
import android.widget.Button;
import android.widget.ListView;

import butterknife.ButterKnife;
import butterknife.internal.DebouncingOnClickListener;

import com.quaronex.smarttown.R;

public class GeoListActivity$$ViewInjector<T extends GeoListActivity> implements ButterKnife.Injector<T> {
  /**
   * findRequiredView looks up each id in source and castView converts the view to the field's
   * type; the description strings name the field and method in the error ButterKnife raises when a
   * view is missing.
   */
  @Override public void inject(ButterKnife.Finder finder, final T target, Object source) {
    View view;
    view = (View) finder.findRequiredView(source, R.id.btn_title_left, "field 'btnLeft' and method 'onClickBackBtn'");
    target.btnLeft = (Button) finder.castView(view, R.id.btn_title_left, "field 'btnLeft'");
    view.setOnClickListener(
      new DebouncingOnClickListener() {
        @Override public void doClick(View view) {
          target.onClickBackBtn();
        }
      });
    view = (View) finder.findRequiredView(source, R.id.btn_title_right, "field 'btnRight' and method 'onClickDeleteBtn'");
    target.btnRight = (Button) finder.castView(view, R.id.btn_title_right, "field 'btnRight'");
    view.setOnClickListener(
      new DebouncingOnClickListener() {
        @Override public void doClick(View view) {
          target.onClickDeleteBtn();
        }
      });
    // No click listener is set for the list here; the activity sets its item-click listener
    // itself.
    view = (View) finder.findRequiredView(source, R.id.lvGeoList, "field 'lvGeoList'");
    target.lvGeoList = (ListView) finder.castView(view, R.id.lvGeoList, "field 'lvGeoList'");
    view = (View) finder.findRequiredView(source, R.id.btnAddGeo, "field 'btnAddGeo' and method 'onClickAddGeoBtn'");
    target.btnAddGeo = (Button) finder.castView(view, R.id.btnAddGeo, "field 'btnAddGeo'");
    view.setOnClickListener(
      new DebouncingOnClickListener() {
        @Override public void doClick(View view) {
          target.onClickAddGeoBtn();
        }
      });
  }

  /**
   * Nulls the same four fields that inject sets.
   */
  @Override public void reset(T target) {
    target.btnLeft = null;
    target.btnRight = null;
    target.lvGeoList = null;
    target.btnAddGeo = null;
  }
}
