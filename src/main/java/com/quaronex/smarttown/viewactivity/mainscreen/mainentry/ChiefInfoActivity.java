/*
 * Screen that shows a ChiefInfoFragment inside a ViewPager under a title bar, with a back button
 * and a settings button that opens UserInfoActivity. onCreate sets the layout, then injects the
 * ButterKnife bindings, then configures the bar and builds the pager. The injection must come
 * before setupActionBar, which uses btnLeft and btnRight. The button clicks arrive through the
 * generated injector.
 */
package com.quaronex.smarttown.viewactivity.mainscreen.mainentry;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import butterknife.ButterKnife;
import butterknife.InjectView;
import butterknife.OnClick;

import com.quaronex.smarttown.R;
import com.quaronex.smarttown.viewactivity.adapter.ViewPagerAdapter;
import com.quaronex.smarttown.viewactivity.fragment.ChiefInfoFragment;
import com.quaronex.smarttown.viewactivity.mainscreen.userinfo.UserInfoActivity;

public class ChiefInfoActivity extends FragmentActivity {

    /** get the simple name for tag */
    private final String TAG = getClass().getSimpleName();
    private boolean setTownship = false;

    @InjectView(R.id.btn_title_left)
    Button btnLeft;
    @InjectView(R.id.btn_title_right)
    Button btnRight;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_chief_info);
        ButterKnife.inject(this);

        setupActionBar();
        findViews();
    }

    private void findViews() {
        ViewPager viewPager = (ViewPager) findViewById(R.id.view_pager);

        // The adapter uses the support fragment manager, so it needs this FragmentActivity; it is
        // given a single page, so the pager cannot be swiped to another.
        ViewPagerAdapter adapter = new ViewPagerAdapter(getSupportFragmentManager());

        ChiefInfoFragment chiefFragment = new ChiefInfoFragment();
        // The page title is null, which is fine when there is no tab strip reading it.
        adapter.addFragment(chiefFragment, null);

        viewPager.setAdapter(adapter);
    }

    private void setupActionBar() {
        //match Title Bar
        TextView centerTitle = (TextView) findViewById(R.id.txt_titlebar);
        centerTitle.setText(R.string.menuHostInfo);

        btnLeft.setText(R.string.back);
        btnRight.setText(R.string.setting);

        btnLeft.setVisibility(View.VISIBLE);
        btnRight.setVisibility(View.VISIBLE);
    }

    @OnClick(R.id.btn_title_left)
    public void onClickBackBtn() {
        onBackPressed();
    }

    @OnClick(R.id.btn_title_right)
    public void onClickSettingBtn() {
        // Opens settings on top of this screen without finishing it, so Back returns here.
        startActivity(new Intent(ChiefInfoActivity.this, UserInfoActivity.class));
    }

}
