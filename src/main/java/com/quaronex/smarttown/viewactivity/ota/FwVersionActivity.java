/*
 * Shows the device firmware version and the Bluetooth firmware version passed in the launching
 * Intent's extras, with a title-bar back button that closes the screen.
 */
package com.quaronex.smarttown.viewactivity.ota;

import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.quaronex.smarttown.R;
import com.quaronex.smarttown.viewactivity.BaseActivity;

public class FwVersionActivity extends BaseActivity implements View.OnClickListener {
    private TextView fwVersion;
    private TextView btFwVersion;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_fw_version);
        // The views must be found before getBundle writes into them.
        initFwVersionView();
        getBundle();
    }


    private void initFwVersionView() {

        TextView titleTxt = (TextView) findViewById(R.id.txt_titlebar);
        titleTxt.setText(getString(R.string.deviceFwVersion));

        Button titleLeftImg = (Button) findViewById(R.id.btn_title_left);
        titleLeftImg.setText(R.string.back);
        titleLeftImg.setVisibility(View.VISIBLE);
        titleLeftImg.setOnClickListener(this);

       fwVersion = (TextView)findViewById(R.id.txt_fw_upgrade_version);
       btFwVersion = (TextView)findViewById(R.id.txt_bt_fw_version);
    }

    private void getBundle() {
        Bundle bundle = getIntent().getExtras();
        // Without extras, both fields keep the text set by the layout.
        if(bundle != null) {
            // A missing key reads as 0.0 and shows "0.0". Versions display as doubles, so 1.2
            // shows "1.2". The Bluetooth version comes as a double or as the text the tracker
            // reported, so it is shown as given.
            fwVersion.setText(String.valueOf(bundle.getDouble("fwVersion")));
            // A missing btFwVersion key shows the text "null", because String.valueOf of a null
            // object returns that word.
            btFwVersion.setText(String.valueOf(bundle.get("btFwVersion")));
        }
    }

    @Override
    public void onClick(View v) {
        // Only the title bar's back button is registered with this listener.
        switch (v.getId()) {
            case R.id.btn_title_left:
                finish();
                break;
        }
    }

}
