/*
 * A ButterKnife injector that binds the three views of a DeleteGeoAdapter.ViewHolder by resource
 * id and clears them again. inject finds each required view in the source and casts it into the
 * holder's field. reset sets the same fields to null.
 */
package com.quaronex.smarttown.viewactivity.adapter;

import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import butterknife.ButterKnife;

import com.quaronex.smarttown.R;

public class DeleteGeoAdapter$ViewHolder$$ViewInjector<T extends DeleteGeoAdapter.ViewHolder> implements ButterKnife.Injector<T> {
  @Override public void inject(final ButterKnife.Finder finder, final T target, Object source) {
    View view;
    // The quoted field name is used in the error message if the id is missing or has the wrong
    // type.
    view = (View) finder.findRequiredView(source, R.id.ivColorIcon, "field 'ivColorIcon'");
    target.ivColorIcon = (ImageView) finder.castView(view, R.id.ivColorIcon, "field 'ivColorIcon'");
    view = (View) finder.findRequiredView(source, R.id.tvGeoName, "field 'tvGeoName'");
    target.tvGeoName = (TextView) finder.castView(view, R.id.tvGeoName, "field 'tvGeoName'");
    view = (View) finder.findRequiredView(source, R.id.btnDelete, "field 'btnDelete'");
    target.btnDelete = (Button) finder.castView(view, R.id.btnDelete, "field 'btnDelete'");
  }

  /**
   * Nulling the fields drops the holder's references to the row views.
   */
  @Override public void reset(T target) {
    target.ivColorIcon = null;
    target.tvGeoName = null;
    target.btnDelete = null;
  }
}
