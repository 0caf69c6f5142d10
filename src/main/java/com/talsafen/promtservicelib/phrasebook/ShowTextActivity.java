/*
 * Shows a source phrase, its translation, or both, taken from intent extras. A missing extra hides
 * its view, and with both present the source is shown in bold. With the autoclose extra present,
 * an orientation listener finishes the activity when the device turns back to portrait. While
 * resumed, it listens for a close broadcast and for push messages. Closing by the button or by
 * back returns the orientation extra, if one was passed, with result code RESULT_ID.
 */
package com.talsafen.promtservicelib.phrasebook;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Typeface;
import android.os.Build;
import android.os.Bundle;
import android.view.OrientationEventListener;
import android.view.View;
import android.widget.TextView;

import com.talsafen.promtservicelib.ActivityLifeCounter;
import com.talsafen.promtservicelib.R;
import com.talsafen.push.PromtParseReceiver;
import com.talsafen.push.PromtPush;

public class ShowTextActivity extends Activity 
{
	final public static String EXTRA_SOURCE_TEXT = "source";
	final public static String EXTRA_TARGET_TEXT = "target";
	final public static String EXTRA_AUTO_CLOSE = "autoclose";
	/**
	 * Created only for auto-close; it stays null otherwise.
	 */
	OrientationEventListener mOrientationListener; 
	private boolean _autoClose = false;
	/**
	 * 0 for portrait-like readings, 1 for landscape-like; it starts at 0.
	 */
	private int m_nOrientation = 0;
	public static final int RESULT_ID = 1000;
	public static final String EXTRA_ORIENTATION = "orientation";
	
	/**
	 * Called from onResume and undone in onPause, so broadcasts are handled only while the
	 * activity is in the foreground.
	 */
	private void registerPushReceiver()
	{
		IntentFilter filter = new IntentFilter(PromtParseReceiver.BROADCAST_PUSH_MSG);
		filter.addAction("close_childs");
		registerReceiver(broadcastPushReceiver, filter);
	}
	private void unregisterPushReceiver()
	{
		unregisterReceiver(broadcastPushReceiver);
	}
	
	BroadcastReceiver broadcastPushReceiver = new BroadcastReceiver() {		
		@Override
		public void onReceive(Context context, Intent intent) {
			// close_childs finishes the activity; a push opens a dialog only when the extras carry
			// Promt.PushData.
			if (intent.getAction().compareTo("close_childs")==0)
				ShowTextActivity.this.finish();
			else if (intent.getAction().compareTo(PromtParseReceiver.BROADCAST_PUSH_MSG)==0)
			{
				if(intent.getExtras()!=null && intent.getExtras().get("Promt.PushData")!=null)
				{
					String pushData = (String)intent.getExtras().get("Promt.PushData");
					PromtPush.showPushMessageDlg(context, intent, pushData);
				}
			}
		}
	};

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
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.pb_show_text);
		Intent intent = getIntent();
		if(intent!=null)
		{
			TextView tvSource = (TextView)findViewById(R.id.source);
			TextView tvTarget = (TextView)findViewById(R.id.target);
			
			String source = intent.getStringExtra(EXTRA_SOURCE_TEXT);
			if(source!=null)
			{
				tvSource.setVisibility(View.VISIBLE);
				tvSource.setText(source);
			} 
			else
				tvSource.setVisibility(View.GONE);
			
			String target = intent.getStringExtra(EXTRA_TARGET_TEXT);
			if(target!=null)
			{
				tvTarget.setVisibility(View.VISIBLE);
				tvTarget.setText(target);
				if(source!=null)
					tvSource.setTypeface(tvSource.getTypeface(), Typeface.BOLD);
			}
			else
				tvTarget.setVisibility(View.GONE);
			
			// Only the presence of the extra matters; any string value turns auto-close on.
			if(intent.getStringExtra(EXTRA_AUTO_CLOSE)!=null)
			{
				_autoClose = true;
				try
				{
					mOrientationListener = new OrientationEventListener(this, android.hardware.SensorManager.SENSOR_DELAY_NORMAL) {
						@Override
						public void onOrientationChanged(int orientation) {
							// Readings within 45° of 0 or 180 count as portrait and readings near
							// 90 or 270 as landscape. Exactly 135 or 225, or an unknown reading,
							// keep the previous value. Example: turning from 80 to 10 changes 1 to
							// 0 and finishes.
							int m_nOld = m_nOrientation;
							if (orientation >= 315 || orientation <= 45)
								m_nOrientation = 0;
							else if (orientation > 135 && orientation < 225)
								m_nOrientation = 0;
							else if (orientation > 225 && orientation < 315)
								m_nOrientation = 1;
							else if (orientation > 45 && orientation < 135)
								m_nOrientation = 1;
							if (m_nOld != m_nOrientation) 
							{
								// Because the start value is 0, the device must first reach
								// landscape before a return to portrait closes the activity.
								if (m_nOrientation == 0)//set portrait
								{
									finish();
								}
							}
						}
					};
				}
				catch (Exception e) {}
			}
		}
	}
	@Override
	public void onResume() {
		super.onResume();
		// Enabled only when the device can report orientation.
		if(mOrientationListener != null && mOrientationListener.canDetectOrientation())
			mOrientationListener.enable();
		registerPushReceiver();
	}
	@Override
	public void onPause() {
		super.onPause();
		if(mOrientationListener != null) 
			mOrientationListener.disable();
		unregisterPushReceiver();
	}
	@SuppressLint("InlinedApi")
	@Override
	public void onWindowFocusChanged(boolean hasFocus) {
		super.onWindowFocusChanged(hasFocus);
		// Requests full-screen layout from Jelly Bean on, and sticky hidden navigation from KitKat
		// on; below Jelly Bean the flags stay 0 and nothing is applied.
		if(hasFocus && android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.ICE_CREAM_SANDWICH)
		{
			int newUiOptions = 0;
			if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) 
				newUiOptions |= View.SYSTEM_UI_FLAG_LAYOUT_STABLE 
					| View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN 
					| View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
					| View.SYSTEM_UI_FLAG_FULLSCREEN;
			if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) 
				newUiOptions |= View.SYSTEM_UI_FLAG_HIDE_NAVIGATION 
					| View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY;
			if(newUiOptions>0)
				getWindow().getDecorView().setSystemUiVisibility(newUiOptions);
		}
	}
	/**
	 * -1 marks a missing orientation extra; only a passed value is returned as the result.
	 */
	protected void setResult()
	{
		if(getIntent().getExtras()!=null)
		{
			int orientation = getIntent().getExtras().getInt(EXTRA_ORIENTATION, -1);
			if(orientation!=-1)
			{
				Intent intent = new Intent();
				intent.putExtra(EXTRA_ORIENTATION, orientation);
				setResult(RESULT_ID, intent);
			}
		}
		
	}
	public void onCloseClick(View view)
	{
		setResult();
		finish();
	}
	@Override
	public void onBackPressed() {
		setResult();
		super.onBackPressed();
	}
}
