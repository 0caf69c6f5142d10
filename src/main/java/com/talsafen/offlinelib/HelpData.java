/*
 * Static helpers for the bundled HTML help pages. They build device-specific asset paths, with a
 * "tablet" or "phone" prefix, and use them to open a page in HelpViewActivity, to find a page's
 * caption in the help_content resource, and to test whether a page's asset exists.
 */
package com.talsafen.offlinelib;

import android.content.Context;
import android.content.Intent;
import android.content.res.AssetManager;
import android.content.res.TypedArray;
import android.net.Uri;

import com.talsafen.promtservicelib.PMTUtils;

import java.io.InputStream;

class HelpData {

	static public void openHelpPage( Context cntx, String title, String helpFileName ) {
		// The file name is appended directly after the device folder. Example: "/intro.html" on a
		// phone becomes "/android_asset/help/phone/intro.html".
		String helpPath	= String.format("/android_asset/help/%s%s", (PMTUtils.isTablet( cntx ) ? "tablet" : "phone"), helpFileName);

		Intent intent = new Intent( cntx, HelpViewActivity.class );
		intent.setData( Uri.parse( "file://" + helpPath ) );

		PMTUtils.startOutActivity(cntx,  intent);
	}

	/**
	 * Each help_content entry refers to a string array of caption then path. The first entry whose
	 * path is a substring of helpPath gives the caption; if none matches, the result is an empty
	 * string.
	 */
	static public String	getPageTitle( Context cntx, String helpPath ) {
		String res = "";

		TypedArray aArr = cntx.getResources().obtainTypedArray( R.array.help_content );
		if ( aArr == null )
			return res;

		for ( int i = 0; i <aArr.length(); i++ ) {

			int aid = aArr.getResourceId( i, 0 );

			// Entries without a valid resource id are skipped.
			if ( aid <= 0 )
				continue;

			String[] helpItems = cntx.getResources().getStringArray( aid );


			if ( helpPath.indexOf( helpItems[1] ) != -1 ) {
				res	= helpItems[0];
				break;
			}
		}

		aArr.recycle();
		return res;
	}

	static public boolean isHelpPageExist( Context cntx, String helpFileName ) {
        try {
            AssetManager am = cntx.getAssets();
            // The existence check is done by opening the asset. A missing file throws, and the
            // catch turns that into false.
            InputStream stream = am.open( getAssetPath(cntx, helpFileName) );

            if ( stream != null ) {
                stream.close();
                return true;
            }
            return false;
        } catch (Exception e) {
            return false;
        }
    }

	/**
	 * Same layout as openHelpPage but without the "/android_asset/" prefix, because AssetManager
	 * takes paths relative to the assets root.
	 */
	static private String getAssetPath( Context cntx, String helpFileName ) {
        return String.format("help/%s%s",(PMTUtils.isTablet( cntx ) ? "tablet" : "phone"), helpFileName);
    }
}
