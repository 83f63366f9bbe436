/*
 * Shows why adding a device failed and leads back to the menu. onCreate reads boolean extras in a
 * fixed order: alreadyBinding, then noNetwork, then wrongQrcode. The first true one picks the
 * message, and if none is true a generic failure text is shown. When the intent has no extras at
 * all, the layout's own text is left in place.
 */
package com.quaronex.smarttown.viewactivity.mainscreen.adddevice.qrcode;

import android.content.Intent;
import android.os.Bundle;
import android.widget.TextView;

import butterknife.ButterKnife;
import butterknife.InjectView;
import butterknife.OnClick;

import com.quaronex.smarttown.R;
import com.quaronex.smarttown.viewactivity.BaseActivity;
import com.quaronex.smarttown.viewactivity.mainscreen.MenuActivity;

public class AddDeviceFailActivity extends BaseActivity{

    @InjectView(R.id.tvSetupFailMsg)
    TextView messageTxt;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_add_device_fail);
        // Injection has to follow setContentView, because the views it looks up exist only once
        // the layout is set.
        ButterKnife.inject(this);
        if(getIntent().getExtras() != null) {
            if (getIntent().getExtras().getBoolean("alreadyBinding")) {
                messageTxt.setText(R.string.alreadyBindMsg);
            } else if (getIntent().getExtras().getBoolean("noNetwork")) {
                messageTxt.setText(R.string.noNetworkConnectivity);
            } else if (getIntent().getExtras().getBoolean("wrongQrcode")) {
                messageTxt.setText(R.string.wrongQrcodeMsg);
            }else {
                messageTxt.setText(R.string.qrSettingFailInfo);
            }
        }
    }

    @OnClick(R.id.btnBackToHome)
    public void onClickBackToHomeBtn() {
        // FLAG_ACTIVITY_CLEAR_TOP brings an existing MenuActivity forward and closes the
        // activities above it; finish() closes this screen as well.
        startActivity(new Intent(this,MenuActivity.class)
                .setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP));
        finish();
    }
}
