/*
 * Lets the user pick a city, area and town from three chained spinners and saves the choice as the
 * town setting. onResume seeds each spinner with a single entry: either the saved values or
 * placeholder hints. Lifting a finger on a spinner starts a background query for that level,
 * filtered by the parent choices. On success the worker fills that level's shared array, with a
 * hint entry at the end, and posts a message so ViewHandler rebuilds the adapter on the main
 * thread. Picking a city clears area and town, picking an area clears town, and saving requires
 * all three.
 */
package com.quaronex.smarttown.viewactivity.registration;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v7.widget.AppCompatSpinner;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import butterknife.ButterKnife;
import butterknife.InjectView;
import butterknife.OnClick;
import butterknife.OnItemSelected;

import com.quaronex.smarttown.R;
import com.quaronex.smarttown.dataobject.TownInfoObj;
import com.quaronex.smarttown.server.databean.TownShipInfoBean;
import com.quaronex.smarttown.util.ConstantValue;
import com.quaronex.smarttown.util.Utility;
import com.quaronex.smarttown.viewactivity.BaseActivity;
import com.quaronex.smarttown.viewactivity.adapter.SetTownshipAdapter;
import com.valtano.OkhttpServiceManager;

import java.lang.ref.WeakReference;

public class EditTownInfoActivity extends BaseActivity implements View.OnTouchListener{
    private final String TAG = this.getClass().getSimpleName();

    /**
     * Placeholder entries for each level; the selection handlers compare against them and treat
     * picking one as choosing nothing.
     */
    private static final String HINT_CITY = "縣市";
    private static final String HINT_AREA = "區";
    private static final String HINT_TOWN = "里";

    /**
     * Message codes for ViewHandler; the shown code uses them only as distinct switch labels.
     */
    private static final int SET_TOWN_INFO = 0X64;
    private static final int SET_CITY_INFO = 0X65;
    private static final int SET_AREA_INFO = 0X66;
    private static final int SHOW_PROGRESS = 0X67;
    private static final int DISMISS_PROGRESS = 0X68;

    private Context mContext;
    private ViewHandler mHandler;
    private Dialog mDialog;
    @InjectView(R.id.btn_title_left)
    Button btnLeft;
    @InjectView(R.id.btn_title_right)
    Button btnRight;
    /**
     * The current choice per level. An empty string means nothing is chosen, which blocks saving
     * and disables the dependent spinners.
     */
    private String citySelected = "";
    private String areaSelected = "";
    private String townSelected = "";
    private TownInfoObj mTownInfoObj;

    private enum QueryType{
        QUERY_CITY, QUERY_AREA, QUERY_TOWN
    }
    @InjectView(R.id.spCity)
    AppCompatSpinner spCity;
    @InjectView(R.id.spArea)
    AppCompatSpinner spArea;
    @InjectView(R.id.spTown)
    AppCompatSpinner spTown;
    @InjectView(R.id.txt_titlebar)
    TextView tvTitle;
    private SetTownshipAdapter areaAdapter, cityAdapter, townAdapter;
    /**
     * Entries behind each spinner, indexed by position. The worker thread replaces them and the
     * handler and selection callbacks read them, so a callback position refers to whichever array
     * is current.
     */
    private String[] areas, citys, towns;
    /**
     * Rows from the most recent area or town query; area names are derived from it.
     */
    private TownShipInfoBean[] mTownShipInfoBean;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_edit_town_info);
        // Must run before the title setup below, because it fills tvTitle and the button fields.
        ButterKnife.inject(this);
        mContext = this;
        mHandler = new ViewHandler(this);

        tvTitle.setText(R.string.createNewAccount);
        btnLeft.setText(R.string.cancel);
        btnRight.setText(R.string.save);
        btnLeft.setVisibility(View.VISIBLE);
        btnRight.setVisibility(View.VISIBLE);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Reloaded on every resume, so unsaved picks are replaced by the stored setting or by the
        // hints.
        mTownInfoObj = Utility.getTownSetting();
        if(mTownInfoObj != null){
            // The saved values are shown only when all three parts are non-empty; otherwise every
            // spinner gets its hint.
            if(!mTownInfoObj.getCity().equals("") && !mTownInfoObj.getArea().equals("") && !mTownInfoObj.getTown().equals("")){
                initData(mTownInfoObj.getCity(), mTownInfoObj.getArea(), mTownInfoObj.getTown());
                // Falls back to an empty array when no list is cached, so the field is non-null.
                if(Utility.getTownShipListBean(mContext) != null)
                    mTownShipInfoBean = Utility.getTownShipListBean(mContext).getList();
                else
                    mTownShipInfoBean = new TownShipInfoBean[0];
            }else
                initData(HINT_CITY, HINT_AREA, HINT_TOWN);
        }else
            initData(HINT_CITY, HINT_AREA, HINT_TOWN);

    }

    /**
     * Gives each spinner a one-entry adapter showing just the given text until a query runs,
     * registers the touch listener that triggers those queries, and records the given text as the
     * current choice.
     */
    private void initData(String city, String area, String town){
        citys = new String[]{city};
        areas = new String[]{area};
        towns = new String[]{town};

        cityAdapter = new SetTownshipAdapter(mContext, R.layout.dropdown_item_spinner, citys);
        areaAdapter = new SetTownshipAdapter(mContext, R.layout.dropdown_item_spinner, areas);
        townAdapter = new SetTownshipAdapter(mContext, R.layout.dropdown_item_spinner, towns);

        spCity.setAdapter(cityAdapter);
        spCity.setOnTouchListener(this);
        spArea.setAdapter(areaAdapter);
        spArea.setOnTouchListener(this);
        spTown.setAdapter(townAdapter);
        spTown.setOnTouchListener(this);

        citySelected = city;
        areaSelected = area;
        townSelected = town;
    }

    @OnClick(R.id.btn_title_left)
    public void onClickLeftBtn(View view) {
        onBackPressed();
    }

    @OnClick(R.id.btn_title_right)
    public void onClickRightBtn(View view) {
        Log.d(TAG, "onClickRightBtn() " + "city: " + citySelected + ", area: " + areaSelected + ", town: " + townSelected);
        // Saves only when all three levels are chosen; otherwise it shows an alert and the
        // activity stays open.
        if(!citySelected.equalsIgnoreCase("") && !areaSelected.equalsIgnoreCase("") && !townSelected.equalsIgnoreCase("")){
            TownInfoObj townInfoObj = new TownInfoObj();
            townInfoObj.setCity(citySelected);
            townInfoObj.setArea(areaSelected);
            townInfoObj.setTown(townSelected);
            // The setting is stored before finish so the screen that opened this one can read it.
            Utility.setTownSetting(townInfoObj);
            finish();
        }else
            Utility.showAlertDialog(mContext, "", getResources().getString(R.string.setupTownshipInfo),
                    getString(R.string.ok), null);
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        // Acts only on ACTION_UP so one tap triggers one query. Returning false still lets the
        // spinner handle the touch and open its dropdown.
        if (event.getAction() != MotionEvent.ACTION_UP)
            return false;
        switch (v.getId()) {
            case R.id.spCity:
                // The city query is unfiltered, the area query is filtered by city, and the town
                // query by city and area. Index and limit are always null here.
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
        return false;
    }

    @OnItemSelected(R.id.spCity)
    public void onCityItemSelected(int i) {
        Log.d(TAG, "city: " + citys[i] + " ; index :" + i);
        if(cityAdapter.getCount() >= 1){
            if(cityAdapter.getItem(i) != null && !cityAdapter.getItem(i).equals(HINT_CITY)){
                if(!citys[i].equals(citySelected)){
                    citySelected = citys[i];

                    areaAdapter = new SetTownshipAdapter(mContext, R.layout.dropdown_item_spinner, new String[]{HINT_AREA});
                    spArea.setAdapter(areaAdapter);
                    areaSelected = "";

                    townAdapter = new SetTownshipAdapter(mContext, R.layout.dropdown_item_spinner, new String[]{HINT_TOWN});
                    spTown.setAdapter(townAdapter);
                    townSelected = "";
                }
            }else{
                citySelected = "";
            }
        }else
            citySelected = "";
        Log.d(TAG, "citySelected  :" + citySelected);

    }

    @OnItemSelected(R.id.spArea)
    public void onAreaItemSelected(int i) {
        Log.d(TAG, "area: " + areas[i] + " ; index :" + i);

        if(areaAdapter.getCount() >= 1){
            // The spinner is disabled while no city is chosen; this is evaluated on every
            // selection callback, so the enabled state follows the most recent callback.
            if(citySelected.equals(""))
                spArea.setEnabled(false);
            else
                spArea.setEnabled(true);

            // Mirrors the city logic: a new area resets town to its hint, the same area keeps it,
            // and the hint clears the area.
            if(areaAdapter.getItem(i) != null && !areaAdapter.getItem(i).equals(HINT_AREA)){
                if(!areas[i].equals(areaSelected)){
                    areaSelected = areas[i];

                    townAdapter = new SetTownshipAdapter(mContext, R.layout.dropdown_item_spinner, new String[]{HINT_TOWN});
                    spTown.setAdapter(townAdapter);
                    townSelected = "";
                }
            }else{
                areaSelected = "";
            }

        }else
            areaSelected = "";
        Log.d(TAG, "areaSelected  :" + areaSelected);
    }

    @OnItemSelected(R.id.spTown)
    public void onTownItemSelected(int i) {
        Log.d(TAG, "town: " + towns[i] + " ; index :" + i);

        if(townAdapter.getCount() >= 1){

            // Town stays disabled unless both parent levels are chosen.
            if(citySelected.equals("") || areaSelected.equals(""))
                spTown.setEnabled(false);
            else
                spTown.setEnabled(true);

            if(townAdapter.getItem(i) != null && !townAdapter.getItem(i).equals(HINT_TOWN))
                townSelected = towns[i];
            else
                townSelected = "";

        }else
            townSelected = "";
        Log.d(TAG, "townSelected  :" + townSelected);
    }

    /**
     * Shows progress, then runs the request on a new thread. On success the results are read from
     * Utility.getTownShipListBean, not from the callback arguments, and written into the shared
     * arrays before the matching SET message is posted.
     */
    private void getTownShipInfo(final String city, final String area, final String town,
                                 final String index, final String limit, final QueryType type) {
        Log.d(TAG, "getTownShipInfo :city: " + city + " ; area: " + area + " ; town: " + town);
        mHandler.sendEmptyMessage(SHOW_PROGRESS);

        Thread thread = new Thread(){
            @Override
            public void run(){
                try {
                    OkhttpServiceManager ok = new OkhttpServiceManager(mContext);
                    ok.getTownShipInfo(city, area, town, index, limit, new OkhttpServiceManager.OnResponseListener() {

                        @Override
                        public void handleAPICallback(int errorCode, String title, String errorMsg) {
                            // Only the success code fills arrays. Any other code only dismisses
                            // progress, and an empty result also leaves the previous array and
                            // adapter unchanged.
                            if (errorCode == ConstantValue.CallbackState.GET_TOWN_SHIT_INFO_SUCCESS.ordinal()) {
                                switch (type){
                                    case QUERY_CITY: {
                                        String[] cityList = Utility.getTownShipListBean(mContext).getCityList();
                                        if(cityList.length > 0){
                                            Log.d(TAG, "cityList.length : " + cityList.length);
                                            // The hint goes last: cityList {A, B} gives citys {A,
                                            // B, hint}, with length 3 and the hint at index 2.
                                            citys = new String[cityList.length + 1];
                                            for (int i=0; i < citys.length; i++){
                                                if(i == cityList.length)
                                                    citys[i] = HINT_CITY;
                                                else
                                                    citys[i] = cityList[i];
                                                Log.d(TAG, "citys[" + i + "]:" + citys[i]);
                                            }
                                            mHandler.sendEmptyMessage(SET_CITY_INFO);
                                        }
                                    }
                                    break;

                                    case QUERY_AREA: {
                                        mTownShipInfoBean = Utility.getTownShipListBean(mContext).getList();
                                        if(mTownShipInfoBean.length > 0){
                                            Log.d(TAG, "mTownShipInfoBean.length : " + mTownShipInfoBean.length);
                                            String[] allAreas = new String[mTownShipInfoBean.length];
                                            for(int i = 0; i < allAreas.length; i++){
                                                allAreas[i] = mTownShipInfoBean[i].getArea();
                                            }
                                            // Area names are deduplicated before the hint is
                                            // appended. For example, rows with areas X, X, Y give
                                            // two names plus the hint, for a length of 3.
                                            String[] nonDuplicateArray = Utility.ArrayRemoveDuplicate(allAreas);
                                            areas = new String[nonDuplicateArray.length + 1];
                                            for (int i=0; i < areas.length; i++){
                                                if(i == areas.length - 1)
                                                    areas[i] = HINT_AREA;
                                                else
                                                    areas[i] = nonDuplicateArray[i];
                                                Log.d(TAG, "areas[" + i + "]:" + areas[i]);
                                            }
                                            mHandler.sendEmptyMessage(SET_AREA_INFO);
                                        }
                                    }
                                    break;

                                    case QUERY_TOWN: {
                                        mTownShipInfoBean = Utility.getTownShipListBean(mContext).getList();
                                        if(mTownShipInfoBean.length > 0){
                                            Log.d(TAG, "mTownShipInfoBean.length : " + mTownShipInfoBean.length);
                                            // Town names are not deduplicated; there is one entry
                                            // per row, plus the hint.
                                            towns = new String[mTownShipInfoBean.length + 1];
                                            for (int i=0; i < towns.length; i++){
                                                if(i == mTownShipInfoBean.length)
                                                    towns[i] = HINT_TOWN;
                                                else
                                                    towns[i] = mTownShipInfoBean[i].getTown();
                                                Log.d(TAG, "towns[" + i + "]:" + towns[i]);
                                            }
                                            mHandler.sendEmptyMessage(SET_TOWN_INFO);
                                        }
                                    }
                                    break;

                                    default:
                                        break;
                                }

                                // Sent after the fill message on the same handler, so the progress
                                // dialog closes only after the adapter update has been processed.
                                mHandler.sendEmptyMessage(DISMISS_PROGRESS);

                            } else {
                                mHandler.sendEmptyMessage(DISMISS_PROGRESS);
                            }

                        }
                    });

                } catch (Exception e) {
                    // Exceptions from creating the manager or starting the request only close the
                    // progress dialog; no error is shown.
                    Log.d(TAG, e.toString());
                    e.printStackTrace();
                    mHandler.sendEmptyMessage(DISMISS_PROGRESS);
                }
            }
        };
        thread.start();
    }

    /**
     * A static class holding a weak reference, so queued messages do not keep a finished activity
     * alive; messages that arrive after the activity is collected are dropped. It is constructed
     * in onCreate, so it runs on the main thread.
     */
    private static class ViewHandler extends Handler {
        private WeakReference<EditTownInfoActivity> refActivity;

        ViewHandler(EditTownInfoActivity activity) {
            refActivity = new WeakReference<EditTownInfoActivity>(activity);
        }

        @Override
        public void handleMessage(Message msg) {
            final EditTownInfoActivity activity = refActivity.get();
            if (activity == null)
                return;
            switch (msg.what) {
                case SET_CITY_INFO: {
                    activity.cityAdapter = new SetTownshipAdapter(activity, R.layout.dropdown_item_spinner, activity.citys);
                    activity.spCity.setAdapter(activity.cityAdapter);
                    activity.spCity.setSelection(activity.cityAdapter.getCount());

                    // When a saved setting exists, the entry equal to the current choice is
                    // selected again; if entries repeat, the last match wins.
                    if(activity.mTownInfoObj != null){
                        for(int i=0; i<activity.citys.length; i++){
                            if(activity.citys[i].equals(activity.citySelected))
                                activity.spCity.setSelection(i);
                        }
                    }
                }
                break;

                case SET_AREA_INFO:{
                    activity.areaAdapter = new SetTownshipAdapter(activity, R.layout.dropdown_item_spinner, activity.areas);
                    activity.spArea.setAdapter(activity.areaAdapter);
                    activity.spArea.setSelection(activity.areaAdapter.getCount());

                    if(activity.mTownInfoObj != null){
                        for(int i=0; i<activity.areas.length; i++){
                            if(activity.areas[i].equals(activity.areaSelected))
                                activity.spArea.setSelection(i);
                        }
                    }
                }
                break;

                case SET_TOWN_INFO: {
                    activity.townAdapter = new SetTownshipAdapter(activity, R.layout.dropdown_item_spinner, activity.towns);
                    activity.spTown.setAdapter(activity.townAdapter);
                    activity.spTown.setSelection(activity.townAdapter.getCount());

                    if(activity.mTownInfoObj != null){
                        for(int i=0; i<activity.towns.length; i++){
                            if(activity.towns[i].equals(activity.townSelected))
                                activity.spTown.setSelection(i);
                        }
                    }
                }
                break;

                case SHOW_PROGRESS:
                    // Skipped while the activity is finishing, so no dialog is shown on, or
                    // dismissed from, a closing window.
                    if(!activity.isFinishing())
                        activity.showProgress();
                    break;

                case DISMISS_PROGRESS:
                    if(!activity.isFinishing())
                        activity.dismissProgress();
                    break;
            }
        }
    }

    /**
     * A new dialog is built only when none exists. It cannot be cancelled by back or by an outside
     * tap, so it closes only through DISMISS_PROGRESS.
     */
    private void showProgress(){
        if(mDialog == null){
            mDialog = new Dialog(this, R.style.loadingDialogStyle);
            mDialog.setContentView(R.layout.view_loading_dialog);
            mDialog.setCancelable(false);
            mDialog.setCanceledOnTouchOutside(false);
            if (!mDialog.isShowing()) mDialog.show();
        }
    }

    private void dismissProgress(){
        // mDialog is nulled after dismissal so the next showProgress builds a fresh dialog.
        if(mDialog != null && mDialog.isShowing()){
            mDialog.dismiss();
            mDialog = null;
        }
    }

    /**
     * Puts the error code into the timeout message. In debug mode it also appends the network
     * class and the exception text. Pressing OK finishes the activity.
     */
    private void showErrorDialog(String errorCode, String exception) {
        String dialogMsg = String.format(getString(R.string.networkConnectionTimeout), errorCode);
        if (Utility.isIsDebugMode(getApplicationContext())) {
            dialogMsg += "\n" + "Network Class : " + Utility.getNetworkClass(getApplicationContext()) + "\n" + exception;
            Log.d(TAG, "Error Msg : " + dialogMsg);
        }

        Utility.showAlertDialog(getApplicationContext(), getApplicationContext().getString(R.string.warning), dialogMsg,
                getApplicationContext().getString(R.string.ok), null, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int i) {
                        finish();
                    }
                });
    }
}
