/*
 * Feeds a view pager with geofence-adding fragments, one page per title. Position 0 builds a
 * "STATIC_GEO" fragment and every other position builds a "DYNAMIC_GEO" one. The adapter passes
 * itself to each fragment as the back listener, and its callback does nothing.
 */
package com.quaronex.smarttown.viewactivity.mainscreen.mainentry.geofence;

import android.content.Context;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.util.Log;

import java.util.ArrayList;

public class AddGeofenceViewPagerAdapter extends FragmentStatePagerAdapter implements AddGeofenceFragment.BackListener
{
    private final String TAG = this.getClass().getSimpleName();

    private ArrayList<String> mTitles;
    private int mNumbOfTabs;
    private MapSetting mMapSetting;

    private Context mContext;

    public AddGeofenceViewPagerAdapter(Context context,
                                       FragmentManager fm,
                                       ArrayList<String> titles)
    {
        super(fm);
        mTitles = titles;
        // The page count is fixed here, while getPageTitle reads the list live, so titles added
        // later are never paged.
        mNumbOfTabs = titles.size();
        mContext = context;
    }

    @Override
    public Fragment getItem(int position)
    {
        Fragment tab = null;
        Log.d(TAG, "position : " + position);
        //--- there are only two different fragment : static/dynamic
        switch (position)
        {
            // Any position above 0 falls to the dynamic fragment, so three titles would give one
            // static page and two dynamic pages.
            case 0:
                tab = new AddGeofenceFragment("STATIC_GEO", this);
                break;
            default:
                tab = new AddGeofenceFragment("DYNAMIC_GEO", this);
                break;
        }
        return tab;
    }

    @Override
    public CharSequence getPageTitle(int position)
    {
        return mTitles.get(position);
    }

    @Override
    public int getCount()
    {
        return mNumbOfTabs;
    }

    @Override
    public void backType(String backType){  }
}
