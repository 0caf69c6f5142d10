/*
 * Static helpers that build and show alert, choice, progress, toast-like, rate, push-settings and
 * feedback dialogs from any Context. Most overloads turn string resource IDs into strings and
 * delegate to one fuller method. When the context is an Activity, the show call is posted through
 * runOnUiThread. The rate and feedback dialogs share the PMT_FREE_SHARED_PREF_NAME preferences:
 * opening the store sets PREF_FEEDBACK_NORATE to 1, which tryShowRateDialog reads to stop
 * prompting, and a versionName stored under PREF_FEEDBACK_NORATE_VERSION suppresses the prompt for
 * that app version.
 */
package com.talsafen.promtservicelib;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.drawable.ColorDrawable;
import android.os.AsyncTask;
import android.support.v7.app.AlertDialog;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.SimpleAdapter;
import android.widget.TextView;

import com.talsafen.analytics.Tracker;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

public class Dialogs
{

/**
 * Shorthand for the full builder with cancelable set to false, so back cannot close the dialog and
 * only its buttons or items can.
 */
public static void show( Context ctx, final DialogInterface.OnClickListener onClick,
					 					String caption, String message, String... buttons ) {
	show( ctx, onClick, caption, message, false, buttons );
}

/**
 * The number of buttons picks the layout. None gives a single OK button; one to three fill the
 * positive, negative and neutral slots in that order; four or more become a list of items. The
 * same onClick receives a DialogInterface.BUTTON_* constant for buttons, or the item index for the
 * list case, so four labels report indices 0 to 3.
 */
public static void show( Context ctx, final DialogInterface.OnClickListener onClick,
		String caption, String message, boolean cancelable, String... buttons ) {
			
	final AlertDialog.Builder builder = new AlertDialog.Builder( ctx );
	
	builder.setMessage( message );
	if( !TextUtils.isEmpty( caption ) ) {
		builder.setTitle( caption );
	}
	
	switch( buttons.length ) {
		case 0:
			builder.setPositiveButton( R.string.ok, onClick );
			break;
		
		case 1:
			builder.setPositiveButton( buttons[ 0 ], onClick );
			break;
		
		case 2:
			builder.setPositiveButton( buttons[ 0 ], onClick );
			builder.setNegativeButton( buttons[ 1 ], onClick );
			break;

		case 3:
			builder.setPositiveButton( buttons[ 0 ], onClick );
			builder.setNegativeButton( buttons[ 1 ], onClick );
	        builder.setNeutralButton( buttons[ 2 ], onClick );			
			break;
			
		default:
			builder.setItems( buttons, onClick );
			break;
	}

	builder.setCancelable( cancelable );
	
	// On an Activity the show is posted to its UI thread and any exception from it is swallowed,
	// so a failed show never reaches the caller; other contexts show directly on the calling
	// thread without that guard.
	if( ctx instanceof Activity ) {
		( (Activity)ctx ).runOnUiThread( new Runnable() {
			@Override public void run() {
				try {
					builder.show();
				} catch( Exception e ) { }
			}
		} );
	} else {
		builder.show();
	}
}

public static void show( Context ctx, final DialogInterface.OnClickListener onClick,
						 String message, String... buttons ) {

	show( ctx, onClick, null, message, buttons );
}

/**
 * Resolves the message and each button ID through ctx.getString, keeping the button order, then
 * delegates with no caption.
 */
public static void show( Context ctx, final DialogInterface.OnClickListener onClick,
						 int message, int... buttons ) {
							 
	final String[] buttonStr = new String[ buttons.length ];
	for( int nI = 0; nI != buttons.length; ++nI ) {
		buttonStr[ nI ] = ctx.getString( buttons[ nI ] );
	}
	
	show( ctx, onClick, null, ctx.getString( message ), buttonStr );
}

/**
 * Same resolution as above, but with a literal caption kept as given.
 */
public static void show( Context ctx, final DialogInterface.OnClickListener onClick,
						 String caption, int message, int... buttons ) {
							 
	final String[] buttonStr = new String[ buttons.length ];
	for( int nI = 0; nI != buttons.length; ++nI ) {
		buttonStr[ nI ] = ctx.getString( buttons[ nI ] );
	}
	
	show( ctx, onClick, caption, ctx.getString( message ), buttonStr );
}

/**
 * Resolves the caption as well as the message and buttons before delegating, so all texts come
 * from resources.
 */
public static void show( Context ctx, final DialogInterface.OnClickListener onClick,
						 int caption, int message, int... buttons ) {
							 
	final String[] buttonStr = new String[ buttons.length ];
	for( int nI = 0; nI != buttons.length; ++nI ) {
		buttonStr[ nI ] = ctx.getString( buttons[ nI ] );
	}
	
	show( ctx, onClick, ctx.getString( caption ), ctx.getString( message ), buttonStr );
}

/**
 * Shows the given layout in a translucent, title-less dialog that closes itself after duration
 * milliseconds. The user can also close it earlier by touching outside or pressing back.
 * windowAnimations is written into the window attributes before show so that it applies to the
 * enter and exit animations.
 */
public static void showToast( Context ctx, final int layout, final int duration, int windowAnimations ) {
	final Dialog dialog = new Dialog( ctx, android.R.style.Theme_Translucent_NoTitleBar );
	dialog.setContentView( layout );

	dialog.setCanceledOnTouchOutside( true );
	dialog.setCancelable( true );
    dialog.getWindow().getAttributes().windowAnimations = windowAnimations;
	dialog.show();
	
	//finishing
	dialog.getWindow().getDecorView().postDelayed( new Runnable() {
		@Override public void run() {
			dialog.dismiss();
		}
   }, duration );
}

/**
 * Single-choice list with nothing preselected (checked item -1). onClick gets the tapped index,
 * and a tap does not close the dialog by itself; only back, an outside touch or the listener can
 * close it.
 */
public static void showChoice( Context ctx, final DialogInterface.OnClickListener onClick,
							   String caption, String[] choiceItems ) {
	final AlertDialog.Builder builder = new AlertDialog.Builder( ctx );

	builder.setTitle( caption )
			   .setSingleChoiceItems( choiceItems, -1, onClick )
			   .setCancelable( true );
			   
	if( ctx instanceof Activity ) {
		( (Activity)ctx ).runOnUiThread( new Runnable() {
			@Override public void run() {
				builder.show();
			}
		} );
	} else {
		builder.show();
	}
}

/**
 * Plain item list: unlike showChoice, tapping an item both reports its index to onClick and closes
 * the dialog.
 */
public static void showChoiceList( Context ctx, final DialogInterface.OnClickListener onClick,
								   String caption, String[] choiceItems ) {
	final AlertDialog.Builder builder = new AlertDialog.Builder( ctx );

	builder.setTitle( caption )
			   .setItems( choiceItems, onClick )
			   .setCancelable( true );

	if( ctx instanceof Activity ) {
		( (Activity)ctx ).runOnUiThread( new Runnable() {
			@Override public void run() {
				builder.show();
			}
		} );
	} else {
		builder.show();
	}
}

/**
 * Spinner that cannot be cancelled, using the progress_simple layout. show() is called once before
 * the window is styled, with BadTokenException ignored, and again at the end through the UI-thread
 * path; the caller gets the dialog to pass to closeProgress later.
 */
public static ProgressDialog showProgress( Context ctx ) {
	final ProgressDialog progress = new ProgressDialog( ctx );
	
	try {
		progress.show();
	} catch( WindowManager.BadTokenException bte ) {
	}
	progress.setCancelable( false );
	Window pw = progress.getWindow ();
	// ColorDrawable(0) is fully transparent, so the default dialog frame is hidden and only the
	// progress_simple content shows.
	pw.setBackgroundDrawable(new ColorDrawable(0));
	progress.setContentView( R.layout.progress_simple );
	
	if( ctx instanceof Activity ) {
		( (Activity)ctx ).runOnUiThread( new Runnable() {
			@Override public void run() {
				progress.show();
			}
		} );
	} else {
		progress.show();
	}
	
	return progress;
}

/**
 * Core progress builder behind the shorter overloads. A caption of 0 or below means no title. Back
 * can cancel the dialog only when onCancel is non-null, and touching outside never cancels it.
 */
public static ProgressDialog showProgress( Context ctx, int caption, String message,
										   DialogInterface.OnCancelListener onCancel ) {
	final ProgressDialog progress = new ProgressDialog( ctx );
	
	if( caption > 0 ) {
		progress.setTitle( caption );
	}
	progress.setMessage( message );
	progress.setCancelable( onCancel != null );
	progress.setCanceledOnTouchOutside( false );
	progress.setOnCancelListener( onCancel );
	
	if( ctx instanceof Activity ) {
		( (Activity)ctx ).runOnUiThread( new Runnable() {
			@Override public void run() {
				progress.show();
			}
		} );
	} else {
		progress.show();
	}
	
	return progress;
}

/**
 * The message-only overloads pass caption 0 and no cancel listener, which gives an untitled dialog
 * that cannot be cancelled.
 */
public static ProgressDialog showProgress( Context ctx, String message ) {
	return showProgress( ctx, 0, message, null );
}

public static ProgressDialog showProgress( Context ctx, int message) {
	return showProgress( ctx, 0, ctx.getString( message ), null );
}

public static ProgressDialog showProgress( Context ctx, int caption, int message) {
	return showProgress( ctx, caption, ctx.getString( message ), null );
}

public static ProgressDialog showProgress( Context ctx, int message,
										   DialogInterface.OnCancelListener onCancel ) {
	return showProgress( ctx, 0, ctx.getString( message ), onCancel );
}

/**
 * Like the core builder, but it adds a negative button labelled cancelMessage. Pressing that
 * button calls onClickButton and closes the dialog; back triggers onCancel only when onCancel is
 * non-null.
 */
public static ProgressDialog showProgressWithCancelButton( Context ctx, int message, int cancelMessage,
										   DialogInterface.OnCancelListener onCancel,
										   DialogInterface.OnClickListener onClickButton ) {
	final ProgressDialog progress = new ProgressDialog( ctx );
	
	progress.setMessage( ctx.getString( message ) );
	progress.setCancelable( onCancel != null );
	progress.setCanceledOnTouchOutside( false );
	progress.setOnCancelListener( onCancel );

	progress.setButton( ProgressDialog.BUTTON_NEGATIVE, ctx.getString(cancelMessage), onClickButton );
	
	if( ctx instanceof Activity ) {
		( (Activity)ctx ).runOnUiThread( new Runnable() {
			@Override public void run() {
				progress.show();
			}
		} );
	} else {
		progress.show();
	}
	
	return progress;
}


/**
 * Tolerates null, and swallows any exception from dismiss, so callers can close a dialog without
 * checking its state.
 */
public static void closeProgress( ProgressDialog dlg ) {
	if( dlg == null ) { return; }
	try {
		dlg.dismiss();
	} catch( Exception e ) { }
}

public static boolean isShowRoamingDlg = false;

/**
 * Decides whether to show the rate prompt. Nothing happens once PREF_FEEDBACK_NORATE is non-zero.
 * Otherwise the prompt is skipped when PREF_FEEDBACK_NORATE_VERSION equals the installed
 * versionName. An empty stored version selects the first-time texts; a different stored version
 * selects rate_title_1 and rate_comment_1.
 */
public static void tryShowRateDialog( Context ctx ) {
	try {
		int nCntNoRate = ctx.getSharedPreferences( "PMT_FREE_SHARED_PREF_NAME", Context.MODE_PRIVATE ).
							 getInt( "PREF_FEEDBACK_NORATE", 0 );
		if( 0 == nCntNoRate ) {
			String ver = ctx.getSharedPreferences( "PMT_FREE_SHARED_PREF_NAME", Context.MODE_PRIVATE ).
								getString( "PREF_FEEDBACK_NORATE_VERSION", "" );
			PackageInfo pi = ctx.getPackageManager().getPackageInfo( ctx.getPackageName(), 0 );
			
			if( ver.isEmpty() || ver.compareTo( pi.versionName ) != 0 ) {
				int resTitle = R.string.rate_title;
				int resComment = R.string.rate_comment;
				if( !ver.isEmpty() ) {
					resTitle = R.string.rate_title_1;
					resComment = R.string.rate_comment_1;
				}
				// Reads the stored counter and adds one. Only when the result reaches 20 is the
				// dialog shown and the stored counter reset to 0; a stored 19, for example,
				// becomes 20 and triggers the prompt.
				nCntNoRate = ctx.getSharedPreferences( "PMT_FREE_SHARED_PREF_NAME", Context.MODE_PRIVATE ).
								 getInt( "PREF_FEEDBACK_COUNTER", 0 );
				nCntNoRate++;
				if( nCntNoRate >= 20 ) {
					showRateDialog( ctx, resTitle, resComment );
					ctx.getSharedPreferences( "PMT_FREE_SHARED_PREF_NAME", Context.MODE_PRIVATE ).
						edit().putInt( "PREF_FEEDBACK_COUNTER", 0 ).commit();
				}
			}
		} // if 0 == nCntNoRate
	} catch( PackageManager.NameNotFoundException e ) {
	} catch( RuntimeException re ) {
	}
}

/**
 * Builds a three-row list from rate_item_0 to rate_item_2 inside the rate layout and shows it with
 * the SMSDialogStyle theme. Rows are handled by the list's click listener rather than by dialog
 * buttons, so each branch must dismiss dlg itself. Any RuntimeException while building or showing
 * is swallowed.
 */
public static void showRateDialog( final Context ctx, int title, int comment ) {
	try {
		Tracker.eventFeedbackRiminderOpen();
		LayoutInflater inflater = (LayoutInflater)ctx.getSystemService( Activity.LAYOUT_INFLATER_SERVICE );
		View view = inflater.inflate( R.layout.rate, null );
		final ListView lvRate = (ListView)view.findViewById( R.id.lvRate );
		final TextView txtComment = (TextView)view.findViewById( R.id.rate_comment );
		
		txtComment.setText( ctx.getString( comment ) );

		//Prepare data.   		
		ArrayList<Map<String, Object>> data = new ArrayList<Map<String, Object>>( 2 );
		Map<String, Object> m;
		
		//1-st item
		m = new HashMap<String, Object>();
        m.put( "label", ctx.getString( R.string.rate_item_0 ) );
        data.add( m );
        
        //2-nd item
		m = new HashMap<String, Object>();
        m.put( "label", ctx.getString( R.string.rate_item_1 ) );
        data.add( m );

        //3-rd item
		m = new HashMap<String, Object>();
        m.put( "label", ctx.getString( R.string.rate_item_2 ) );
        data.add( m );

		// массив имен атрибутов, из которых будут читаться данные
        String[] from = { "label" };
        // массив ID View-компонентов, в которые будут вставлять данные
        int[] to = { R.id.rate_item };
        

        //Prepare adapter.
		SimpleAdapter pairsAdapter = new SimpleAdapter( ctx, data, R.layout.lv_item_rate, from, to );
		lvRate.setAdapter( pairsAdapter );
		
		final AlertDialog.Builder builder = new AlertDialog.Builder( ctx, R.style.SMSDialogStyle );
		builder.setView( view )
				.setTitle( ctx.getString( title ) );
		
		if( android.os.Build.VERSION.SDK_INT < 11 ) {
			builder.setInverseBackgroundForced(true);
		}

		//Create dialog.
		final AlertDialog dlg = builder.create();
		final Context fctx = ctx; 
		lvRate.setOnItemClickListener( new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id)
			{	
				switch (position) {
				case 0: // rate, always.
					Tracker.eventFeedbackRiminderAppstore();
					Intent intent;
					intent = PMTUtils.getPlayMarketIntent( ctx );
					PMTUtils.startOutActivity( ctx, intent );
					// mark we don't need to show 'rate' dialog anymore
					fctx.getSharedPreferences( "PMT_FREE_SHARED_PREF_NAME", Context.MODE_PRIVATE ).
						edit().putInt( "PREF_FEEDBACK_NORATE", 1 ).commit();
					dlg.dismiss();
					return;
				case 1: // no thanks, skip current version
					Tracker.eventFeedbackRiminderNoThanks();
					try {
						// If the package lookup fails, nothing is stored and the prompt can appear
						// again for this version; the dialog is still dismissed through the
						// fall-through below.
						PackageInfo pi = fctx.getPackageManager().getPackageInfo( fctx.getPackageName(), 0 );
						// mark THIS app version as handled so the dialog is not shown again for it
						fctx.getSharedPreferences( "PMT_FREE_SHARED_PREF_NAME", Context.MODE_PRIVATE ).
							edit().putString( "PREF_FEEDBACK_NORATE_VERSION", pi.versionName ).commit();
					} catch( PackageManager.NameNotFoundException e ) {
					}
					// fall through to close.

				case 2: // remind later, just skip
					Tracker.eventFeedbackRiminderPostpone();
					// fall thru

				default:
					dlg.dismiss();
				}
			}
		});

		dlg.show();
	} catch( RuntimeException re ) {
	}
}


/**
 * Lets the user pick push channels with the news and sales check boxes. OK writes both states to
 * PromtPush, calls onDismiss directly with the dialog and then cancels it, so onDismiss runs from
 * the OK handler rather than as a registered listener. Back and outside touches cannot close the
 * dialog.
 */
public static void showPushSettingsDlg( final Context ctx, final DialogInterface.OnDismissListener onDismiss ) {
	LayoutInflater inflater = (LayoutInflater)ctx.getSystemService( Activity.LAYOUT_INFLATER_SERVICE );
	View view = inflater.inflate( com.talsafen.promtservicelib.R.layout.push_settings_dlg, null );
	
	final CheckBox cbNews = (CheckBox)view.findViewById( R.id.news );
	final CheckBox cbSales = (CheckBox)view.findViewById( R.id.sales );

	final AlertDialog.Builder dlgBuilder = new AlertDialog.Builder( ctx );
	
	dlgBuilder.setView( view )
		.setTitle( com.talsafen.promtservicelib.R.string.pushdlg_title )
		.setCancelable( false )
		.setPositiveButton( com.talsafen.promtservicelib.R.string.ok, new DialogInterface.OnClickListener() {
			@Override
			public void onClick( DialogInterface dialog, int id ) {
				com.talsafen.push.PromtPush.setSalesChannel( ctx, cbSales.isChecked() );
				com.talsafen.push.PromtPush.setNewsChannel( ctx, cbNews.isChecked() );
				if( onDismiss != null ) {
					onDismiss.onDismiss( dialog );
				}
				dialog.cancel();
			}
		} );
	
	if( android.os.Build.VERSION.SDK_INT < 11 ) {
		dlgBuilder.setInverseBackgroundForced(true);
	}
	
	// The dialog is created and shown only when ctx is an Activity, inside that Activity's UI
	// thread.
	if( ctx instanceof Activity ) {
		( (Activity)ctx ).runOnUiThread( new Runnable() {
			@Override public void run() {
				AlertDialog dlg = dlgBuilder.create();
				dlg.setCanceledOnTouchOutside( false );
				dlg.setCancelable( false );
				dlg.show();
			}
		} );
	}

}

/**
 * Offers two rows, send feedback by email and rate in the store. Cancel sits in the positive slot
 * and only cancels the dialog. When onDismiss is given it is registered on the builder, so it
 * fires however the dialog closes. Any RuntimeException is swallowed.
 */
public static void showFeedbackDialog( final Context ctx, DialogInterface.OnDismissListener onDismiss) {
	try {
		Tracker.eventShowFeedback();

		LayoutInflater inflater = (LayoutInflater)ctx.getSystemService( Activity.LAYOUT_INFLATER_SERVICE );
		View view = inflater.inflate( R.layout.send_feedback, null );
		final ListView lvFeedback = (ListView)view.findViewById( R.id.lvFeedback );

		//Prepare data.
		ArrayList<Map<String, Object>> data = new ArrayList<Map<String, Object>>( 2 );
		Map<String, Object> m;
		
		//1-st item
		m = new HashMap<String, Object>();
        m.put( "label", ctx.getString( R.string.feedback_item_0 ) );
        m.put( "descr", ctx.getString( R.string.feedback_subitem_0 ) );
        data.add( m );
        
        //2-nd item
		m = new HashMap<String, Object>();
        m.put( "label", ctx.getString( R.string.feedback_item_1 ) );
        m.put( "descr", ctx.getString( R.string.feedback_subitem_1 ) );
        data.add( m );
        

		// массив имен атрибутов, из которых будут читаться данные
        String[] from = { "label", "descr" };
        // массив ID View-компонентов, в которые будут вставлять данные
        int[] to = { R.id.feedback_label, R.id.feedback_descr };
        
        //Prepare adapter.
        final SimpleAdapter pairsAdapter = new SimpleAdapter( ctx, data, R.layout.lv_item_feedback, from, to );
        lvFeedback.setAdapter( pairsAdapter );

        final AlertDialog.Builder dlgBuilder = new AlertDialog.Builder( ctx );
        
        dlgBuilder.setView( view )
				  .setTitle( R.string.feedback_title )
				  .setPositiveButton( R.string.cancel, new DialogInterface.OnClickListener() {
				  			@Override public void onClick( DialogInterface dialog, int id ) {
                                dialog.cancel();
                            }					  
				  		});
        		if( onDismiss != null ) {
					dlgBuilder.setOnDismissListener( onDismiss );
				}

		if( android.os.Build.VERSION.SDK_INT < 11 ) {
			dlgBuilder.setInverseBackgroundForced(true);
		}

		//Create dialog.
		final AlertDialog dlg = dlgBuilder.create();
        lvFeedback.setOnItemClickListener( new AdapterView.OnItemClickListener() {
	    	@Override public void onItemClick( AdapterView<?> parent, View view, int position, long id ) {
	    		
				// Both rows reach dlg.dismiss() after the switch, so the list dialog closes at
				// once while the email work goes on in the background.
				switch( position ) {
            		case 0: { // feedback
		            		Tracker.eventFeedbackSendEmail();
		            		// A progress dialog covers the background work of assembling the
		            		// email; doInBackground closes it once the send intent has been
		            		// started.
		            		final ProgressDialog progresDlg = Dialogs.showProgress( ctx, R.string.feedback_progress_msg );
							new AsyncTask<Void,Void,Void>() {
			    				@Override protected void onPreExecute() {
		                            super.onPreExecute();
		                        }
		    				
								@Override protected Void doInBackground( Void... params ) {
									
									// Storing the current versionName under
									// PREF_FEEDBACK_NORATE_VERSION makes tryShowRateDialog skip
									// its prompt for this version.
									final String caption = ctx.getString( R.string.feedback_message_caption );
									PackageInfo pi = null;
									
									try {
										pi = ctx.getPackageManager().getPackageInfo( ctx.getPackageName(), 0 );
										ctx.getSharedPreferences( "PMT_FREE_SHARED_PREF_NAME", Context.MODE_PRIVATE ).
											edit().putString( "PREF_FEEDBACK_NORATE_VERSION", pi.versionName ).commit();
									} catch( PackageManager.NameNotFoundException e ) {
									}

									String appName = ctx.getString( R.string.app_name );
                                    // The subject is the caption followed by <appName>, plus
                                    // <versionName> when the package lookup succeeded; caption C,
                                    // app A and version V give C<A><V>.
                                    String subjTxt = String.format("%s<%s>", caption, appName);
                                    if (pi != null)
										subjTxt += String.format("<%s>", pi.versionName );
									
									// Seven leading newlines leave room for the user's text above
									// a separator-framed feedback_message_body; the text from
									// FeedBackSysInfo.getInfo is appended after it.
									String bodyTxt = String.format( "\n\n\n\n\n\n\n====================\n%s\n====================\n", 
											ctx.getString( R.string.feedback_message_body) );
									bodyTxt += FeedBackSysInfo.getInfo( ctx );
									
									final Intent intent = PMTUtils.getFeedbackIntent( ctx, subjTxt, bodyTxt );
									PMTUtils.startOutActivity( ctx, intent );
				    				Dialogs.closeProgress( progresDlg );
				    				return null;
								} // doInBackground
			    			}.execute(); // AsyncTask<Void,Void,Void>
			    	} // case	
					break;
					
					// Opening the store sets PREF_FEEDBACK_NORATE to 1, which stops further
					// prompts from tryShowRateDialog.
					case 1: { // app store
		            		Tracker.eventFeedbackAppstore();
		            		final Intent intent = PMTUtils.getPlayMarketIntent( ctx );
		            		PMTUtils.startOutActivity( ctx, intent );
		            		ctx.getSharedPreferences( "PMT_FREE_SHARED_PREF_NAME", Context.MODE_PRIVATE ).
		    					edit().putInt( "PREF_FEEDBACK_NORATE", 1 ).commit();
			    	} // case
				} // switch				
				
				dlg.dismiss();
	    	} // onItemClick
		});
		
		dlg.show();
	} catch( RuntimeException re ) {
	}
}

} // Dialogs
