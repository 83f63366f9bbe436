/*
 * A list adapter that shows an array of menu labels in fixed-height account cells. It also acts on
 * a tapped label by comparing the label's text with string resources. Sign out clears the stored
 * session state and notifications and then opens the login screen. Other labels open activities or
 * a web address in the browser.
 */
package com.quaronex.smarttown.viewactivity.adapter;

import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.support.v4.app.FragmentActivity;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.quaronex.smarttown.R;
import com.quaronex.smarttown.util.Utility;
import com.quaronex.smarttown.viewactivity.customactivity.NodeActivity;
import com.quaronex.smarttown.viewactivity.customactivity.QCActivity;
import com.quaronex.smarttown.viewactivity.mainscreen.userinfo.MyDeviceActivity;
import com.quaronex.smarttown.viewactivity.registration.LoginActivity;

public class AccountAdapter extends BaseAdapter {
    private static final String TAG = "AccountAdapter";
    private Context mContext;
    private LayoutInflater inflater;
    /**
     * These labels double as commands: onItemClickByTextView matches them against the localized
     * resource strings.
     */
    private String[] accountList;
    private FragmentActivity activity;

    private class ViewHolder {
        RelativeLayout accountCellLayout;
        TextView textview;
    }

    public AccountAdapter(FragmentActivity activity, String[] accountList) {
        this.activity = activity;
        mContext = activity;
        inflater = LayoutInflater.from(mContext);
        this.accountList = accountList;
    }

    @Override
    public int getCount() {
        return accountList.length;
    }

    @Override
    public Object getItem(int position) {
        return accountList[position];
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder holder;

        // Recycled rows reuse the ViewHolder stored in the tag, so the view lookups run only when
        // a row is first inflated.
        if (convertView == null) {
            convertView = inflater.inflate(R.layout.cell_of_account, parent, false);
            holder = new ViewHolder();
            holder.accountCellLayout = (RelativeLayout)convertView.findViewById(R.id
                .layout_cell_of_account);
            holder.textview = (TextView)convertView.findViewById(R.id.txt_account_list_name);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder)convertView.getTag();
        }

        // The height comes from a dimension resource and is truncated by the cast, so 48.7 px
        // becomes 48. It is set again on every bind.
        AbsListView.LayoutParams params = new AbsListView.LayoutParams(
            ViewGroup.LayoutParams.MATCH_PARENT, (int)mContext.getResources().getDimension(
                R.dimen.common_list_cell_height));
        holder.accountCellLayout.setLayoutParams(params);
        holder.textview.setText(accountList[position]);
        return convertView;
    }

    /**
     * Matching is by exact displayed text and the first equal resource wins. Text that equals none
     * of them does nothing.
     */
    public void onItemClickByTextView(TextView tv) {
        String content = tv.getText().toString();
        if (content.equals(activity.getResources().getString(R.string.signOut))) {
            // Session state is cleared before the login screen starts: the token, the notify flag,
            // all shown notifications and the Firebase token. Only then is the current activity
            // finished.
            Utility.clearClientToken(mContext);
            Utility.setNotifyAvailable(mContext, false);
            NotificationManager notificationManager = (NotificationManager)mContext
                .getSystemService(Context.NOTIFICATION_SERVICE);
            notificationManager.cancelAll();
            Utility.setFirebaseToken("");

            Intent signOutIntent = new Intent();
            signOutIntent.setClass(mContext, LoginActivity.class);
            // The extra's key and value are both "FROM_SIGN_OUT", so the login screen can test for
            // the key to tell a sign-out from other launches.
            signOutIntent.putExtra("FROM_SIGN_OUT", "FROM_SIGN_OUT");
            activity.startActivity(signOutIntent);
            activity.finish();
        } else if (content.equals(activity.getResources().getString(R.string.qc))) {
            activity.startActivity(new Intent(mContext, QCActivity.class));

        } else if (content.equals(activity.getResources().getString(R.string.equipment))) {

            activity.startActivity(new Intent(mContext, MyDeviceActivity.class));
        } else if (content.equals(activity.getResources().getString(R.string.contactUs))) {
            // Contact us and About open the same address.
            startWebBrowser("http://www.vendor.example");
        } else if (content.equals(activity.getResources().getString(R.string.about))) {
            startWebBrowser("http://www.vendor.example");

        } else if (content.equals(activity.getResources().getString(R.string.buy))) {
            startWebBrowser("http://www.shop.example");

        } else if (content.equals(activity.getResources().getString(R.string.left_menu_node))) {
            Log.d(TAG, "start node page");
            final Intent intent = new Intent();
            intent.setClass(this.mContext, NodeActivity.class);
            activity.startActivity(intent);
        }
    }

    private void startWebBrowser(String link) {
        // startActivity throws ActivityNotFoundException if no installed app handles the VIEW
        // intent for this URI.
        Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(link));
        activity.startActivity(browserIntent);
    }
}
