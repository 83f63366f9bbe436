/*
 * Account drawer panel that shows the stored user name and email and hides the verify-email link
 * once the email is verified. It fills the menu list from one of two string arrays depending on
 * node mode and prints the version label. The hosting activity must implement
 * OnMenuItemClickListener; the fragment takes it in onAttach and drops it in onDetach. The
 * verify-email click is passed to the host as VERIFY_EMAIL, while the legal-and-privacy click
 * opens a web page instead.
 */
package com.quaronex.smarttown.viewactivity.fragment;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.method.LinkMovementMethod;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import butterknife.ButterKnife;
import butterknife.InjectView;
import butterknife.OnClick;

import com.quaronex.smarttown.R;
import com.quaronex.smarttown.util.Utility;
import com.quaronex.smarttown.viewactivity.adapter.AccountAdapter;

public class LeftDrawerFragment extends Fragment {
	public final String TAG = getClass().getSimpleName();

    @InjectView(R.id.txt_account_username) TextView userNameTxt;
    @InjectView(R.id.txt_account_email) TextView userEmailTxt;
    @InjectView(R.id.txt_account_verify_email) TextView verifyEmailInfolTxt;
    @InjectView(R.id.txt_version) TextView versionInfoTxt;
    @InjectView(R.id.list_account) ListView accountList;
	@InjectView(R.id.txt_legal_and_privacy) TextView tvPrivacy;

    public OnMenuItemClickListener mListener;

	public interface OnMenuItemClickListener {
		void onMenuItemClick(MenuType menu);
	}

	@Override
	public void onAttach(Context context) {
		super.onAttach(context);
		try {
			if (context instanceof Activity) {
				// Only an Activity context is cast. A failed cast is rethrown with the activity's
				// name in the message, and any other context leaves mListener null.
				mListener = (OnMenuItemClickListener) getActivity();
			}
		} catch (ClassCastException e) {
			throw new ClassCastException(getActivity().toString() + " must implement OnMenuItemClickListener");
		}
	}

    @Override
    public void onDetach() {
        super.onDetach();
        mListener = null;
    }

	/**
	 * Of these values, only VERIFY_EMAIL is sent from this fragment.
	 */
	public enum MenuType {VERIFY_EMAIL, ADD_DEVICE, BUY_DROP_AP, USER_MANUAL, CONTACT_US, ABOUT, SIGN_IN_OUT, PRIVACY_POLICY}

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View root = inflater.inflate(R.layout.view_account_settings, container, false);
	    ButterKnife.inject(this, root);

        // set user info
        userNameTxt.setText(Utility.getUserName(getActivity()));
        userEmailTxt.setText(Utility.getUserEmail(getActivity()));
	    if (Utility.getEmailVerified(getActivity())) {
		    verifyEmailInfolTxt.setVisibility(View.GONE);
	    }

        String[] accountContent;
        // Node mode swaps in its own set of menu texts.
        if (Utility.isNodeMode(getActivity())) {
            accountContent = getResources().getStringArray(R.array.account_content_for_node);
        } else {
            accountContent = getResources().getStringArray(R.array.account_content);
        }

        final AccountAdapter accountAdapter = new AccountAdapter(getActivity(), accountContent);
        accountList.setAdapter(accountAdapter);
        accountList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
                // The adapter handles row clicks using the row's label text view, not the
                // position.
                accountAdapter.onItemClickByTextView((TextView) v.findViewById(R.id.txt_account_list_name));
            }
        });
	    // Lets links inside the privacy text respond to taps.
	    tvPrivacy.setMovementMethod(LinkMovementMethod.getInstance());
	    // In debug mode, "_debug" is appended after the formatted version string.
	    if (Utility.isIsDebugMode(getContext())) {
		    versionInfoTxt.setText(String.format(getString(R.string.version), "0.29.1") + "_debug");
	    } else {
		    versionInfoTxt.setText(String.format(getString(R.string.version), "0.29.1"));
	    }
        return root;
    }

	public void showVersionInfo(final String version) {
    }

	@OnClick(R.id.txt_account_verify_email)
	public void onClickVerifyEmailInfolTxt(View v) {
		// mListener is null before onAttach, after onDetach, or when the context was not an
		// Activity, so this click needs an attached activity host.
		mListener.onMenuItemClick(MenuType.VERIFY_EMAIL);
	}

	@OnClick(R.id.txt_legal_and_privacy)
	public void onClickLegalPrivacy(View v) {
		// Hands the fixed legal page to whichever app handles ACTION_VIEW for it.
		Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("http://www.vendor.example"));
		startActivity(browserIntent);
	}
}
