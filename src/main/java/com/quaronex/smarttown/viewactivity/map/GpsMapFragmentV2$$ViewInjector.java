/*
 * Binds the three map control buttons of GpsMapFragmentV2 from a view source and clears them
 * again. Each required view is looked up by id, cast to ImageButton and stored in the matching
 * fragment field. Each also gets a debouncing click listener that forwards the clicked view to the
 * fragment's single onClick, which switches on the view id. reset nulls the same three fields and
 * is called from the fragment's onDestroyView.
 */
package com.quaronex.smarttown.viewactivity.map;

import android.view.View;
import android.widget.ImageButton;

import butterknife.ButterKnife;
import butterknife.internal.DebouncingOnClickListener;

import com.quaronex.smarttown.R;

public class GpsMapFragmentV2$$ViewInjector<T extends GpsMapFragmentV2> implements ButterKnife.Injector<T> {
  @Override public void inject(final ButterKnife.Finder finder, final T target, Object source) {
    View view;
    // The quoted description names both the field and the click method, and is used in the error
    // raised when this id is absent from the source.
    view = finder.findRequiredView(source, R.id.btnCurrentLocation, "field 'btnCurrentLocation' and method 'onClick'");
    target.btnCurrentLocation = (ImageButton) finder.castView(view, R.id.btnCurrentLocation, "field 'btnCurrentLocation'");
    // The same listener shape is repeated for each button, so a new button also needs a matching
    // case in the fragment's onClick switch.
    view.setOnClickListener(
      new DebouncingOnClickListener() {
        @Override public void doClick(
          View p0
        ) {
          target.onClick(p0);
        }
      });
    view = finder.findRequiredView(source, R.id.btnZoomIn, "field 'btnZoomIn' and method 'onClick'");
    target.btnZoomIn = (ImageButton) finder.castView(view, R.id.btnZoomIn, "field 'btnZoomIn'");
    view.setOnClickListener(
      new DebouncingOnClickListener() {
        @Override public void doClick(
          View p0
        ) {
          target.onClick(p0);
        }
      });
    view = finder.findRequiredView(source, R.id.btnZoomOut, "field 'btnZoomOut' and method 'onClick'");
    target.btnZoomOut = (ImageButton) finder.castView(view, R.id.btnZoomOut, "field 'btnZoomOut'");
    view.setOnClickListener(
      new DebouncingOnClickListener() {
        @Override public void doClick(
          View p0
        ) {
          target.onClick(p0);
        }
      });
  }

  /**
   * Dropping the references means the fragment holds no buttons from a destroyed view.
   */
  @Override public void reset(T target) {
    target.btnCurrentLocation = null;
    target.btnZoomIn = null;
    target.btnZoomOut = null;
  }
}
