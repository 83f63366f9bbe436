package com.quaronex.smarttown.viewactivity.adapter;

import android.app.Activity;
import android.bluetooth.BluetoothDevice;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import java.util.ArrayList;

/**
 * Lists the BLE devices found by a scan: the name, then the address and signal strength. The
 * device and RSSI lists are parallel and owned by the caller, which calls notifyDataSetChanged
 * after adding to them.
 */
public class SearchDeviceResultAdapter extends BaseAdapter {

    private final Activity activity;
    private final ArrayList<BluetoothDevice> devices;
    private final ArrayList<Integer> rssiList;

    public SearchDeviceResultAdapter(Activity activity, ArrayList<BluetoothDevice> devices,
                                     ArrayList<Integer> rssiList) {
        this.activity = activity;
        this.devices = devices;
        this.rssiList = rssiList;
    }

    @Override
    public int getCount() {
        return devices.size();
    }

    @Override
    public Object getItem(int position) {
        return devices.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View view = convertView;
        if (view == null) {
            view = activity.getLayoutInflater().inflate(android.R.layout.simple_list_item_2, parent, false);
        }
        BluetoothDevice device = devices.get(position);
        String detail = device.getAddress();
        if (position < rssiList.size()) {
            detail += "  " + rssiList.get(position) + " dBm";
        }
        ((TextView) view.findViewById(android.R.id.text1)).setText(device.getName());
        ((TextView) view.findViewById(android.R.id.text2)).setText(detail);
        return view;
    }
}
