/*
 * Shows an about screen with two rows, one opening AboutEreturnActivity and the other replaying
 * GuideActivity. onCreate finds the rows in initView, then loadView makes this activity the click
 * listener for both, and onClick picks the target by the clicked view's id.
 */
package com.dorrovio.ereturn.profile;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.LinearLayout;

import com.dorrovio.ereturn.BaseActivity;
import com.dorrovio.ereturn.R;
import com.dorrovio.ereturn.util.TitlebarUtil;

/**
 * 关于
 */
public class AboutActivity extends BaseActivity implements View.OnClickListener {

	// 关于易返修
	private LinearLayout ll_about_ereturn;
	// 引导页
	private LinearLayout ll_guide;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_about);

		// initView must come before loadView, since loadView sets listeners on the rows that
		// initView finds.
		init();
		initTitlebar();
		initView();
		loadView();
	}

	private void init() {
	}

	private void initTitlebar() {
		TitlebarUtil.setTitle(this, R.string.title_activity_about);
		TitlebarUtil.showLeftFirstButton(this).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
	}

	private void initView() {
		ll_about_ereturn = (LinearLayout) findViewById(R.id.activity_about_ll_about_ereturn);
		ll_guide = (LinearLayout) findViewById(R.id.activity_about_ll_guide);
	}

	private void loadView() {
		ll_about_ereturn.setOnClickListener(this);
		ll_guide.setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {
		// One Intent serves both cases, each setting its own target class; a click from any other
		// id leaves it unused.
		Intent intent = new Intent();
		switch (v.getId()) {
		case R.id.activity_about_ll_about_ereturn:
			intent.setClass(this, AboutEreturnActivity.class);
			startActivity(intent);
			break;
		case R.id.activity_about_ll_guide:
			// GuideActivity replays its pages when it finds the "about" extra, and its start
			// button then only finishes it.
			intent.setClass(this, GuideActivity.class);
			intent.putExtra("about", true);
			startActivity(intent);
			break;
		}
	}
}
