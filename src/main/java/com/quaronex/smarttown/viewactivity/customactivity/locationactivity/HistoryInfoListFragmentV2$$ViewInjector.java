/*
 * ButterKnife injector that binds the warning banner, its message text and the pull-to-refresh
 * layout of HistoryInfoListFragmentV2, and nulls those three fields on reset. Every id is
 * required, so a layout missing one fails during inject.
 */
package com.quaronex.smarttown.viewactivity.customactivity.locationactivity;

import android.view.View;

import butterknife.ButterKnife;

import com.quaronex.smarttown.R;

public class HistoryInfoListFragmentV2$$ViewInjector<T extends HistoryInfoListFragmentV2> implements ButterKnife.Injector<T> {
    @Override public void inject(ButterKnife.Finder finder, final T target, Object source) {
        View view;
        view = finder.findRequiredView(source, R.id.warning_msg_layout, "field 'warningMsgLayout'");
        target.warningMsgLayout = finder.castView(view, R.id.warning_msg_layout, "field 'warningMsgLayout'");
        view = finder.findRequiredView(source, R.id.tvMsg, "field 'tvMsg'");
        target.tvMsg = finder.castView(view, R.id.tvMsg, "field 'tvMsg'");
        view = finder.findRequiredView(source, R.id.refresh_history_layout, "field 'refresh_history_layout'");
        target.refresh_history_layout = finder.castView(view, R.id.refresh_history_layout, "field 'refresh_history_layout'");
    }

    @Override public void reset(T target) {
        target.warningMsgLayout = null;
        target.tvMsg = null;
        target.refresh_history_layout = null;
    }
}
