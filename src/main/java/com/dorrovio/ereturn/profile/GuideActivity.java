/*
 * Shows a four-page introduction pager. onCreate reads a start count: on the first launch it sets
 * the count to 1 and shows the pager. Later launches show the pager only when the intent has an
 * "about" extra; otherwise they start MainActivity and finish at once. After a first launch,
 * reaching the last page opens MainActivity; when opened from About, the last page instead shows a
 * start image that just closes the guide.
 */
package com.dorrovio.ereturn.profile;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.dorrovio.ereturn.BaseActivity;
import com.dorrovio.ereturn.MainActivity;
import com.dorrovio.ereturn.R;
import com.dorrovio.ereturn.util.SharedPreferencesUtil;
import com.dorrovio.ereturn.view.CirclePageIndicator;

import java.util.ArrayList;
import java.util.List;

/**
 * 引导页
 * */
public class GuideActivity extends BaseActivity {
	private ViewPager mViewPager;
	private CirclePageIndicator mCirclePageIndicator;
	/**
	 * 是否来自于About，如果是，第四个页面的时候应该嘎然而止
	 */
	private boolean isComeFromAbout = false;
	
	

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		int count = SharedPreferencesUtil.getStartCount(GuideActivity.this);
		Intent intent = new Intent();
		
		// The guide is marked as shown as soon as it opens, not when the user reaches the end.
		if (count == 0) {
			SharedPreferencesUtil.setStartCount(GuideActivity.this, 1);
			
			setContentView(R.layout.activity_guide);
			init();

			initView();
		}else{
			if (getIntent() != null && getIntent().hasExtra("about")) {
				// The extra's value is used, not just its presence: an "about" extra set to false
				// makes the guide act like a first launch and end in MainActivity.
				isComeFromAbout = getIntent().getBooleanExtra("about", true);

				setContentView(R.layout.activity_guide);
				init();
				initView();
			}else{		
				intent.setClass(GuideActivity.this, MainActivity.class);
				startActivity(intent);
				finish();
			}
		}
		
	}

	private List<View> views;
	private LayoutInflater mLayoutInflater;

	private void init() {
		views = new ArrayList<View>();
		mLayoutInflater = getLayoutInflater();

	}

	private PagerAdapter mPagerAdapter;

	private void initView() {
		mViewPager = (ViewPager) findViewById(R.id.activity_guide_viewpager);
		mCirclePageIndicator = (CirclePageIndicator) findViewById(R.id.activity_guide_indicator);
		mPagerAdapter = new GuideViewAdapter(this);
		mViewPager.setAdapter(mPagerAdapter);
		mCirclePageIndicator.setViewPager(mViewPager);

		mCirclePageIndicator.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
			
			@Override
			public void onPageSelected(int position) {
				// Page 3 is the last of the four. On first launch, reaching it opens MainActivity
				// after 1500 ms and finishes the guide, once: a guide already finishing (by an
				// earlier launch or by back) starts nothing.
				if (!isComeFromAbout && position == 3) {
					new Handler().postDelayed(new Runnable() {
						public void run() {
							if (!isFinishing()) {
								startActivity(new Intent(GuideActivity.this, MainActivity.class));
								finish();
							}
						}
					}, 1500);
				}
				
			}
			@Override
			public void onPageScrolled(int position, float positionOffset,
					int positionOffsetPixels) {
			}
			@Override
			public void onPageScrollStateChanged(int state) {
			}
		});
		
		
	}
	
	
	/**
	 * 适配器
	 * 
	 */
	class GuideViewAdapter extends PagerAdapter {

		LayoutInflater mLayoutInflater;
		Context mContext;

		public GuideViewAdapter(Context context) {
			this.mContext = context;
			this.mLayoutInflater = LayoutInflater.from(mContext);
		}

		@Override
		public int getCount() {
			// Fixed at four pages, matching guide01 to guide04 in instantiateItem. Index 3, the
			// last page, is the one onPageSelected watches.
			return 4;
		}

		@Override
		public boolean isViewFromObject(View view, Object object) {
			// Assumes each page root from guide_item is a RelativeLayout; any other root makes
			// this cast throw.
			return view == (RelativeLayout) object;
		}

		@Override
		public Object instantiateItem(ViewGroup container, int position) {

			// A new page view is inflated for each position and added to the container.
			// destroyItem removes it, so pages are never reused.
			View item_view = mLayoutInflater.inflate(R.layout.guide_item, null);
			ImageView imageView = (ImageView) item_view
					.findViewById(R.id.guide_item_iv);

			switch (position) {
			case 0:
				imageView.setImageResource(R.drawable.guide01);
				break;
			case 1:
				imageView.setImageResource(R.drawable.guide02);
				break;
			case 2:
				imageView.setImageResource(R.drawable.guide03);
				break;

			case 3:
				imageView.setImageResource(R.drawable.guide04);

				// The start image is shown only when the guide was opened from About.
				if (isComeFromAbout) {
					ImageView iv_start = (ImageView) item_view
							.findViewById(R.id.guide_item_iv_start);

					iv_start.setVisibility(View.VISIBLE);
					iv_start.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							GuideActivity.this.finish();
						}
					});
				}

				break;
			default:
				break;
			}
			container.addView(item_view);
			return item_view;
		}

		@Override
		public void destroyItem(ViewGroup container, int position, Object obj) {
			container.removeView((RelativeLayout) obj);
		}
	}

}
