/*
 * Shows the screen reached after the device settings are saved. Its single button goes to
 * MenuActivity with FLAG_ACTIVITY_CLEAR_TOP, which removes any activities above an existing menu
 * instance, and then finishes this screen.
 */
package com.quaronex.smarttown.viewactivity.mainscreen.adddevice.qrcode;

import android.content.Intent;
import android.os.Bundle;

import butterknife.ButterKnife;
import butterknife.OnClick;

import com.quaronex.smarttown.R;
import com.quaronex.smarttown.viewactivity.BaseActivity;
import com.quaronex.smarttown.viewactivity.mainscreen.MenuActivity;

public class AddDeviceSuccessfulActivity extends BaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_add_device_successful);
        ButterKnife.inject(this);
    }

    @OnClick (R.id.btnBackToHome)
    public void onClickBackToHomeBtn() {
        // Finishing here makes sure this screen is not left behind the menu, even when no menu
        // instance was already in the task.
        startActivity(new Intent(this, MenuActivity.class).setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP));
        finish();
    }
}
