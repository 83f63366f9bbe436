/*
 * Binds the fourteen views of ChiefInfoFragment's layout to its fields, and clears them again,
 * through ButterKnife's Injector contract. The fragment calls ButterKnife.inject(this, view) in
 * onCreateView, which runs inject here against the inflated view. reset nulls the same fields so
 * the views can be released. Both methods cover the same field set, so adding an @InjectView field
 * to the fragment means adding a line to each.
 */
package com.quaronex.smarttown.viewactivity.fragment;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import butterknife.ButterKnife;

import com.quaronex.smarttown.R;

public class ChiefInfoFragment$$ViewInjector<T extends com.quaronex.smarttown.viewactivity.fragment.ChiefInfoFragment> implements ButterKnife.Injector<T> {
  /**
   * findRequiredView throws if the id is absent from source, and the quoted field description goes
   * into its message, so every listed id must exist in fragment_chief_info. castView then casts to
   * the field's declared type, TextView or ImageView, so a layout view of another type fails at
   * this step.
   */
  @Override public void inject(ButterKnife.Finder finder, final T target, Object source) {
    // Scratch holder reused for each lookup before its cast.
    View view;
    view = finder.findRequiredView(source, R.id.tvName, "field 'tvName'");
    target.tvName = finder.castView(view, R.id.tvName, "field 'tvName'");
    view = finder.findRequiredView(source, R.id.tvSex, "field 'tvSex'");
    target.tvSex = finder.castView(view, R.id.tvSex, "field 'tvSex'");
    view = finder.findRequiredView(source, R.id.tvParty, "field 'tvParty'");
    target.tvParty = finder.castView(view, R.id.tvParty, "field 'tvParty'");
    view = finder.findRequiredView(source, R.id.tvTown, "field 'tvTown'");
    target.tvTown = finder.castView(view, R.id.tvTown, "field 'tvTown'");
    view = finder.findRequiredView(source, R.id.tvPhone, "field 'tvPhone'");
    target.tvPhone = finder.castView(view, R.id.tvPhone, "field 'tvPhone'");
    view = finder.findRequiredView(source, R.id.tvMail, "field 'tvMail'");
    target.tvMail = finder.castView(view, R.id.tvMail, "field 'tvMail'");
    view = finder.findRequiredView(source, R.id.tvAddress, "field 'tvAddress'");
    target.tvAddress = finder.castView(view, R.id.tvAddress, "field 'tvAddress'");
    view = finder.findRequiredView(source, R.id.tvEducation, "field 'tvEducation'");
    target.tvEducation = finder.castView(view, R.id.tvEducation, "field 'tvEducation'");
    view = finder.findRequiredView(source, R.id.tvFB, "field 'tvFB'");
    target.tvFB = finder.castView(view, R.id.tvFB, "field 'tvFB'");
    view = finder.findRequiredView(source, R.id.tvEBB, "field 'tvEBB'");
    target.tvEBB = finder.castView(view, R.id.tvEBB, "field 'tvEBB'");
    view = finder.findRequiredView(source, R.id.tvExperienceContent, "field 'tvExperienceContent'");
    target.tvExperienceContent = finder.castView(view, R.id.tvExperienceContent, "field 'tvExperienceContent'");
    view = finder.findRequiredView(source, R.id.tvCurrentContent, "field 'tvCurrentContent'");
    target.tvCurrentContent = finder.castView(view, R.id.tvCurrentContent, "field 'tvCurrentContent'");
    view = finder.findRequiredView(source, R.id.tvPoliticsContent, "field 'tvPoliticsContent'");
    target.tvPoliticsContent = finder.castView(view, R.id.tvPoliticsContent, "field 'tvPoliticsContent'");
    // ivPhoto is the one ImageView; the fragment's setupPhoto loads the chief's picture into it.
    view = finder.findRequiredView(source, R.id.ivPhoto, "field 'ivPhoto'");
    target.ivPhoto = finder.castView(view, R.id.ivPhoto, "field 'ivPhoto'");
  }

  /**
   * Nulls every field that inject set, in the same order. Until the next inject, these fields stay
   * null, so code that touches them must run between the two calls.
   */
  @Override public void reset(T target) {
    target.tvName = null;
    target.tvSex = null;
    target.tvParty = null;
    target.tvTown = null;
    target.tvPhone = null;
    target.tvMail = null;
    target.tvAddress = null;
    target.tvEducation = null;
    target.tvFB = null;
    target.tvEBB = null;
    target.tvExperienceContent = null;
    target.tvCurrentContent = null;
    target.tvPoliticsContent = null;
    target.ivPhoto = null;
  }
}
