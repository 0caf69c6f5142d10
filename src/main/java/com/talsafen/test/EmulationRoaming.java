/*
 * Emulates roaming for testing through an ongoing notification whose tap broadcasts
 * SET_MONUAL_ROAMING, which toggles the manual roaming flag in PMTNetUtils and then simulates a
 * connectivity change in MainActivity. The static show and hide pair keep at most one instance in
 * emulRoaming: show builds the instance and its notification only when ENABLE is set and none
 * exists yet, and hide removes the receivers and the notification and then clears the instance. A
 * tap flips the flag, waits one second on a background thread, applies the new state on the UI
 * thread, refreshes the notification title and sends MY_CONNECTIVITY_ACTION, which the second
 * receiver turns into a changeNetwork call.
 */
package com.talsafen.test;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.BitmapFactory;
import android.support.v4.app.NotificationCompat;
import android.widget.Toast;

import com.talsafen.promtservicelib.MainActivity;
import com.talsafen.promtservicelib.PMTNetUtils;
import com.talsafen.promtservicelib.R;

public class EmulationRoaming {
	private static final String LOG_TAG = "EmulationRoaming";
	public static final String MY_CONNECTIVITY_ACTION = "com.talsafen.test.MY_CONNECTIVITY_CHANGE";
	public static final String SET_MONUAL_ROAMING = "com.talsafen.test.SET_MONUAL_ROAMING";
	public static final String TEXT_TEST_ROAMING_OFF = "Роуминг ВЫКЛЮЧЕН";
	public static final String TEXT_TEST_ROAMING_ON = "Роуминг ВКЛЮЧЕН";
	/**
	 * While this stays false, show does nothing at all.
	 */
	public static boolean ENABLE = false;

	protected static int ID_NOTIFY_TEST_ROAMING = 2505;

	static EmulationRoaming emulRoaming = null;
	private static void log(String st) {
	}
	public static void show(MainActivity main) {
		try {
			if (ENABLE) {
				// Every show call with ENABLE set resets manual roaming to off and turns debug
				// roaming on, even when an instance already exists.
				PMTNetUtils.setManualRoaming(false);
				PMTNetUtils.setDebugRoaming(true);
				// This guard keeps a single instance, so repeated show calls neither register the
				// receivers twice nor post the notification twice.
				if (emulRoaming == null) {
					emulRoaming = new EmulationRoaming(main);
					emulRoaming.createNotifyRoaming();
				}
			}
		} catch (Exception e) {
		}
	}
    
    
    public static void hide() {
    	if (emulRoaming != null)
    		emulRoaming.hideNotifyRoaming();
    	// The field is cleared even when no instance existed, so the next show builds a fresh
    	// instance.
    	emulRoaming = null;
    }
    
	MainActivity mainActivity;
	public EmulationRoaming(MainActivity mainActivity) {
		this.mainActivity = mainActivity;
	}
	
	public void hideNotifyRoaming() {
		try {
			// Each teardown step has its own try block, so one failure, such as unregistering a
			// receiver that was never registered, does not skip the later steps.
			mainActivity.unregisterReceiver(mNetworkStateIntentReceiverTest);
		} catch (Exception e) {
		}
		try {
			if (brSetRoaming != null) {
				mainActivity.unregisterReceiver(brSetRoaming);
				brSetRoaming = null;
			}
		} catch (Exception e) {
		}
		try {
			if (notificationManager != null)
				notificationManager.cancel(ID_NOTIFY_TEST_ROAMING);
		} catch (Exception e) {
		}
		
	}
	
	
	
	private NotificationManager 			notificationManager = null;
	protected BroadcastReceiver 			brSetRoaming = null;
	
	
	
	/**
	 * Handles the MY_CONNECTIVITY_ACTION that this class sends to itself: it marks the connection
	 * as lost before asking MainActivity to re-evaluate the network.
	 */
	protected BroadcastReceiver mNetworkStateIntentReceiverTest = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			if (intent.getAction().equals(MY_CONNECTIVITY_ACTION)) {
				mainActivity.hasConnection = false;
				mainActivity.changeNetwork();
			}
		}
	};
	
	
	public void createNotifyRoaming() {
		// notificationManager also marks that setup has happened, so a second call on the same
		// instance does nothing.
		if (notificationManager == null) {
			notificationManager = (NotificationManager)mainActivity.getSystemService(Context.NOTIFICATION_SERVICE);
			PendingIntent pendingIntent = PendingIntent.getBroadcast(mainActivity, -1,
				new Intent(SET_MONUAL_ROAMING), PendingIntent.FLAG_UPDATE_CURRENT);
			
			String ticker = "";
			// The first title follows the current flag, which show has just set to false, so it
			// starts as TEXT_TEST_ROAMING_OFF.
			if (PMTNetUtils.getManualRoaming())
				ticker = TEXT_TEST_ROAMING_ON;
			else
				ticker = TEXT_TEST_ROAMING_OFF;
			
			final NotificationCompat.Builder notify = new NotificationCompat.Builder(mainActivity)
				.setContentText("Нажми чтобы поменять")
				.setContentTitle(ticker)
				.setLargeIcon(BitmapFactory.decodeResource(mainActivity.getResources(), R.drawable.statusbaricon))
				.setSmallIcon(R.drawable.statusbaricon)
				.setContentIntent(pendingIntent)
				.setTicker(ticker)
				.setOngoing(true);
			notificationManager.notify(ID_NOTIFY_TEST_ROAMING, notify.build());
			// This receiver is created only here, after the notification is posted, so the null
			// check in hideNotifyRoaming tells whether it was ever registered.
			brSetRoaming = new BroadcastReceiver() {
				@Override
				public void onReceive(Context context, Intent intent) {
					if (intent.getAction().equalsIgnoreCase(SET_MONUAL_ROAMING)) {
						boolean roaming = false;
						// The new state is the inverse of the current flag. For example, a false
						// flag gives roaming true and the title TEXT_TEST_ROAMING_ON.
						if (!PMTNetUtils.getManualRoaming())
							roaming = true;
						else
							roaming = false;
						String ticker = "";
						if (roaming)
							ticker = TEXT_TEST_ROAMING_ON;
						else
							ticker = TEXT_TEST_ROAMING_OFF;
						
						final boolean ROAMING = roaming;
						final String TICKER = ticker;
						
						// The flag changes only when this delayed task runs, so a second tap
						// within one second still reads the old flag and computes the same new
						// state.
						new Thread(new Runnable() {
							@Override
							public void run() {
								try {
									Thread.sleep(1000);
								} catch (InterruptedException e) {
									e.printStackTrace();
								}
								mainActivity.runOnUiThread(new Runnable() {
									@Override
									public void run() {
										// This part runs on the UI thread because it calls into
										// MainActivity and reposts the notification. onRoaming is
										// called only when roaming is switched on.
										PMTNetUtils.setDebugRoaming(true);
										PMTNetUtils.setManualRoaming(ROAMING);
										if (ROAMING)
											mainActivity.onRoaming(false);
										try {
											// The builder captured in createNotifyRoaming is
											// reused, so only the title and the ticker change and
											// the tap action stays the same.
											notify.setContentTitle(TICKER);
											notify.setTicker(TICKER);
											NotificationManager notificationManager = (NotificationManager)mainActivity.getSystemService(Context.NOTIFICATION_SERVICE);
											notificationManager.notify(ID_NOTIFY_TEST_ROAMING, notify.build());
											mainActivity.sendBroadcast(new Intent(MY_CONNECTIVITY_ACTION));
										} catch (Exception e) {
										}
									}
								});
								
							}
						}).start();
						// The toast appears at once, one second before the flag and the
						// notification are updated.
						Toast.makeText(context, ticker, Toast.LENGTH_SHORT).show();
					}
				}
			};
			mainActivity.registerReceiver(brSetRoaming, new IntentFilter(SET_MONUAL_ROAMING));
			mainActivity.registerReceiver(mNetworkStateIntentReceiverTest, new IntentFilter(MY_CONNECTIVITY_ACTION));
		}
	}	
}
