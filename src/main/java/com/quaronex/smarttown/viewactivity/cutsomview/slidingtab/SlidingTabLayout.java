package com.quaronex.smarttown.viewactivity.cutsomview.slidingtab;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.quaronex.smarttown.R;
import com.quaronex.smarttown.dataobject.DeviceInfo;
import com.quaronex.smarttown.util.CircleTransform2;

import java.util.ArrayList;

/**
 * A scrollable row of tabs, one per title. Bound to a ViewPager, a tab click shows that page and
 * an indicator marks the selected tab; in the "BTN_LIST" view type the tabs are plain buttons
 * with no pager. Without a custom tab view each tab is a TextView.
 * <p>
 * When device infos are given, tab 0 is "All" and tab i (i >= 1) stands for device i - 1: a
 * device with a picture shows it as the tab icon.
 */
public class SlidingTabLayout extends HorizontalScrollView {

    /** Colours of the selected-tab indicator and of the divider after each tab. */
    public interface TabColorizer {
        int getIndicatorColor(int position);

        int getDividerColor(int position);
    }

    /** Called after a tab is clicked, or selected through setSelection. */
    public interface onTabClickListener {
        void onClickItem(int pos, View v);
    }

    private static final String VIEW_TYPE_BTN_LIST = "BTN_LIST";
    private static final int DEFAULT_INDICATOR_COLOR = 0xFF33B5E5;
    private static final int DEFAULT_DIVIDER_COLOR = 0x20000000;

    private final TabStrip tabStrip;

    private int tabViewLayoutId;
    private int tabViewTextViewId;
    private int tabViewIconId;
    private int defaultIcon;
    private boolean distribute;
    private String viewType = "";

    private ViewPager viewPager;
    private onTabClickListener tabClickListener;

    private final ViewPager.OnPageChangeListener pageChangeListener = new ViewPager.SimpleOnPageChangeListener() {
        @Override
        public void onPageSelected(int position) {
            tabStrip.setSelectedPosition(position);
            scrollToTab(position);
        }
    };

    public SlidingTabLayout(Context context) {
        this(context, null);
    }

    public SlidingTabLayout(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public SlidingTabLayout(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        setHorizontalScrollBarEnabled(false);
        setFillViewport(true);
        tabStrip = new TabStrip(context);
        addView(tabStrip, new LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT));
    }

    /** Tabs are inflated from layoutResId, with their title in textViewId and icon in iconId. */
    public void setCustomTabView(int layoutResId, int textViewId, int iconId) {
        tabViewLayoutId = layoutResId;
        tabViewTextViewId = textViewId;
        tabViewIconId = iconId;
    }

    /** The icon shown when a tab has no icon of its own. */
    public void setDefaultIcon(int resId) {
        defaultIcon = resId;
    }

    /** true: the tabs share the width equally instead of taking their own width. */
    public void setDistribute(boolean distribute) {
        this.distribute = distribute;
    }

    public void setViewType(String viewType) {
        this.viewType = viewType;
    }

    public void setOnTabClickListener(onTabClickListener listener) {
        tabClickListener = listener;
    }

    public void setCustomTabColorizer(TabColorizer colorizer) {
        tabStrip.setColorizer(colorizer);
    }

    /** Divider colours, repeated over the tabs. The indicator keeps its default colour. */
    public void setDividerColors(final int... colors) {
        tabStrip.setColorizer(new TabColorizer() {
            @Override
            public int getIndicatorColor(int position) {
                return DEFAULT_INDICATOR_COLOR;
            }

            @Override
            public int getDividerColor(int position) {
                return colors[position % colors.length];
            }
        });
    }

    public void setViewPager(ViewPager pager, ArrayList<Integer> icons, ArrayList<String> titles) {
        setViewPager(pager, icons, titles, null);
    }

    /** Binds the pager and rebuilds the tabs; icons may be null. */
    public void setViewPager(ViewPager pager, ArrayList<Integer> icons, ArrayList<String> titles,
                             ArrayList<DeviceInfo> deviceInfos) {
        if (viewPager != null) {
            viewPager.removeOnPageChangeListener(pageChangeListener);
        }
        viewPager = pager;
        if (viewPager != null) {
            viewPager.addOnPageChangeListener(pageChangeListener);
        }
        populateTabStrip(icons, titles, deviceInfos);
        if (viewPager != null) {
            tabStrip.setSelectedPosition(viewPager.getCurrentItem());
        }
    }

    /** Builds the tabs without a pager. */
    public void setTabView(ArrayList<Integer> icons, ArrayList<String> titles) {
        populateTabStrip(icons, titles, null);
    }

    /** The tab view at position, or null when there is none. */
    public View getTabView(int position) {
        return tabStrip.getChildAt(position);
    }

    /** Selects the tab at position as if it had been clicked. */
    public void setSelection(int position) {
        View tab = getTabView(position);
        if (tab != null) {
            tab.performClick();
        }
    }

    private void populateTabStrip(ArrayList<Integer> icons, ArrayList<String> titles,
                                  ArrayList<DeviceInfo> deviceInfos) {
        tabStrip.removeAllViews();
        if (titles == null) {
            return;
        }
        for (int i = 0; i < titles.size(); i++) {
            View tabView;
            TextView titleView;
            ImageView iconView = null;
            if (tabViewLayoutId != 0) {
                tabView = LayoutInflater.from(getContext()).inflate(tabViewLayoutId, tabStrip, false);
                titleView = (TextView) tabView.findViewById(tabViewTextViewId);
                iconView = (ImageView) tabView.findViewById(tabViewIconId);
            } else {
                titleView = createDefaultTabView();
                tabView = titleView;
            }

            if (titleView != null) {
                titleView.setText(titles.get(i));
            }
            if (iconView != null) {
                DeviceInfo deviceInfo = (deviceInfos != null && i >= 1 && i - 1 < deviceInfos.size())
                        ? deviceInfos.get(i - 1) : null;
                setTabIcon(iconView, icons != null && i < icons.size() ? icons.get(i) : null, deviceInfo);
            }

            LinearLayout.LayoutParams params = distribute
                    ? new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.MATCH_PARENT, 1f)
                    : new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                    ViewGroup.LayoutParams.MATCH_PARENT);
            final int position = i;
            tabView.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    onTabClick(position, v);
                }
            });
            tabStrip.addView(tabView, params);
        }
    }

    private void setTabIcon(ImageView iconView, Integer iconRes, DeviceInfo deviceInfo) {
        int resId = (iconRes != null && iconRes != 0) ? iconRes : defaultIcon;
        if (deviceInfo != null && deviceInfo.isHasPict()) {
            int size = getResources().getDimensionPixelSize(R.dimen.icon_wh);
            Glide.with(getContext()).load(deviceInfo.getPictUrl())
                    .placeholder(resId)
                    .transform(new CircleTransform2(getContext()))
                    .override(size, size)
                    .diskCacheStrategy(DiskCacheStrategy.ALL)
                    .into(iconView);
        } else if (resId != 0) {
            iconView.setImageResource(resId);
        }
    }

    private TextView createDefaultTabView() {
        TextView textView = new TextView(getContext());
        textView.setGravity(Gravity.CENTER);
        textView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
        int padding = (int) (12 * getResources().getDisplayMetrics().density);
        textView.setPadding(padding, padding, padding, padding);
        return textView;
    }

    /**
     * The listener hears of the click first: the history pages read the host's selected tab when
     * they are made, so the pages are then made again (the adapter decides) before the pager shows
     * the clicked one.
     */
    private void onTabClick(int position, View tab) {
        if (tabClickListener != null) {
            tabClickListener.onClickItem(position, tab);
        }
        if (viewPager != null && !VIEW_TYPE_BTN_LIST.equals(viewType)) {
            viewPager.getAdapter().notifyDataSetChanged();
            viewPager.setCurrentItem(position);
        }
        tabStrip.setSelectedPosition(position);
        scrollToTab(position);
    }

    private void scrollToTab(int position) {
        View tab = getTabView(position);
        if (tab != null) {
            smoothScrollTo(tab.getLeft() - (getWidth() - tab.getWidth()) / 2, 0);
        }
    }

    /** The row holding the tabs; draws the dividers and the selected-tab indicator. */
    private class TabStrip extends LinearLayout {

        private final Paint paint = new Paint();
        private final int indicatorThickness;
        private final int dividerThickness;
        private TabColorizer colorizer;
        private int selectedPosition;

        TabStrip(Context context) {
            super(context);
            setWillNotDraw(false);
            float density = getResources().getDisplayMetrics().density;
            indicatorThickness = (int) (3 * density);
            dividerThickness = Math.max(1, (int) density);
            colorizer = new TabColorizer() {
                @Override
                public int getIndicatorColor(int position) {
                    return DEFAULT_INDICATOR_COLOR;
                }

                @Override
                public int getDividerColor(int position) {
                    return DEFAULT_DIVIDER_COLOR;
                }
            };
        }

        void setColorizer(TabColorizer colorizer) {
            this.colorizer = colorizer;
            invalidate();
        }

        void setSelectedPosition(int position) {
            selectedPosition = position;
            invalidate();
        }

        @Override
        protected void onDraw(Canvas canvas) {
            super.onDraw(canvas);
            int height = getHeight();
            int dividerInset = height / 4;
            for (int i = 0; i < getChildCount() - 1; i++) {
                View child = getChildAt(i);
                paint.setColor(colorizer.getDividerColor(i));
                canvas.drawRect(child.getRight(), dividerInset, child.getRight() + dividerThickness,
                        height - dividerInset, paint);
            }
            View selected = getChildAt(selectedPosition);
            if (selected != null && !VIEW_TYPE_BTN_LIST.equals(viewType)) {
                paint.setColor(colorizer.getIndicatorColor(selectedPosition));
                canvas.drawRect(selected.getLeft(), height - indicatorThickness, selected.getRight(),
                        height, paint);
            }
        }
    }
}
