/*
 * Binds the seven view fields of HistoryInfoChartFragment to views in its layout and clears them
 * again. The bar chart is not among them, since the fragment looks it up itself in initView.
 */
package com.quaronex.smarttown.viewactivity.fragment;

import android.view.View;
import android.widget.TextView;

import butterknife.ButterKnife;

import com.quaronex.smarttown.R;
import com.valtano.customslide.GaugeItemView;

public class HistoryInfoChartFragment$$ViewInjector<T extends HistoryInfoChartFragment> implements ButterKnife.Injector<T> {
  /**
   * Each id must be present in the inflated layout; otherwise findRequiredView fails with the
   * quoted field description.
   */
  @Override public void inject(ButterKnife.Finder finder, final T target, Object source) {
    View view;
    view = finder.findRequiredView(source, R.id.tvMsg1, "field 'tvMsg1'");
    target.tvMsg1 = finder.castView(view, R.id.tvMsg1, "field 'tvMsg1'");
    view = finder.findRequiredView(source, R.id.tvMsg2, "field 'tvMsg2'");
    target.tvMsg2 = finder.castView(view, R.id.tvMsg2, "field 'tvMsg2'");
    view = finder.findRequiredView(source, R.id.ivGauge, "field 'ivGauge'");
    target.ivGauge = finder.castView(view, R.id.ivGauge, "field 'ivGauge'");
    view = finder.findRequiredView(source, R.id.tvMsg3, "field 'tvMsg3'");
    target.tvMsg3 = finder.castView(view, R.id.tvMsg3, "field 'tvMsg3'");
    view = finder.findRequiredView(source, R.id.tvDay, "field 'tvDay'");
    target.tvDay = finder.castView(view, R.id.tvDay, "field 'tvDay'");
    view = finder.findRequiredView(source, R.id.tvTime, "field 'tvTime'");
    target.tvTime = finder.castView(view, R.id.tvTime, "field 'tvTime'");
    view = finder.findRequiredView(source, R.id.tvMsg4, "field 'tvMsg4'");
    target.tvMsg4 = finder.castView(view, R.id.tvMsg4, "field 'tvMsg4'");
  }

  /**
   * Called through ButterKnife.reset from onDestroyView, so the fragment holds no destroyed views.
   */
  @Override public void reset(T target) {
    target.tvMsg1 = null;
    target.tvMsg2 = null;
    target.ivGauge = null;
    target.tvMsg3 = null;
    target.tvDay = null;
    target.tvTime = null;
    target.tvMsg4 = null;
  }
}
