/*
 * Shows the device-type items passed in through the fragment arguments and hands a tapped item to
 * the host activity. The factory stores the list in a Bundle, and onCreate reads it back, keeping
 * an empty list when it is absent. onCreateView then builds a ListView whose rows show each item's
 * name string. A tap passes the item at that row to the listener, which is set in onAttach and
 * cleared in onDetach.
 */
package com.quaronex.smarttown.viewactivity.customactivity.levellist.devicetype;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.quaronex.smarttown.dataobject.DeviceTypeConstants;

import java.util.ArrayList;

/**
 * A list of device types, one row per item's name. A tap hands the item to the host activity,
 * which must implement OnListFragmentInteractionListener.
 */
public class DeviceTypeFragment extends Fragment {

    /**
     * The key under which the factory stores the item list and onCreate reads it back.
     */
    private static final String ARG_ITEMS = "device_type_items";

    /** Implemented by the host activity to receive the tapped item. */
    public interface OnListFragmentInteractionListener {
        void onListFragmentInteraction(DeviceTypeConstants.DeviceTypeItem item);
    }

    private ArrayList<DeviceTypeConstants.DeviceTypeItem> mItems = new ArrayList<>();
    private OnListFragmentInteractionListener mListener;

    public static DeviceTypeFragment createDeviceFragment(ArrayList<DeviceTypeConstants.DeviceTypeItem> items) {
        DeviceTypeFragment fragment = new DeviceTypeFragment();
        Bundle args = new Bundle();
        // Keeping the items in the arguments lets them come back when the system recreates the
        // fragment; this needs the item type to be Parcelable.
        args.putParcelableArrayList(ARG_ITEMS, items);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        if (context instanceof OnListFragmentInteractionListener) {
            mListener = (OnListFragmentInteractionListener) context;
        } else {
            // A host without the interface fails as soon as it attaches, not at the first tap.
            throw new ClassCastException(context + " must implement OnListFragmentInteractionListener");
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            ArrayList<DeviceTypeConstants.DeviceTypeItem> items = getArguments().getParcelableArrayList(ARG_ITEMS);
            // Without this check, a missing list would replace the empty default with null and
            // break the adapter.
            if (items != null) {
                mItems = items;
            }
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        ListView listView = new ListView(getContext());
        listView.setAdapter(new ArrayAdapter<DeviceTypeConstants.DeviceTypeItem>(getContext(),
                android.R.layout.simple_list_item_1, mItems) {
            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                // The superclass inflates or reuses simple_list_item_1, whose root is a TextView,
                // so the cast holds; the text it sets from toString is then overwritten.
                TextView view = (TextView) super.getView(position, convertView, parent);
                // Passing an int to setText looks up a string resource, so each row shows the
                // item's localized name.
                view.setText(getItem(position).getNameStrId());
                return view;
            }
        });
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // A click that arrives after onDetach has cleared the listener is ignored.
                if (mListener != null) {
                    // The position indexes mItems, the same list the adapter shows.
                    mListener.onListFragmentInteraction(mItems.get(position));
                }
            }
        });
        return listView;
    }

    @Override
    public void onDetach() {
        super.onDetach();
        mListener = null;
    }
}
