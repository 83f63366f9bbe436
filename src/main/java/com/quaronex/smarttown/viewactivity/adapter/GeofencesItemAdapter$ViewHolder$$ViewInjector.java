/*
 * Binds the three views of a geofence row to a GeofencesItemAdapter.ViewHolder. inject finds each
 * id in the source view and casts it to the field's type, throwing if a view is missing. reset
 * sets the fields back to null. The holder's constructor reaches inject through
 * ButterKnife.inject.
 */
package com.quaronex.smarttown.viewactivity.adapter;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.ToggleButton;

import butterknife.ButterKnife;

import com.quaronex.smarttown.R;

public class GeofencesItemAdapter$ViewHolder$$ViewInjector<T extends GeofencesItemAdapter.ViewHolder> implements ButterKnife.Injector<T> {
  @Override
  public void inject(final ButterKnife.Finder finder, final T target, Object source) {
    View view;
    view = (View) finder.findRequiredView(source, R.id.ivColorIcon, "field 'ivColorIcon'");
    target.ivColorIcon = (ImageView) finder.castView(view, R.id.ivColorIcon, "field 'ivColorIcon'");
    view = (View) finder.findRequiredView(source, R.id.tvGeoName, "field 'tvGeoName'");
    target.tvGeoName = (TextView) finder.castView(view, R.id.tvGeoName, "field 'tvGeoName'");
    view = (View) finder.findRequiredView(source, R.id.switchAlarm, "field 'switchAlarm'");
    target.switchAlarm = (ToggleButton) finder.castView(view, R.id.switchAlarm, "field 'switchAlarm'");
  }

  @Override
  public void reset(T target) {
    target.ivColorIcon = null;
    target.tvGeoName = null;
    target.switchAlarm = null;
  }
}
