package com.quaronex.smarttown.viewactivity.mainscreen;

import android.view.View;

import butterknife.ButterKnife;
import butterknife.internal.DebouncingOnClickListener;

import com.quaronex.smarttown.R;

public class MenuActivity$$ViewInjector<T extends com.quaronex.smarttown.viewactivity.mainscreen.MenuActivity> implements ButterKnife.Injector<T> {
  @Override public void inject(final ButterKnife.Finder finder, final T target, Object source) {
    View view;
    view = finder.findRequiredView(source, R.id.btnHostInfo, "method 'onClickHostInfo'");
    view.setOnClickListener(
      new DebouncingOnClickListener() {
        @Override public void doClick(
          android.view.View p0
        ) {
          target.onClickHostInfo(p0);
        }
      });
    view = finder.findRequiredView(source, R.id.btnHomeSafety, "method 'onClickHomeSafety'");
    view.setOnClickListener(
      new DebouncingOnClickListener() {
        @Override public void doClick(
          android.view.View p0
        ) {
          target.onClickHomeSafety(p0);
        }
      });
    view = finder.findRequiredView(source, R.id.btnSecure, "method 'onClickSecure'");
    view.setOnClickListener(
      new DebouncingOnClickListener() {
        @Override public void doClick(
          android.view.View p0
        ) {
          target.onClickSecure(p0);
        }
      });
    view = finder.findRequiredView(source, R.id.btnLeftMenu, "method 'onClickMenu'");
    view.setOnClickListener(
      new DebouncingOnClickListener() {
        @Override public void doClick(
          android.view.View p0
        ) {
          target.onClickMenu(p0);
        }
      });
    view = finder.findRequiredView(source, R.id.btnTracker, "method 'onClickTracker'");
    view.setOnClickListener(
      new DebouncingOnClickListener() {
        @Override public void doClick(
          android.view.View p0
        ) {
          target.onClickTracker(p0);
        }
      });
    view = finder.findRequiredView(source, R.id.btnFloodingAlert, "method 'onClickFloodingAlert'");
    view.setOnClickListener(
      new DebouncingOnClickListener() {
        @Override public void doClick(
          android.view.View p0
        ) {
          target.onClickFloodingAlert(p0);
        }
      });
    view = finder.findRequiredView(source, R.id.btnBulletBoard, "method 'onClickBulletinBoard'");
    view.setOnClickListener(
      new DebouncingOnClickListener() {
        @Override public void doClick(
          android.view.View p0
        ) {
          target.onClickBulletinBoard(p0);
        }
      });
    view = finder.findRequiredView(source, R.id.btnAddDevice, "method 'onClickAddDevice'");
    view.setOnClickListener(
      new DebouncingOnClickListener() {
        @Override public void doClick(
          android.view.View p0
        ) {
          target.onClickAddDevice(p0);
        }
      });
    view = finder.findRequiredView(source, R.id.btn_notify, "method 'onClickNotifyEvent'");
    view.setOnClickListener(
      new DebouncingOnClickListener() {
        @Override public void doClick(
          android.view.View p0
        ) {
          target.onClickNotifyEvent(p0);
        }
      });
  }

  @Override public void reset(T target) {
  }
}
