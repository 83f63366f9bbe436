/*
 * Shows a four-page introductory tour. onCreate builds one TourGuideFragment per index, serves
 * them through TourGuideAdapter to a ViewPager, and binds a CirclePageIndicator that recolours
 * itself on the last page. The fragments call back into this activity through
 * OnTourButtonClickListener to open a web page in the browser or to start the login or
 * registration screen.
 */
package com.quaronex.smarttown.viewactivity.registration;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.content.ContextCompat;
import android.support.v4.view.ViewPager;

import com.quaronex.smarttown.R;
import com.quaronex.smarttown.viewactivity.BaseActivity;
import com.quaronex.smarttown.viewactivity.fragment.TourGuideFragment;
import com.viewpagerindicator.CirclePageIndicator;

public class TourGuideV2Activity extends BaseActivity implements TourGuideFragment.OnTourButtonClickListener {

    /**
     * Page indices 0 to 3 match the index passed to TourGuideFragment.newInstance; LAST_PAGE is
     * the one the indicator checks.
     */
    public static final int PAGE_1 = 0;
    public static final int PAGE_2 = 1;
    public static final int PAGE_3 = 2;
    public static final int LAST_PAGE = 3;

    private final String TAG = getClass().getSimpleName();
    /**
     * The array is filled once in onCreate. The adapter hands out these instances rather than
     * creating new ones, and its page count is this array's length, 4.
     */
    private Fragment[] mFragment = new Fragment[FRAGMENT_COUNT];
    private static final int FRAGMENT_COUNT = 4;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.tour_guide_control_layout);

        ViewPager pager = (ViewPager) findViewById(R.id.vpTourGuide);
        for (int i = 0; i < FRAGMENT_COUNT; i ++) {
            mFragment[i] = TourGuideFragment.newInstance(i);
        }
        TourGuideAdapter mAdapter = new TourGuideAdapter(getSupportFragmentManager());
        pager.setAdapter(mAdapter);

        final CirclePageIndicator indicator = (CirclePageIndicator) findViewById(R.id.indicator);
        indicator.setViewPager(pager);
        // Page changes reach this listener through the indicator, which was bound to the pager on
        // the line above.
        indicator.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

            }

            @Override
            public void onPageSelected(int position) {
                // For position 3 the fill turns white and the page dots use indicator_pager_last.
                // Any other position restores indicator_fill and indicator_pager, so leaving the
                // last page undoes the change.
                indicator.setFillColor(ContextCompat.getColor(TourGuideV2Activity.this, position == LAST_PAGE ? R.color.white : R.color.indicator_fill));
                indicator.setPageColor(ContextCompat.getColor(TourGuideV2Activity.this, position == LAST_PAGE ? R.color.indicator_pager_last : R.color.indicator_pager));
            }

            @Override
            public void onPageScrollStateChanged(int state) {

            }
        });

    }

    @Override
    public void onBuyBtnClick() {
        Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("http://www.tracker-shop.example"));
        startActivity(browserIntent);
    }

    @Override
    public void onLoginClick() {
        Intent loginIntent = new Intent(TourGuideV2Activity.this, LoginActivity.class);
        startActivity(loginIntent);
    }

    @Override
    public void onRegisterClick() {
        Intent registerIntent = new Intent(TourGuideV2Activity.this, RegistrationActivity.class);
        startActivity(registerIntent);
    }

    public class TourGuideAdapter extends FragmentPagerAdapter {

        public TourGuideAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public int getCount() {
            return mFragment.length;
        }

        @Override
        public Fragment getItem(int position) {
            // The pager asks only for positions below getCount(), so the index stays inside the
            // array.
            Fragment fragment = mFragment[position];
            return fragment;
        }
    }

}
