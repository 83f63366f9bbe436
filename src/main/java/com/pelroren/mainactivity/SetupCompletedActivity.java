/*
 * Shows the end of device setup, with one button that leads back to the main screen. onCreate
 * inflates the layout and then fills in the title bar, heading and button in initCompletedView.
 * Both the button's onClick and the Back key go through backToMain. backToMain restarts
 * MainActivity as the root of its task and closes this screen.
 */
package com.pelroren.mainactivity;

import android.content.ComponentName;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.content.IntentCompat;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.quaronex.smarttown.R;
import com.quaronex.smarttown.viewactivity.BaseActivity;

/**
 * Shows that device setup succeeded; OK (or Back) returns to a fresh main screen.
 */
public class SetupCompletedActivity extends BaseActivity implements View.OnClickListener {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_setup_completed);
        // This must come after setContentView, because findViewById only finds views once the
        // layout has been inflated.
        initCompletedView();
    }

    private void initCompletedView() {
        TextView title = ((TextView) findViewById(R.id.txt_titlebar));
        title.setText(getResources().getString(R.string.addNewDevice));
        ((TextView) findViewById(R.id.txt_setup_completed_title)).setText(R.string.bindingComplete);
        Button okBtn = ((Button) findViewById(R.id.btn_setup_completed));
        okBtn.setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        // The activity itself is the click listener, so clicks are matched by view id.
        if (v.getId() == R.id.btn_setup_completed) {
            backToMain();
        }
    }

    @Override
    public void onBackPressed() {
        // super is not called, so Back never just pops to the previous setup screen and always
        // takes the same path as OK.
        backToMain();
    }

    /** Starts MainActivity as the root of a cleared task, so it loads the new device. */
    private void backToMain() {
        ComponentName cn = new ComponentName(this, MainActivity.class);
        startActivity(IntentCompat.makeRestartActivityTask(cn));
        // This screen is finished as well, so it does not stay behind the restarted main screen.
        finish();
    }
}
