/*
 * Keeps favorite history elements in the Favorites file, reusing History's read and save logic.
 * The loaded queue is held in a static cache shared by every instance. A static id-to-element
 * index, built lazily from that cache, answers duplicate checks, and save drops the index so the
 * next lookup rebuilds it. Lazy setup of both the cache and the index is guarded by one static
 * lock.
 */
package com.talsafen.promtservicelib;

import android.content.Context;
import android.content.DialogInterface;
import android.support.v7.app.AlertDialog;

import java.util.HashMap;
import java.util.Map;
import java.util.Queue;

public class Favorites extends History
{
	private static final String FAV_FILE_NAME = "Favorites";
	public static final String ACTION_USE_FAVORITES = "com.talsafen.promtservicelib.ACTION_USE_FAVORITES";
	
	public static History get() {
		return new Favorites(); 
	}
	@Override protected String getFileName() {
		return FAV_FILE_NAME;
	}
	
	private static Queue<HistoryElement> mCache = null;
	private static Object mLock = new Object();
	private static Map<String, HistoryElement> mIdx = null;
	@Override
	public Queue<HistoryElement> open(Context context) {
		// The file is read only on the first call. Later calls from any instance return the same
		// queue object, so callers mutate the shared cache.
		synchronized (mLock) {
			if(null == mCache)
				mCache = read(context);
		}
		return mCache;
	}
	
	/**
	 * Calls open first so that the cache exists, then builds the map once. If two elements share
	 * an id, the later one in queue order wins.
	 */
	private Map<String, HistoryElement> getIndex(Context context) {
		this.open(context);
		synchronized (mLock) {
			if(null == mIdx) {
				mIdx = new HashMap<String, HistoryElement>();
				for(HistoryElement e : this.mCache) {
					mIdx.put(e.getId(), e);
				}
			}
		}
		return mIdx;
	}
	
	/**
	 * Removes each element for which compare returns true. It iterates over an array copy so the
	 * queue can change during the loop, and rewrites the file only if something was removed. Any
	 * exception is printed and reported as false.
	 */
	public boolean remove(Context context, HistoryElement el)
	{
		boolean rv = false;
		Queue<HistoryElement> history = this.open( context );
		try {
			HistoryElement[] hestore = new HistoryElement[history.size()];
			history.toArray(hestore);
			for(HistoryElement e : hestore) {
				if (e.compare(el)) {
					history.remove(e);
					this.getIndex(context).remove(e.getId());
					rv = true;
				}
			}
			if(rv){
				this.save( context, history );
			}
		} catch (Exception e)
		{
			e.printStackTrace();
			rv = false;
		}
		return rv;
	}
	
	public boolean isElementExists(Context context, HistoryElement el){
		return this.getIndex(context).containsKey(el.getId());
	}
	
	/**
	 * Returns false without touching storage when the id is already indexed. Otherwise it
	 * delegates to History.add and then records the element in the index.
	 */
	public boolean add(Context context, HistoryElement el, int totalLimit){
		if(this.getIndex(context).containsKey(el.getId()))
				return false;
		super.add(context, el, totalLimit);
		this.getIndex(context).put(el.getId(), el);
		return true;
	}
	
	/**
	 * Dropping the index before saving forces getIndex to rebuild it from the cache on its next
	 * use.
	 */
	public boolean save( Context context, Queue<HistoryElement> cache ) {
		synchronized (mLock) {
			mIdx = null;
		}
		return super.save(context, cache);
	}
	/**
	 * Asks for confirmation. Yes closes the dialog, calls clear(context) and then onConfirm if one
	 * is present; No only closes the dialog.
	 */
	public void clearWithAlert(final Context context, final DialogInterface.OnClickListener onConfirm){
		final AlertDialog.Builder dialog = new AlertDialog.Builder(context);
		dialog
			.setMessage(R.string.clear_history_alert)
		    .setTitle(R.string.clear_favorites_title)
		    .setCancelable(false)
		    .setPositiveButton(R.string.yes,
	                new DialogInterface.OnClickListener() {
	                public void onClick(DialogInterface dialog,int id) {
	                    dialog.cancel();
	                    Favorites.this.clear(context);
	                    if (onConfirm != null){
	                    	onConfirm.onClick(dialog, id);
	                    }
	                }
			})
		    .setNegativeButton(R.string.no,
		            new DialogInterface.OnClickListener() {
		            public void onClick(DialogInterface dialog,int id) {
		                 dialog.cancel();
		            }
		    })
		    .show();
	}
}
