/*
 * Binds the views of DeviceInformationActivity's layout to its fields and attaches its click
 * handlers, following ButterKnife's Injector contract. inject looks up each id in source through
 * the Finder, casts the view into the matching target field, and for clickable ids wraps the
 * target's handler method in a DebouncingOnClickListener. reset clears the same fields to null so
 * the views can be released. The activity triggers this through ButterKnife.inject(this), which
 * must run after setContentView so the ids can be found.
 */
package com.quaronex.smarttown.viewactivity.mainscreen.mainentry.other;

import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import butterknife.ButterKnife;
import butterknife.internal.DebouncingOnClickListener;

import com.quaronex.smarttown.R;

/**
 * Generic over T so the same binding works for DeviceInformationActivity and any subclass, with
 * the fields and handlers reached directly on target.
 */
public class DeviceInformationActivity$$ViewInjector<T extends DeviceInformationActivity> implements ButterKnife.Injector<T> {
  /**
   * One local view variable is reused for every id, so each listener is attached right after its
   * own lookup and before the next lookup overwrites the variable.
   */
  @Override public void inject(final ButterKnife.Finder finder, final T target, Object source) {
    View view;
    // The description string appears in ButterKnife's error when the id is missing from the
    // layout, naming both the field and the handler bound to it.
    view = finder.findRequiredView(source, R.id.btn_title_left, "field 'btnLeft' and method 'onClickCancelBtn'");
    target.btnLeft = finder.castView(view, R.id.btn_title_left, "field 'btnLeft'");
    // DebouncingOnClickListener drops further clicks that arrive before the current one has been
    // handled, so a fast double tap does not cancel or save twice.
    view.setOnClickListener(
      new DebouncingOnClickListener() {
        @Override public void doClick(
          View p0
        ) {
          target.onClickCancelBtn();
        }
      });
    view = finder.findRequiredView(source, R.id.btn_title_right, "field 'btnRight' and method 'onClickSaveBtn'");
    target.btnRight = finder.castView(view, R.id.btn_title_right, "field 'btnRight'");
    view.setOnClickListener(
      new DebouncingOnClickListener() {
        @Override public void doClick(
          View p0
        ) {
          target.onClickSaveBtn();
        }
      });
    view = finder.findRequiredView(source, R.id.ivIcon, "field 'ivIcon'");
    target.ivIcon = finder.castView(view, R.id.ivIcon, "field 'ivIcon'");
    view = finder.findRequiredView(source, R.id.rlAddress, "field 'rlAddress'");
    target.rlAddress = finder.castView(view, R.id.rlAddress, "field 'rlAddress'");
    view = finder.findRequiredView(source, R.id.rlPhone, "field 'rlPhone'");
    target.rlPhone = finder.castView(view, R.id.rlPhone, "field 'rlPhone'");
    view = finder.findRequiredView(source, R.id.rlActiveTime, "field 'rlActiveTime'");
    target.rlActiveTime = finder.castView(view, R.id.rlActiveTime, "field 'rlActiveTime'");
    view = finder.findRequiredView(source, R.id.ivIconseMask, "field 'ivIconseMask'");
    target.ivIconseMask = finder.castView(view, R.id.ivIconseMask, "field 'ivIconseMask'");
    // The three mode buttons all route to the same target.onClick and pass the tapped view on,
    // because that method switches on the view's id to tell them apart.
    view = finder.findRequiredView(source, R.id.btnPIRModel1, "field 'btnModeLeft' and method 'onClick'");
    target.btnModeLeft = finder.castView(view, R.id.btnPIRModel1, "field 'btnModeLeft'");
    view.setOnClickListener(
      new DebouncingOnClickListener() {
        @Override public void doClick(
          View p0
        ) {
          target.onClick(
            p0
          );
        }
      });
    view = finder.findRequiredView(source, R.id.btnPIRModel2, "field 'btnModeMid' and method 'onClick'");
    target.btnModeMid = finder.castView(view, R.id.btnPIRModel2, "field 'btnModeMid'");
    view.setOnClickListener(
      new DebouncingOnClickListener() {
        @Override public void doClick(
          View p0
        ) {
          target.onClick(
            p0
          );
        }
      });
    view = finder.findRequiredView(source, R.id.btnPIRModel3, "field 'btnModeRight' and method 'onClick'");
    target.btnModeRight = finder.castView(view, R.id.btnPIRModel3, "field 'btnModeRight'");
    view.setOnClickListener(
      new DebouncingOnClickListener() {
        @Override public void doClick(
          View p0
        ) {
          target.onClick(
            p0
          );
        }
      });
    view = finder.findRequiredView(source, R.id.btnDelete, "field 'btnDelete' and method 'onClickDelete'");
    target.btnDelete = finder.castView(view, R.id.btnDelete, "field 'btnDelete'");
    view.setOnClickListener(
      new DebouncingOnClickListener() {
        @Override public void doClick(
          View p0
        ) {
          target.onClickDelete();
        }
      });
    view = finder.findRequiredView(source, R.id.tvDeviceName, "field 'tvDeviceName' and method 'onClickDeviceName'");
    target.tvDeviceName = finder.castView(view, R.id.tvDeviceName, "field 'tvDeviceName'");
    view.setOnClickListener(
      new DebouncingOnClickListener() {
        @Override public void doClick(
          View p0
        ) {
          target.onClickDeviceName();
        }
      });
    view = finder.findRequiredView(source, R.id.layoutSeekBar, "field 'layoutSeekBar'");
    target.layoutSeekBar = finder.castView(view, R.id.layoutSeekBar, "field 'layoutSeekBar'");
    view = finder.findRequiredView(source, R.id.txt_mode_hint, "field 'txtModeHint'");
    target.txtModeHint = finder.castView(view, R.id.txt_mode_hint, "field 'txtModeHint'");
    view = finder.findRequiredView(source, R.id.txt_hours, "field 'txtHours'");
    target.txtHours = finder.castView(view, R.id.txt_hours, "field 'txtHours'");
    // rlIcon has only a click handler and no field, so the view is looked up just to attach the
    // listener.
    view = finder.findRequiredView(source, R.id.rlIcon, "method 'onClickIcon'");
    view.setOnClickListener(
      new DebouncingOnClickListener() {
        @Override public void doClick(
          View p0
        ) {
          target.onClickIcon();
        }
      });
    // ivAddressMore is optional: when the layout lacks this id the lookup returns null and no
    // listener is attached instead of failing. ivPhoneMore below works the same way.
    view = finder.findOptionalView(source, R.id.ivAddressMore, null);
    if (view != null) {
      view.setOnClickListener(
        new DebouncingOnClickListener() {
          @Override public void doClick(
            View p0
          ) {
            target.onClickAddressMore();
          }
        });
    }
    view = finder.findOptionalView(source, R.id.ivPhoneMore, null);
    if (view != null) {
      view.setOnClickListener(
        new DebouncingOnClickListener() {
          @Override public void doClick(
            View p0
          ) {
            target.onClickPhoneMore();
          }
        });
    }
  }

  /**
   * Only the fields set in inject are cleared; the listeners stay attached to the views
   * themselves.
   */
  @Override public void reset(T target) {
    target.btnLeft = null;
    target.btnRight = null;
    target.ivIcon = null;
    target.rlAddress = null;
    target.rlPhone = null;
    target.rlActiveTime = null;
    target.ivIconseMask = null;
    target.btnModeLeft = null;
    target.btnModeMid = null;
    target.btnModeRight = null;
    target.btnDelete = null;
    target.tvDeviceName = null;
    target.layoutSeekBar = null;
    target.txtModeHint = null;
    target.txtHours = null;
  }
}
