/*
 * Main screen with four bottom tab buttons driving a view pager of four fragments. onCreate loads
 * the titles from resources, binds the buttons, tags each with its index and attaches the pager
 * adapter. changeTab keeps the pager page, title bar text and button highlight in step, tracking
 * the highlighted tab in currentIndex. The fourth tab needs a login: tapping it while logged out
 * opens LoginActivity instead, and onResume sends a logged-out user back to the first tab.
 */
package com.dorrovio.ereturn;

import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.view.View;
import android.widget.Button;

import com.dorrovio.ereturn.area.AreaFragment;
import com.dorrovio.ereturn.fix.FixFragment;
import com.dorrovio.ereturn.profile.ProfileFragment;
import com.dorrovio.ereturn.recovery.RecoveryFragment;
import com.dorrovio.ereturn.util.TitlebarUtil;
import com.dorrovio.ereturn.view.CustomViewPager;

public class MainActivity extends FragmentActivity {

    private Drawable drawable;
    private CustomViewPager mViewPager;
    private String[] fragment_titles;
    private Button btn_tab_fix;
    private Button btn_tab_recovery;
    private Button btn_tab_area;
    private Button btn_tab_profile;
    private Button[] tab_buttons;

    /**
     * Index of the highlighted tab; starts at 0, matching the first title set by initTitlebar.
     */
    private int currentIndex;

    private FixFragment fixFragment;
    private RecoveryFragment recoveryFragment;
    private AreaFragment areaFragment;
    private ProfileFragment profileFragment;

    /**
     * Both arrays are indexed by tab position, in the same order as tab_buttons and the pager
     * pages.
     */
    private int[] tab_button_selected = {R.drawable.tab_fix_selected, R.drawable.tab_recovery_selected, R.drawable.tab_area_selected, R.drawable.tab_profile_selected};
    private int[] tab_button_unselected = {R.drawable.tab_fix_unselected, R.drawable.tab_recovery_unselected, R.drawable.tab_area_unselected, R.drawable.tab_profile_unselected};

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        // Order matters: init loads fragment_titles before initTitlebar reads them, and initView
        // binds tab_buttons before loadView uses them.
        init();
        initTitlebar();
        initView();
        loadView();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Any stored login status below 1 returns the pager to tab 0 each time the screen resumes;
        // a logged-in user keeps the current tab.
        if (App.getInstance().getLogin() < 1) {
            changeTab(0);
        }
    }

    private void init() {
        fragment_titles = getResources().getStringArray(R.array.fragment_title);
    }

    private void initTitlebar() {
        TitlebarUtil.setTitle(MainActivity.this, fragment_titles[0]);
    }

    private void initView() {
        mViewPager = (CustomViewPager) findViewById(R.id.activity_main_viewpager);
        btn_tab_fix = (Button) findViewById(R.id.activity_main_btn_tab_fix);
        btn_tab_recovery = (Button) findViewById(R.id.activity_main_btn_tab_recovery);
        btn_tab_area = (Button) findViewById(R.id.activity_main_btn_tab_area);
        btn_tab_profile = (Button) findViewById(R.id.activity_main_btn_tab_profile);
        tab_buttons = new Button[]{btn_tab_fix, btn_tab_recovery, btn_tab_area, btn_tab_profile};
    }

    private void loadView() {
        MyPagerAdapter myPagerAdapter = new MyPagerAdapter(getSupportFragmentManager());
        mViewPager.setAdapter(myPagerAdapter);
        for (int i = 0; i < tab_buttons.length; i++) {
            // The tag tells the shared listener class which position was tapped.
            tab_buttons[i].setTag(i);
            tab_buttons[i].setOnClickListener(new TabClickListener());
        }
    }

    private void changeTab(int index) {
        // The previous button goes back to its gray, unselected icon first; bounds are set because
        // setCompoundDrawables draws with the bounds it is given.
        drawable = getResources().getDrawable(tab_button_unselected[currentIndex]);
        drawable.setBounds(0, 0, drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight());
        tab_buttons[currentIndex].setCompoundDrawables(null, drawable, null, null);
        tab_buttons[currentIndex].setTextColor(getResources().getColor(R.color.gray));
        // false switches without a scroll animation, so going from tab 0 to tab 2 jumps straight
        // there.
        mViewPager.setCurrentItem(index, false);
        TitlebarUtil.setTitle(MainActivity.this, fragment_titles[index]);
        tab_buttons[index].setTextColor(getResources().getColor(R.color.app_basic_blue));
        drawable = getResources().getDrawable(tab_button_selected[index]);
        drawable.setBounds(0, 0, drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight());
        tab_buttons[index].setCompoundDrawables(null, drawable, null, null);
        // Recorded last so the next call knows which button to unhighlight.
        currentIndex = index;
    }

    private class TabClickListener implements View.OnClickListener {
        @Override
        public void onClick(View v) {
            // Tapping the tab that is already selected does nothing.
            int index = (int) v.getTag();
            if (index != currentIndex) {
                // The profile tab requires a logged-in user
                if (index == 3 && App.getInstance().getLogin() < 1) {
                    Intent intent = new Intent(MainActivity.this, LoginActivity.class);
                    startActivity(intent);
                } else {
                    changeTab(index);
                }
            }
        }
    }

    public class MyPagerAdapter extends FragmentPagerAdapter {

        /**
         * getCount comes from this array, so its four entries must match tab_buttons and the cases
         * in getItem.
         */
        private final String[] titles = {"维修", "硬盘保修", "维修区", "个人中心"};

        public MyPagerAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public CharSequence getPageTitle(int position) {
            return titles[position];
        }

        @Override
        public int getCount() {
            return titles.length;
        }

        @Override
        public Fragment getItem(int position) {
            // Each fragment is created once and kept in the activity's fields; a position outside
            // 0 to 3 returns null.
            Fragment fragment = null;
            switch (position) {
                case 0:
                    if (fixFragment == null) {
                        fixFragment = new FixFragment();
                    }
                    fragment = fixFragment;
                    break;
                case 1:
                    if (recoveryFragment == null) {
                        recoveryFragment = new RecoveryFragment();
                    }
                    fragment = recoveryFragment;
                    break;
                case 2:
                    if (areaFragment == null) {
                        areaFragment = new AreaFragment();
                    }
                    fragment = areaFragment;
                    break;
                case 3:
                    if (profileFragment == null) {
                        profileFragment = new ProfileFragment();
                    }
                    fragment = profileFragment;
                    break;
            }
            return fragment;
        }
    }

}
