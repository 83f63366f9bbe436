/*
 * Shows why adding a device failed, choosing one message from boolean extras in priority order.
 * Try again just closes the screen, while Cancel and Back both open ActivatePairingActivity.
 */
package com.pelroren.mainactivity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.quaronex.smarttown.R;
import com.quaronex.smarttown.viewactivity.BaseActivity;

public class SetupFailActivity extends BaseActivity implements View.OnClickListener {

    private TextView titleTxt, messageTxt;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_setup_fail);
        initFailView();
        // With no extras the title and message keep the text from the layout.
        if (getIntent().getExtras() != null) {
            titleTxt.setText(R.string.setupFail);
            // Checked in order, so alreadyBinding wins over noNetwork, over16Devices and
            // wrongQrcode when several are set.
            if (getIntent().getExtras().getBoolean("alreadyBinding"))
                messageTxt.setText(R.string.alreadyBindMsg);
            else if (getIntent().getExtras().getBoolean("noNetwork"))
                messageTxt.setText(R.string.noNetworkConnectivity);
            else if (getIntent().getExtras().getBoolean("over16Devices"))
                messageTxt.setText(R.string.binding_device_limitation);
            else if (getIntent().getExtras().getBoolean("wrongQrcode")) {
                messageTxt.setText(R.string.wrongQrcodeMsg);
            } else {
                messageTxt.setText(R.string.setupFailMsg);
            }
        }
    }

    private void initFailView() {
        TextView title = ((TextView) findViewById(R.id.txt_titlebar));
        title.setText(getResources().getString(R.string.addNewDevice));
        Button titleLeftImg = ((Button) findViewById(R.id.btn_title_left));
        titleLeftImg.setText(R.string.cancel);
        titleLeftImg.setVisibility(View.VISIBLE);
        titleLeftImg.setOnClickListener(this);
        Button tryAgainBtn = ((Button) findViewById(R.id.btn_setup_fail));
        tryAgainBtn.setOnClickListener(this);
        titleTxt = (TextView) findViewById(R.id.txt_setup_fail_title);
        messageTxt = (TextView) findViewById(R.id.txt_setup_fail_msg);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btn_setup_fail:
                // Try again only closes this screen, returning to whatever activity started it.
                finish();
                break;
            case R.id.btn_title_left:
                // Cancel opens pairing and then closes this screen so it does not stay on the back
                // stack.
                startActivity(new Intent(getApplicationContext(), ActivatePairingActivity.class));
                finish();
                break;
        }
    }

    @Override
    public void onBackPressed() {
        // The default back handling finishes this activity first, and pairing is then opened.
        super.onBackPressed();
        startActivity(new Intent(getApplicationContext(), ActivatePairingActivity.class));
    }
}
