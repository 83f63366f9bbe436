/*
 * Builds one page of the tour guide, chosen by the integer index in its arguments. Indexes 0 to 2
 * share one pager layout and differ only in background drawable and message text. Index 3 inflates
 * the closing page with buy, sign-in and create-account buttons, which call the host activity that
 * onAttach casts to OnTourButtonClickListener. Any index above 3 yields no view at all.
 */
package com.quaronex.smarttown.viewactivity.fragment;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.quaronex.smarttown.R;

public class TourGuideFragment extends Fragment {

	public final String TAG = getClass().getSimpleName();
	private static final String FRAGMENT_TYPE = "type";
	private OnTourButtonClickListener mListener;

	public interface OnTourButtonClickListener {
		void onBuyBtnClick();

		void onLoginClick();

		void onRegisterClick();
	}

	@Override
	public void onAttach(Context context) {
		super.onAttach(context);
		try {
			if (context instanceof Activity) {
				// A host that does not implement the interface fails here with its name in the
				// message; a non-Activity context leaves mListener null.
				mListener = (OnTourButtonClickListener) getActivity();
			}
		} catch (ClassCastException e) {
			throw new ClassCastException(getActivity().toString() + " must implement OnTourButtonClickListener");
		}
	}

	/**
	 * The index travels in the arguments so the page can be rebuilt on re-creation. Create each
	 * page through this method, because onCreateView reads the arguments.
	 */
	public static TourGuideFragment newInstance(int index) {
		TourGuideFragment fragment = new TourGuideFragment();
		Bundle args = new Bundle();
		args.putInt(FRAGMENT_TYPE, index);
		fragment.setArguments(args);
		return fragment;
	}

	public TourGuideFragment() {

	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Log.d(TAG, "onCreate()");
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		Log.d(TAG, "onCreateView()");

		View rootView = null;
		ImageView ivBg = null;
		TextView tvTourMsg = null;
		// Every index below 3, negatives included, gets the pager layout. A negative index, for
		// example -1, then matches no case, so the page keeps the layout's own background and
		// text.
		if (getArguments().getInt(FRAGMENT_TYPE) < 3) {
			rootView = inflater.inflate(R.layout.tour_guide_pager, container, false);
			ivBg = (ImageView) rootView.findViewById(R.id.ivBg);
			tvTourMsg = (TextView) rootView.findViewById(R.id.tvTourMsg);
		}

		switch (getArguments().getInt(FRAGMENT_TYPE)) {
			case 0:
				// For cases 0 to 2 the inflate above has already run, so both views are non-null
				// whenever the layout holds both ids.
				if (ivBg != null && tvTourMsg != null) {
					ivBg.setBackgroundResource(R.drawable.tour_guide_1);
					tvTourMsg.setText(R.string.tourguide_meg1);
				}
				break;
			case 1:
				if (ivBg != null && tvTourMsg != null) {
					ivBg.setBackgroundResource(R.drawable.tour_guide_2);
					tvTourMsg.setText(R.string.tourguide_meg2);
				}
				break;
			case 2:
				if (ivBg != null && tvTourMsg != null) {
					ivBg.setBackgroundResource(R.drawable.tour_guide_3);
					tvTourMsg.setText(R.string.tourguide_meg3);
				}
				break;
			case 3:
				// Index 3 is the only case that inflates a layout of its own.
				rootView = inflater.inflate(R.layout.view_last_tourguide, container, false);
				Button buySpottBtn = (Button) rootView.findViewById(R.id.btn_buySpott);
				Button signInBtn = (Button) rootView.findViewById(R.id.btn_signIn);
				Button createNewAccountBtn = (Button) rootView.findViewById(R.id.btn_createNewAccount);
				buySpottBtn.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						// Each button forwards straight to the host, so mListener must already
						// have been set by onAttach.
						mListener.onBuyBtnClick();
					}
				});
				signInBtn.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						mListener.onLoginClick();
					}
				});

				createNewAccountBtn.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						mListener.onRegisterClick();
					}
				});
				break;
			default:
				break;
		}

		// Null for indexes above 3, meaning the fragment shows no view.
		return rootView;
	}

	@Override
	public void onStart() {
		super.onStart();
		Log.d(TAG, "onStart()");
	}

	@Override
	public void onStop() {
		super.onStop();
		Log.d(TAG, "onStop()");
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		Log.d(TAG, "onSaveInstanceState()");
	}
}
