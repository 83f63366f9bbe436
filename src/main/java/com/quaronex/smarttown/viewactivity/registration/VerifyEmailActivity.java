/*
 * Lets a user ask for a new confirmation email. The address arrives in the "mailAddr" extra and is
 * shown in the email field. Tapping submit posts a message to ApiHandler, which runs on its own
 * HandlerThread so the network call stays off the main thread. On a non-null reply the user goes
 * to SuccessfulActivity; otherwise any error code is shown. onDestroy stops that thread's looper.
 */
package com.quaronex.smarttown.viewactivity.registration;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.quaronex.smarttown.R;
import com.quaronex.smarttown.server.ApiManager;
import com.quaronex.smarttown.server.ApiMessage;
import com.quaronex.smarttown.server.object.CloudServerJson;
import com.quaronex.smarttown.util.Utility;
import com.quaronex.smarttown.viewactivity.BaseActivity;

import java.util.Locale;

public class VerifyEmailActivity extends BaseActivity implements View.OnClickListener{
	private static final String TAG = "VerifyEmailActivity";
	private ApiHandler apiHandler;

	private Button sumitBtn;
	private TextView givenEmailET;
	private boolean isEmpty = true;
	private ApiManager mApiManager;
	
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_verify_email);
		findViews();
		getData();
		
		mApiManager = new ApiManager(this);
		// A single background thread runs requests one at a time, so repeated taps queue requests
		// instead of running them together.
		HandlerThread apiThread = new HandlerThread("apiThread");
        apiThread.start();
        apiHandler = new ApiHandler(apiThread.getLooper());
		
	}

	@Override
	protected void onResume()
	{
		super.onResume();
	}

	@Override
	protected void onPause()
	{
		super.onPause();
	}

	@Override
	protected void onDestroy()
	{
		// Quitting the looper ends the HandlerThread started in onCreate, and any messages still
		// queued are dropped.
		apiHandler.getLooper().quit();
		super.onDestroy();
	}

	@Override
    public void onBackPressed() {
		super.onBackPressed();
    }
	
	@Override
	public void onClick(View v)
	{
		switch(v.getId()){
            case R.id.btn_forgot_submit:
                // ApiHandler does not read the message's what value; any message starts one
                // request.
                apiHandler.sendEmptyMessage(0);
                break;

            case R.id.btn_title_left:
                finish();
                break;
		}
	}
	
	private void findViews()
	{
		TextView title = (TextView)findViewById(R.id.txt_titlebar);
		title.setText(getResources().getString(R.string.verifyEmail1));
		
		Button titleLeftImg = (Button)findViewById(R.id.btn_title_left);
		titleLeftImg.setText(R.string.back);
		titleLeftImg.setVisibility(View.VISIBLE);
		titleLeftImg.setOnClickListener(this);
		
		givenEmailET = (TextView)findViewById(R.id.edit_mail);
		sumitBtn = (Button)findViewById(R.id.btn_forgot_submit);
		sumitBtn.setOnClickListener(this);
		sumitBtn.setText(getResources().getString(R.string.resendConfirmation));
	}
	
	private void getData(){
		Intent intent = getIntent();
		if(intent != null){
			String emailAddress = intent.getStringExtra("mailAddr");
			Log.d(TAG, "email address : " + emailAddress);
			givenEmailET.setText(emailAddress);
		}
	}
	
	private void startSuccessfullyActivity(){
		Intent intent = new Intent(this, SuccessfulActivity.class);
		// The extra tells SuccessfulActivity which message to show, and the address shown here is
		// passed on. finish() then removes this screen from the back stack.
		intent.putExtra("msgType", SuccessfulActivity.MSG_TYPE.EMAIL_SENT);
		intent.putExtra("mailAddr", givenEmailET.getText().toString());
		startActivity(intent);
		finish();
	}
	
	private class ApiHandler extends Handler {

        public ApiHandler(Looper looper) {
            super(looper);
        }

        @Override
        public void handleMessage(Message msg) {
        	// Without connectivity an alert is shown and no request is made.
        	if (Utility.isInternetAvailable(VerifyEmailActivity.this) == false) {
        		Utility.showAlertDialog(VerifyEmailActivity.this, "", getResources().getString(R.string.noNetworkConnectivity), getString(R.string.ok), null);
        		return;
        	} 

            // Lowercasing with Locale.ENGLISH gives the same result under every device locale;
            // under a Turkish locale "I" would otherwise become a dotless "ı".
            CloudServerJson cloudServerJson = mApiManager.requestEmailValidation(givenEmailET.getText().toString().toLowerCase(Locale.ENGLISH));
            if (cloudServerJson != null) {

            	startSuccessfullyActivity();
            }
            else {
            	// A null reply with no code from ApiManager.getCode() ends without any message to
            	// the user.
            	if (ApiManager.getCode() != null) {
                    ApiMessage.showDialog(VerifyEmailActivity.this, ApiManager.getCode(), false);
            	}
            }
        }
    }
}
