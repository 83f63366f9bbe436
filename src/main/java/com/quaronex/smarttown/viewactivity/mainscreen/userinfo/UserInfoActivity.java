/*
 * Lets the user choose a city, area and town from three linked spinners, set an SOS contact, and
 * save both to a server. Choices load only when a spinner is touched. onTouch starts
 * getTownShipInfo on a worker thread, which fills citys, areas or towns with a hint entry at the
 * end and posts a message to ViewHandler. ViewHandler rebuilds the adapter on the main thread. The
 * selection handlers track citySelected, areaSelected and townSelected, and clear the lower levels
 * when a higher one changes. Saving chains deleteUserLocationInfo (only when an old location
 * exists), addUserLocationInfo, editUserInfo and sometimes editSOSNotify, each started from the
 * previous call's callback, and ends in DATA_SAVE_SUCCESS or DATA_SAVE_FAIL.
 */
package com.quaronex.smarttown.viewactivity.mainscreen.userinfo;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v7.widget.AppCompatSpinner;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.ToggleButton;

import butterknife.ButterKnife;
import butterknife.InjectView;
import butterknife.OnCheckedChanged;
import butterknife.OnClick;
import butterknife.OnItemSelected;

import com.quaronex.smarttown.GlobalVariables;
import com.quaronex.smarttown.R;
import com.quaronex.smarttown.server.databean.TownShipInfoBean;
import com.quaronex.smarttown.server.databean.UserInfoBean;
import com.quaronex.smarttown.util.ConstantValue;
import com.quaronex.smarttown.util.Utility;
import com.quaronex.smarttown.viewactivity.adapter.SetTownshipAdapter;
import com.valtano.OkhttpServiceManager;
import com.valtano.eventbus.ChiefSettingEvent;

import de.greenrobot.event.EventBus;

import java.lang.ref.WeakReference;
import java.util.ArrayList;

/**
 * The activity is its own touch listener for the three spinners, which is how a tap triggers a
 * list fetch.
 */
public class UserInfoActivity extends Activity implements View.OnTouchListener {

    /**
     * Key for a Class in the launching intent's extras or the saved state; after a successful save
     * that activity is started before this one finishes.
     */
    public static final String FINISHACTIVITY = "finishactivity";
    /**
     * Key under which the saved bean is returned in the result intent.
     */
    public static final String USERINFOBEAN = "userinfobean";

    /**
     * These fields are filled by ButterKnife.inject in onCreate and stay null until then.
     */
    @InjectView(R.id.btn_title_left)
    Button btnLeft;
    @InjectView(R.id.btn_title_right)
    Button btnRight;
    @InjectView(R.id.spCity)
    AppCompatSpinner spCity;
    @InjectView(R.id.spArea)
    AppCompatSpinner spArea;
    @InjectView(R.id.spTown)
    AppCompatSpinner spTown;
    @InjectView(R.id.tbSos)
    ToggleButton tbSos;
    @InjectView(R.id.tvSosMsg)
    TextView tvSosMsg;
    @InjectView(R.id.rlSosEditer)
    RelativeLayout rlSosEditer;
    @InjectView(R.id.etWho)
    EditText etWho;
    @InjectView(R.id.etNumber)
    EditText etNumber;
    @InjectView(R.id.etAddress)
    EditText etAddress;

    /**
     * Held separately from this so the anonymous worker threads and adapters can reach the
     * activity as a Context.
     */
    private Context mContext;
    /**
     * Created in onCreate on the main thread; worker threads post message codes here, because only
     * that thread may change views.
     */
    private ViewHandler mHandler;
    /**
     * Tells the getTownShipInfo callback which array to rebuild and which message to post.
     */
    private enum QueryType {
        QUERY_CITY,
        QUERY_AREA,
        QUERY_TOWN
    }

    private final String TAG = getClass().getSimpleName();

    /**
     * Message codes handled by ViewHandler.handleMessage.
     */
    private static final int SET_TOWN_INFO = 100;
    private static final int SET_CITY_INFO = 101;
    private static final int SET_AREA_INFO = 102;
    private static final int DATA_SAVE_SUCCESS = 103;
    private static final int DATA_SAVE_FAIL = 104;
    private static final int SHOW_PROGRESS = 105;
    private static final int DISMISS_PROGRESS = 106;

    /**
     * Placeholder entries, each placed last in its list; when one is selected, its level counts as
     * unset and the selected string becomes "".
     */
    private static final String HINT_CITY = "縣市";
    private static final String HINT_AREA = "區";
    private static final String HINT_TOWN = "里";

    /**
     * Stays null when no class was passed, and then a successful save only finishes this activity.
     */
    private Class<?> mFinishActivity = null;

    /**
     * Loading dialog, non-null only while shown by showProgress.
     */
    private Dialog mDialog;
    /**
     * Backing arrays for the spinners; onClickSave and the selection handlers index them by
     * spinner position, so they must match the adapters' contents.
     */
    private String[] citys;
    private String[] areas;
    private String[] towns;
    /**
     * Location stored for the user at the last onResume; deleteUserLocationInfo removes it from
     * the server before the new one is added.
     */
    private String orgCity, orgArea, orgTown;
    /**
     * "" means no valid choice at that level, and onClickSave refuses to save while any of the
     * three is empty.
     */
    private String citySelected = "";
    private String areaSelected = "";
    private String townSelected = "";
    /**
     * Uid of the township entry matching the picked town, sent with editSOSNotify; it stays null
     * if no town has been resolved from a loaded list.
     */
    private String chiefUid;

    /**
     * SOS state at resume time; editUserInfo compares it with the saved value to decide whether
     * the server must be told SOS was turned off.
     */
    private boolean enableSOS = false;

    private UserInfoBean mUserInfoBean;

    private SetTownshipAdapter cityAdapter, areaAdapter, townAdapter;

    /**
     * Last township list read back from Utility.getTownShipListBean; after a town query, towns[i]
     * and mTownShipInfoBean[i] describe the same entry.
     */
    private TownShipInfoBean[] mTownShipInfoBean;
    /**
     * Sets up the views and title bar and works out which activity to open after saving; spinner
     * contents are left to onResume.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_user_info);
        // Must follow setContentView, because the binder looks the views up in the layout that was
        // just set.
        ButterKnife.inject(this);

        mContext = this;
        // The Handler binds to the thread that creates it, which is the main thread here, so
        // posted messages run where views can be changed.
        mHandler = new ViewHandler(this);

        // Intent extras take priority; if extras exist without this key, mFinishActivity stays
        // null and the saved state is not consulted.
        if (getIntent().getExtras() != null) {
            mFinishActivity = (Class) getIntent().getExtras().getSerializable(FINISHACTIVITY);
        } else if (savedInstanceState != null) {
            mFinishActivity = (Class) savedInstanceState.getSerializable(FINISHACTIVITY);
        }

        ((TextView) findViewById(R.id.txt_titlebar)).setText(R.string.setting);

        // The shared title bar hides these buttons unless asked, so both are labelled and made
        // visible here.
        btnLeft.setText(R.string.cancel);
        btnRight.setText(R.string.save);
        btnLeft.setVisibility(View.VISIBLE);
        btnRight.setVisibility(View.VISIBLE);
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Keeps the target class across recreation of the activity.
        outState.putSerializable(FINISHACTIVITY, mFinishActivity);
    }

    @Override
    protected void onResume() {
        super.onResume();

        // Runs on every resume, so the spinners are rebuilt from the stored bean each time and any
        // unsaved selections are dropped; with no stored bean, nothing is initialised.
        mUserInfoBean = GlobalVariables.getInstance().getUserInfoBean();
        if (mUserInfoBean != null) {
            orgCity = mUserInfoBean.getCity();
            orgArea = mUserInfoBean.getArea();
            orgTown = mUserInfoBean.getTown();
            Log.d(TAG, "onResume city : " + orgCity);

            // The stored location is shown only when the SOS value is present and city, area and
            // town are all non-empty; otherwise every spinner starts on its hint.
            if (mUserInfoBean.getSos() != null) {
                if (!orgCity.equals("") && !orgArea.equals("") && !orgTown.equals("")) {
                    // initData unchecks the toggle and hides the editor, so it must run before the
                    // stored SOS values are applied below.
                    initData(orgCity, orgArea, orgTown);
                    // The cached township list lets onTownItemSelected resolve chiefUid without a
                    // new query; the empty array makes that lookup's length check skip it.
                    if (Utility.getTownShipListBean(mContext) != null) {
                        mTownShipInfoBean = Utility.getTownShipListBean(mContext).getList();
                    } else {
                        mTownShipInfoBean = new TownShipInfoBean[]{};
                    }

                    // The stored SOS string is parsed with Boolean.valueOf, so any value other
                    // than "true" (ignoring case) counts as false.
                    enableSOS = Boolean.valueOf(mUserInfoBean.getSos());
                    // setChecked fires the checked-change listener, so onSosSwitch shows the
                    // editor again when the stored value is true.
                    tbSos.setChecked(Boolean.valueOf(mUserInfoBean.getSos()));
                    etWho.setText(mUserInfoBean.getSos_name());
                    etNumber.setText(mUserInfoBean.getSos_tel());
                    etAddress.setText(mUserInfoBean.getSos_address());
                } else {
                    // With no stored SOS value, the location is also ignored and the user starts
                    // from the hints.
                    initData(HINT_CITY, HINT_AREA, HINT_TOWN);
                }
            } else {
                initData(HINT_CITY, HINT_AREA, HINT_TOWN);
            }
        }
    }

    /**
     * Fills each spinner with a one-entry list, either the stored name or the hint, and sets the
     * selected values to the same strings; the real lists load on the first touch.
     */
    private void initData(String city, String area, String town) {
        // The SOS toggle and editor always start off here; callers turn them back on afterwards.
        tbSos.setChecked(false);
        showSosEditer(false);

        // Single-element arrays keep position 0 valid when onClickSave indexes them before any
        // list is loaded.
        citys = new String[]{city};
        areas = new String[]{area};
        towns = new String[]{town};
        cityAdapter = new SetTownshipAdapter(mContext, R.layout.dropdown_item_spinner, citys);
        areaAdapter = new SetTownshipAdapter(mContext, R.layout.dropdown_item_spinner, areas);
        townAdapter = new SetTownshipAdapter(mContext, R.layout.dropdown_item_spinner, towns);

        // Each spinner gets this activity as its touch listener, so onTouch can load fresh
        // choices.
        spCity.setAdapter(cityAdapter);
        spCity.setOnTouchListener(this);
        spArea.setAdapter(areaAdapter);
        spArea.setOnTouchListener(this);
        spTown.setAdapter(townAdapter);
        spTown.setOnTouchListener(this);

        // These can hold hint strings; the selection handlers turn a selected hint into "" when it
        // is reported.
        this.citySelected = city;
        this.areaSelected = area;
        this.townSelected = town;
    }

    /**
     * Checking the toggle shows the SOS editor, and unchecking it shows the message instead.
     */
    @OnCheckedChanged(R.id.tbSos)
    public void onSosSwitch(boolean isChecked) {
        showSosEditer(isChecked);
    }

    /**
     * Leaves without saving; no result is set, so a caller waiting for a result gets
     * RESULT_CANCELED.
     */
    @OnClick(R.id.btn_title_left)
    public void onClickCancel(View v) {
        Log.d(TAG, "onClickCancel()");

        onBackPressed();
    }

    /**
     * Validates the location, copies it and the SOS fields into the bean, then starts the server
     * chain; each failed check shows an alert and nothing is sent.
     */
    @OnClick(R.id.btn_title_right)
    public void onClickSave(View v) {
        Log.d(TAG, "onClickSave()");
        Log.d(TAG, "contact: " + etWho.getText() + " number: " + etNumber.getText() + " address: " + etAddress.getText());
        Log.d(TAG, " city: " + citys[spCity.getSelectedItemPosition()] + ", area: " + areas[spArea.getSelectedItemPosition()] + ", town: " + towns[spTown.getSelectedItemPosition()]);

        // A city, area or town that is unset, or is on its hint, leaves its selected value "" and
        // blocks the save.
        if (citySelected.equalsIgnoreCase("") || areaSelected.equalsIgnoreCase("") || townSelected.equalsIgnoreCase("")) {
            Utility.showAlertDialog(mContext, "", getResources().getString(R.string.setupTownshipInfo), getString(R.string.ok), null);
        } else {
            if (mUserInfoBean == null) {
                mUserInfoBean = new UserInfoBean();
            }

            // Set when any level differs from the bean; for example, changing only the town still
            // sets it, and addUserLocationInfo then clears the bean's read list.
            boolean isLocationChanged = false;
            if (!mUserInfoBean.getCity().equals(citys[spCity.getSelectedItemPosition()])) {
                mUserInfoBean.setCity(citys[spCity.getSelectedItemPosition()]);
                isLocationChanged = true;
            }
            if (!mUserInfoBean.getArea().equals(areas[spArea.getSelectedItemPosition()])) {
                mUserInfoBean.setArea(areas[spArea.getSelectedItemPosition()]);
                isLocationChanged = true;
            }
            if (!mUserInfoBean.getTown().equals(towns[spTown.getSelectedItemPosition()])) {
                mUserInfoBean.setTown(towns[spTown.getSelectedItemPosition()]);
                isLocationChanged = true;
            }

            // With SOS on, the contact name, number and address are all required; the location
            // setters above have already run on mUserInfoBean even when this alert stops the save.
            if (tbSos.isChecked() && (etWho.getText().toString().equalsIgnoreCase("") || etNumber.getText().toString().equalsIgnoreCase("") || etAddress.getText().toString().equalsIgnoreCase("")))
                Utility.showAlertDialog(mContext, "", getResources().getString(R.string.setupSOSInfo), getString(R.string.ok), null);
            else {
                // SOS is stored as the string "true" or "false", the form onResume and
                // editUserInfo parse back.
                mUserInfoBean.setSos(String.valueOf(tbSos.isChecked()));
                mUserInfoBean.setSos_name(etWho.getText().toString());
                mUserInfoBean.setSos_tel(etNumber.getText().toString());
                mUserInfoBean.setSos_address(etAddress.getText().toString());

                // Every outcome of the chain posts DATA_SAVE_SUCCESS or DATA_SAVE_FAIL, and both
                // dismiss this dialog.
                showProgress();

                // The old location is removed before the new one is added; only when the old one
                // is incomplete does the chain skip the delete and go straight to
                // addUserLocationInfo.
                if (orgCity != null && !orgCity.isEmpty()
                        && orgArea != null && !orgArea.isEmpty()
                        && orgTown != null && !orgTown.isEmpty()) {
                    deleteUserLocationInfo(mUserInfoBean, orgCity, orgArea, orgTown, isLocationChanged);
                } else {
                    addUserLocationInfo(mUserInfoBean, isLocationChanged);
                }
            }
        }
    }

    /**
     * Returns false so the spinner still handles the touch and opens its dropdown while the list
     * loads; every release triggers a new query.
     */
    @Override
    public boolean onTouch(View v, MotionEvent event) {

        // Filters by the current selections, for example a town query sends citySelected and
        // areaSelected; an unset level is sent as "", not null.
        if (event.getAction() == MotionEvent.ACTION_UP) {
            // Load the choices for the touched spinner
            switch (v.getId()) {
                case R.id.spCity:
                    getTownShipInfo(null, null, null, null, null, QueryType.QUERY_CITY);
                    break;
                case R.id.spArea:
                    getTownShipInfo(citySelected, null, null, null, null, QueryType.QUERY_AREA);
                    break;
                case R.id.spTown:
                    getTownShipInfo(citySelected, areaSelected, null, null, null, QueryType.QUERY_TOWN);
                    break;
                default:
                    break;
            }
        }
        return false;
    }

    /**
     * A hint or missing item clears the city. A different real city resets the area and town
     * spinners to hint-only adapters and clears both. Picking the same city again keeps them.
     */
    @OnItemSelected(R.id.spCity)
    public void onCityItemSelected(int index) {
        Log.d(TAG, "city: " + citys[index] + " ; index :" + index);

        // An empty adapter has no valid position, so the city becomes unset.
        if (cityAdapter.getCount() < 1) {
            citySelected = "";
        } else {
            if (cityAdapter.getItem(index) == null || cityAdapter.getItem(index).equals(HINT_CITY)) {
                citySelected = "";
            } else if (!citys[index].equals(citySelected)) {
                citySelected = citys[index];
                // clear area and town item
                areaAdapter = new SetTownshipAdapter(mContext, R.layout.dropdown_item_spinner, new String[]{HINT_AREA});
                spArea.setAdapter(areaAdapter);
                areaSelected = "";
                townAdapter = new SetTownshipAdapter(mContext, R.layout.dropdown_item_spinner, new String[]{HINT_TOWN});
                spTown.setAdapter(townAdapter);
                townSelected = "";
            }
        }
        Log.d(TAG, "citySelected  :" + this.citySelected);
    }

    /**
     * Works like onCityItemSelected one level down, and also disables the area spinner while no
     * city is chosen.
     */
    @OnItemSelected(R.id.spArea)
    public void onAreaItemSelected(int index) {
        Log.d(TAG, "area: " + areas[index] + " ; index :" + index);

        if (areaAdapter.getCount() < 1) {
            areaSelected = "";
        } else {
            // The enabled state is updated only when this callback fires, so it can lag behind the
            // city selection until the next area selection event.
            if (citySelected.equals("")) {
                spArea.setEnabled(false);
            } else {
                spArea.setEnabled(true);
            }
            // A new area clears only the town; the city selection is left alone.
            if (areaAdapter.getItem(index) == null || areaAdapter.getItem(index).equals(HINT_AREA)) {
                areaSelected = "";
            } else if (!areas[index].equals(areaSelected)) {
                areaSelected = areas[index];
                // clear town item
                townAdapter = new SetTownshipAdapter(mContext, R.layout.dropdown_item_spinner, new String[]{HINT_TOWN});
                spTown.setAdapter(townAdapter);
                townSelected = "";
            }
        }
        Log.d(TAG, "areaSelected  :" + this.areaSelected);
    }

    /**
     * Records the town and, when a township list is loaded, takes chiefUid from the entry at the
     * same index.
     */
    @OnItemSelected(R.id.spTown)
    public void onTownItemSelected(int index) {
        Log.d(TAG, "town: " + towns[index] + " ; index :" + index);

        if (townAdapter.getCount() < 1) {
            townSelected = "";
        } else {
            // Town picking is disabled until both the city and area are set.
            if (citySelected.equals("") || areaSelected.equals("")) {
                spTown.setEnabled(false);
            } else {
                spTown.setEnabled(true);
            }
            // The hint check comes first; the hint sits at index mTownShipInfoBean.length in
            // towns, so the uid lookup never uses that position.
            if (townAdapter.getItem(index) == null || townAdapter.getItem(index).equals(HINT_TOWN)) {
                townSelected = "";
            } else {
                townSelected = towns[index];
                if (mTownShipInfoBean != null && mTownShipInfoBean.length > 0)
                    this.chiefUid = mTownShipInfoBean[index].getUid();
            }
        }
        Log.d(TAG, "townSelected  :" + this.townSelected);
    }

    /**
     * The SOS message and the editor are never visible together.
     */
    private void showSosEditer(boolean editerShowing) {
        tvSosMsg.setVisibility(editerShowing? View.GONE:View.VISIBLE);
        rlSosEditer.setVisibility(editerShowing? View.VISIBLE:View.GONE);
    }

    /**
     * Holds the activity through a WeakReference, so queued messages do not keep a destroyed
     * activity alive; messages that arrive after it is collected are dropped.
     */
    private static class ViewHandler extends Handler {
        private WeakReference<UserInfoActivity> refActivity;

        private ViewHandler(UserInfoActivity activity) {
            refActivity = new WeakReference<>(activity);
        }

        /**
         * All view changes requested by the worker threads happen here, on the thread that created
         * the handler.
         */
        @Override
        public void handleMessage(Message msg) {
            UserInfoActivity activity = refActivity.get();
            if (activity == null)
                return;
            switch (msg.what) {
                // Rebuilds the town adapter from the array the worker filled, then picks a default
                // position before restoring the previous choice.
                case SET_TOWN_INFO:
                    activity.townAdapter = new SetTownshipAdapter(activity, R.layout.dropdown_item_spinner, activity.towns);
                    activity.spTown.setAdapter(activity.townAdapter);
                    activity.spTown.setSelection(activity.townAdapter.getCount());
                    // Only users with a stored SOS value get their earlier choice restored; when
                    // names repeat, the last match wins because the loop does not break.
                    if (activity.mUserInfoBean != null && activity.mUserInfoBean.getSos() != null) {
                        for (int i = 0; i < activity.towns.length; i++) {
                            if (activity.towns[i].equals(activity.townSelected)) {
                                activity.spTown.setSelection(i);
                            }
                        }
                    }
                    break;
                // Same steps as SET_TOWN_INFO, for cities and citySelected.
                case SET_CITY_INFO:
                    activity.cityAdapter = new SetTownshipAdapter(activity, R.layout.dropdown_item_spinner, activity.citys);
                    activity.spCity.setAdapter(activity.cityAdapter);
                    activity.spCity.setSelection(activity.cityAdapter.getCount());
                    if (activity.mUserInfoBean != null && activity.mUserInfoBean.getSos() != null) {
                        for (int i = 0; i < activity.citys.length; i++) {
                            if (activity.citys[i].equals(activity.citySelected)) {
                                activity.spCity.setSelection(i);
                            }
                        }
                    }
                    break;
                // Same steps as SET_TOWN_INFO, for areas and areaSelected.
                case SET_AREA_INFO:
                    activity.areaAdapter = new SetTownshipAdapter(activity, R.layout.dropdown_item_spinner, activity.areas);
                    activity.spArea.setAdapter(activity.areaAdapter);
                    activity.spArea.setSelection(activity.areaAdapter.getCount());
                    if (activity.mUserInfoBean != null && activity.mUserInfoBean.getSos() != null) {
                        for (int i = 0; i < activity.areas.length; i++) {
                            if (activity.areas[i].equals(activity.areaSelected)) {
                                activity.spArea.setSelection(i);
                            }
                        }
                    }
                    break;
                // Returns the saved bean to the caller with RESULT_OK, opens the requested
                // follow-up activity if one was given, then finishes.
                case DATA_SAVE_SUCCESS:
                    activity.dismissProgress();
                    Utility.showToast(activity, activity.getString(R.string.dataSaveSuccess));
                    Intent data = new Intent();
                    data.putExtra(USERINFOBEAN, activity.mUserInfoBean);
                    activity.setResult(RESULT_OK, data);

                    if (activity.mFinishActivity != null)
                        activity.startActivity(new Intent(activity, activity.mFinishActivity));
                    activity.finish();
                    break;
                // The screen stays open with the user's input intact, so the save can be tried
                // again.
                case DATA_SAVE_FAIL:
                    activity.dismissProgress();
                    Utility.showToast(activity, activity.getString(R.string.dataSaveFail));
                    break;
                // Skipped while finishing, so no dialog is shown for or left on an activity that
                // is going away.
                case SHOW_PROGRESS:
                    if (!activity.isFinishing())
                        activity.showProgress();
                    break;
                case DISMISS_PROGRESS:
                    if (!activity.isFinishing())
                        activity.dismissProgress();
                    break;
            }
        }
    }

    /**
     * Fetches township data in the background and rebuilds one spinner list according to type;
     * index and limit are passed straight to the service, and every caller here passes null for
     * them.
     */
    private void getTownShipInfo(final String city, final String area, final String town, final String index, final String limit, final QueryType type) {
        Log.d(TAG, "getTownShipInfo :city: " + city + " ; area: " + area + " ; town: " + town);
        // Posted before the thread starts; every path below, including an exception, posts
        // DISMISS_PROGRESS.
        mHandler.sendEmptyMessage(SHOW_PROGRESS);
        Thread thread = new Thread() {
            @Override
            public void run() {
                try {
                    OkhttpServiceManager ok = new OkhttpServiceManager(mContext);
                    ok.getTownShipInfo(city, area, town, index, limit, new OkhttpServiceManager.OnResponseListener() {
                        @Override
                        public void handleAPICallback(int status, String errorCode, String exception) {
                            // The callback receives only a status; the data is read back through
                            // Utility.getTownShipListBean.
                            if (status == ConstantValue.CallbackState.GET_TOWN_SHIT_INFO_SUCCESS.ordinal()) {
                                    switch (type) {
                                        case QUERY_CITY:
                                            String[] cityList = Utility.getTownShipListBean(mContext).getCityList();
                                            if (cityList.length> 0) {
                                                Log.d(TAG, "cityList.length : "+ cityList.length);
                                                // The hint goes last; for example, a city list of
                                                // {A, B} gives citys {A, B, hint}. An empty list
                                                // posts nothing, so the spinner keeps its old
                                                // contents.
                                                citys = new String[cityList.length + 1];
                                                for (int i = 0; i < citys.length; i++) {
                                                    if (i == cityList.length) {
                                                        citys[i] = HINT_CITY;
                                                    } else {
                                                        citys[i] = cityList[i];
                                                    }
                                                    Log.d(TAG, "citys[" + i + "]:" + citys[i]);
                                                }
                                                mHandler.sendEmptyMessage(SET_CITY_INFO);
                                            }
                                            break;
                                        case QUERY_AREA:
                                            // Several entries can share an area, so the names are
                                            // de-duplicated; three entries in areas X, X and Y
                                            // give two names plus the hint, three slots in all.
                                            mTownShipInfoBean = Utility.getTownShipListBean(mContext).getList();
                                            if (mTownShipInfoBean.length> 0) {
                                                Log.d(TAG, "mTownShipInfoBean.length : "+ mTownShipInfoBean.length);
                                                String[] allAreas = new String[mTownShipInfoBean.length];
                                                for (int i=0; i<allAreas.length; i++) {
                                                    allAreas[i] = mTownShipInfoBean[i].getArea();
                                                }
                                                String[] nonDuplicateArray = Utility.ArrayRemoveDuplicate(allAreas);
                                                areas = new String[nonDuplicateArray.length + 1];
                                                for (int i = 0; i < areas.length; i++) {
                                                    if (i == areas.length - 1) {
                                                        areas[i] = HINT_AREA;
                                                    } else {
                                                        areas[i] = nonDuplicateArray[i];
                                                    }
                                                    Log.d(TAG, "areas[" + i + "]:" + areas[i]);
                                                }
                                                mHandler.sendEmptyMessage(SET_AREA_INFO);
                                            }
                                            break;
                                        case QUERY_TOWN:
                                            // The list is kept in mTownShipInfoBean, so
                                            // onTownItemSelected can map a town position back to
                                            // its entry and uid.
                                            mTownShipInfoBean = Utility.getTownShipListBean(mContext).getList();
                                            if (mTownShipInfoBean.length > 0) {
                                                Log.d(TAG, "mTownShipInfoBean.length : " + mTownShipInfoBean.length);
                                                towns = new String[mTownShipInfoBean.length + 1];
                                                for (int i = 0; i < towns.length; i++) {
                                                    if (i == mTownShipInfoBean.length) {
                                                        towns[i] = HINT_TOWN;
                                                    } else {
                                                        towns[i] = mTownShipInfoBean[i].getTown();
                                                    }
                                                    Log.d(TAG, "towns[" + i + "]:" + towns[i]);
                                                }
                                                mHandler.sendEmptyMessage(SET_TOWN_INFO);
                                            }
                                            break;
                                        default:
                                            break;
                                    }
                                // Both status branches dismiss the dialog; only a successful
                                // status changes any list.
                                mHandler.sendEmptyMessage(DISMISS_PROGRESS);
                            } else {
                                mHandler.sendEmptyMessage(DISMISS_PROGRESS);
                            }
                        }
                    });

                } catch (Exception e) {
                    // A failure before the callback, such as building the service, still dismisses
                    // the dialog.
                    Log.d(TAG, e.toString());
                    e.printStackTrace();
                    mHandler.sendEmptyMessage(DISMISS_PROGRESS);
                }
            }
        };
        thread.start();
    }

    /**
     * Removes the user's previous location on the server, then continues the chain with
     * addUserLocationInfo.
     */
    private void deleteUserLocationInfo(final UserInfoBean userInfoBean, final String city, final String area, final String town, final boolean isLocationChanged) {
        Log.d(TAG, "deleteUserLocationInfo");
        Thread thread = new Thread() {
            @Override
            public void run() {
                try {
                    OkhttpServiceManager ok = new OkhttpServiceManager(UserInfoActivity.this);
                    ok.deleteUserLocationInfo(city, area, town, new OkhttpServiceManager.OnResponseListener() {
                        @Override
                        public void handleAPICallback(int status, String errorCode, String exception) {
                            // A not-found result is treated like success, so a previous location
                            // that the server no longer has does not block the save.
                            if (status == ConstantValue.CallbackState.DELETE_USER_LOCATION_INFO_SUCCESS.ordinal()) {
                                addUserLocationInfo(userInfoBean, isLocationChanged);
                            } else if (status == ConstantValue.CallbackState.DELETE_USER_LOCATION_INFO_NOT_FOUND.ordinal()) {
                                addUserLocationInfo(userInfoBean, isLocationChanged);
                            } else {
                                mHandler.sendEmptyMessage(DATA_SAVE_FAIL);
                                Log.d(TAG, "delete fail");
                            }
                        }
                    });
                } catch (Exception e) {
                    Log.d(TAG, e.toString());
                    e.printStackTrace();
                    mHandler.sendEmptyMessage(DATA_SAVE_FAIL);
                }
            }
        };
        thread.start();
    }

    /**
     * Registers the new location from the bean; on success it moves on to editUserInfo, otherwise
     * it ends the chain with DATA_SAVE_FAIL.
     */
    private void addUserLocationInfo(final UserInfoBean userInfoBean, final boolean isLocationChanged) {
        Log.d(TAG, "addUserLocationInfo");
        Thread thread = new Thread() {
            @Override
            public void run() {
                try {
                    OkhttpServiceManager ok = new OkhttpServiceManager(UserInfoActivity.this);
                    ok.addUserLocationInfo(userInfoBean.getCity(), userInfoBean.getArea(), userInfoBean.getTown(), new OkhttpServiceManager.OnResponseListener() {
                        @Override
                        public void handleAPICallback(int status, String errorCode, String exception) {
                            if (status == ConstantValue.CallbackState.ADD_USER_LOCATION_INFO_SUCCESS.ordinal()) {
                                // A changed location empties the bean's read list before the bean
                                // is sent to editUserInfo.
                                if (isLocationChanged) {
                                    userInfoBean.setRead(new ArrayList<>());
                                }
                                editUserInfo(userInfoBean);
                            } else {
                                mHandler.sendEmptyMessage(DATA_SAVE_FAIL);
                            }
                        }
                    });
                } catch (Exception e) {
                    Log.d(TAG, e.toString());
                    e.printStackTrace();
                    mHandler.sendEmptyMessage(DATA_SAVE_FAIL);
                }
            }
        };
        thread.start();
    }

    /**
     * Sends the whole bean, then decides whether the SOS notification must also be updated before
     * reporting success.
     */
    private void editUserInfo(final UserInfoBean userInfoBean) {
        Log.d(TAG, "editUserInfo");
        Thread thread = new Thread() {
            @Override
            public void run() {
                try {
                    OkhttpServiceManager ok = new OkhttpServiceManager(UserInfoActivity.this);
                    ok.editUserInfo(userInfoBean, new OkhttpServiceManager.OnResponseListener() {
                        @Override
                        public void handleAPICallback(int status, String errorCode, String exception) {
                            if (status == ConstantValue.CallbackState.EDIT_USER_INFO_SUCCESS.ordinal()) {
                                // With SOS on, the notification is always sent, with the contact
                                // name, number and address filled into the chiefSOSMsg template.
                                if (tbSos.isChecked()) {
                                    String msg = String.format(getString(R.string.chiefSOSMsg), userInfoBean.getSos_name(), userInfoBean.getSos_tel(), userInfoBean.getSos_address());
                                    editSOSNotify(msg, tbSos.isChecked(), userInfoBean);
                                } else if (enableSOS != Boolean.parseBoolean(mUserInfoBean.getSos())) {
                                    editSOSNotify("", tbSos.isChecked(), userInfoBean);
                                } else {
                                    // No SOS change is needed, so the global user bean is replaced
                                    // and ChiefSettingEvent is posted only after the server has
                                    // accepted the edit.
                                    mHandler.sendEmptyMessage(DATA_SAVE_SUCCESS);
                                    GlobalVariables.getInstance().setUserInfoBean(userInfoBean);
                                    EventBus.getDefault().post(new ChiefSettingEvent());
                                }
                            } else {
                                mHandler.sendEmptyMessage(DATA_SAVE_FAIL);
                            }
                        }
                    });
                } catch (Exception e) {
                    Log.d(TAG, e.toString());
                    e.printStackTrace();
                    mHandler.sendEmptyMessage(DATA_SAVE_FAIL);
                }
            }
        };
        thread.start();
    }

    /**
     * Updates the SOS notification for the township resolved in onTownItemSelected and, on
     * success, finishes the save just as editUserInfo does.
     */
    private void editSOSNotify(final String msg, final Boolean enable, final UserInfoBean userInfoBean) {
        Log.d(TAG, "editSOSNotify");
        Thread thread = new Thread() {
            @Override
            public void run() {
                try {
                    OkhttpServiceManager ok = new OkhttpServiceManager(UserInfoActivity.this);
                    // chiefUid is read when the thread runs, so it reflects the most recent town
                    // selection.
                    ok.editSOSNotify(chiefUid, msg, enable, new OkhttpServiceManager.OnResponseListener() {
                        @Override
                        public void handleAPICallback(int status, String errorCode, String exception) {
                            if (status == ConstantValue.CallbackState.EDIT_SOS_NOTIFY_SUCCESS.ordinal()) {
                                mHandler.sendEmptyMessage(DATA_SAVE_SUCCESS);
                                GlobalVariables.getInstance().setUserInfoBean(userInfoBean);
                                EventBus.getDefault().post(new ChiefSettingEvent());
                            } else {
                                mHandler.sendEmptyMessage(DATA_SAVE_FAIL);
                            }
                        }
                    });
                } catch (Exception e) {
                    Log.d(TAG, e.toString());
                    e.printStackTrace();
                    mHandler.sendEmptyMessage(DATA_SAVE_FAIL);
                }
            }
        };
        thread.start();
    }

    /**
     * Builds a new non-cancellable dialog only when none exists, so repeated SHOW_PROGRESS
     * messages show at most one.
     */
    private void showProgress() {
        if (mDialog == null) {
            mDialog = new Dialog(this, R.style.loadingDialogStyle);
            mDialog.setContentView(R.layout.view_loading_dialog);
            // Back presses and outside touches cannot close it; only dismissProgress does.
            mDialog.setCancelable(false);
            mDialog.setCanceledOnTouchOutside(false);

            if (!mDialog.isShowing())
                mDialog.show();
        }
    }

    /**
     * Dismisses and drops the dialog, so the next showProgress builds a fresh one; it does nothing
     * when no dialog is showing.
     */
    private void dismissProgress() {
        if (mDialog != null && mDialog.isShowing()) {
            mDialog.dismiss();
            mDialog = null;
        }
    }
}
