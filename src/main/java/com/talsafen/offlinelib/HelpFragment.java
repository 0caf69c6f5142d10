/*
 * Help screen. It places two feedback rows at the top of a container: send an email, or open the
 * store page. If at least one listed help page exists as an asset for this device type, it then
 * shows a caption and one row per help_content entry. Tapping a help row looks its entry up again
 * by index and opens it through HelpData. The feedback actions record analytics events and set
 * shared preference flags in PMT_FREE_SHARED_PREF_NAME.
 */
package com.talsafen.offlinelib;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.TypedArray;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.talsafen.analytics.Tracker;
import com.talsafen.promtservicelib.Dialogs;
import com.talsafen.promtservicelib.FeedBackSysInfo;
import com.talsafen.promtservicelib.PMTUtils;

public class HelpFragment extends BaseFragment {
    @Override
    public View onCreateView( LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState ) {
        View v = inflater.inflate( R.layout.help, container, false );
        return v;
    }

    @Override
    public void onViewCreated( View view, Bundle savedInstanceState ) {
        super.onViewCreated( view, savedInstanceState );

        // The feedback rows are added first at indices 0 and 1, so the help rows that loadHelp
        // appends always come after them.
        addCaption(view);

        // The whole help section, caption included, stays hidden unless at least one help asset
        // exists.
        if (isHelpAvailable( getContext() ))
            loadHelp( view );
    }

    /**
     * Inflates the same row layout twice with different texts and click actions. The rows are
     * inserted at positions 0 and 1, ahead of anything already in the container.
     */
    private void addCaption(View view) {
        ViewGroup vGroup = (ViewGroup) view.findViewById(R.id.idHelpContent);

        LayoutInflater lInflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        View newItem = lInflater.inflate(R.layout.lv_item_help_feedback, null);
        ((TextView) newItem.findViewById(R.id.feedback_label)).setText(getString(R.string.feedback_item_0));
        ((TextView) newItem.findViewById(R.id.feedback_descr)).setText(getString(R.string.feedback_subitem_0));

        newItem.findViewById(R.id.feedbackItem).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                feedbackSendEmail();
            }
        });
        vGroup.addView(newItem, 0);

        newItem = lInflater.inflate(R.layout.lv_item_help_feedback, null);
        ((TextView) newItem.findViewById(R.id.feedback_label)).setText(getString(R.string.feedback_item_1));
        ((TextView) newItem.findViewById(R.id.feedback_descr)).setText(getString(R.string.feedback_subitem_1));
        newItem.findViewById(R.id.feedbackItem).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                feedbackShowPlayMarket();
            }
        });
        vGroup.addView(newItem, 1);
    }

    /**
     * A progress dialog is shown on the UI thread. Building the message and starting the mail
     * activity both run in an AsyncTask background thread, and the dialog is closed from there.
     */
    private void feedbackSendEmail() {
        Tracker.eventFeedbackSendEmail();
        final ProgressDialog progresDlg = Dialogs.showProgress(getContext(), R.string.feedback_progress_msg);
        new AsyncTask<Void, Void, Void>() {
            @Override
            protected Void doInBackground(Void... params) {
                String email_subject = getContext().getString(R.string.feedback_message_caption);
                PackageInfo pi = null;

                try {
                    pi = getContext().getPackageManager().getPackageInfo(getContext().getPackageName(), 0);
                    // The current version name is saved under PREF_FEEDBACK_NORATE_VERSION. If
                    // package info cannot be found, nothing is saved and the subject has no
                    // version part.
                    getContext().getSharedPreferences("PMT_FREE_SHARED_PREF_NAME", Context.MODE_PRIVATE).edit().putString("PREF_FEEDBACK_NORATE_VERSION", pi.versionName).commit();
                } catch (PackageManager.NameNotFoundException e) {
                }
                // Example: caption "Feedback", app name "Translator" and version "2.1" give the
                // subject "Feedback<Translator><2.1>".
                email_subject = String.format("%s<%s>", email_subject, getContext().getString(R.string.app_name));
                if (pi != null)
                    email_subject = email_subject + String.format("<%s>", pi.versionName);

                // Leading blank lines leave room for the user's text above a framed note, and the
                // system info returned by FeedBackSysInfo is appended below it.
                String email_body = String.format("\n\n\n\n\n\n\n====================\n%s\n====================\n",
                        getContext().getString(R.string.feedback_message_body));
                email_body += FeedBackSysInfo.getInfo(getContext());

                PMTUtils.startOutActivity(getContext(), PMTUtils.getFeedbackIntent(getContext(), email_subject, email_body));
                Dialogs.closeProgress(progresDlg);
                return null;
            }
        }.execute();
    }

    private void feedbackShowPlayMarket() {
        Tracker.eventFeedbackAppstore();
        PMTUtils.startOutActivity(getContext(), PMTUtils.getPlayMarketIntent(getContext()));
        // Stores 1 under PREF_FEEDBACK_NORATE after the store activity is started.
        getContext().getSharedPreferences("PMT_FREE_SHARED_PREF_NAME", Context.MODE_PRIVATE).edit().putInt("PREF_FEEDBACK_NORATE", 1).commit();
    }


    /**
     * Returns true as soon as one listed page's asset opens. It returns false when the array is
     * null, empty, or no page exists for this device type.
     */
    public static boolean isHelpAvailable( Context cntx ) {
        boolean res = false;

        TypedArray aArr = cntx.getResources().obtainTypedArray( R.array.help_content );
        if ( aArr == null )
            return res;

        for ( int i = 0; i < aArr.length(); i++ ) {

            int aid = aArr.getResourceId( i, 0 );

            if ( aid <= 0 )
                continue;

            // Each referenced array is expected to hold the caption at index 0 and the path at
            // index 1.
            String[] helpItems = cntx.getResources().getStringArray( aid );

            if ( HelpData.isHelpPageExist(cntx, helpItems[1]) ) {
                res = true;
                break;
            }
        }

        aArr.recycle();
        return res;
    }

    private void loadHelp( View view ) {
        TypedArray aArr = getResources().obtainTypedArray( R.array.help_content );
        if ( aArr == null )
            return;

        final TextView lbl = (TextView) view.findViewById( R.id.labelHelp );
        lbl.setText( getResources().getText( R.string.help_caption ) );
        lbl.setVisibility( View.VISIBLE );

        ViewGroup vGroup = (ViewGroup) view.findViewById( R.id.idHelpContent );

        LayoutInflater lInflater = (LayoutInflater) getContext().getSystemService( Context.LAYOUT_INFLATER_SERVICE );

        for ( int i = 0; i < aArr.length(); i++ ) {

            int aid = aArr.getResourceId( i, 0 );

            // Entries without a resource id produce no row but still use up their index.
            if ( aid <= 0 )
                continue;

            String[] helpItems = getResources().getStringArray( aid );

            String helpCaption = helpItems[0];
            String helpPath = helpItems[1];

            View newItem = lInflater.inflate( R.layout.lv_item_help, null );

            ((TextView)newItem.findViewById( R.id.help_label )).setText( helpCaption );
            // The tag holds the index into help_content, not the row's position. showHelpItem can
            // therefore look the entry up again even when earlier entries were skipped.
            newItem.findViewById( R.id.helpItem ).setTag( Integer.valueOf( i ) );

            newItem.findViewById( R.id.helpItem ).setOnClickListener( new View.OnClickListener() {

                @Override
                public void onClick( View v ) {
                    if ( v.getTag() != null )
                        showHelpItem( ((Integer)v.getTag()).intValue() );
                }
            } );

            vGroup.addView( newItem );

        }

        aArr.recycle();

    }

    /**
     * Reads the entry at idx again. A missing resource id leaves the path empty, and then nothing
     * is opened.
     */
    private void showHelpItem( int idx ) {
        TypedArray aArr = getResources().obtainTypedArray( R.array.help_content );

        int aid = aArr.getResourceId( idx, 0 );

        String helpPath = "";
        String helpCaption = "";
        if ( aid > 0 ) {
            String[] helpItems = getResources().getStringArray( aid );

            helpCaption = helpItems[0];
            helpPath = helpItems[1];
        }

        aArr.recycle();

        if ( helpPath.isEmpty() ) return;

        HelpData.openHelpPage( getContext(), helpCaption, helpPath );
    }
}
