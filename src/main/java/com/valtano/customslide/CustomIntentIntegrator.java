package com.valtano.customslide;

import android.content.Intent;
import android.support.v4.app.Fragment;

import com.google.zxing.integration.android.IntentIntegrator;

/**
 * Starts the scan from a support Fragment, so that the scan result comes back to that
 * fragment's onActivityResult.
 */
public class CustomIntentIntegrator extends IntentIntegrator {

    private final Fragment fragment;

    public CustomIntentIntegrator(Fragment fragment) {
        super(fragment.getActivity());
        this.fragment = fragment;
    }

    @Override
    protected void startActivityForResult(Intent intent, int code) {
        fragment.startActivityForResult(intent, code);
    }
}
