/*
 * Barcode scanner screen built on the journeyapps CaptureActivity, with its own layout that adds a
 * title bar and a back button. The base class calls initializeContent to get the
 * DecoratedBarcodeView it drives. The layout must be set before ButterKnife.inject so that btnLeft
 * can be found.
 */
package com.quaronex.smarttown.viewactivity.mainscreen.adddevice.qrcode;

import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import butterknife.ButterKnife;
import butterknife.InjectView;
import butterknife.OnClick;

import com.quaronex.smarttown.R;
import com.journeyapps.barcodescanner.CaptureActivity;
import com.journeyapps.barcodescanner.DecoratedBarcodeView;

public class QRCodeCaptureActivity extends CaptureActivity {
    @InjectView(R.id.btn_title_left)
    Button btnLeft;

    @Override
    protected DecoratedBarcodeView initializeContent() {
        setContentView(R.layout.qr_code_capture);
        ButterKnife.inject(this);
        //match Title Bar
        TextView tv= (TextView)findViewById(R.id.txt_titlebar);
        // With no extras the title is shown; with extras, "titleEnable" is compared ignoring case,
        // so "TRUE" also shows it and any other value hides it.
        if (getIntent().getExtras()!=null) {
            String titleText = getIntent().getStringExtra("titleEnable");
            if (titleText.equalsIgnoreCase("true")) {
                tv.setVisibility(View.VISIBLE);
                tv.setText(R.string.addDevice);
            } else {
                // INVISIBLE keeps the title's space, so the rest of the bar does not shift.
                tv.setVisibility(View.INVISIBLE);
            }
        } else{
            tv.setVisibility(View.VISIBLE);
            tv.setText(R.string.addDevice);
        }
        //match Title Bar
        btnLeft.setText(R.string.back);
        btnLeft.setVisibility(View.VISIBLE);

        return (DecoratedBarcodeView)findViewById(R.id.zxing_barcode_scanner);

    }

    @OnClick(R.id.btn_title_left)
    public void onClickBackBtn() {
        onBackPressed();
    }

}
