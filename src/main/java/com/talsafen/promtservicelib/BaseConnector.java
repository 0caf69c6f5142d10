/*
 * Base for connectors that talk to a translation service over SOAP. It keeps the known directions
 * and the templates for each direction, tracks the active direction and template, and posts SOAP
 * envelopes over HTTP, returning parsed DOM documents. A direction id packs the source language
 * into the low 16 bits and the target into the high bits, and every language and template query
 * decodes ids taken from dirs and tpls, which this class only creates empty. setActiveDirection or
 * checkDirectionChanged must set the active id before getActiveDirection or the ActDirID helpers
 * can decode it.
 */
package com.talsafen.promtservicelib;

import android.content.Context;
import android.os.Build;
import android.util.Log;

import java.io.DataOutputStream;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.net.UnknownHostException;
import java.text.CharacterIterator;
import java.text.StringCharacterIterator;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.DOMException;
import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.xml.sax.SAXException;

public abstract class BaseConnector implements IPromtConnector {

	protected static final String LOG_TAG = BaseConnector.class.getSimpleName();

	public static final String CACHE_FILE_NAME = "cacheConnector.xml";

	public static void log(String message) {
		Log.d(LOG_TAG, message);
	}

	/**
	 * Optional; each use of it in this class is guarded by a null check.
	 */
	protected IPromtServiceListener serviceListner;
	/**
	 * Endpoint for every callMethod request; it must be set before any call.
	 */
	protected URL urlConnection;
	protected static final String FORMAT_TEXT = "text";
	protected static final String FORMAT_URL = "url";
	protected static final String FORMAT_WORD = "word";

	/**
	 * Decimal string of the packed direction id, e.g. "327683" for source 3 and target 5; null
	 * until a direction is set.
	 */
	private String activeDirId;
	private String activeTemplateName;

	private String translationProvider = "";

	private String translationTextUrl;

	protected boolean isCanceled = false;

	@Override
	public boolean isTranslationProviderSupported() {
		return false;
	}
	
	protected String _getActiveTpl() {
		return activeTemplateName;
	}

	protected String _getActiveDirection() {
		return activeDirId;
	}

	protected void _setActiveDirection(String value) {
		activeDirId = value;
	}

	protected Context appContext;

	/**
	 * Keyed by the decimal packed direction id, in the same form as activeDirId.
	 */
	protected Map<String, ArrayList<Template>> tpls;

	protected ArrayList<Direction> dirs;

	@Override
	public void setListner(IPromtServiceListener listner) {
		serviceListner = listner;
	}

	/**
	 * Inner, non-static class, so creating one needs an enclosing BaseConnector instance.
	 */
	public class Template {
		public Template(String name, String id) {
			this.name = name;
			this.id = id;
		}

		public String name;
		public String id;
	}

	public enum DirectionFlags {
		FlagNormal, FlagOnline;
	}

	public class Direction {
		public Direction(String name, String id) {
			this.name = name;
			this.id = id;
		}

		public void setFlags(DirectionFlags value) {
			flags = value;
		}

		public DirectionFlags flags = DirectionFlags.FlagNormal;
		public String name;
		public String id;
	}

	/**
	 * Both collections start empty, so the queries return empty lists until something fills them.
	 */
	public BaseConnector(final Context ctx) {
		this.appContext = ctx;
		dirs = new ArrayList<Direction>();
		tpls = new HashMap<String, ArrayList<Template>>();
	}

	@Override
	public ArrayList<Integer> getDirections() {
		try {
			ArrayList<Integer> res = new ArrayList<Integer>();
			for (Direction aDirs : dirs) {
				// A single non-numeric id makes the whole call return null instead of a partial
				// list.
				res.add(Integer.parseInt(aDirs.id));
			}
			return res;
		} catch (Exception e) {
			return null;
		}
	}

	@Override
	public ArrayList<Integer> getInputLangs(int srcId) {
		try {
			ArrayList<Integer> res = new ArrayList<Integer>();
			for (Direction aDirs : dirs) {
				// Each source code is added only once; with a non-zero srcId the list holds at
				// most that one code, e.g. directions 327683 and 262147 with srcId 3 give [3].
				int val = getSourceCode(Integer.parseInt(aDirs.id));
				// a source id of 0 means "any source language"
				if (!res.contains(val)
						&& (srcId == 0 || srcId != 0
								&& srcId == val))
					res.add(val);
			}
			return res;
		} catch (Exception e) {
			return null;
		}
	}

	@Override
	public ArrayList<Integer> getOutputLangs(int srcId) {
		try {
			ArrayList<Integer> res = new ArrayList<Integer>();
			for (Direction aDirs : dirs) {
				// Collects distinct targets of directions whose source matches srcId, or of every
				// direction when srcId is 0; the two directions above with srcId 3 give [5, 4].
				int src = getSourceCode(Integer.parseInt(aDirs.id));
				int tgt = getTargetCode(Integer.parseInt(aDirs.id));
				if (!res.contains(tgt)
						&& (srcId == 0 || srcId != 0
								&& srcId == src))
					res.add(tgt);
			}
			return res;
		} catch (Exception e) {
			return null;
		}
	}

	@Override
	public ArrayList<Pair<String, String>> getTemplates(int srcId, int dstId) {
		try {
			ArrayList<Pair<String, String>> res = new ArrayList<Pair<String, String>>();
			int dirId = make_dir_id(srcId, dstId);
			for (Map.Entry<String, ArrayList<Template>> e : tpls.entrySet()) {
				// When the source is Slid.Auto, the direction check is skipped and the first entry
				// the HashMap yields is used, in no defined order.
				if (Integer.parseInt(e.getKey()) == dirId
						|| Slid.Auto.Id() == srcId) {
					for (BaseConnector.Template t : e.getValue())
						if (t.name.length() > 0)
							res.add(new Pair<String, String>(t.name, t.id));
					// Returns after the first matching entry; templates with empty names are
					// skipped, so the list can be empty.
					return res;
				} else
					continue;
			}
			// Null here means that no key matched, which differs from an empty list.
			return null;
		} catch (Exception e) {
			return null;
		}
	}

	@Override
	public void setActiveDirection(int srcId, int dstId,
			boolean isNotifyServiceListener) {
		String nd = Integer.toString(make_dir_id(srcId, dstId));
		// Nothing happens for an unchanged direction, so the listener is not notified twice.
		if (!nd.equals(activeDirId)) {
			activeDirId = nd;
			// RTL gravity is turned on only when the source is the Slid.Arabic or Slid.Hebrew id.
			if (serviceListner != null)
				serviceListner
						.setRTLGravity(Slid.Arabic.Id() == srcId || Slid.Hebrew
								.Id() == srcId);
			if (isNotifyServiceListener && serviceListner != null)
				serviceListner.onChangeDirection();
		}
	}

	@Override
	public void setActiveTpl(String nt) {
		activeTemplateName = nt;
	}

	@Override
	public Pair<Integer, Integer> getActiveDirection() {
		// A NumberFormatException results when no active direction has been set.
		return new Pair<Integer, Integer>(getSourceCodeActDirID(),
				getTargetCodeActDirID());
	}

	protected Document callMethod(final String methodName, String sSoap,
			final Map<String, String> headers) throws PromtServiceException {

		try {
			URL url = urlConnection;

			HttpURLConnection con = (HttpURLConnection) url.openConnection();
			con.setDoInput(true);
			con.setDoOutput(true);
			con.setUseCaches(false);

			con.setRequestMethod("POST");
			con.setRequestProperty("Content-Type", "text/xml; charset=utf-8");
			// Counts UTF-8 bytes, not chars, so text with "é" gets 2 bytes for that letter.
			con.setRequestProperty("Content-Length", Integer.toString(sSoap
					.getBytes("utf-8").length));
			// resolve the host up front so an unknown host fails early
			InetAddress.getByName(url.getHost()).getHostAddress();

			if (headers != null) {
				for (Map.Entry<String, String> e : headers.entrySet()) {
					con.setRequestProperty(e.getKey(), e.getValue());
				}
			}
			// Set after the custom headers, so it replaces any SOAPAction passed in headers.
			con.setRequestProperty("SOAPAction", methodName);

			// methodName carries its own quotes; SaveTranslation gets a 4 s read timeout, every
			// other method 30 s.
			if ("\"http://tempuri.org/SaveTranslation\"".equals(methodName))
				con.setReadTimeout(4000);
			else
				con.setReadTimeout(30000);

			// Times the span from writing the request to the start of parsing; it is reset before
			// the parse is timed.
			long tickA = System.currentTimeMillis();
			DataOutputStream dataOut = new DataOutputStream(
					con.getOutputStream());
			dataOut.write(sSoap.getBytes("utf-8"));
			dataOut.flush();
			dataOut.close();

			int respCode = con.getResponseCode();
			// Any status other than 200 is thrown with that status as its code.
			if (respCode != 200) {
				con.disconnect();
				throw new PromtServiceException(respCode);
			}

			InputStream is = con.getInputStream();
			boolean parsed = false;
			try {
				log(String.format("HttpRequest: %s - %d ms", methodName,
						System.currentTimeMillis() - tickA));
				DocumentBuilder db = DocumentBuilderFactory.newInstance()
						.newDocumentBuilder();
				tickA = System.currentTimeMillis();
				Document document = db.parse(is);
				parsed = true;
				log(String.format("Parse: %s - %d ms", methodName,
						System.currentTimeMillis() - tickA));

				return document;
			} finally {
				is.close();
				if (!parsed)
					con.disconnect();
			}
		} catch (SocketTimeoutException e) {
			// The two IOException subclasses must be caught before IOException itself; timeouts
			// map to 503, unknown hosts to 404, other I/O errors to 400, and parser errors to 2001
			// to 2003.
			throw new PromtServiceException(503);
		} catch (UnknownHostException e) {
			throw new PromtServiceException(404);
		} catch (IOException e) {
			throw new PromtServiceException(400);
		} catch (SAXException e) {
			throw new PromtServiceException(2001);
		} catch (ParserConfigurationException e) {
			throw new PromtServiceException(2002);
		} catch (DOMException e) {
			throw new PromtServiceException(2003);
		}
	}

	protected int getSourceCodeActDirID() {
		// "327683" & 65535 gives source 3; the shift below gives target 5.
		return Integer.parseInt(activeDirId) & 65535;
	}

	protected int getTargetCodeActDirID() {
		return Integer.parseInt(activeDirId) >> 16;
	}

	public static String normalizeForXML(String text) {
		StringBuilder result = new StringBuilder();
		StringCharacterIterator iterator = new StringCharacterIterator(text);
		char c = iterator.current();
		while (c != CharacterIterator.DONE) {
			// Escapes the five XML special characters, e.g. "a<b" becomes "a&lt;b".
			if (c == '<')
				result.append("&lt;");
			else if (c == '>')
				result.append("&gt;");
			else if (c == '\"')
				result.append("&quot;");
			else if (c == '\'')
				result.append("&#039;");
			else if (c == '&')
				result.append("&amp;");
			else {
				// the char is not a special one
				// add it to the result as is
				result.append(c);
			}
			c = iterator.next();
		}
		return result.toString();
	}

	public static String normalizeForJS(String text) {
		StringBuilder result = new StringBuilder();
		StringCharacterIterator iterator = new StringCharacterIterator(text);
		char c = iterator.current();
		while (c != CharacterIterator.DONE) {
			// Drops those same five characters entirely, e.g. "it's" becomes "its".
			if (c == '<')
				result.append("");
			else if (c == '>')
				result.append("");
			else if (c == '\"')
				result.append("");
			else if (c == '\'')
				result.append("");
			else if (c == '&')
				result.append("");
			else {
				// the char is not a special one
				// add it to the result as is
				result.append(c);
			}
			c = iterator.next();
		}
		return result.toString();
	}

	public static int getSourceCode(int id) {
		return id & 65535;
	}

	public static int getTargetCode(int id) {
		return id >> 16;
	}

	public static int make_dir_id(int src, int dst) {
		// src must fit in 0..65535, or its high bits would merge into the target, e.g. (3, 5)
		// gives 327683.
		return dst << 16 | src;
	}

	public static int getIntDirId(String sid) {
		return Slid.DirIdFromPrefix(sid);
	}

	public static String getStringDirId(int id) {
		return Slid.PrefixFromDirId(id);
	}

	protected String getTextContent(final Node n) {
		// API 8 and later use getTextContent; older versions read only the first child's value, so
		// the node must have a child.
		return Build.VERSION.SDK_INT >= Build.VERSION_CODES.FROYO ? n
				.getTextContent() :

				n.getChildNodes().item(0).getNodeValue();
	}

	protected void checkDirectionChanged(String sdirid) {
		// Round-trips through int so the string has the same decimal form as activeDirId.
		final String newDirID = Integer.toString(getIntDirId(sdirid));
		if (newDirID.compareTo(_getActiveDirection()) != 0) {
			_setActiveDirection(newDirID);
			// Unlike setActiveDirection, it does not update RTL gravity and it always notifies on
			// a change.
			if (serviceListner != null)
				serviceListner.onChangeDirection();
		}
	}

	/**
	 * True only when the cache file is missing; other I/O errors on close give false.
	 */
	public static boolean isNeedInitDlg(final Context ctx) {
		try {
			final FileInputStream fis = ctx
					.openFileInput(BaseConnector.CACHE_FILE_NAME);
			fis.close();
		} catch (FileNotFoundException e) {
			return true;
		} catch (IOException e) {
		}
		return false;
	}

	public String addHeaderSOAP(final String body) {
		String sEnvelope = "<?xml version=\"1.0\" encoding=\"utf-8\"?><soap:Envelope xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\" xmlns:xsd=\"http://www.w3.org/2001/XMLSchema\" xmlns:soap=\"http://schemas.xmlsoap.org/soap/envelope/\">";
		// The body is inserted as is, so its text must already be escaped, e.g. with
		// normalizeForXML.
		sEnvelope += "\t<soap:Body>" + body + "\t</soap:Body></soap:Envelope>";

		return sEnvelope;
	}

	@Override
	public void cancel() {
		// Nothing in this class clears the flag once it is set.
		isCanceled = true;
	}

	@Override
	public boolean isCanceled() {
		return isCanceled;
	}

	@Override
	public boolean checkDirVersion(int nDirId, int nTplId) {
		return true;
	}

	@Override
	public String getBaseTrTextUrl() {
		return translationTextUrl;
	}
	
	@Override
	public String getTrTextUrl() {
		return translationTextUrl;
	}

	@Override
	public void setTrTextUrl(String url) {
		translationTextUrl = url;
	}

	@Override
	public String getTrProvider() {
		return translationProvider;
	}

	@Override
	public void setTrProvider(String provider) {
		translationProvider = provider;
	}
	
	@Override
	public String getActiveTpl() {
		return _getActiveTpl();
	}
	
}
