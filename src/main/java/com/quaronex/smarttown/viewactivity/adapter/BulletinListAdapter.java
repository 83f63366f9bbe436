package com.quaronex.smarttown.viewactivity.adapter;

import android.content.Context;
import android.support.v4.content.ContextCompat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.TextView;

import com.quaronex.smarttown.R;
import com.quaronex.smarttown.dataobject.BulletinInfo;
import com.quaronex.smarttown.util.Utility;
import com.quaronex.smarttown.viewactivity.fragment.BulletinBoardFragment;

import java.util.ArrayList;
import java.util.List;

/**
 * Expandable list of bulletins. Each group is one BulletinInfo and has exactly one child, its
 * content.
 */
public class BulletinListAdapter extends BaseExpandableListAdapter {

    private List<BulletinInfo> mGroupList;
    private List<String> mChildList;
    private ArrayList<Integer> mRead = new ArrayList<Integer>();
    private Context mContext;

    public BulletinListAdapter(Context context, List<BulletinInfo> groupList,
        ArrayList<Integer> Read) {
        mContext = context;
        mGroupList = groupList;
        // The caller's list is kept by reference, so later changes to it show on the next redraw.
        mRead = Read;
    }

    @Override
    public String getChild(int groupPosition, int childPosition) {
        return mChildList.get(childPosition);
    }

    @Override
    public long getChildId(int groupPosition, int childPosition) {
        return childPosition;
    }

    @Override
    public View getChildView(int groupPosition, int childPosition, boolean isLastChild,
        View convertView, ViewGroup parent) {
        if (convertView == null) {
            LayoutInflater inflater = (LayoutInflater)mContext
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            convertView = inflater.inflate(R.layout.view_bulletin_child, null);
        }

        TextView contentTextView = (TextView)convertView
            .findViewById(R.id.txt_bulletin_content);
        contentTextView.setTextColor(Utility.getColorResId(mContext,
            R.color.bulletinClildText));
        contentTextView.setText(mChildList.get(childPosition));

        return convertView;
    }

    @Override
    public int getChildrenCount(int groupPosition) {
        // Depends on mChildList, which stays null until getGroupView has run at least once.
        return mChildList.size();
    }

    @Override
    public String getGroup(int groupPosition) {
        return mGroupList.get(groupPosition).getTitle();
    }

    @Override
    public int getGroupCount() {
        return mGroupList.size();
    }

    @Override
    public long getGroupId(int groupPosition) {
        return groupPosition;
    }

    @Override
    public View getGroupView(int groupPosition, boolean isExpanded, View convertView,
        ViewGroup parent) {
        int id;
        if (convertView == null) {
            LayoutInflater inflater = (LayoutInflater)mContext
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            convertView = inflater.inflate(R.layout.view_bulletin_group, null);
        }

        // mChildList is rebuilt for whichever group was drawn last. getChild and getChildrenCount
        // therefore reflect that group, whatever groupPosition they are given.
        mChildList = new ArrayList<String>();
        mChildList.add(mGroupList.get(groupPosition).getContent());

        TextView title = (TextView)convertView
            .findViewById(R.id.txt_bulletin_title);
        title.setText(mGroupList.get(groupPosition).getTitle());

        id = mGroupList.get(groupPosition).getSerial_id();

        // Only the first five groups can get the unread colour; later groups are always white.
        if (groupPosition < BulletinBoardFragment.CONSIDERED_MAX_RECORD && Utility.isUnread(mGroupList, id, mRead)) {
            title.setTextColor(ContextCompat.getColor(mContext, R.color.bulletin_unread));
        } else {
            title.setTextColor(ContextCompat.getColor(mContext, R.color.white));
        }

        TextView time = (TextView)convertView
            .findViewById(R.id.txt_bulletin_time);
        // String.valueOf prints the raw value of getTime() with no date formatting.
        time.setText(String.valueOf(mGroupList.get(groupPosition).getTime()));

        return convertView;
    }

    @Override
    public void notifyDataSetChanged() {
        super.notifyDataSetChanged();
    }

    @Override
    public boolean hasStableIds() {
        // Ids are positions, which shift when the list changes.
        return false;
    }

    @Override
    public boolean isChildSelectable(int groupPosition, int childPosition) {
        return true;
    }

}
