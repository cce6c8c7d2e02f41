/*
 * Shows a static about page. The title bar gets a title and a back button, then a WebView loads an
 * HTML page bundled in the app's assets.
 */
package com.dorrovio.ereturn.profile;

import android.os.Bundle;
import android.view.View;
import android.webkit.WebView;

import com.dorrovio.ereturn.BaseActivity;
import com.dorrovio.ereturn.R;
import com.dorrovio.ereturn.util.TitlebarUtil;

public class AboutEreturnActivity extends BaseActivity{
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_about_ereturn);
		
		initTitlebar();
		
		WebView webView = (WebView) findViewById(R.id.activity_about_return_webview);
		webView.loadUrl("file:///android_asset/about_us.htm");
	}

	private void initTitlebar() {
		TitlebarUtil.setTitle(this, R.string.title_activity_about_ereturn);
		// The left title-bar button just finishes this activity and returns to the previous
		// screen.
		TitlebarUtil.showLeftFirstButton(this).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
	}
	
}
