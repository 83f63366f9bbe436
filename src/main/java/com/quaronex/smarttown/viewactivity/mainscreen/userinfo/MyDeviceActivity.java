/*
 * Lists the user's devices, with a label, a name and a MAC address in each row. onCreate first
 * fills the list from the device info that Utility already holds, then asks the server for the
 * device list using the client token. When the callback reports GET_DEV_LIST_SUCCESS, the list is
 * read again from Utility on the UI thread and the rows are rebuilt in place.
 */
package com.quaronex.smarttown.viewactivity.mainscreen.userinfo;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.ListView;
import android.widget.SimpleAdapter;
import android.widget.TextView;

import com.quaronex.smarttown.R;
import com.quaronex.smarttown.dataobject.DeviceInfo;
import com.quaronex.smarttown.util.ConstantValue;
import com.quaronex.smarttown.util.Utility;
import com.valtano.OkhttpServiceManager;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class MyDeviceActivity extends Activity implements OkhttpServiceManager.OnResponseListener{
    private final WeakReference<MyDeviceActivity> activity = new WeakReference(this);
    private ListView deviceList = null;
    private SimpleAdapter deviceAdapter = null;
    /**
     * This is the adapter's backing list. It is cleared and refilled rather than replaced, so the
     * adapter keeps the same instance and notifyDataSetChanged is enough to redraw.
     */
    private List<Map<String,String>> deviceItems = new ArrayList();
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_my_device);
        deviceList = (ListView) findViewById(R.id.listDevice);
        deviceAdapter = new SimpleAdapter(this, deviceItems, R.layout.item_device,
                new String[] { "name", "type", "mac" },
                new int[] { R.id.txtName, R.id.txtType, R.id.txtMac });
        deviceList.setAdapter(deviceAdapter);
        ((TextView)findViewById(R.id.txt_titlebar)).setText(R.string.equipment);
        Button btn_back = (Button)findViewById(R.id.btn_title_left);
        btn_back.setText(R.string.back);
        btn_back.setVisibility(View.VISIBLE);
        btn_back.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                MyDeviceActivity.this.onBackPressed();
            }
        });
        // Shows what is already stored before the network reply arrives, so the screen is not
        // empty while it waits.
        updateDeviceList(Utility.getDeviceInfoList(this));
        OkhttpServiceManager okhttpServiceManager = new OkhttpServiceManager(this);
        okhttpServiceManager.getDeviceList(Utility.getClientToken(this), this);
    }

    @Override
    public void handleAPICallback(int type, String code, String reason) {
        // Any other callback type, failures included, is ignored and the stored list stays on
        // screen. The code and reason arguments are unused; the fresh data is read from Utility.
        if (type == ConstantValue.CallbackState.GET_DEV_LIST_SUCCESS.ordinal()){
            // The callback may run off the main thread, and the adapter and ListView must only be
            // touched on it.
            this.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if(activity.get()!=null){
                        activity.get().updateDeviceList(Utility.getDeviceInfoList(activity.get()));
                    }
                }
            });
        }
    }

    private void updateDeviceList(ArrayList<DeviceInfo> devices){
        // A null list leaves the current rows untouched, while an empty list clears them.
        if(devices!=null){
            deviceItems.clear();
            for(DeviceInfo info:devices){
                Map<String, String> item = new HashMap();
                // The "name" column holds the label derived from the device type code, and the
                // "type" column holds the name from the device settings.
                item.put("name", getTypeName(info.getType()));
                item.put("type", info.getDeviceSettings().getDeviceName());
                item.put("mac", info.getMac());
                deviceItems.add(item);
            }
            deviceAdapter.notifyDataSetChanged();
        }
    }

    /**
     * Unknown codes give an empty label, and a null code throws NullPointerException from the
     * string switch.
     */
    private String getTypeName(String type){
        String name = "";
        switch (type){
            case "BLP-001":
                name = getString(R.string.menuHomeSafety);
                break;
            case "BLA-002":
            case "BLA-001":
                name = getString(R.string.menuSecure);
                break;
            case "BLW-001":
                name = getString(R.string.menuFloodingAlert);
                break;
            case "BLT-001":
                name = getString(R.string.menuTracker);
                break;
        }
        return name;
    }
}
