/*
 * Binds the history fragment's message text, message icon and swipe-refresh layout from its view
 * tree into the fragment's fields, and clears them again. inject looks up each id in source
 * through the finder, which requires the view to exist, then casts it to the field's type. reset
 * nulls the same three fields so the destroyed views are no longer held.
 */
package com.quaronex.smarttown.viewactivity.fragment;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import butterknife.ButterKnife;

import com.quaronex.smarttown.R;
import com.orangegangsters.github.swipyrefreshlayout.library.SwipyRefreshLayout;

public class HistoryInfoListFragment$$ViewInjector<T extends HistoryInfoListFragment> implements ButterKnife.Injector<T> {
  @Override public void inject(final ButterKnife.Finder finder, final T target, Object source) {
    View view;
    view = finder.findRequiredView(source, R.id.tvMsg, "field 'tvMsg'");
    target.tvMsg = (TextView) finder.castView(view, R.id.tvMsg, "field 'tvMsg'");
    view = finder.findRequiredView(source, R.id.ivMsgIcon, "field 'ivMsgIcon'");
    target.ivMsgIcon = (ImageView) finder.castView(view, R.id.ivMsgIcon, "field 'ivMsgIcon'");
    view = finder.findRequiredView(source, R.id.refresh_history_layout, "field 'refresh_history_layout'");
    target.refresh_history_layout = (SwipyRefreshLayout) finder.castView(view, R.id.refresh_history_layout, "field 'refresh_history_layout'");
  }

  @Override public void reset(T target) {
    target.tvMsg = null;
    target.ivMsgIcon = null;
    target.refresh_history_layout = null;
  }
}
