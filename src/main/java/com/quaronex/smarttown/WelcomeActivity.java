package com.quaronex.smarttown;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;

import com.quaronex.smarttown.util.Utility;
import com.quaronex.smarttown.viewactivity.mainscreen.MenuActivity;
import com.quaronex.smarttown.viewactivity.registration.TourGuideActivity;

/**
 * Launcher entry: a signed-in user (one with a stored client token) goes to the main menu,
 * anyone else to the tour guide.
 */
public class WelcomeActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        String clientToken = Utility.getClientToken(this);
        Class<?> next = TextUtils.isEmpty(clientToken) ? TourGuideActivity.class : MenuActivity.class;
        startActivity(new Intent(this, next));
        finish();
    }
}
