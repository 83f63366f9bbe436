/*
 * Binds the activity's three spinners, title text and two title-bar buttons from the layout, and
 * connects their listeners. inject looks up each required view by id, casts it into the matching
 * field on the target, then attaches a listener that forwards to the target. Each spinner passes
 * only the picked position to its handler, and the buttons use a debouncing click listener. reset
 * nulls every field that inject set, so the target stops holding the views.
 */
package com.quaronex.smarttown.viewactivity.registration;

import android.support.v7.widget.AppCompatSpinner;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.TextView;

import butterknife.ButterKnife;
import butterknife.internal.DebouncingOnClickListener;

import com.quaronex.smarttown.R;

/**
 * Typed on the activity or a subclass so the forwarding calls can reach its handler methods. Each
 * description string names the field or method being bound, for the finder's error when a view is
 * missing.
 */
public class EditTownInfoActivity$$ViewInjector<T extends EditTownInfoActivity> implements ButterKnife.Injector<T> {
  @Override public void inject(ButterKnife.Finder finder, final T target, Object source) {
    View view;
    // findRequiredView fails when the id is absent from the layout, so a missing spinner stops
    // injection here instead of leaving a null field.
    view = finder.findRequiredView(source, R.id.spCity, "field 'spCity' and method 'onCityItemSelected'");
    target.spCity = finder.castView(view, R.id.spCity, "field 'spCity'");
    ((AdapterView<?>) view).setOnItemSelectedListener(
      new AdapterView.OnItemSelectedListener() {
        // Only the position p2 is forwarded; the row view and row id are dropped, so the handler
        // must index its own array.
        @Override public void onItemSelected(
          AdapterView<?> p0,
          View p1,
          int p2,
          long p3
        ) {
          target.onCityItemSelected(p2);
        }

        // A cleared selection is ignored, so the target keeps whatever value it last recorded.
        @Override public void onNothingSelected(
          AdapterView<?> p0
        ) {
        }
      });
    view = finder.findRequiredView(source, R.id.spArea, "field 'spArea' and method 'onAreaItemSelected'");
    target.spArea = finder.castView(view, R.id.spArea, "field 'spArea'");
    ((AdapterView<?>) view).setOnItemSelectedListener(
      new AdapterView.OnItemSelectedListener() {
        @Override public void onItemSelected(
          AdapterView<?> p0,
          View p1,
          int p2,
          long p3
        ) {
          target.onAreaItemSelected(p2);
        }

        @Override public void onNothingSelected(
          AdapterView<?> p0
        ) {
        }
      });
    view = finder.findRequiredView(source, R.id.spTown, "field 'spTown' and method 'onTownItemSelected'");
    target.spTown = finder.castView(view, R.id.spTown, "field 'spTown'");
    ((AdapterView<?>) view).setOnItemSelectedListener(
      new AdapterView.OnItemSelectedListener() {
        @Override public void onItemSelected(
          AdapterView<?> p0,
          View p1,
          int p2,
          long p3
        ) {
          target.onTownItemSelected(p2);
        }

        @Override public void onNothingSelected(
          AdapterView<?> p0
        ) {
        }
      });
    view = finder.findRequiredView(source, R.id.txt_titlebar, "field 'tvTitle'");
    target.tvTitle = finder.castView(view, R.id.txt_titlebar, "field 'tvTitle'");
    view = finder.findRequiredView(source, R.id.btn_title_right, "field 'btnRight' and method 'onClickRightBtn'");
    target.btnRight = finder.castView(view, R.id.btn_title_right, "field 'btnRight'");
    // The debouncing listener ignores rapid repeat clicks, so a double tap calls the handler once.
    view.setOnClickListener(
      new DebouncingOnClickListener() {
        @Override public void doClick(
          View p0
        ) {
          target.onClickRightBtn(p0);
        }
      });
    view = finder.findRequiredView(source, R.id.btn_title_left, "field 'btnLeft' and method 'onClickLeftBtn'");
    target.btnLeft = finder.castView(view, R.id.btn_title_left, "field 'btnLeft'");
    view.setOnClickListener(
      new DebouncingOnClickListener() {
        @Override public void doClick(
          View p0
        ) {
          target.onClickLeftBtn(p0);
        }
      });
  }

  /**
   * Clears the six fields that inject set; the listeners stay attached to the views.
   */
  @Override public void reset(T target) {
    target.spCity = null;
    target.spArea = null;
    target.spTown = null;
    target.tvTitle = null;
    target.btnRight = null;
    target.btnLeft = null;
  }
}
