/*
 * Shows the first step of adding a device: a screen titled for adding a new device, with a cancel
 * button and a next button. Next opens SearchDeviceActivity only when Utility reports internet
 * access and BtUtility reports Bluetooth enabled. Without internet it shows an alert instead.
 */
package com.pelroren.mainactivity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.quaronex.smarttown.R;
import com.quaronex.smarttown.util.Utility;
import com.quaronex.smarttown.viewactivity.BaseActivity;
import com.quaronex.smarttown.viewactivity.mainscreen.adddevice.bt.service.BtUtility;

public class ActivatePairingActivity extends BaseActivity implements View.OnClickListener{

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_activate_pairing);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Views are rebound on every resume, not only on create, so the title and listeners are
        // set again each time the screen returns.
        initActivatePairingView();
    }

    //init & set title bar
    private void initActivatePairingView() {
        TextView title = (TextView) findViewById(R.id.txt_titlebar);
        title.setText(getResources().getString(R.string.addNewDevice));

        Button titleLeftImg = (Button) findViewById(R.id.btn_title_left);
        titleLeftImg.setText(R.string.cancel);
        titleLeftImg.setVisibility(View.VISIBLE);
        // The activity handles clicks for both buttons itself, and onClick tells them apart by
        // view id.
        titleLeftImg.setOnClickListener(this);

        Button nextBtn = (Button) findViewById(R.id.btn_pairing_next);
        nextBtn.setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()){
            case R.id.btn_title_left:
                finish();
                break;
            case R.id.btn_pairing_next:
                // Internet is checked first, so with both internet and Bluetooth off the user sees
                // only the Wi-Fi alert.
                if(!Utility.isInternetAvailable(this)) {
                    Utility.showAlertDialog(this, "", getResources().getString(R.string.turnOnWifi), getString(R.string.ok), null);
                }else {
                    // When isBtEnable returns false, this click does nothing more here.
                    if(BtUtility.isBtEnable(this)) {
                        Intent SearchDeviceIntent = new Intent(getApplicationContext(), SearchDeviceActivity.class);
                        startActivity(SearchDeviceIntent);
                    }
                }
                break;
        }
    }
}
