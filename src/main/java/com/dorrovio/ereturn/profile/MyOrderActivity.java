/*
 * Shows the user's orders as swipeable tabs, one page per order state. onCreate reads the starting
 * tab index from the launching intent and loads the tab titles from a string array. It then wires
 * the title bar's back button, attaches a fragment adapter to the pager and binds the tab strip to
 * it before selecting the starting page. The page count comes from the title array, while getItem
 * knows only five positions, so the two must stay in step. Each page fragment is created once and
 * kept in an activity field for reuse.
 */
package com.dorrovio.ereturn.profile;

import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.View;

import com.dorrovio.ereturn.R;
import com.dorrovio.ereturn.util.TitlebarUtil;
import com.dorrovio.ereturn.view.CustomViewPager;
import com.dorrovio.ereturn.view.PagerSlidingTabStrip;

public class MyOrderActivity extends FragmentActivity{

	/**
	 * Page indexes used both as adapter positions in getItem and as accepted values of the "type"
	 * extra; their order must match the order of titles in the order_title array.
	 */
	private static final int ALL_ORDER = 0;
	private static final int PAY_ORDER = 1;
	private static final int PICK_ORDER = 2;
	private static final int SURE_ORDER = 3;
	private static final int RECEIVE_ORDER = 4;
	
	private PagerSlidingTabStrip pagerSlidingTabStrip;
	private CustomViewPager mViewPager;
	private DisplayMetrics dm ;
	private String[] tabs_title;  
	/**
	 * Index of the page shown first; stays 0 (ALL_ORDER) when the intent carries no "type" extra.
	 */
	private int type ;
	
	//五个Fragment
	private AllOrderFragment allOrderFragment;
	private PayOrderFragment payOrderFragment;
	private PickOrderFragment pickOrderFragment;
	private SureOrderFragment sureOrderFragment;
	private ReceiveOrderFragment receiveOrderFragment;
	
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_my_order);
		init();
		initTitlebar();
		initView();
		loadView();
		// Runs after loadView, because selecting a page needs the adapter to be set first.
		mViewPager.setCurrentItem(type);
		
	
	};
	
	@Override
	protected void onResume(){
		super.onResume();
	}
	
	private void init() {

		if(getIntent().hasExtra("type")){
			type = getIntent().getIntExtra("type",ALL_ORDER);
		}

		// Kept for setTabsValue, which converts dp and sp sizes to pixels with it.
		dm = getResources().getDisplayMetrics(); 
		tabs_title = getResources().getStringArray(R.array.order_title);
	}
	
	private void initTitlebar() {
		TitlebarUtil.setTitle(this, R.string.title_activity_my_order);
		TitlebarUtil.showLeftFirstButton(this).setOnClickListener(
				new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						finish();
					}
				});

	}
	
	private void initView() {
		pagerSlidingTabStrip = (PagerSlidingTabStrip) findViewById(R.id.activity_my_order_tabs);
		mViewPager = (CustomViewPager) findViewById(R.id.activity_my_order_viewpager);
	}
	
	private void loadView() {
		mViewPager.setPagingEnabled(true);
		// A limit of 4 with five pages keeps every other page alive from any current page, so each
		// order list is built once and kept while the user swipes.
		mViewPager.setOffscreenPageLimit(4);
		mViewPager.setAdapter(new MyPagerAdapter(getSupportFragmentManager()));
		// Bound after setAdapter so the strip can take its tabs from the adapter's getPageTitle
		// and count.
		pagerSlidingTabStrip.setViewPager(mViewPager);
		setTabsValue();
	}

	private void setTabsValue() {
		pagerSlidingTabStrip.setTabBackground(R.color.app_basic_blue);
		pagerSlidingTabStrip.setShouldExpand(true);
		pagerSlidingTabStrip.setDividerColor(Color.TRANSPARENT);
		// Sizes are given in dp or sp and converted to pixels through dm; at a density of 2.0 the
		// 4 dp indicator below becomes 8 px.
		pagerSlidingTabStrip.setUnderlineHeight((int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 1, dm));
		pagerSlidingTabStrip.setIndicatorHeight((int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 4, dm));
		pagerSlidingTabStrip.setTextSize((int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, 16, dm));
		pagerSlidingTabStrip.setIndicatorColor(getResources().getColor(R.color.white));
		pagerSlidingTabStrip.setTabBackground(0);
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
	}
	
	
	/**
	 * Serves the five order pages; titles and page count both come from tabs_title.
	 */
	public class MyPagerAdapter extends FragmentPagerAdapter {

		public MyPagerAdapter(FragmentManager fm) {
			super(fm);
		}

		@Override
		public CharSequence getPageTitle(int position) {
			return tabs_title[position];
		}

		@Override
		public int getCount() {
			return tabs_title.length;
		}

		@Override
		public Fragment getItem(int position) {
			// Positions outside 0 to 4 fall to the default branch and return null, so tabs_title
			// must not hold more than five entries.
			Fragment fragment = null;
			switch (position) {
			case ALL_ORDER:
				// Each fragment is built only the first time its page is requested, and the same
				// instance is returned on later calls.
				if(allOrderFragment == null){
					allOrderFragment = new AllOrderFragment();
				}
				fragment = allOrderFragment;
				break;
			case PAY_ORDER:
				if(payOrderFragment == null){
					payOrderFragment = new PayOrderFragment();
				}
				fragment = payOrderFragment;
				break;
			case PICK_ORDER:
				if(pickOrderFragment == null){
					pickOrderFragment = new PickOrderFragment();
				}
				fragment = pickOrderFragment;
				break;
			case SURE_ORDER:
				if(sureOrderFragment == null){
					sureOrderFragment = new SureOrderFragment();
				}
				fragment = sureOrderFragment;
				break;
			case RECEIVE_ORDER:
				if(receiveOrderFragment == null){
					receiveOrderFragment = new ReceiveOrderFragment();
				}
				fragment = receiveOrderFragment;
				break;
			default:
				break;
			}
			return fragment;
		}
	}
	
	
}
