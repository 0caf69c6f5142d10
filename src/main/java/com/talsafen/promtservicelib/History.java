/*
 * Keeps translation history as a queue ordered from oldest to newest, loaded once from an XML file
 * in app-private storage and cached in a static field shared by every instance. add, addOnlyKey,
 * remove and clear change the cached queue in place and then call save, which writes a snapshot on
 * a background AsyncTask. That write holds the same lock that guards the first load. Lookups scan
 * from the oldest entry, and getFileName is the only source of the file name, so a subclass can
 * store its history elsewhere.
 */
package com.talsafen.promtservicelib;

import android.content.Context;
import android.content.DialogInterface;
import android.content.DialogInterface.OnClickListener;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.widget.SimpleAdapter;

import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.Queue;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class History {

	public static final String ACTION_USE_HISTORY = "com.talsafen.promtservicelib.ACTION_USE_HISTORY";

	private static final String HISTORY_FILE_NAME = "History";
	public static final String KEY_SOURCE = "source";
	public static final String KEY_RESULT = "result";
	public static final String KEY_POSITION = "pos";
	public static final String KEY_TEMPLATE = "template";
	public static final String KEY_FAVORITE = "favorite";
	public static final String KEY_PROVIDER = "provider";

	/**
	 * Null until the first open with a non-null context; after that, every open returns this same
	 * queue object.
	 */
	private static Queue<HistoryElement> mCache = null;
	private static Object mLock = new Object();

	public static History get() {
		History history = new History();
		return history;
	}

	protected String getFileName() {
		return HISTORY_FILE_NAME;
	}

	/**
	 * Returns the element's first child value, or "" when the element is empty.
	 */
	private static String textOf(Node field) {
		Node text = field.getChildNodes().item(0);
		return text != null ? text.getNodeValue() : "";
	}

	/**
	 * Binds KEY_SOURCE to R.id.source and KEY_RESULT to R.id.target in each list row.
	 */
	public static SimpleAdapter getSimpleAdapter(Context context, ArrayList<HashMap<String, Object>> history) {
		SimpleAdapter adapter = new SimpleAdapter(context, history, R.layout.lv_item_history, new String[]{KEY_SOURCE, KEY_RESULT},
				new int[]{R.id.source, R.id.target});
		return adapter;
	}

	/**
	 * Any parse or format error ends the loop, and the entries read so far are returned; a missing
	 * file gives an empty queue.
	 */
	protected Queue<HistoryElement> read(Context context) {
		Queue<HistoryElement> entries = new LinkedList<HistoryElement>();
		FileInputStream stream = null;
		Document document = null;
		boolean favoritesModified = false;
		try {
			stream = context.openFileInput(getFileName());
			DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
			DocumentBuilder builder = factory.newDocumentBuilder();
			document = builder.parse(stream);
			stream.close();
			NodeList nodes = document.getChildNodes().item(0).getChildNodes();

			// Item 0 is the " " text node that the writer puts after <history>, so elements start
			// at 1. Child indexes 0 to 10 follow the writer's order: key, translation,
			// short_translation, url, src, trg, srcId, trgId, template, favorite, provider.
			for (int i = 1; i < nodes.getLength(); i++) {
				Node node = nodes.item(i);

				HistoryElement element = new HistoryElement();
				element.key = textOf(node.getChildNodes().item(0));
				// These two read the first child directly, so an empty translation or
				// short_translation element throws and stops the read here.
				element.translation = node.getChildNodes().item(1).getChildNodes().item(0).getNodeValue();
				element.short_translation = node.getChildNodes().item(2).getChildNodes().item(0).getNodeValue();
				element.url = textOf(node.getChildNodes().item(3));
				element.src = Integer.parseInt(node.getChildNodes().item(4).getChildNodes().item(0).getNodeValue());
				element.trg = Integer.parseInt(node.getChildNodes().item(5).getChildNodes().item(0).getNodeValue());
				element.srcId = Integer.parseInt(node.getChildNodes().item(6).getChildNodes().item(0).getNodeValue());
				element.trgId = Integer.parseInt(node.getChildNodes().item(7).getChildNodes().item(0).getNodeValue());
				element.template = textOf(node.getChildNodes().item(8));

				// A true favorite flag found in the file is passed to Favorites.get().add with
				// 2000 as its last argument, instead of being kept on the element.
				element.favorite = false;
				if (node.getChildNodes().item(9) != null
						&& node.getChildNodes().item(9).getChildNodes().item(0) != null
						&& Boolean.parseBoolean(node.getChildNodes().item(9).getChildNodes().item(0).getNodeValue())) {
					Favorites.get().add(context, element, 2000);
					favoritesModified = true;
				}

				// Files without a provider element leave provider null.
				if (node.getChildNodes().item(10) != null && node.getChildNodes().item(10).getChildNodes().getLength() > 0)
					element.provider = node.getChildNodes().item(10).getChildNodes().item(0).getNodeValue();

				entries.add(element);
			}
		} catch (Exception e) {
		} finally {
			try {
				if (stream != null)
					stream.close();
			} catch (Exception e) {}
		}

		// Rewrites the file after moving favorites; the writer always emits an empty favorite
		// element, so the flags are not seen again on the next read.
		if (favoritesModified)
			save(context, entries);

		return entries;
	}

	/**
	 * A null context gets a new empty queue that is not cached.
	 */
	public Queue<HistoryElement> open(Context context) {
		if (context == null)
			return new LinkedList<HistoryElement>();

		synchronized (mLock) {
			if (mCache == null) {
				mCache = read(context);
			}
		}
		return mCache;
	}

	private boolean writeHisory(Context context, Queue<HistoryElement> mHistory) {
		synchronized (mLock) {
			Queue<HistoryElement> saveHistory = new LinkedList<HistoryElement>();
			HistoryElement[] elements = new HistoryElement[mHistory.size()];
			mHistory.toArray(elements);
			for (int i = 0; i < mHistory.size(); i++) {
				saveHistory.add(elements[i]);
			}

			// This space becomes the text node that read skips at index 0.
			StringBuffer buffer = new StringBuffer("<history>");
			buffer.append(" ");
			while (saveHistory.peek() != null) {
				HistoryElement element = saveHistory.poll();

				buffer.append("<").append("HistoryElement").append(">");

				buffer.append("<").append("key").append(">");
				// Key, short_translation and url are escaped and translation is wrapped in CDATA;
				// the other strings are written as they are.
				buffer.append(BaseConnector.normalizeForXML(element.key));
				buffer.append("</").append("key").append(">");

				buffer.append("<").append("translation").append(">");
				buffer.append("<![CDATA[").append(element.translation).append("]]>");
				buffer.append("</").append("translation").append(">");

				buffer.append("<").append("short_translation").append(">");
				buffer.append(BaseConnector.normalizeForXML(element.short_translation));
				buffer.append("</").append("short_translation").append(">");

				buffer.append("<").append("url").append(">");
				// String.valueOf turns a null url into the text "null", which read returns as that
				// string.
				buffer.append(BaseConnector.normalizeForXML(String.valueOf(element.url)));
				buffer.append("</").append("url").append(">");

				buffer.append("<").append("src").append(">");
				buffer.append(String.valueOf(element.src));
				buffer.append("</").append("src").append(">");

				buffer.append("<").append("trg").append(">");
				buffer.append(String.valueOf(element.trg));
				buffer.append("</").append("trg").append(">");

				buffer.append("<").append("srcId").append(">");
				buffer.append(String.valueOf(element.srcId));
				buffer.append("</").append("srcId").append(">");

				buffer.append("<").append("trgId").append(">");
				buffer.append(String.valueOf(element.trgId));
				buffer.append("</").append("trgId").append(">");

				buffer.append("<").append("template").append(">");
				buffer.append(element.template);
				buffer.append("</").append("template").append(">");

				buffer.append("<").append("favorite").append(">");
				buffer.append("</").append("favorite").append(">");

				buffer.append("<").append("provider").append(">");
				if (element.provider != null)
					buffer.append(element.provider);
				buffer.append("</").append("provider").append(">");

				buffer.append("</").append("HistoryElement").append(">");
			}
			buffer.append("</history>");

			FileOutputStream stream = null;
			try {
				stream = context.openFileOutput(getFileName(), Context.MODE_PRIVATE);
				stream.write(buffer.toString().getBytes("utf-8"));
				stream.flush();
			} catch (Exception exp) {
				exp.printStackTrace();
			} finally {
				try {
					if (stream != null)
						stream.close();
				} catch (Exception e) {}
			}
			// Returns true even when writing throws; the exception is only printed.
			return true;
		}
	}

	/**
	 * Returns true at once, while the write runs on a background thread and serialises a copy of
	 * the queue taken when save is called.
	 */
	public boolean save(final Context context, final Queue<HistoryElement> mHistory) {
		final Queue<HistoryElement> snapshot = new LinkedList<HistoryElement>(mHistory);
		new AsyncTask<Void, Void, Void>() {
			@Override
			protected void onPreExecute()
			{
				super.onPreExecute();
			}
			@Override
			protected Void doInBackground(Void... params)
			{
				try
				{
					writeHisory(context, snapshot);
				} catch (Exception e) {}
				return null;
			}

			@Override
			protected void onPostExecute(Void result) {
				super.onPostExecute(result);
			}
		}.execute();
		return true;
	}

	/**
	 * Removes every entry with the same key, src, trg and template, drops the head (oldest) entry
	 * only when the size then equals the limit exactly, and appends the new element at the tail.
	 * For example, with limit 3 and [A,B,C], adding D gives [B,C,D], while adding B again gives
	 * [A,C,B].
	 */
	public boolean add(Context context, HistoryElement element, int predef_maxElements)
	{
		boolean b = false;
		try
		{
			if (element != null)
			{
				Queue<HistoryElement> mHistory = open(context);
				HistoryElement historyElements[] = new HistoryElement[mHistory.size()];
				mHistory.toArray(historyElements);
				mHistory.clear();
				for (int i = 0; i < historyElements.length; i++)
					if (!((historyElements[i].key.equals(element.key)) &&
								  historyElements[i].src == element.src &&
								  historyElements[i].trg == element.trg &&
								  historyElements[i].template.equals(element.template)))
						mHistory.add(historyElements[i]);

				if (mHistory.size() == predef_maxElements)
					mHistory.poll();

				mHistory.add(element);
				b = save(context, mHistory);
			}
		} catch (Exception e) {e.printStackTrace();}
		return b;
	}

	/**
	 * Same as add, but any entry with an equal key counts as a duplicate, whatever its languages
	 * or template.
	 */
	public boolean addOnlyKey(Context context, HistoryElement element, int predef_maxElements) {
		boolean b = false;
		try
		{
			if (element != null)
			{
				Queue<HistoryElement> mHistory = open(context);
				HistoryElement historyElements[] = new HistoryElement[mHistory.size()];
				mHistory.toArray(historyElements);
				mHistory.clear();
				for (int i = 0; i < historyElements.length; i++)
				{
					if (!(historyElements[i].key.equals(element.key)))
						mHistory.add(historyElements[i]);
				}

				if (mHistory.size() == predef_maxElements)
					mHistory.poll();

				mHistory.add(element);
				b = save(context, mHistory);
			}
		} catch (Exception e) {e.printStackTrace();}
		return b;
	}

	/**
	 * Matches the intent's KEY_SOURCE, KEY_RESULT and KEY_TEMPLATE extras against key,
	 * short_translation and template; returns the oldest match, or null when an extra is missing
	 * or nothing matches.
	 */
	public HistoryElement getElement(Context context, Intent intent) {
		Bundle data = intent.getExtras();
		if (data == null) return null;

		Queue<HistoryElement> mHistory = open(context);

		HistoryElement element = null;
		try
		{
			String rslt = data.getString(History.KEY_RESULT);
			String src = data.getString(History.KEY_SOURCE);
			String template = data.getString(History.KEY_TEMPLATE);
			if (src != null && rslt != null && template != null)
			{
				for (Iterator<HistoryElement> iterator = mHistory.iterator(); iterator.hasNext(); )
				{
					element = iterator.next();
					if ((element.key.equals(src) && (element.short_translation.equals(rslt)) && (element.template.equals(template))))
					{
						return element;
					}
				}
			}
		} catch (Exception e) {}

		return null;
	}

	public Queue<HistoryElement> getElements(Context context) {
		return open(context);
	}

	/**
	 * The position is zero-based in oldest-first order. Queue.remove uses equals, which
	 * HistoryElement does not override, so the object at that position is the one removed. An
	 * out-of-range position returns false and saves nothing.
	 */
	public boolean remove(Context context, int position)
	{
		boolean b = false;
		Queue<HistoryElement> mHistory = open(context);
		try
		{
			HistoryElement historyElements[] = new HistoryElement[mHistory.size()];
			mHistory.toArray(historyElements);
			int pos = 0;
			for (HistoryElement element : historyElements)
			{
				if (pos == position) b = mHistory.remove(element);
				pos++;
			}

			if (b) save(context, mHistory);
		} catch (Exception e) {e.printStackTrace(); b = false;}

		return b;
	}

	/**
	 * Uses the support-library dialog; the listener is called only on "yes", after clear has
	 * started the save.
	 */
	public void clearWithAlert(final Context context, final OnClickListener listener) {
		new AlertDialog.Builder(context)
		.setMessage(R.string.clear_history_alert)
		.setTitle(R.string.clear_history_title)
		.setCancelable(false)
		.setPositiveButton(R.string.yes, new OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.cancel();
				clear(context);
				if (listener != null) listener.onClick(dialog, which);
			}
		})
		.setNegativeButton(R.string.no, new OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.cancel();
			}
		}).show();
	}

	/**
	 * Same flow as clearWithAlert, using the framework AlertDialog.
	 */
	public void clearWithAlert_oldgui(final Context context, final OnClickListener listener) {
		new android.app.AlertDialog.Builder(context)
				.setMessage(R.string.clear_history_alert)
				.setTitle(R.string.clear_history_title)
				.setCancelable(false)
				.setPositiveButton(R.string.yes, new OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.cancel();
						clear(context);
						if (listener != null) listener.onClick(dialog, which);
					}
				})
				.setNegativeButton(R.string.no, new OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.cancel();
					}
				}).show();
	}

	/**
	 * Empties the cached queue, so the saved file holds only "<history> </history>".
	 */
	public void clear(Context context) {
		Queue<HistoryElement> mHistory = open(context);

		try {
			mHistory.clear();
			save(context, mHistory);
		} catch (Exception e) {}
	}

	/**
	 * Case-insensitive match on the key alone; the oldest match wins, and its full translation is
	 * returned.
	 */
	public String getTranslation(Context context, String text) {
		if (text != null) {
			Queue<HistoryElement> mHistory = open(context);
			HistoryElement historyElements[] = new HistoryElement[mHistory.size()];
			mHistory.toArray(historyElements);
			for (HistoryElement element : historyElements) {
				if (element.key.equalsIgnoreCase(text))
					return element.translation;
			}
		}
		return null;
	}
}
