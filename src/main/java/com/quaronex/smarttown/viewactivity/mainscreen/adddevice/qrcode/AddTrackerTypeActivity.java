/*
 * Shows the tracker types from DeviceTypeConstants.getTrackerTypes() as a single-choice list and
 * forwards the chosen type, with the device details from the launching intent, to
 * AddDeviceSettingActivity. The device strings are read from intent extras in onCreate. They are
 * saved and restored across recreation under the same keys, then passed on under those keys, with
 * the selection added as "DEV_CLASS". The selection is tracked by object identity: the adapter
 * draws a check mark only on the entry that is the same object as mSelectItem, and every tap
 * redraws the list.
 */
package com.quaronex.smarttown.viewactivity.mainscreen.adddevice.qrcode;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import com.quaronex.smarttown.R;
import com.quaronex.smarttown.dataobject.DeviceTypeConstants;

import java.util.ArrayList;

public class AddTrackerTypeActivity extends Activity  {
    	
    private ListView listView;
	private ArrayList<DeviceTypeConstants.DeviceTypeItem> itemList;
	private ArrayAdapter<DeviceTypeConstants.DeviceTypeItem> itemArrayAdapter;

    private String mDeviceType;
    private String mDeviceId;
    private String mDeviceName;
    private String mLatitude;
    private String mLongitude;
    private DeviceTypeConstants.DeviceTypeItem mSelectItem;

    public AddTrackerTypeActivity() {
    	
    	// Built once per instance, before any lifecycle call, so the list exists when onCreate and
    	// onRestoreInstanceState use it; onCreate's get(0) needs at least one entry or it throws
    	// IndexOutOfBoundsException.
    	itemList = DeviceTypeConstants.getTrackerTypes();
    	
    }
        @Override
	    protected void onCreate(Bundle savedInstanceState) {
	        super.onCreate(savedInstanceState);

            setContentView(R.layout.activity_add_tracker_type);
            TextView centerTitle = (TextView) findViewById(R.id.txt_titlebar);
            centerTitle.setText(R.string.addDevice);
            
            Button btn_back = (Button) findViewById(R.id.btn_title_left);
            btn_back.setText(R.string.back);
            btn_back.setVisibility(View.VISIBLE);

            btn_back.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    onBackPressed();
                }
            });

            getBundle();
            // Defaults the selection to the first type; on recreation onRestoreInstanceState runs
            // after onCreate and overrides this.
            mSelectItem = itemList.get(0);
            listView = (ListView)findViewById(R.id.devicelist);

            itemArrayAdapter = new ArrayAdapter<DeviceTypeConstants.DeviceTypeItem>(this, R.layout.item_devicetype_checklist, itemList) {

            @Override
                public View getView(int position, View convertView, ViewGroup parent) {
                    // The base adapter inflates item_devicetype_checklist, so its root must be a
                    // TextView for the cast below; the text it sets from toString is then replaced
                    // with the type's string resource.
                    View view = super.getView(position, convertView, parent);
                    TextView text = (TextView) view;
                    DeviceTypeConstants.DeviceTypeItem item = getItem(position);
                    text.setText(item.getNameStrId() );
                    // Identity comparison, which is why a restored selection must be swapped for
                    // the list's own instance.
                    if (item == mSelectItem) {
                        text.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.btn_checkbox_n, 0);
            } else {
                        // Recycled rows may still carry the check mark from a previous position,
                        // so it is cleared explicitly.
                        text.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
            }
                    return view;
                }

        };


            listView.setAdapter(itemArrayAdapter);

            listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                    DeviceTypeConstants.DeviceTypeItem item = (DeviceTypeConstants.DeviceTypeItem ) parent.getItemAtPosition(position);
                    mSelectItem = item;
                    // Redraws every visible row so the old check mark disappears and the new one
                    // appears.
                    itemArrayAdapter.notifyDataSetChanged();
                }
            });

        }

    /**
     * Any device string that was absent from the launching intent is forwarded as null; the
     * selection travels as a Parcelable.
     */
    public void onNext(View v) {

        runOnUiThread(new Runnable() {
            public void run() {

                startActivity(new Intent(AddTrackerTypeActivity.this, AddDeviceSettingActivity.class)
                        .putExtra("DEV_TYPE", mDeviceType)
                        .putExtra("DEV_GID", mDeviceId)
                        .putExtra("deviceName", mDeviceName)
                        .putExtra("DEV_LATITUDE", mLatitude)
                        .putExtra("DEV_LONGITUDE", mLongitude)
                        .putExtra("DEV_CLASS", mSelectItem));
            }
        });
        
    }

    /**
     * With no extras at all, every device field stays null.
     */
    private void getBundle() {

        Bundle bundle = this.getIntent().getExtras();

        if (bundle != null) {
            mDeviceType = bundle.getString("DEV_TYPE");
            mDeviceId = bundle.getString("DEV_GID");
            mDeviceName = bundle.getString("deviceName");
            mLatitude = bundle.getString("DEV_LATITUDE");
            mLongitude = bundle.getString("DEV_LONGITUDE");
        }
    }
    
    @Override
    	protected void onRestoreInstanceState(Bundle savedInstanceState) {
	super.onRestoreInstanceState(savedInstanceState);
	//here we restore instance state

        mDeviceType = savedInstanceState.getString("DEV_TYPE");
        mDeviceId = savedInstanceState.getString("DEV_GID");
        mDeviceName = savedInstanceState.getString("deviceName");
        mLatitude = savedInstanceState.getString("DEV_LATITUDE");
        mLongitude = savedInstanceState.getString("DEV_LONGITUDE");
        mSelectItem = savedInstanceState.getParcelable("DEV_CLASS");
        // The restored item is a copy, so it is swapped for the matching entry held in itemList.
        for (DeviceTypeConstants.DeviceTypeItem item : itemList) {
            // Matches on the name string resource id; if no type matches, the restored copy is
            // kept and no row shows a check mark.
            if (item.getNameStrId() == mSelectItem.getNameStrId()) {
                mSelectItem = item;
                break;
            }
        }
    }
    
    @Override
	    protected void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);
	//here we save our data so that the activity can be recreated
        
        savedInstanceState.putString("DEV_TYPE", mDeviceType);
        savedInstanceState.putString("DEV_GID", mDeviceId);
        savedInstanceState.putString("deviceName", mDeviceName);
        savedInstanceState.putString("DEV_LATITUDE", mLatitude);
        savedInstanceState.putString("DEV_LONGITUDE", mLongitude);
        // Requires DeviceTypeItem to be Parcelable; the restore side turns it back into a copy.
        savedInstanceState.putParcelable("DEV_CLASS", mSelectItem);
    }
    



}
