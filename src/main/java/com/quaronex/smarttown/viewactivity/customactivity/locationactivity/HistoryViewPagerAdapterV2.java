/*
 * Supplies the history ViewPager's pages and titles from a list of titles. Page 0 always shows the
 * event list. Every other page is built from one of two page-type strings, chosen by the flag set
 * in setDetailMsgType, and that string selects a list, chart or message fragment. Because
 * getItemPosition reports POSITION_NONE, calling notifyDataSetChanged after the flag changes
 * rebuilds the existing pages with the new type.
 */
package com.quaronex.smarttown.viewactivity.customactivity.locationactivity;

import android.content.Context;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.util.Log;
import android.view.LayoutInflater;

import com.quaronex.smarttown.viewactivity.fragment.BaseFragment;
import com.quaronex.smarttown.viewactivity.fragment.HistoryInfoChartFragment;

import java.util.ArrayList;

public class HistoryViewPagerAdapterV2 extends FragmentStatePagerAdapter {
    private final String TAG = getClass().getSimpleName();
    LayoutInflater inflater;
    Context mContext;
    ArrayList<String> mTitles;
    public final static String LIST_FRAGMENT = "LIST_FRAGMENT";
    public final static String CHART_FRAGMENT = "CHART_FRAGMENT";
    public final static String MSG_FRAGMENT = "MSG_FRAGMENT";
    String mDetailMsgType;
    String mSingleMsgType;
    /**
     * Defaults to false, so pages after 0 use mSingleMsgType until setDetailMsgType(true) is
     * called.
     */
    private boolean isDetailMsgType;

    public HistoryViewPagerAdapterV2(Context c, FragmentManager fm, ArrayList<String> titles, String detailMsgType, String singleMsgType) {
        super(fm);
        mTitles = titles;
        mContext = c;
        mDetailMsgType = detailMsgType;
        mSingleMsgType = singleMsgType;
    }

    public void setDetailMsgType(boolean detailMsgType) {
        isDetailMsgType = detailMsgType;
    }

    /**
     * Returning POSITION_NONE makes the ViewPager drop and recreate every page on
     * notifyDataSetChanged, instead of keeping pages built for the old type.
     */
    @Override
    public int getItemPosition(Object object) {
        return POSITION_NONE;
    }

    @Override
    public Fragment getItem(int position) {
        BaseFragment baseFragment = null;
        String currentMsgType;
        if (isDetailMsgType) {
            currentMsgType = mDetailMsgType;
        } else {
            currentMsgType = mSingleMsgType;
        }
        Log.d(TAG, "position ? " + position + " isDetailMsgType :" + isDetailMsgType + "currentMsgType ; " + currentMsgType);
        if (position == 0) {
            baseFragment = HistoryInfoListFragmentV2.newInstance(position);
        } else {
            // The type string is matched against the three constants above, so the strings passed
            // to the constructor must use those exact values.
            switch (currentMsgType) {
                case LIST_FRAGMENT:
                    baseFragment = HistoryInfoListFragmentV2.newInstance(position);
                    break;
                case CHART_FRAGMENT:
                    baseFragment = HistoryInfoChartFragment.newInstance(position);
                    break;
                case MSG_FRAGMENT:
                    baseFragment = HisoryInfoMsgV2Framgent.newInstance(position);
                    break;
            }
        }
        return baseFragment;
    }

    @Override
    public CharSequence getPageTitle(int position) {
        return mTitles.get(position);
    }

    /**
     * The page count is the title count, so the titles list decides how many pages exist.
     */
    @Override
    public int getCount() {
        return mTitles.size();
    }
}
