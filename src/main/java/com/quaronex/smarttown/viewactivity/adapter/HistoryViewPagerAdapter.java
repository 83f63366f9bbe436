package com.quaronex.smarttown.viewactivity.adapter;

import android.content.Context;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.util.Log;
import android.view.LayoutInflater;

import com.quaronex.smarttown.util.Utility;
import com.quaronex.smarttown.viewactivity.fragment.HisoryInfoMsgFramgent;
import com.quaronex.smarttown.viewactivity.fragment.HistoryInfoChartFragment;
import com.quaronex.smarttown.viewactivity.fragment.HistoryInfoListFragment;

import java.util.ArrayList;

/** 
 * HistoryViewPagerAdapter.java: Adapter that provides the fragments to display as pages in a ViewPager widget.
 */

public class HistoryViewPagerAdapter extends FragmentStatePagerAdapter {
	private final String TAG = getClass().getSimpleName();
	
	LayoutInflater inflater;
	Context mContext;
	
	int NumbOfTabs;

	private boolean isDetailMsgType;
	String mDetailMsgType;											//MSG_FRAGMENT or CHART_FRAGMENT
	String mSingleMsgType;											//MSG_FRAGMENT or CHART_FRAGMENT

	//Save all tab Titles
	ArrayList<String> mTitles;
	
	/**
	 * msgType is used while Utility.getMapStatus is true, and singleMsgType while it is false.
	 */
	public HistoryViewPagerAdapter(Context context, FragmentManager fm, ArrayList<String> mTitles,String msgType,String singleMsgType) 
	{
		super(fm);
		this.mTitles=mTitles;
		// The tab count is fixed here from the titles list. getPageTitle indexes that same list,
		// so it needs at least NumbOfTabs entries.
		NumbOfTabs = mTitles.size();
		this.mContext=context;
		this.mDetailMsgType =msgType;
		this.mSingleMsgType = singleMsgType;

	}
	// Always report POSITION_NONE so pages are recreated on notifyDataSetChanged.
	@Override
	public int getItemPosition(Object object) {
	    return POSITION_NONE;
	}
	
	// Return the Fragment associated with a specified position.  
	@Override
	public Fragment getItem(int position) {
		Fragment tab = null; 
		
		// The map status is read on every call rather than at construction. Because
		// getItemPosition returns POSITION_NONE, pages rebuilt after a status change use the
		// current message type.
		isDetailMsgType = Utility.getMapStatus(mContext);
		String currentMsgType = isDetailMsgType ? mDetailMsgType : mSingleMsgType;
	    Log.d(TAG,"position ? "+position +" isDetailMsgType :"+isDetailMsgType +"currentMsgType ; "+currentMsgType);
	    // Page 0 is always the list page. Only later pages depend on the message type.
	    if(position==0){
	    	 tab = HistoryInfoListFragment.newInstance(position);
	    }else{
		    switch (currentMsgType) {
			case "MSG_FRAGMENT":
				 tab = HisoryInfoMsgFramgent.newInstance(position);
				break;
			case "CHART_FRAGMENT":
				 tab = HistoryInfoChartFragment.newInstance(position);
				break;
			case "LIST_FRAGMENT":
				 tab = HistoryInfoListFragment.newInstance(position);
				break;
			default:
				break;
			}
	    }
		return tab;
	}

	// This method return the titles for the Tabs in the Tab Strip
	@Override
	public CharSequence getPageTitle(int position) 
	{
		return mTitles.get(position);
	}

	// This method return the Number of tabs for the tabs Strip
	@Override
	public int getCount() 
	{
		return NumbOfTabs;
	}
	
}
