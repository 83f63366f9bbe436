/*
 * Binds the five view fields of SettingItemAdapter.ViewHolder from a row view through ButterKnife.
 * inject looks up each id in the source as a required view and casts it to the field's widget
 * type, and reset sets every field back to null.
 */
package com.quaronex.smarttown.viewactivity.adapter;

import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.ToggleButton;

import butterknife.ButterKnife;

import com.quaronex.smarttown.R;

public class SettingItemAdapter$ViewHolder$$ViewInjector<T extends SettingItemAdapter.ViewHolder> implements ButterKnife.Injector<T> {
  @Override public void inject(ButterKnife.Finder finder, T target, Object source) {
    View view;
    // The text names the field in the error ButterKnife raises when the id is absent, so the
    // inflated layout must contain all five ids.
    view = (View) finder.findRequiredView(source, R.id.ivSettingIcon, "field 'ivSettingIcon'");
    target.ivSettingIcon = (ImageView) finder.castView(view, R.id.ivSettingIcon, "field 'ivSettingIcon'");
    view = (View) finder.findRequiredView(source, R.id.tvSettingDevice, "field 'tvSettingDevice'");
    target.tvSettingDevice = (TextView) finder.castView(view, R.id.tvSettingDevice, "field 'tvSettingDevice'");
    view = (View) finder.findRequiredView(source, R.id.ivIconseMask, "field 'ivIconseMask'");
    target.ivIconseMask = (ImageView) finder.castView(view, R.id.ivIconseMask, "field 'ivIconseMask'");
    view = (View) finder.findRequiredView(source, R.id.btnSwitch, "field 'btnSwitch'");
    target.btnSwitch = (ToggleButton) finder.castView(view, R.id.btnSwitch, "field 'btnSwitch'");
    view = (View) finder.findRequiredView(source, R.id.btnInfo, "field 'btnInfo'");
    target.btnInfo = (Button) finder.castView(view, R.id.btnInfo, "field 'btnInfo'");
  }

  /**
   * Drops the references only; the views themselves are not touched.
   */
  @Override public void reset(T target) {
    target.ivSettingIcon = null;
    target.tvSettingDevice = null;
    target.ivIconseMask = null;
    target.btnSwitch = null;
    target.btnInfo = null;
  }
}
