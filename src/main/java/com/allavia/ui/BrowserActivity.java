/*
 * Shows a web page in an embedded browser with back, forward, stop, reload and share controls.
 * onCreate takes the address from the URL extra or, failing that, from the launching intent's
 * data. setWebView then configures the view, wires the buttons and loads the page. The web view
 * client keeps every link inside this view and calls setButtons on each page start and finish, so
 * the buttons' enabled state and dimming follow the history and loading. The share button opens a
 * context menu that sends the current address to an outside browser or copies it.
 */
package com.allavia.ui;

import android.annotation.SuppressLint;
import android.content.ClipData;
import android.content.Context;
import android.graphics.Bitmap;
import android.os.Build;
import android.os.Bundle;
import android.text.ClipboardManager;
import android.view.ContextMenu;
import android.view.MenuItem;
import android.view.View;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.ProgressBar;

import com.allavia.R;
import com.allavia.AllaviaSherlockFragmentActivity;
import com.allavia.util.Util;

/**
 * The activity shows a WebView with the given URL loaded.
 */
@SuppressLint("SetJavaScriptEnabled")
public class BrowserActivity extends AllaviaSherlockFragmentActivity {

	/**
	 * Intent extra key holding the address to load; when present it takes precedence over the
	 * intent data.
	 */
	public static final String URL = "url";

	private WebView mWebView;
	private String mWebViewURL;
	private ProgressBar mProgressBar;

	public BrowserActivity() {

	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_browser);

		getSupportActionBar().setDisplayHomeAsUpEnabled(true);

		mProgressBar = (ProgressBar) findViewById(R.id.progressbar);

		mWebViewURL  = getIntent().getStringExtra(URL);

		if (mWebViewURL == null) {
			mWebViewURL = getIntent().getDataString();
			if (mWebViewURL != null) {
				// Links that arrive as intent data use the app's own scheme text; replacing that
				// text with "http" turns them into a loadable web address.
				mWebViewURL = mWebViewURL.replace("com.allavia.link", "http");
			}
		}

		setWebView();
	}

	@Override
	public void onResume(){
		super.onResume();
	}

	@Override
	public void onPause(){
		super.onPause();
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
	}

	@Override
	public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
		// Item ids 2 and 3 are matched in onContextItemSelected, so the two methods must stay in
		// step.
		menu.add(0, 2, 0, R.string.menu_external);
		menu.add(0, 3, 0, R.string.menu_copy);		
	}

	@SuppressLint("NewApi")
	@Override
	public boolean onContextItemSelected(MenuItem item) { 
		switch (item.getItemId()) { 
		case 2: { 
			Util.ActivityHelper.openWebPage(this, mWebView.getUrl());
			return true;	
		}
		case 3: {
			// Before Honeycomb only the text-based clipboard exists; later versions need a
			// ClipData with a label.
			if(Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB) {
				ClipboardManager clipboard = (android.text.ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE); 
				clipboard.setText(mWebView.getUrl());
			}
			else {
				android.content.ClipboardManager clipboard = (android.content.ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE); 
				ClipData clip = ClipData.newPlainText("url", mWebView.getUrl());  
				clipboard.setPrimaryClip(clip);  
			}
			return true;
		}
		default: {
			return super.onContextItemSelected(item);
		}
		} 
	} 

	private void setWebView() {

		mWebView = (WebView) findViewById(R.id.webView1);
		mWebView.getSettings().setJavaScriptEnabled(true);
		mWebView.setWebViewClient(new AllaviaWebViewClient());
		// Pinch zoom stays allowed while the on-screen zoom buttons are hidden; the wide viewport
		// with overview mode first fits the page width to the screen.
		mWebView.getSettings().setBuiltInZoomControls(false);
		mWebView.getSettings().setSupportZoom(true);
		mWebView.getSettings().setUseWideViewPort(true);
		mWebView.getSettings().setLoadWithOverviewMode(true);

		mWebView.setWebChromeClient(new WebChromeClient() {

			public void onProgressChanged(WebView view, int progress) {

				mProgressBar.setProgress(progress);

				// The bar is hidden at full progress, and onPageStarted makes it visible again for
				// the next load.
				if (progress == 100) {
					mProgressBar.setVisibility(View.GONE);
				}
			}
		});

		// Sets the initial button state before the first load; no history exists yet, so back and
		// forward start disabled.
		setButtons(false);
		mWebView.loadUrl(mWebViewURL);


		Button backButton = (Button) findViewById(R.id.btn_back);
		if (backButton != null) {
			backButton.setOnClickListener(new View.OnClickListener() {
				public void onClick(View arg0) {
					mWebView.goBack();
				}
			});
		}

		Button fwdButton = (Button) findViewById(R.id.btn_forward);
		if (fwdButton != null) {
			fwdButton.setOnClickListener(new View.OnClickListener() {
				public void onClick(View arg0) {
					mWebView.goForward();
				}
			});
		}

		Button stopButton = (Button) findViewById(R.id.btn_stop);
		if (stopButton != null) {
			stopButton.setOnClickListener(new View.OnClickListener() {
				public void onClick(View arg0) {
					mWebView.stopLoading();
				}
			});
		}

		Button reloadButton = (Button) findViewById(R.id.btn_refresh);
		if (reloadButton != null) {
			reloadButton.setOnClickListener(new View.OnClickListener() {
				public void onClick(View arg0) {
					mWebView.reload();
				}
			});
		}
		Button actionButton = (Button) findViewById(R.id.btn_share);
		if (actionButton != null) {

			// Registering the button lets openContextMenu show the share menu on an ordinary
			// click, not only on a long press.
			registerForContextMenu(actionButton);

			actionButton.setOnClickListener(new View.OnClickListener() {
				public void onClick(View arg0) {
					openContextMenu(actionButton);
				}
			});
		}

	}

	private class AllaviaWebViewClient extends WebViewClient {
		@Override
		public boolean shouldOverrideUrlLoading(WebView view, String url) {
			// Loading the link here and returning true keeps navigation inside this view instead
			// of handing it to another app.
			view.loadUrl(url);
			return true; 
		}

		@Override
		public void onPageStarted(WebView view, String url, Bitmap favicon) {
			mProgressBar.setVisibility(View.VISIBLE);
			setButtons(true);
		}

		public void onPageFinished(WebView view, String url) {
			super.onPageFinished(view,url);
			mProgressBar.setVisibility(View.GONE);
			setButtons(false);
		}
	}

	/**
	 * Enables back and forward from the web view's history and stop from isLoading, then dims each
	 * disabled button's background to alpha 120 of 255 and gives enabled ones full opacity.
	 */
	private void setButtons(boolean isLoading) {

		Button backButton = (Button) findViewById(R.id.btn_back);
		backButton.setEnabled(mWebView.canGoBack());

		Button fwdButton = (Button) findViewById(R.id.btn_forward);
		fwdButton.setEnabled(mWebView.canGoForward());

		Button stopButton = (Button) findViewById(R.id.btn_stop);
		stopButton.setEnabled(isLoading);

		if (!backButton.isEnabled()) {
			backButton.getBackground().setAlpha(120);
		}
		else {
			backButton.getBackground().setAlpha(255);
		}

		if (!fwdButton.isEnabled()) {
			fwdButton.getBackground().setAlpha(120);
		}
		else {
			fwdButton.getBackground().setAlpha(255);
		}

		if (!stopButton.isEnabled()) {
			stopButton.getBackground().setAlpha(120);
		}
		else {
			stopButton.getBackground().setAlpha(255);
		}
	}	
}
