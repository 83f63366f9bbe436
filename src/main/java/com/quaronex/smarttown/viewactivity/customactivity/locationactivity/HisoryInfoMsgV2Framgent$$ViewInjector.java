/*
 * Binds the nine view fields of HisoryInfoMsgV2Framgent to views in its inflated layout and clears
 * them again, following ButterKnife's Injector contract. The fragment calls ButterKnife.inject in
 * onCreateView and ButterKnife.reset in onDestroyView, and ButterKnife routes those calls to this
 * class by its $$ViewInjector name.
 */
package com.quaronex.smarttown.viewactivity.customactivity.locationactivity;

import android.view.View;

import butterknife.ButterKnife;

import com.quaronex.smarttown.R;

public class HisoryInfoMsgV2Framgent$$ViewInjector<T extends HisoryInfoMsgV2Framgent> implements ButterKnife.Injector<T> {
    /**
     * Each lookup is required, so a layout without one of these ids fails here and no field is
     * left null. The quoted string names the field in that error, and castView converts the view
     * to the field's declared type.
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
     * Nulls the same nine fields that inject set, so the fragment holds no views after its view
     * hierarchy is destroyed.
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
