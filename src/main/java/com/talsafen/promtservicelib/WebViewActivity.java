/*
 * Shows the URL from the launching intent's data in an embedded WebView, with back, forward and
 * refresh buttons and a spinning refresh icon while pages load. Links stay inside the same view.
 * The current page can also be handed to an outside browser, which closes this screen. While
 * resumed, the activity listens for broadcasts that either close it ("close_childs") or show a
 * push message dialog. Start and stop are also reported to ActivityLifeCounter.
 */
package com.talsafen.promtservicelib;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.LinearInterpolator;
import android.view.animation.RotateAnimation;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageButton;

import com.talsafen.push.PromtParseReceiver;
import com.talsafen.push.PromtPush;

public class WebViewActivity extends Activity 
{	
	WebView mWebView;
	ImageButton mImgBtnBack;
	ImageButton mImgBtnForward;
	ImageButton mImgBtnRefresh;
	
	// Push receiver
	BroadcastReceiver broadcastPushReceiver = new BroadcastReceiver()
    {
    	@Override
    	public void onReceive(Context context, Intent intent)
    	{
    		// Lets another part of the app close this screen by broadcasting "close_childs".
    		if(intent.getAction().compareTo("close_childs")==0)
    		{
    			finish();
    			return;
    		}
    		// The payload under "Promt.PushData" is cast to String, so a non-String extra throws
    		// ClassCastException.
    		if(intent.getAction().compareTo(PromtParseReceiver.BROADCAST_PUSH_MSG)==0 && intent.getExtras() != null)
    		{
    			Object oo = intent.getExtras().get("Promt.PushData");
    			if(oo != null)
    			{
    				String msg = (String)oo;
    				PromtPush.showPushMessageDlg(context, intent, msg);
    			}
    		}
    	}//onReceive    	
    };//broadcastPushReceiver
	  	
  	/**
  	 * Registered in onResume and unregistered in onPause, so the two calls stay paired and
  	 * broadcasts arrive only while this screen is in front.
  	 */
  	private void registerPushReceiver()
  	{
  		IntentFilter intentFilter = new IntentFilter(PromtParseReceiver.BROADCAST_PUSH_MSG);
  		intentFilter.addAction("close_childs");
  		registerReceiver(broadcastPushReceiver,intentFilter);
  	}
  	
  	private void unregisterPushReceiver()
  	{		
  		unregisterReceiver(broadcastPushReceiver);
  	}
  	
  	@Override
  	protected void onPause()
  	{
  		super.onPause();
  		unregisterPushReceiver();
  	}

  	@Override
    protected void onResume()
    {
  		super.onResume();
  		registerPushReceiver();
    }

  	@Override
  	protected void onStart() 
  	{
  		super.onStart();
  		ActivityLifeCounter.onStart();
  	}
  	
  	@Override
  	protected void onStop() 
  	{
  		super.onStop();
  		ActivityLifeCounter.onStop();
  	}

  	@Override
  	protected void onCreate(Bundle savedInstanceState)
  	{
  		super.onCreate(savedInstanceState);
  		
  		// Any failure during setup is swallowed, leaving the activity open with whatever was set
  		// up.
  		try
  		{  		
            setContentView(R.layout.main_webview);
            
            mWebView = (WebView) findViewById(R.id.webview_browser);
            
            if(mWebView != null)
            {
 	        	mWebView.setWebViewClient(new MyWebViewClient());
 	        	mWebView.getSettings().setBuiltInZoomControls(true);
 	        	mWebView.getSettings().setJavaScriptEnabled(true);
 	        	
 	        	
 	        	// setDisplayZoomControls exists from API 11; it hides the on-screen zoom buttons
 	        	// but keeps pinch zoom.
 	        	if(PMTUtils.isAPI11plus())
 	        		mWebView.getSettings().setDisplayZoomControls(false);
 	        	
 	        	// A wide viewport with initial scale 1 percent, the smallest, makes pages open
 	        	// zoomed out to fit the screen width.
 	        	mWebView.getSettings().setUseWideViewPort(true);
 	        	mWebView.setInitialScale(1);
            }//mWebView
            
            mImgBtnBack = (ImageButton)findViewById(R.id.btn_back);
            mImgBtnForward = (ImageButton)findViewById(R.id.btn_forward);
            mImgBtnRefresh = (ImageButton)findViewById(R.id.btn_refresh);
            
            Intent intentURI = getIntent();
            if(intentURI != null)
            {
            	String url = (intentURI.getData()).toString();
            	
            	if(mWebView != null)
            		mWebView.loadUrl(url);
            }//intentURI
  		}
  		catch (Exception e) 
  		{
		}
  	}//onCreate
  	
	@Override
    public boolean onKeyDown(int keyCode, KeyEvent event) 
    {
		boolean res = false;
		
    	// Back steps through web history first; only when there is none does the default handling,
    	// which closes the activity, run.
    	if ((keyCode == KeyEvent.KEYCODE_BACK) && mWebView!=null && mWebView.canGoBack())
        {
			mWebView.goBack();
			res = true;
        }
    	
		if(!res)
    		res = super.onKeyDown(keyCode, event);
    	return res;
    }
	
	// Implement WebViewClient
    private class MyWebViewClient extends WebViewClient
    {
        /**
         * The animation repeats forever, so it never ends on its own; onPageFinished sets this
         * flag, and the next repeat clears the animation after a full turn, leaving the icon
         * upright.
         */
        boolean animEnd = false;
        /**
         * Rotates the icon about its own centre.
         */
        Animation anim = new RotateAnimation(0.f, 360.f, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
        public MyWebViewClient()
        {
        	anim.setDuration(1000);
        	anim.setInterpolator(new LinearInterpolator());
        	anim.setRepeatCount(Animation.INFINITE);
        	anim.setAnimationListener(new Animation.AnimationListener()
        	{
				@Override
				public void onAnimationEnd(Animation animation) 
				{
					if(animEnd)
						mImgBtnRefresh.clearAnimation();
				}//onAnimationEnd

				@Override
				public void onAnimationRepeat(Animation animation)
				{
					if(animEnd)
					{
						mImgBtnRefresh.clearAnimation();
						return;
					}
				}

				public void onAnimationStart(Animation animation) 
				{
				}
            });
        }//MyWebViewClient
                	

        /**
         * Loads every link in this same WebView, and returning true tells the WebView the link is
         * handled.
         */
        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) 
        {
                view.loadUrl(url);
                return true;
        }//shouldOverrideUrlLoading

		@Override
		public void onPageStarted(WebView view, String url, Bitmap favicon)
		{
			super.onPageStarted(view, url, favicon);
			// The refresh button is disabled and spins until the page finishes loading.
			animEnd = false;
			mImgBtnRefresh.setEnabled(false);
			mImgBtnRefresh.startAnimation(anim);
		}//onPageStarted
		
		@Override
		public void onPageFinished(WebView view, String url)
		{
			super.onPageFinished(view, url);
			try
			{
				// Back and forward buttons are enabled only when there is history in that
				// direction.
				mImgBtnBack.setEnabled(mWebView.canGoBack());
				mImgBtnForward.setEnabled(mWebView.canGoForward());
				animEnd = true;
				mImgBtnRefresh.setEnabled(true);
			}
			catch(Exception e)
			{
			}
		}//onPageFinished
	}//WebViewClient
  	  	
  	// Event handlers
    public void onNaviBack(View v) 
    {
    	if(mWebView != null && mWebView.canGoBack())
    		mWebView.goBack();
    }//onNaviBack
    
    public void onNaviForward(View v) 
    {
    	if(mWebView != null && mWebView.canGoForward())
    		mWebView.goForward();    	
    }//onNaviForward 
    
    public void onNaviRefresh(View v) 
    {
    	if(mWebView != null)
    		mWebView.reload();
    }//onNaviRefresh 
    
    public void onNaviBrowser(View v)  
    {  
    	if(mWebView != null)
    	{
        	// If the user agent can't be read, null is passed on to openURL.
        	String strUserAgent = null;
        	mWebView.stopLoading();
        	
        	try{ strUserAgent = mWebView.getSettings().getUserAgentString(); }catch(Exception e){}
        	PMTNetUtils.openURL(this, mWebView.getUrl(),true,strUserAgent);
        	finish();
    	}
    }//onNaviBrowser 
    
    public void onNaviClose(View v)   	
    { 
        finish();
    }//onNaviClose
}//WebViewActivity
