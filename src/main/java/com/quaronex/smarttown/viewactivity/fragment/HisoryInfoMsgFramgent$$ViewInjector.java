/*
 * Binds the nine view fields of HisoryInfoMsgFramgent to views in an inflated layout and clears
 * them again. inject looks up each view by resource id through the ButterKnife Finder and casts it
 * to the field's declared type. reset sets every one of those fields back to null. The fragment's
 * ButterKnife.inject and ButterKnife.reset calls in onCreateView and onDestroyView are served by
 * this pair.
 */
package com.quaronex.smarttown.viewactivity.fragment;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import butterknife.ButterKnife;

import com.quaronex.smarttown.R;
import com.valtano.customslide.GaugeItemView;

public class HisoryInfoMsgFramgent$$ViewInjector<T extends HisoryInfoMsgFramgent> implements ButterKnife.Injector<T> {
  /**
   * Each field needs a matching id in the source layout. findRequiredView fails with the quoted
   * field description when an id is absent, so a layout that drops any of these nine ids breaks
   * the fragment's view creation.
   */
  @Override public void inject(ButterKnife.Finder finder, final T target, Object source) {
    View view;
    view = finder.findRequiredView(source, R.id.ivGauge, "field 'ivGauge'");
    target.ivGauge = finder.castView(view, R.id.ivGauge, "field 'ivGauge'");
    view = finder.findRequiredView(source, R.id.ivIcon, "field 'ivIcon'");
    target.ivIcon = finder.castView(view, R.id.ivIcon, "field 'ivIcon'");
    view = finder.findRequiredView(source, R.id.ivIconseMask, "field 'ivIconseMask'");
    target.ivIconseMask = finder.castView(view, R.id.ivIconseMask, "field 'ivIconseMask'");
    view = finder.findRequiredView(source, R.id.tvDevName, "field 'tvDevName'");
    target.tvDevName = finder.castView(view, R.id.tvDevName, "field 'tvDevName'");
    view = finder.findRequiredView(source, R.id.tvDay, "field 'tvDay'");
    target.tvDay = finder.castView(view, R.id.tvDay, "field 'tvDay'");
    view = finder.findRequiredView(source, R.id.tvTime, "field 'tvTime'");
    target.tvTime = finder.castView(view, R.id.tvTime, "field 'tvTime'");
    view = finder.findRequiredView(source, R.id.tvMsg1, "field 'tvMsg1'");
    target.tvMsg1 = finder.castView(view, R.id.tvMsg1, "field 'tvMsg1'");
    view = finder.findRequiredView(source, R.id.tvMsg2, "field 'tvMsg2'");
    target.tvMsg2 = finder.castView(view, R.id.tvMsg2, "field 'tvMsg2'");
    view = finder.findRequiredView(source, R.id.tvMsg3, "field 'tvMsg3'");
    target.tvMsg3 = finder.castView(view, R.id.tvMsg3, "field 'tvMsg3'");
  }

  /**
   * Nulling the fields lets the fragment drop its references to destroyed views while the fragment
   * instance itself lives on.
   */
  @Override public void reset(T target) {
    target.ivGauge = null;
    target.ivIcon = null;
    target.ivIconseMask = null;
    target.tvDevName = null;
    target.tvDay = null;
    target.tvTime = null;
    target.tvMsg1 = null;
    target.tvMsg2 = null;
    target.tvMsg3 = null;
  }
}
