/*
 * Shows device types as a drill-down list in a fragment. When the user picks a type with no
 * sub-items, it starts the activity class passed in and gives it the ids chosen along the way. The
 * target class and the class type come from the launching intent, or else from saved state, and
 * the class type fixes the top-level list. Picking an item that has sub-items pushes a new
 * fragment onto the back stack and appends its id to selectType. Back presses pop both together,
 * so selectType tracks the levels shown.
 */
package com.quaronex.smarttown.viewactivity.customactivity.levellist;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.quaronex.smarttown.R;
import com.quaronex.smarttown.dataobject.DeviceTypeConstants;
import com.quaronex.smarttown.viewactivity.BaseActivity;
import com.quaronex.smarttown.viewactivity.customactivity.levellist.devicetype.DeviceTypeFragment;

import java.util.ArrayList;
import java.util.List;

public class LevelListActivity extends BaseActivity implements DeviceTypeFragment.OnListFragmentInteractionListener {
    public static final String DEVICECLASS = "DeviceClass";
    public static final String DEVICECLASSTYPE = "DeviceClassType";

    private Class<?> mClass;
    private DeviceTypeConstants.ClassType mType;

    private ArrayList<DeviceTypeConstants.DeviceTypeItem> mDeviceTypeItems;
    protected TextView txtTitle;
    private List<String> selectType = new ArrayList<>();

    /**
     * Puts both the Class object and the enum in as Serializable extras, under the same keys that
     * onCreate reads back.
     */
    public static final void startLevelListActivity(@NonNull Context context, @NonNull Class<?> resultclass, DeviceTypeConstants.ClassType type) {
        Intent intent = new Intent();
        intent.setClass(context, LevelListActivity.class);
        intent.putExtra(DEVICECLASSTYPE, type);
        intent.putExtra(DEVICECLASS, resultclass);
        context.startActivity(intent);
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Saved under the intent keys so onCreate can rebuild the list from saved state when the
        // intent carries no extras.
        outState.putSerializable(DEVICECLASSTYPE, mType);
        outState.putSerializable(DEVICECLASS, mClass);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_level_list);

        // Intent extras take precedence over saved state; if neither is present, mClass and the
        // item list stay null.
        if (getIntent().getExtras() != null) {
            mClass = (Class<?>) getIntent().getSerializableExtra(DEVICECLASS);
            DeviceTypeConstants.ClassType type = (DeviceTypeConstants.ClassType) getIntent().getSerializableExtra(DEVICECLASSTYPE);
            mType = type;
            mDeviceTypeItems = DeviceTypeConstants.createDeviceTypes(type);
        } else if (savedInstanceState != null) {
            mClass = (Class<?>) savedInstanceState.getSerializable(DEVICECLASS);
            DeviceTypeConstants.ClassType type =
                    (DeviceTypeConstants.ClassType) savedInstanceState.getSerializable(DEVICECLASSTYPE);
            mType = type;
            mDeviceTypeItems = DeviceTypeConstants.createDeviceTypes(type);
        }

        txtTitle = (TextView) findViewById(R.id.txt_titlebar);
        txtTitle.setText(R.string.listDevice);
        final Button btn_back = (Button) findViewById(R.id.btn_title_left);
        btn_back.setText(R.string.back);
        btn_back.setVisibility(View.VISIBLE);
        btn_back.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });
        findViewById(R.id.btn_title_right).setVisibility(View.INVISIBLE);

        // Fragment Transaction
        FragmentTransaction fragmentTrans = getSupportFragmentManager().beginTransaction();
        // The top level gets no back stack entry, so a back press there sees a count of zero and
        // finishes.
        fragmentTrans.replace(R.id.list_frag, DeviceTypeFragment.createDeviceFragment(getDeviceTypeList()), "list_frag").commit();
    }

    protected ArrayList<DeviceTypeConstants.DeviceTypeItem> getDeviceTypeList() {
        return mDeviceTypeItems;
    }

    @Override
    public void onListFragmentInteraction(DeviceTypeConstants.DeviceTypeItem item) {
        // An item with sub-items opens another level. For example, choosing a (with sub-items) and
        // then leaf b adds a to selectType and sends [a, b].
        if (!item.getListItems().isEmpty()) {
            selectType.add(item.getTypeId());
            // The title becomes the chosen type's name followed by the list title, and is reset
            // only when popping back to the top level.
            txtTitle.setText(getString(item.getNameStrId()) + getString(R.string.listDevice));
            // Fragment Transaction
            FragmentTransaction fragmentTrans = getSupportFragmentManager().beginTransaction();
            fragmentTrans.replace(R.id.list_frag, DeviceTypeFragment.createDeviceFragment(item.getListItems()), "list_frag").addToBackStack(null).commit();
        } else {
            // A copy is used so the leaf id is never added to selectType itself.
            ArrayList<String> result = new ArrayList<>(selectType);
            result.add(item.getTypeId());
            onSelectEnd(result);
        }
    }

    @Override
    public void onBackPressed() {
        FragmentManager fm = getSupportFragmentManager();
        if (fm.getBackStackEntryCount() == 0) {
            finish();
        } else {
            if (selectType.size() > 0) {
                selectType.remove(selectType.size() - 1);
            }
            // A count of 1 means this pop returns to the top-level list, so the plain title is
            // restored.
            if (fm.getBackStackEntryCount() == 1) {
                txtTitle.setText(R.string.listDevice);
            }
            fm.popBackStack();
        }
    }

    public void onSelectEnd(ArrayList<String> selections) {
        Intent intent = new Intent(this, mClass);
        // The target receives the ordered ids under DEVICE_MODE_FILTER, with the outermost level
        // first.
        intent.putExtra("DEVICE_MODE_FILTER", selections);
        startActivity(intent);
        // Closing this screen means that pressing back from the target skips the type list.
        finish();
    }
}
