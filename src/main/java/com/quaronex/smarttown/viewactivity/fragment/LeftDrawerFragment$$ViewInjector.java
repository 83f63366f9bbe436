/*
 * Wires the account drawer's views to the fragment. Five text views and the account list are
 * looked up by id through the finder, which requires each to exist, then cast to their field types
 * and stored on the target. The verify-email text and the legal-and-privacy text also get click
 * listeners that forward the clicked view to onClickVerifyEmailInfolTxt and onClickLegalPrivacy.
 * reset nulls the six fields but leaves the click listeners on the views.
 */
package com.quaronex.smarttown.viewactivity.fragment;

import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import butterknife.ButterKnife;
import butterknife.internal.DebouncingOnClickListener;

import com.quaronex.smarttown.R;

public class LeftDrawerFragment$$ViewInjector<T extends LeftDrawerFragment> implements ButterKnife.Injector<T> {
  @Override public void inject(final ButterKnife.Finder finder, final T target, Object source) {
    View view;
    view = finder.findRequiredView(source, R.id.txt_account_username, "field 'userNameTxt'");
    target.userNameTxt = (TextView) finder.castView(view, R.id.txt_account_username, "field 'userNameTxt'");
    view = finder.findRequiredView(source, R.id.txt_account_email, "field 'userEmailTxt'");
    target.userEmailTxt = (TextView) finder.castView(view, R.id.txt_account_email, "field 'userEmailTxt'");
    view = finder.findRequiredView(source, R.id.txt_account_verify_email, "field 'verifyEmailInfolTxt' and method 'onClickVerifyEmailInfolTxt'");
    target.verifyEmailInfolTxt = (TextView) finder.castView(view, R.id.txt_account_verify_email, "field 'verifyEmailInfolTxt'");
    // DebouncingOnClickListener drops clicks that arrive before its re-enable step has run on the
    // view, so a fast double tap is handled once.
    view.setOnClickListener(
      new DebouncingOnClickListener() {
        @Override public void doClick(
          View p0
        ) {
          target.onClickVerifyEmailInfolTxt(p0);
        }
      });
    view = finder.findRequiredView(source, R.id.txt_version, "field 'versionInfoTxt'");
    target.versionInfoTxt = (TextView) finder.castView(view, R.id.txt_version, "field 'versionInfoTxt'");
    view = finder.findRequiredView(source, R.id.list_account, "field 'accountList'");
    target.accountList = (ListView) finder.castView(view, R.id.list_account, "field 'accountList'");
    view = finder.findRequiredView(source, R.id.txt_legal_and_privacy, "field 'tvPrivacy' and method 'onClickLegalPrivacy'");
    target.tvPrivacy = (TextView) finder.castView(view, R.id.txt_legal_and_privacy, "field 'tvPrivacy'");
    // Same debounced forwarding as above, here to the legal-and-privacy handler.
    view.setOnClickListener(
      new DebouncingOnClickListener() {
        @Override public void doClick(
          View p0
        ) {
          target.onClickLegalPrivacy(p0);
        }
      });
  }

  /**
   * Drops the view references so the target no longer holds the destroyed layout.
   */
  @Override public void reset(T target) {
    target.userNameTxt = null;
    target.userEmailTxt = null;
    target.verifyEmailInfolTxt = null;
    target.versionInfoTxt = null;
    target.accountList = null;
    target.tvPrivacy = null;
  }
}
