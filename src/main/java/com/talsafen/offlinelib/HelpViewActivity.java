/*
 * Shows a help page in an embedded web view, loading the URL carried in the launching intent's
 * data and keeping navigation inside that view. The toolbar subtitle starts from the intent's
 * title extra and is replaced on each page start with the title HelpData gives for the new URL. A
 * broadcast receiver is live only between onResume and onPause: it closes the screen on a close
 * request or shows an incoming push message as a dialog. The back key steps back through web
 * history first and closes the activity only when there is none.
 */
package com.talsafen.offlinelib;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ProgressBar;

import com.talsafen.promtservicelib.ActivityLifeCounter;
import com.talsafen.promtservicelib.PMTUtils;
import com.talsafen.push.PromtParseReceiver;
import com.talsafen.push.PromtPush;

public class HelpViewActivity extends AppCompatActivity  {

    WebView mWebView;
    Toolbar mToolbar;

	public static final String TITLE_DATA = "title";
    
    /**
     * Handles only the two actions added to the filter in registerPushReceiver; a push broadcast
     * with no payload extra is ignored.
     */
    BroadcastReceiver broadcastPushReceiver = new BroadcastReceiver() {
    	@Override
    	public void onReceive(Context context, Intent intent) {
    		if( intent.getAction().compareTo("close_childs")==0 ) {
    			finish();
    		}
    		else if( intent.getAction().compareTo(PromtParseReceiver.BROADCAST_PUSH_MSG)==0 ) {
    			if( intent.getExtras()!=null && intent.getExtras().get("Promt.PushData")!=null ) {
    				String msg_data = (String) intent.getExtras().get("Promt.PushData");
    				PromtPush.showPushMessageDlg(context, intent, msg_data );
    			}
    		}
    	}
    };
    
    /**
     * Must stay paired with unregisterPushReceiver: Android throws on unregistering a receiver
     * that is not registered, so register and unregister sit in the matching resume and pause
     * callbacks.
     */
    private void registerPushReceiver() {
        IntentFilter intentFilter = new IntentFilter(PromtParseReceiver.BROADCAST_PUSH_MSG);
		intentFilter.addAction( "close_childs" );
	    registerReceiver( broadcastPushReceiver, intentFilter );
    }    
    private void unregisterPushReceiver() {
    	unregisterReceiver(broadcastPushReceiver);
    }
    @Override
    protected void onPause() {
    	super.onPause();
    	unregisterPushReceiver();
    }
    @Override
    protected void onResume() {
    	super.onResume();
    	registerPushReceiver();
    }
    
    @Override
    protected void onStart() {
    	super.onStart();
    	
        ActivityLifeCounter.onStart();
    }

    @Override
    protected void onStop() {
    	super.onStop();
    	
        ActivityLifeCounter.onStop();
    }    
    
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		try {
			setContentView(R.layout.main_helpview);
			
			setupActionBar();

			final ProgressBar progressBar = (ProgressBar) findViewById(R.id.progressBar);
			
			mWebView = (WebView)findViewById(R.id.webview_browser);
			
			if (mWebView != null) {
				// Returning true after loading the URL into the same view keeps every link click
				// inside this screen.
				mWebView.setWebViewClient(new WebViewClient() {
					public boolean shouldOverrideUrlLoading(WebView view, String url) {
						view.loadUrl(url);
						return true;
					}
					
					@Override
					public void onPageStarted(WebView view,	 String url, Bitmap favicon) {
						super.onPageStarted(view, url, favicon);
						
						// Runs on each page start, including redirects and history steps, so the
						// subtitle follows the page being shown.
						updateTitle(url);
					}					
				});
	
				mWebView.getSettings().setJavaScriptEnabled(true);
				mWebView.getSettings().setLayoutAlgorithm(WebSettings.LayoutAlgorithm.SINGLE_COLUMN);
				if (PMTUtils.isAPI11plus()) {
				    mWebView.getSettings().setDisplayZoomControls(false);
				}
				mWebView.getSettings().setLoadWithOverviewMode(true);
				
				// Progress 0 shows the bar and brings it above the web view, and 100 hides it;
				// values in between leave it as it is.
				mWebView.setWebChromeClient(
					new WebChromeClient() {
						public void onProgressChanged(WebView view, int progress) {
							if (progress == 100) {
								progressBar.setVisibility(ProgressBar.GONE);
							
							} else {
								if (progress == 0) {
									progressBar.setVisibility(ProgressBar.VISIBLE);
									progressBar.bringToFront();
								}
							}
						}
				});
			}
			
			// The URL is taken from the intent's data, not from an extra; the subtitle is set
			// before loading so it is right even before onPageStarted fires.
			Intent intent = getIntent();
			if (intent != null) {
				String url = intent.getData().toString();
				if (mWebView != null) {
					updateTitle(url);
					
					mWebView.loadUrl(url);
				}
			}
			
			
		} catch (Exception e) {
			
		}
	}	
	
    /**
     * The up arrow goes through onBackPressed, which closes the activity directly instead of
     * stepping back through web history. A non-empty title extra becomes the subtitle under the
     * fixed help title.
     */
    private void setupActionBar() {
        mToolbar = (Toolbar) findViewById(R.id.help_toolbar);
        setSupportActionBar(mToolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setHomeButtonEnabled(true);
        
        mToolbar.setNavigationOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                onBackPressed();
            }
        });
        getSupportActionBar().setTitle(R.string.help_view_title);
        Intent intent = getIntent();
        
        if (intent != null) {
            String title = intent.getStringExtra(TITLE_DATA);
            if ((title != null) && (!title.isEmpty())) {
                getSupportActionBar().setSubtitle(title);
            }
        }
    }	

	@Override
	public void onBackPressed() 
	{
	    finish();
	}	
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean res = true;
		
		// Back is used by the web view while it has history; only after that does default handling
		// run, which reaches onBackPressed and closes the screen.
		if (keyCode == KeyEvent.KEYCODE_BACK && 
			mWebView != null && mWebView.canGoBack()) {
			
			mWebView.goBack();				
		}
		else {
			res = super.onKeyDown(keyCode, event);
		}
		
		return(res);
	}	
    
    /**
     * An empty title from HelpData leaves the current subtitle unchanged.
     */
    private void updateTitle(String url) {
    	
    	String  title = HelpData.getPageTitle(this, url);
    	if (!title.isEmpty()) { 
    		getSupportActionBar().setSubtitle(title);
    	} 
  	
    }
}
