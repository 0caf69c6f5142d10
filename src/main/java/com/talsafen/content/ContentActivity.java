/*
 * Hosts the language-pack purchase list and a details pane in two weighted frames. It switches
 * between list only, details only (phones and portrait tablets) and side by side (landscape
 * tablets). The static start methods launch it with a list position in EXTRA_POS; onCreate passes
 * those extras to PurchaseFragment, creates DetailsFragment and initialises billing.
 * contentReceiver, registered from onCreate to onDestroy, either forwards install progress or
 * refreshes both fragments; the push receiver is live only between onResume and onPause. Free
 * space is a cached byte count that only calcFreeSpace refreshes.
 */
package com.talsafen.content;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Configuration;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.talsafen.content.engine.FileSystemInfo;
import com.talsafen.content.engine.InAppBilling;
import com.talsafen.content.engine.InAppBillingException;
import com.talsafen.content.engine.LanguagePackHelper;
import com.talsafen.content.engine.LanguagePackInfo;
import com.talsafen.content.engine.OfflineDirectionsController;
import com.talsafen.content.services.ContentInstallerService;
import com.talsafen.promtservicelib.ActivityLifeCounter;
import com.talsafen.promtservicelib.Dialogs;
import com.talsafen.promtservicelib.PMTUtils;
import com.talsafen.push.PromtParseReceiver;
import com.talsafen.push.PromtPush;

import java.util.Iterator;
import java.util.List;

@SuppressWarnings("deprecation")
public class ContentActivity extends AppCompatActivity {

	/**
	 * Selects which of the two frames startFragment fills.
	 */
	public static enum EFragments {
		PURCHASES,
		DETAILS
	}

	/**
	 * Request code used when another activity starts this one for a result.
	 */
	public final static int PURCHASE_REQUEST_CODE = 2457;

	/**
	 * Set only by start(); if it is absent, onBackPressed opens the app's launcher activity before
	 * closing.
	 */
	private final static String EXTRA_START = "EXTRA_START";

	/**
	 * Free storage in bytes, cached until calcFreeSpace runs again.
	 */
	private long freeSpace;

	private TextView labelFreeSpace;
	private boolean isTablet;
	private boolean isStartNormal = false;
	/**
	 * True while the details pane takes the full width and the list frame has weight 0.
	 */
	private boolean isDetailsFragmentFull = false;

	private PurchaseFragment purchaseFragment = null;
	private DetailsFragment detailsFragment = null;
	private Toolbar mToolbar;

	private void registerPushReceiver() {
        IntentFilter intentFilter = new IntentFilter(PromtParseReceiver.BROADCAST_PUSH_MSG);
        // The "close_childs" action makes this activity finish itself.
        intentFilter.addAction("close_childs");
        registerReceiver(broadcastPushReceiver, intentFilter);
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

	/**
	 * A position of -1 means no pack is preselected.
	 */
	public static void start(Context context) {
		start(context, -1);
	}

	public static void start(Context context, int pos) {
		Intent intent = new Intent(context, ContentActivity.class);
		intent.putExtra("EXTRA_POS", pos);
		intent.putExtra(EXTRA_START, true);
		// From an activity, the launch goes through startActivityForResult; other contexts have no
		// task of their own, so they need FLAG_ACTIVITY_NEW_TASK.
		if (context instanceof Activity) {
			((Activity)context).startActivityForResult(intent, PURCHASE_REQUEST_CODE);
		}
		else {
			intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			context.startActivity(intent);
		}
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

	/**
	 * Диалог показываеться юзеру
	 **/
	public static void showInstallDialog(final Context context, final String label) {
		// Yes opens this activity with no preselected position, and any exception from the launch
		// is swallowed; No just closes the dialog.
		Dialogs.show(
			context,
			new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					switch (which) {
						case DialogInterface.BUTTON_POSITIVE:
							try {
								ContentActivity.start(context);
							}
							catch (Exception ex) {}
							break;
						case DialogInterface.BUTTON_NEGATIVE:
							break;
					}
				}
			},
			context.getString(R.string.app_name),
			String.format(context.getString(R.string.dialog_install_label), label),
			new String[] {
				context.getString(R.string.yes),
				context.getString(R.string.no)
			}
		);
	}

	/**
	 * Дополнительно производится поиск по параметрам
	 **/
	public static void start(Context context, int direction, int type) {
		// Opens at the index of the first pack matching both direction and type. It falls back to
		// no position when the list is null or nothing matches.
		List<LanguagePackInfo> list = LanguagePackHelper.getLangPacksList();
		if (list != null) {
            for (LanguagePackInfo info : list) {
                if (info.isThis(direction, type)) {
                    ContentActivity.start(context, list.indexOf(info));
                    return;
                }
            }
        }
		ContentActivity.start(context);
	}

    @Override
    @SuppressLint("NewApi")
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        PopupNotification.close(false);
        this.setContentView(R.layout.content_main);

        this.mToolbar = (Toolbar) findViewById(R.id.toolbarMain);
        setSupportActionBar(this.mToolbar);

        this.getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        this.getSupportActionBar().setHomeButtonEnabled(true);

        this.labelFreeSpace = (TextView)this.findViewById(R.id.label_info);
        // Computed before the fragments are added, so getFreeSpaceMb has a value as soon as they
        // ask.
        this.calcFreeSpace();

		isTablet = PMTUtils.isTablet(this);
		try {
			// A billing setup failure is only logged, and the screen still opens without it.
			InAppBilling.init(this);
		}
		catch (RuntimeException e) {
			e.printStackTrace();
		}

		IntentFilter filter = new IntentFilter();
		filter.addAction(ContentInstallerService.ACTION_INSTALLED);
		filter.addAction(ContentInstallerService.ACTION_UNINSTALLED);
		filter.addAction(ContentInstallerService.ACTION_UPDATED);
		filter.addAction(ContentInstallerService.ACTION_PROGRESS);
		filter.addAction(Intent.ACTION_LOCALE_CHANGED);
		// Kept registered for the activity's whole life and released in onDestroy.
		this.registerReceiver(contentReceiver, filter);

		// Sets the initial frame weights before the fragments exist; the details pane starts
		// collapsed except on a landscape tablet.
		this.drawDetailsFragment(false);

		Bundle extras = null;
		Intent intent = getIntent();
		if (intent != null) {
			extras = intent.getExtras();
			if (intent.hasExtra(EXTRA_START)) {
				isStartNormal = intent.getBooleanExtra(EXTRA_START, isStartNormal);
			}
		}
		// The launch extras, including EXTRA_POS, become the purchase fragment's arguments, which
		// getPosExtra reads. The details fragment gets no arguments.
		this.startFragment(ContentActivity.EFragments.PURCHASES, extras);
		this.startFragment(ContentActivity.EFragments.DETAILS, null);
	}

	BroadcastReceiver broadcastPushReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			if (intent.getAction().compareTo("close_childs") == 0)
			{
                finish();
			}
			else if (intent.getAction().compareTo(PromtParseReceiver.BROADCAST_PUSH_MSG) == 0)
			{
				// A dialog is shown only when the Promt.PushData extra is present.
				if ((intent.getExtras() != null) && (intent.getExtras().get("Promt.PushData") != null))
				{
					PromtPush.showPushMessageDlg(context, intent, (String) intent.getExtras().get("Promt.PushData"));
				}
			}
		}
	};

	private BroadcastReceiver contentReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();

			// A locale change rewrites the pack descriptions and then falls through to refresh
			// both fragments.
			if (action.equals(Intent.ACTION_LOCALE_CHANGED)) {
				OfflineDirectionsController.updateLangPackDescr(context, LanguagePackHelper.getLangPacksList());
			}
			else if (action.equals(ContentInstallerService.ACTION_PROGRESS)) {
				if (detailsFragment != null) {
					// Missing extras default to position -1 and 0 percent.
					int pos = intent.getIntExtra("EXTRA_POS", -1);
					int progress = intent.getIntExtra("EXTRA_PERCENT", 0);
					String text = intent.getStringExtra("EXTRA_TEXT");
					detailsFragment.updateProgress(pos, progress, text);
				}
				return;
			}
			if (detailsFragment != null) {
				detailsFragment.updateData();
			}
			if (purchaseFragment != null) {
				purchaseFragment.updateData();
			}
		}
	};

	@Override
	protected void onDestroy() {
		super.onDestroy();

		this.unregisterReceiver(contentReceiver);
		InAppBilling.close();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// A true result means billing consumed this result; only RESULT_OK shows the success
		// toast, so a cancel stays silent.
		if (InAppBilling.resultPurchase(requestCode, resultCode, data)) {
			if (resultCode == RESULT_OK) {
				Toast.makeText(this, R.string.details_purchasing_done, Toast.LENGTH_SHORT).show();
			}
		}
		else {
			super.onActivityResult(requestCode, resultCode, data);
		}
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		// Rotating a tablet always leaves full-screen details, so landscape shows both panes and
		// portrait shows the list again.
		if (isTablet) {
			isDetailsFragmentFull = false;
		}
		this.drawDetailsFragment(false);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		try {
			switch (item.getItemId()) {
				case android.R.id.home:
					// The toolbar's up arrow behaves like back, so it first collapses full-screen
					// details.
					onBackPressed();
					return true;
				default:
					break;
			}
		}
		catch (Exception ex) {}
		return super.onOptionsItemSelected(item);
	}

	@Override
	public void onBackPressed() {
		// The first back press slides the full-screen details away; only the next one leaves the
		// activity.
		if (isDetailsFragmentFull) {
			isDetailsFragmentFull = false;
			this.drawDetailsFragment(true);
		}
		else {
			try {
				// opened from outside the app: bring up the launcher activity before closing
				if (!isStartNormal) {
					Intent intent = new Intent(Intent.ACTION_MAIN);
					intent.addCategory(Intent.CATEGORY_LAUNCHER);
					intent.addCategory(Intent.CATEGORY_DEFAULT);
					intent.setPackage(getPackageName());
					intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
					startActivity(intent);
				}
			}
			catch (Exception ex) {
				ex.printStackTrace();
			}
			super.onBackPressed();
		}
	}

	/**
	 * Each fragment is created only once, so a repeat call commits an empty transaction.
	 */
	private void startFragment(EFragments mode, Bundle prewArgs) {
		FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
		Fragment fr = null;
		switch (mode) {
			case PURCHASES:
				if (purchaseFragment == null) {
					fr = purchaseFragment = new PurchaseFragment();
					fr.setArguments(prewArgs);
					ft.replace(R.id.frame_main, fr);
				}
				break;
			case DETAILS:
				if (detailsFragment == null) {
					fr = detailsFragment = new DetailsFragment();
					fr.setArguments(prewArgs);
					ft.replace(R.id.frame_details, fr);
				}
				break;
		}
		ft.commit();
	}

	/**
	 [форсируем] обновить данные детали
	 **/
	public void updateDetailsFragment(int pos, boolean animate) {
		// Requires detailsFragment, which onCreate creates, to be non-null.
		this.detailsFragment.updateData(pos);
		if (animate) {
			// Only when animating: on a phone, or on a tablet in portrait, this becomes true and
			// the details fill the screen. On a landscape tablet it is false and the list is
			// refreshed too, since both panes stay visible.
			isDetailsFragmentFull = !isTablet || PMTUtils.isPortrait(this);
			if (!isDetailsFragmentFull) {
				this.purchaseFragment.updateData();
			}
		}
		this.drawDetailsFragment(animate);
	}

	/*
	 режим показ. деталей (в телефонах и планшетах)
	*/
	public void drawDetailsFragment(boolean animate) {
		// Weights start at 100/0 (list only), become 0/100 when details are full, and a landscape
		// tablet overrides both with 35/65.
		boolean isTabletModeLand = isTablet && !PMTUtils.isPortrait(this);

		View frame_main = this.findViewById(R.id.frame_main);
		LinearLayout.LayoutParams paramLeft = (LinearLayout.LayoutParams)frame_main.getLayoutParams();
		View frame_details = this.findViewById(R.id.frame_details);
		LinearLayout.LayoutParams paramRight = (LinearLayout.LayoutParams)frame_details.getLayoutParams();
		paramLeft.weight = 100.0f;
		paramRight.weight = 0.0f;

		// Resets the title to the list title; full-screen details then draw their own title over
		// it.
		this.setTitle(R.string.purchase_title);

		if (isDetailsFragmentFull) {
			paramLeft.weight = 0.0f;
			paramRight.weight = 100.0f;
			if(this.detailsFragment != null) {
				this.detailsFragment.drawTitle();
			}
		}

		if (isTabletModeLand) {
			paramLeft.weight = 35.0f;
			paramRight.weight = 65.0f;
		}

		frame_main.setLayoutParams(paramLeft);
		frame_details.setLayoutParams(paramRight);

		// Slides only in single-pane layouts: opening details slides them in from one parent width
		// to the right, and closing slides the list in from the left. With fill-after off, the
		// views rest at their layout positions once the slide ends.
		if (animate && !isTabletModeLand) {
			if (isDetailsFragmentFull) {
				TranslateAnimation anim = new TranslateAnimation(
					Animation.RELATIVE_TO_PARENT, 1.f,
					Animation.RELATIVE_TO_PARENT, 0.f,
					Animation.RELATIVE_TO_PARENT, 0.f,
					Animation.RELATIVE_TO_PARENT, 0.f
				);
				anim.setDuration(200);
				anim.setFillAfter(false);
				frame_details.startAnimation(anim);
			} else {
				TranslateAnimation anim = new TranslateAnimation(
					Animation.RELATIVE_TO_PARENT, -1.f,
					Animation.RELATIVE_TO_PARENT, 0.f,
					Animation.RELATIVE_TO_PARENT, 0.f,
					Animation.RELATIVE_TO_PARENT, 0.f
				);
				anim.setDuration(200);
				anim.setFillAfter(false);
				frame_main.startAnimation(anim);
			}
		}


	}


	/**
	 * Requires purchaseFragment to exist, which onCreate ensures.
	 */
	public void updatePurchaseData(boolean isRemote, boolean isRestore) {
		this.purchaseFragment.updateData(isRemote, isRestore);
	}

	public void calcFreeSpace() {
		freeSpace = FileSystemInfo.getFreeMemoryByte(this);
	}

	public float getFreeSpaceMb() {
		// Example: 52428800 bytes / 1048576 = 50.0 MB.
		return freeSpace / (1024.f * 1024.f);
	}

	public void updateMemoryInfo() {
		// Uses the cached byte count, so calcFreeSpace must run first for a fresh value. The text
		// is a label, the value with two decimals and the unit name chosen by calcValueAuto.
		FileSystemInfo.SizeAuto sau = FileSystemInfo.calcValueAuto(freeSpace);
		labelFreeSpace.setText(String.format(
			"%s %.2f %s",
			this.getString(R.string.fs_free),
			sau.value,
			FileSystemInfo.getSizeName(this, sau.type)
		));
	}

}/*end class ContentActivity*/
