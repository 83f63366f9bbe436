/*
 * Shows a four-page swipeable introduction whose last page offers buying, signing in or creating
 * an account. onCreate inflates all four pages once, fills the first three shared-layout pages in
 * setView, and hands the list to MyPagerAdapter, which adds and removes those same view objects as
 * pages come and go. The last page's buttons get their listeners when that page is selected, and
 * onClick maps them to a browser view, LoginActivity or RegistrationActivity.
 */
package com.quaronex.smarttown.viewactivity.registration;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.quaronex.smarttown.R;
import com.quaronex.smarttown.viewactivity.BaseActivity;

import java.util.ArrayList;
import java.util.List;

public class TourGuideActivity extends BaseActivity implements ViewPager.OnPageChangeListener, View.OnClickListener {

    private static final String TAG = "TourGuide";
    /**
     * Has to match the number of views put into mViewList, because setView indexes the list up to
     * this count.
     */
    private static final int PAGE_COUNT = 4;
    private ViewPager mViewPager;
    private List<View> mViewList;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_tourguide);

        LayoutInflater mInflater = LayoutInflater.from(this);
        // Pages 1 to 3 share one layout and differ only in what setView puts into them; page 4
        // uses its own layout with the three buttons.
        View v1 = mInflater.inflate(R.layout.view_simple_tourguide, null);
        View v2 = mInflater.inflate(R.layout.view_simple_tourguide, null);
        View v3 = mInflater.inflate(R.layout.view_simple_tourguide, null);
        View v4 = mInflater.inflate(R.layout.view_last_tourguide, null);

        mViewList = new ArrayList<>();
        mViewList.add(v1);
        mViewList.add(v2);
        mViewList.add(v3);
        mViewList.add(v4);

        // setView has to follow the filling of the list, but it can run before the pager is set up
        // because it only touches the inflated views.
        setView();
        mViewPager = (ViewPager) findViewById(R.id.viewPager);
        mViewPager.setAdapter(new MyPagerAdapter(mViewList));
        mViewPager.addOnPageChangeListener(this);
        mViewPager.setCurrentItem(0);
    }

    private void setView () {
        for(int i=0;i < PAGE_COUNT; i++) {
            RelativeLayout tourguideImg = (RelativeLayout) mViewList.get(i).findViewById(R.id.layout_tourguide);
            ImageView tourguideStatusImg = (ImageView) mViewList.get(i).findViewById(R.id.img_tourguide_status);
            TextView tourguideTxt = (TextView) mViewList.get(i).findViewById(R.id.txt_tourguide_meg);

            // Index 3 matches no case, so the last page keeps the content from its own layout.
            switch (i) {
                case 0:
                    tourguideImg.setBackgroundResource(R.drawable.tour_guide_1);
                    tourguideStatusImg.setBackgroundResource(R.drawable.ani_backing_up1);
                    tourguideTxt.setText(R.string.tourguide_meg1);
                    break;
                case 1:
                    tourguideImg.setBackgroundResource(R.drawable.tour_guide_2);
                    tourguideStatusImg.setBackgroundResource(R.drawable.ani_backing_up2);
                    tourguideTxt.setText(R.string.tourguide_meg2);
                    break;
                case 2:
                    tourguideImg.setBackgroundResource(R.drawable.tour_guide_3);
                    tourguideStatusImg.setBackgroundResource(R.drawable.ani_backing_up3);
                    tourguideTxt.setText(R.string.tourguide_meg3);
                    break;
                default:
                    break;
            }
        }
    }

    @Override
    public void onPageScrolled(int position, float percent, int positionPercente) {

    }

    @Override
    public void onPageSelected(int index) {
        // Index 3 is the last page, and each visit sets the same listeners again. The pager starts
        // at page 0, so reaching this page normally goes through this call before its buttons can
        // be tapped.
        if(index == 3){

            Button buySpottBtn = (Button) mViewList.get(index).findViewById(R.id.btn_buySpott);
            Button signInBtn = (Button) mViewList.get(index).findViewById(R.id.btn_signIn);
            Button createNewAccountBtn = (Button) mViewList.get(index).findViewById(R.id.btn_createNewAccount);

            buySpottBtn.setOnClickListener(this);
            signInBtn.setOnClickListener(this);
            createNewAccountBtn.setOnClickListener(this);
        }
    }

    @Override
    public void onPageScrollStateChanged(int state) {

    }

    @Override
    public void onClick(View view) {
        // The shared intent serves only sign-in and account creation; the buy button builds its
        // own ACTION_VIEW intent for a browser. No branch finishes this activity, so back returns
        // to the tour.
        Intent intent = new Intent();
        switch (view.getId()) {
            case R.id.btn_buySpott:
                Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("http://www.store.example"));
                startActivity(browserIntent);
                break;
            case R.id.btn_signIn:
                intent.setClass(this, LoginActivity.class);
                startActivity(intent);
                break;
            case R.id.btn_createNewAccount:
                intent.setClass(this, RegistrationActivity.class);
                startActivity(intent);
                break;
            default:
                break;
        }


    }

    /**
     * Serves the views built in onCreate instead of creating pages, so each view object is reused
     * for its position.
     */
    public class MyPagerAdapter extends PagerAdapter {
        private List<View> viewList;

        public MyPagerAdapter(List<View> viewList) {
            this.viewList = viewList;
        }

        @Override
        public int getCount() {
            return viewList.size();
        }

        @Override
        public boolean isViewFromObject(View view, Object object) {
            // An identity check is enough because instantiateItem returns the page view itself as
            // the key.
            return view == object;
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            // The view has to be detached when its page is dropped, because the same object is
            // added again in instantiateItem and a view can have only one parent.
            container.removeView(viewList.get(position));
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            // Inserted as child 0; the pager places pages by position, not by child order.
            container.addView(viewList.get(position), 0);
            return viewList.get(position);
        }
    }

}
