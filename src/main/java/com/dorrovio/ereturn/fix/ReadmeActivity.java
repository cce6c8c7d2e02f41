/*
 * Shows the agreement page in a WebView, with a title-bar back button that closes the screen.
 */
package com.dorrovio.ereturn.fix;

import android.os.Bundle;
import android.view.View;
import android.webkit.WebView;

import com.dorrovio.ereturn.BaseActivity;
import com.dorrovio.ereturn.R;
import com.dorrovio.ereturn.util.TitlebarUtil;

public class ReadmeActivity extends BaseActivity {

	private WebView mWebView ;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_readme);
		initTitlebar() ;
		initView() ;
		laodView() ;
		
	}

	private void initTitlebar() {
		TitlebarUtil.showLeftFirstButton(this).setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				ReadmeActivity.this.finish();
			}
		});
		TitlebarUtil.setTitle(ReadmeActivity.this, R.string.title_activity_readme);
	}

	private void initView() {
		mWebView = (WebView) findViewById(R.id.activity_readme_webview);
	}
	
	private void laodView() {
		// The android_asset URL loads agreement.htm from the app's bundled assets, not from the
		// network.
		mWebView.loadUrl("file:///android_asset/agreement.htm");
	}	

}
