/*
 * Binds the user-info screen's views to the activity's fields and routes their events to its
 * handler methods. inject finds each required view by resource id, casts it into the matching
 * field and, for most of them, attaches a listener that forwards the event to the target. The two
 * title buttons pass clicks on, the three spinners pass the selected position and the SOS toggle
 * passes its checked state. reset clears every field that inject assigned, so the target keeps no
 * view references afterwards. inject needs the layout to be already set on the source, or the
 * required lookups fail.
 */
package com.quaronex.smarttown.viewactivity.mainscreen.userinfo;

import android.view.View;
import android.widget.AdapterView;
import android.widget.CompoundButton;

import butterknife.ButterKnife;
import butterknife.internal.DebouncingOnClickListener;

import com.quaronex.smarttown.R;

public class UserInfoActivity$$ViewInjector<T extends UserInfoActivity> implements ButterKnife.Injector<T> {
  /**
   * The order matches the field declarations, and each view is looked up, cast and, where the
   * activity handles events, wired up before the next one.
   */
  public void inject(final ButterKnife.Finder finder, final T target, Object source) {
    View view;
    // The description string names the field and method that need this view, so the error raised
    // when the id is missing from the layout says what was expected.
    view = finder.findRequiredView(source, R.id.btn_title_left, "field 'btnLeft' and method 'onClickCancel'");
    target.btnLeft = finder.castView(view, R.id.btn_title_left, "field 'btnLeft'");
    // The debouncing listener ignores a second click that arrives before the first is handled, so
    // a double tap cannot run onClickCancel twice.
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onClickCancel(p0);
      }
    });
    // Save goes through the same debouncing, which keeps one quick double tap from starting two
    // save chains.
    view = finder.findRequiredView(source, R.id.btn_title_right, "field 'btnRight' and method 'onClickSave'");
    target.btnRight = finder.castView(view, R.id.btn_title_right, "field 'btnRight'");
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onClickSave(p0);
      }
    });
    // Only the position is forwarded to the activity; onNothingSelected is left empty, so clearing
    // a selection leaves the activity's selected values as they were.
    view = finder.findRequiredView(source, R.id.spCity, "field 'spCity' and method 'onCityItemSelected'");
    target.spCity = finder.castView(view, R.id.spCity, "field 'spCity'");
    ((AdapterView<?>) view).setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
      @Override
      public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
        target.onCityItemSelected(position);
      }
      @Override
      public void onNothingSelected(AdapterView<?> parent) {
      }
    });
    view = finder.findRequiredView(source, R.id.spArea, "field 'spArea' and method 'onAreaItemSelected'");
    target.spArea = finder.castView(view, R.id.spArea, "field 'spArea'");
    ((AdapterView<?>) view).setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
      @Override
      public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
        target.onAreaItemSelected(position);
      }
      @Override
      public void onNothingSelected(AdapterView<?> parent) {
      }
    });
    view = finder.findRequiredView(source, R.id.spTown, "field 'spTown' and method 'onTownItemSelected'");
    target.spTown = finder.castView(view, R.id.spTown, "field 'spTown'");
    ((AdapterView<?>) view).setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
      @Override
      public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
        target.onTownItemSelected(position);
      }
      @Override
      public void onNothingSelected(AdapterView<?> parent) {
      }
    });
    // Only the new checked state reaches onSosSwitch, and this also fires when code calls
    // setChecked, not just on a user tap.
    view = finder.findRequiredView(source, R.id.tbSos, "field 'tbSos' and method 'onSosSwitch'");
    target.tbSos = finder.castView(view, R.id.tbSos, "field 'tbSos'");
    ((CompoundButton) view).setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
      @Override
      public void onCheckedChanged(CompoundButton p0, boolean p1) {
        target.onSosSwitch(p1);
      }
    });
    // The SOS message, editor container and three text fields are only bound; the activity reads
    // them directly and attaches no listeners.
    view = finder.findRequiredView(source, R.id.tvSosMsg, "field 'tvSosMsg'");
    target.tvSosMsg = finder.castView(view, R.id.tvSosMsg, "field 'tvSosMsg'");
    view = finder.findRequiredView(source, R.id.rlSosEditer, "field 'rlSosEditer'");
    target.rlSosEditer = finder.castView(view, R.id.rlSosEditer, "field 'rlSosEditer'");
    view = finder.findRequiredView(source, R.id.etWho, "field 'etWho'");
    target.etWho = finder.castView(view, R.id.etWho, "field 'etWho'");
    view = finder.findRequiredView(source, R.id.etNumber, "field 'etNumber'");
    target.etNumber = finder.castView(view, R.id.etNumber, "field 'etNumber'");
    view = finder.findRequiredView(source, R.id.etAddress, "field 'etAddress'");
    target.etAddress = finder.castView(view, R.id.etAddress, "field 'etAddress'");
  }

  /**
   * After this runs, any access to these fields on the target throws a NullPointerException until
   * inject is called again.
   */
  public void reset(T target) {
    target.btnLeft = null;
    target.btnRight = null;
    target.spCity = null;
    target.spArea = null;
    target.spTown = null;
    target.tbSos = null;
    target.tvSosMsg = null;
    target.rlSosEditer = null;
    target.etWho = null;
    target.etNumber = null;
    target.etAddress = null;
  }
}
