/*
 * Static helpers that answer network questions through Android's ConnectivityManager and
 * TelephonyManager, check strings as URLs, probe a site over HTTP and open links. The debug and
 * roaming flags are shared static state: while debug is set through setDebugRoaming, isRoaming
 * returns the value set by setManualRoaming instead of asking the system. The query methods turn
 * SecurityException into false, and some also turn RuntimeException into false, rather than
 * throwing. openURL sends the link either to an external view intent or to WebViewActivity, as a
 * flag decides, then hands the intent to PMTUtils.startOutActivity.
 */
package com.talsafen.promtservicelib;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.telephony.TelephonyManager;
import android.widget.Toast;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class PMTNetUtils {

	/** при true - открываем ссылки во внешнем браузере, иначе во встроенном,
	 * см. openURL(Context, String (URL)) */
	public static boolean OPEN_URL_DEFAULT_BROWSER = true;
	
	/**
	 * While true, isRoaming reports the roaming flag instead of the real network state; both flags
	 * are process-wide.
	 */
	private static boolean debug = false;
	private static boolean roaming = false;
	
	public static void setDebugRoaming(boolean deb) 
	{
		debug = deb;
	}

	public static boolean getDebugRoaming() 
	{
		return debug;
	}

	public static void setManualRoaming(boolean rm) 
	{
		roaming = rm;
	}

	public static boolean getManualRoaming() 
	{
		return roaming;
	}

	/** Проверка того, что строка является URL (пока простейшая проверка).
	 * 
	 * @param siteUrl - строка, которую необходимо проверить на тот, что она URL
	 */
	public static boolean isURL( String siteUrl )
	{
		boolean rc = false;
		try
		{
			Pattern PATTERN = Pattern.compile("^(https?\\://)?(www.)?[a-zA-Z0-9\\-\\.\\u0410-\\u044F]+\\.[a-zA-Z\\u0410-\\u044F]{2,3}(/\\S*)?(/.*?)?");
			Matcher matcher = PATTERN.matcher(siteUrl);
			// matches() requires the whole string to fit the pattern; a null siteUrl throws
			// NullPointerException in matcher(), which is caught, so the result stays false.
			if (matcher.matches() && (matcher.regionEnd() - matcher.regionStart() == siteUrl.length())) rc = true;
		} 
		catch (NullPointerException e) 
		{}
		return rc;
	}

	public static void openURL( Context context, String URL ) {
		// Uses the static OPEN_URL_DEFAULT_BROWSER flag and sends no custom User-Agent.
		openURL( context, URL, OPEN_URL_DEFAULT_BROWSER, null );
	}

	@SuppressLint("InlinedApi")
	public static void openURL( Context context, String URL, boolean outside, String userAgent ) 
	{
		try
		{
			Intent browserIntent;
			if (outside) {
				browserIntent = new Intent(android.content.Intent.ACTION_VIEW);

				// The header is added only when userAgent is non-null and the API level is 8 or
				// later; it is passed as an intent extra under the Android browser's headers key.
				if( userAgent != null && Build.VERSION.SDK_INT >= 8 ){
					Bundle headers = new Bundle();
					headers.putString("User-Agent",
							userAgent);

					browserIntent.putExtra(
							"com.android.browser.headers", headers);
				}			
			} else {
				// WebViewActivity receives the URL as intent data; userAgent is ignored on this
				// path.
				browserIntent = new Intent(context, WebViewActivity.class);			
			}
			
			browserIntent.setData(Uri.parse(URL));
			PMTUtils.startOutActivity(context, browserIntent);
		} 
		catch (Exception e)
		{
			// Any exception while building or starting the intent reaches the user as a short
			// toast instead of propagating.
			Toast.makeText( context, R.string.err_unknown, Toast.LENGTH_SHORT ).show();
		}
	}
	
	/** Определяет, есть ли подключение к точке доступа WiFi
	 * @param context - android context
	 */
	public static boolean isWifiEnabled( Context context ) 
	{
		boolean rc = false;
		try 
		{
			ConnectivityManager cManager;
			cManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
			NetworkInfo mNetwork = cManager.getActiveNetworkInfo();
			// Wi-Fi is reported only when an active network exists, is available and is of Wi-Fi
			// type; a missing network or any other type gives false.
			if ( mNetwork != null && mNetwork.isAvailable() && mNetwork.getType() == ConnectivityManager.TYPE_WIFI) 
			{
				return true;
			}
			rc = false;
		} 
		catch (SecurityException e) 
		{ 
	     	rc = false; 
		}		
		return rc;
	}
		
	public static  boolean isRoaming( Context context ) 
	{
		boolean rc = false;
		
		// Debug mode skips the system query, so roaming can be simulated with setManualRoaming.
		if (debug) 
		{
			rc = roaming;
		}
		else
		{
			try 
			{
				ConnectivityManager cManager;
				cManager = (ConnectivityManager) context.getSystemService( Context.CONNECTIVITY_SERVICE );
				NetworkInfo mNetwork = cManager.getActiveNetworkInfo();
				// Roaming counts only while the active network is also connected or connecting.
				if ( mNetwork != null && mNetwork.isRoaming() && mNetwork.isConnectedOrConnecting() )
				{
					return true;
				}
				rc = false;
			} 
			catch (SecurityException e) 
			{ 
				rc = false; 
			}		
		}
	
		return rc;
	}
	
	/** Определяет, подключен к мобильной сети или нет
	 * @param context - android context
	 */
    public static boolean isConnectedToMobile( Context context )
    {
    	try 
    	{
    		TelephonyManager telephonyManager = (TelephonyManager)context.getSystemService(Context.TELEPHONY_SERVICE);
			// True whenever the device reports a phone type other than none; this reflects the
			// telephony radio, not whether a mobile connection is active.
			boolean type =  ((telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE)  ? true : false); 
			return type;
		} 
		catch (SecurityException e) 
		{
			e.printStackTrace();
			return false;
		}
		catch (RuntimeException e) 
		{
			e.printStackTrace();
			return false;
		}
    }

    /** Определяет, подключен к точке доступа Wi-Fi или нет
	 * @param context - android context
	 */
    public static boolean isConnectedToWifi( Context context )
    {
    	try 
    	{
    		ConnectivityManager connManager = (ConnectivityManager)context.getSystemService(Context.CONNECTIVITY_SERVICE);
			NetworkInfo mNetWifi = connManager.getActiveNetworkInfo();
			// With no active network, getActiveNetworkInfo gives null and this call throws
			// NullPointerException, which the RuntimeException handler turns into false.
			if( mNetWifi.getType()== ConnectivityManager.TYPE_WIFI )
			{
				return mNetWifi.isConnected();
			}
		} 
		catch (SecurityException e) 
		{

		}
		catch (RuntimeException e) 
		{

		}
		return false;
    }
    
    /** Проверяет доступность сайта
     * @param site - адрес сайта
     * @return <b>true</b> - если сайт доступен <b>false</b> - если сайт не доступен
     */
    public static boolean isSiteExist(String site)
    {
        try
        {
        	// A site name containing any Cyrillic letter is reported as existing without a network
        	// request.
        	Pattern PATTERN = Pattern.compile(".*?[\\u0410-\\u044F]+.*?");
			Matcher matcher = PATTERN.matcher(new String(site));
			if (matcher.matches()) return true;
			if (-1 == site.indexOf("http")) {
	        	site = "http://" + site;
	        }
            HttpURLConnection con=(HttpURLConnection) new URL(site).openConnection();
            try
            {
                con.setDoInput(true);
                con.connect();
                // Only a 404 counts as absent; any other code, 500 included, counts as existing,
                // while connection failures end in the catch blocks and give false.
                return con.getResponseCode() != HttpURLConnection.HTTP_NOT_FOUND;
            }
            finally
            {
                // disconnect runs in finally, so the connection is released whether
                // getResponseCode succeeded or threw.
                con.disconnect();
            }
        }
        catch (IOException e)
        {
            e.getStackTrace();
        }
        catch (RuntimeException e2)
        {
        	e2.getStackTrace();
        }
        return false;
    }

    public static boolean findPTSServices()
    {
		return false;
	}
    
    /** Проверят подключение к сети
     * @param aContext - android context
     * @return <b>true</b> - если соединение с сетью есть / <b>false</b> - если нет соединения
     */
    public static boolean isNetworkConnected(Context aContext) {
	    ConnectivityManager connectivityManager = (ConnectivityManager) aContext.getSystemService(Context.CONNECTIVITY_SERVICE);
	    // A null service or a null active network both mean no connection; a network that is still
	    // connecting counts as connected.
	    if (connectivityManager == null) return false;
	    NetworkInfo netInfo = connectivityManager.getActiveNetworkInfo();
	    if (netInfo == null) return false;
	    return netInfo.isConnectedOrConnecting();
    }
}
