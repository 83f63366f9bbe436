/*
 * Binds the geofence fragment's view fields to the views in its inflated layout, and sends clicks
 * on the five distance buttons and the more button to the fragment's onClick; reset clears those
 * fields again. The fragment calls ButterKnife.inject in onCreateView and ButterKnife.reset in
 * onDestroyView. Every lookup is required, so injecting into a layout that lacks one of these ids
 * fails at once rather than leaving a null field.
 */
package com.quaronex.smarttown.viewactivity.mainscreen.mainentry.geofence;

import android.view.View;
import android.widget.Button;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import butterknife.ButterKnife;
import butterknife.internal.DebouncingOnClickListener;

import com.quaronex.smarttown.R;

public class AddGeofenceFragment$$ViewInjector<T extends com.quaronex.smarttown.viewactivity.mainscreen.mainentry.geofence.AddGeofenceFragment>
        implements ButterKnife.Injector<T> {
    @Override
    public void inject(final ButterKnife.Finder finder, final T target, Object source) {
        // One scratch reference is reused for each lookup, and each button gets its listener
        // through this same reference right after it is cast into its field.
        View view;
        view = finder.findRequiredView(source, R.id.tabLayout, "field 'tabLayout'");
        target.tabLayout = finder.castView(view, R.id.tabLayout, "field 'tabLayout'");
        view = finder.findRequiredView(source, R.id.tvMsg1, "field 'tvMsg1'");
        target.tvMsg1 = finder.castView(view, R.id.tvMsg1, "field 'tvMsg1'");
        view = finder.findRequiredView(source, R.id.tvMsg2, "field 'tvMsg2'");
        target.tvMsg2 = finder.castView(view, R.id.tvMsg2, "field 'tvMsg2'");
        view = finder.findRequiredView(source, R.id.lvGeofenceNotifyList, "field 'lvGeofenceNotifyList'");
        target.lvGeofenceNotifyList = finder.castView(view, R.id.lvGeofenceNotifyList, "field 'lvGeofenceNotifyList'");
        // The description names both the field and the method, so a failed lookup reports
        // everything that depends on this id.
        view = finder.findRequiredView(source, R.id.btnDistance1, "field 'btnDistance1' and method 'onClick'");
        target.btnDistance1 = finder.castView(view, R.id.btnDistance1, "field 'btnDistance1'");
        // All six listeners pass the clicked view through, so one onClick method can tell the
        // buttons apart by view id; DebouncingOnClickListener drops rapid repeat clicks before
        // they reach the target.
        view.setOnClickListener(new butterknife.internal.DebouncingOnClickListener() {
            @Override
            public void doClick(View p0) {
                target.onClick(p0);
            }
        });
        view = finder.findRequiredView(source, R.id.btnDistance2, "field 'btnDistance2' and method 'onClick'");
        target.btnDistance2 = finder.castView(view, R.id.btnDistance2, "field 'btnDistance2'");
        view.setOnClickListener(new butterknife.internal.DebouncingOnClickListener() {
            @Override
            public void doClick(View p0) {
                target.onClick(p0);
            }
        });
        view = finder.findRequiredView(source, R.id.btnDistance3, "field 'btnDistance3' and method 'onClick'");
        target.btnDistance3 = finder.castView(view, R.id.btnDistance3, "field 'btnDistance3'");
        view.setOnClickListener(new butterknife.internal.DebouncingOnClickListener() {
            @Override
            public void doClick(View p0) {
                target.onClick(p0);
            }
        });
        view = finder.findRequiredView(source, R.id.btnDistance4, "field 'btnDistance4' and method 'onClick'");
        target.btnDistance4 = finder.castView(view, R.id.btnDistance4, "field 'btnDistance4'");
        view.setOnClickListener(new butterknife.internal.DebouncingOnClickListener() {
            @Override
            public void doClick(View p0) {
                target.onClick(p0);
            }
        });
        view = finder.findRequiredView(source, R.id.btnDistance5, "field 'btnDistance5' and method 'onClick'");
        target.btnDistance5 = finder.castView(view, R.id.btnDistance5, "field 'btnDistance5'");
        view.setOnClickListener(new butterknife.internal.DebouncingOnClickListener() {
            @Override
            public void doClick(View p0) {
                target.onClick(p0);
            }
        });
        view = finder.findRequiredView(source, R.id.btnMore, "field 'btnMore' and method 'onClick'");
        target.btnMore = finder.castView(view, R.id.btnMore, "field 'btnMore'");
        view.setOnClickListener(new butterknife.internal.DebouncingOnClickListener() {
            @Override
            public void doClick(View p0) {
                target.onClick(p0);
            }
        });
    }

    @Override
    public void reset(T target) {
        // Only the fields are cleared, so the fragment holds no views after its view is destroyed;
        // the click listeners stay on the views themselves.
        target.tabLayout = null;
        target.tvMsg1 = null;
        target.tvMsg2 = null;
        target.lvGeofenceNotifyList = null;
        target.btnDistance1 = null;
        target.btnDistance2 = null;
        target.btnDistance3 = null;
        target.btnDistance4 = null;
        target.btnDistance5 = null;
        target.btnMore = null;
    }
}
