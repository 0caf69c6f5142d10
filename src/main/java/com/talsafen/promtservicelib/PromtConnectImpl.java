/*
 * Base for connectors that exchange SOAP messages with a translation service over HTTP. It holds
 * the available directions in dirs and the templates per direction in tpls, along with the active
 * direction, the active template and a listener that is told about direction changes. A direction
 * id packs the source language code into the low 16 bits and the target code into the upper bits;
 * the static helpers build and split such ids, and the language queries derive their lists from
 * dirs. callMethod posts a SOAP body and returns the parsed response or throws
 * PromtServiceException with a status-like code. addHeaderSOAP wraps a body in an envelope, and
 * the normalize methods escape text placed inside it.
 */
package com.talsafen.promtservicelib;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.Build;

import java.io.DataOutputStream;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.StringWriter;
import java.net.HttpURLConnection;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.net.UnknownHostException;
import java.text.CharacterIterator;
import java.text.StringCharacterIterator;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.DOMException;
import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.xml.sax.SAXException;

/**
 * Prototype class for all invariant connector code  
 */

public abstract class PromtConnectImpl implements IPromtConnector {

	/**
	 * isNeedInitDlg treats the absence of this file in app-private storage as the signal that
	 * initialization is needed.
	 */
	public static final String CACHE_FILE_NAME = "cacheConnector.xml"; 

	protected static final String FORMAT_TEXT = "text";
	protected static final String FORMAT_URL  = "url";
	protected static final String FORMAT_WORD = "word";

	protected static final String LOG_TAG = PromtConnectImpl.class.getSimpleName();

	/**
	 * Keys are direction ids as decimal strings; getTemplates parses each key and compares it with
	 * make_dir_id(from, to).
	 */
	protected Map<String,ArrayList<Template>> tpls;		

	protected IPromtServiceListener serviceListner;

	/**
	 * Must be set before callMethod runs, because callMethod opens a connection on it directly.
	 */
	protected URL urlConnection;
	protected Context appContext;

	/**
	 * All available directions
	 */
	protected ArrayList< Direction > dirs;

	/**
	 * Active direction ID (source code in the low 16 bits, target code in the high bits)
	 */
	private String active_dir_id;

	/**
	 * Active template ID
	 */
	private String active_tpl_id;

	public class Direction{
		public String name, id;
		public Direction(String name, String id) {
			this.name = name;
			this.id = id;
		}
	}
	public class Template{
		public String name, id;
		public Template(String name, String id) {
			this.name = name;
			this.id = id;
		}
	}

	/**
	 * Check is cache exists. 
	 * @param context At the moment used only 'openFileInput'
	 * @return Boolean value
	 */
	public static boolean isNeedInitDlg(Context context){
		try	{
			// Only FileNotFoundException counts as "missing"; any other IOException falls through
			// and yields false.
			FileInputStream fis = context.openFileInput(CACHE_FILE_NAME);
			fis.close();
		}catch(FileNotFoundException e){
			return true;
		} catch (IOException e) {
		}
		return false;
	}
	/**
	 * The body is empty, so the text is discarded.
	 */
	public static void log(String text) {
	}

	public PromtConnectImpl(Context context) {

		appContext = context;

		dirs = new ArrayList< Direction >();
		tpls = new HashMap<String, ArrayList<Template>>();



	}
	public void setListner(IPromtServiceListener lst){
		this.serviceListner = lst;
	}

	@Override
	public ArrayList<Integer> getInputLangs(int lang) {
		try{
			ArrayList <Integer> inLangs = new ArrayList<Integer>();
			int inLang;
			for (Direction i : dirs){
				// With lang 0 every distinct source code is collected; otherwise only lang itself,
				// and only if some direction starts from it. For example, directions 5→3 and 5→7
				// give [5]. A malformed id makes the method return null.
				inLang = getSourceCode(Integer.parseInt(i.id));
				if ( !inLangs.contains(inLang) && 
						(lang == 0 || (lang != 0 && lang == inLang )))
					inLangs.add(inLang);
			}
			return inLangs;
		}catch(Exception e){
			return null;
		}
	}

	@Override
	public ArrayList<Integer> getOutputLangs(int lang) {
		try{
			ArrayList <Integer> outLangs = new ArrayList<Integer>();
			int outLang, inputLang;
			for (Direction i : dirs){
				// The filter is on the source code, so getOutputLangs(5) lists every target
				// reachable from 5, without duplicates.
				inputLang = getSourceCode(Integer.parseInt(i.id));
				outLang = getTargetCode(Integer.parseInt(i.id));
				if ( !outLangs.contains(outLang) && 
						(lang == 0 || (lang != 0 && lang == inputLang)))
					outLangs.add(outLang);
			}
			return outLangs;
		}catch(Exception e){
			return null;
		}
	}

	@Override
	public ArrayList<Pair<String, String>> getTemplates(int fromLang, int toLang) {
		try{
			ArrayList<Pair<String, String>> result = new ArrayList<Pair<String, String>>();
			int dirId = make_dir_id(fromLang, toLang);
			// Returns the templates of the first entry that matches, skipping templates with empty
			// names. When fromLang is Auto, every entry matches, so the first entry in HashMap
			// iteration order is used. If nothing matches, the result is null.
			for(Map.Entry<String, ArrayList<Template>> me : tpls.entrySet())
				if(Integer.parseInt(me.getKey()) == dirId ||
				Slid.Auto.Id() == fromLang){
					for(Template t : me.getValue())
						if (t.name.length() > 0 ) 
							result.add(new Pair<String, String>(t.name, t.id));
					return result;
				}
		}catch(Exception e){
		}
		return null;
	}

	@Override
	public void setActiveDirection(int fromLang, int toLang,boolean isNotify) {
		String newActiveDirId = Integer.toString(make_dir_id(fromLang,toLang));
		// While active_dir_id is still null, any id counts as a change, because equals(null) is
		// false.
		if(!newActiveDirId.equals(this.active_dir_id)){
			active_dir_id = newActiveDirId;
			if (this.serviceListner != null){
				// RTL gravity is updated on every change while a listener is set, even when
				// isNotify is false.
				this.serviceListner.setRTLGravity(Slid.Arabic.Id() == fromLang || Slid.Hebrew.Id() == fromLang);
			}
			if (isNotify && this.serviceListner != null)
				this.serviceListner.onChangeDirection();
		}
	}

	@Override
	public void setActiveTpl(String tplID) {
		active_tpl_id = tplID;

	}

	@Override
	public Pair<Integer, Integer> getActiveDirection() {
		return new Pair<Integer, Integer>(getSourceCodeActDirID(), getTargetCodeActDirID());
	}

	private String translationTextUrl;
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

	protected String _getActiveTpl() {
		return active_tpl_id;
	}

	@Override
	public String getActiveTpl(){
		return active_tpl_id;
	}
	protected String _getActiveDirection(){
		return active_dir_id;
	}
	protected void _setActiveDirection(String active_dir_id){
		this.active_dir_id = active_dir_id;
	}
	@SuppressLint("InlinedApi")
	private String docToString(Document doc) throws TransformerException  {
		Transformer transformer = TransformerFactory.newInstance().newTransformer();
		transformer.setOutputProperty(OutputKeys.OMIT_XML_DECLARATION, "yes");
		StringWriter writer = new StringWriter();
		transformer.transform(new DOMSource(doc), new StreamResult(writer));
		// Serialises the document without an XML declaration and removes all CR and LF characters,
		// giving a single line.
		return writer.getBuffer().toString().replaceAll("\n|\r", "");		
	}


	/**
	 * Opens a fresh connection for each call and always disconnects it in finally. Parse failures
	 * map to -1, and network failures map to 503, 404 or 400.
	 */
	protected Document callMethod(String actionUri, String body, Map<String, String> headers) throws PromtServiceException {

		HttpURLConnection conn = null;
		try {
			conn = (HttpURLConnection) urlConnection.openConnection();
			conn.setDoInput(true);

			conn.setDoOutput(true);
			conn.setUseCaches(false);



			conn.setRequestMethod("POST");
			conn.setRequestProperty("Content-Type","text/xml; charset=utf-8");
			// The length counts UTF-8 bytes, not chars; for example, "é" is 1 char but 2 bytes.
			conn.setRequestProperty("Content-Length", Integer.toString(body.getBytes("utf-8").length));

			if(headers!= null) {
				for(Map.Entry<String,String> header : headers.entrySet() ) {
					conn.setRequestProperty(header.getKey(), header.getValue());
				}
			}

			// Set after the caller's headers, so a SOAPAction passed in headers is overwritten.
			conn.setRequestProperty("SOAPAction", actionUri);
			// actionUri is compared including its surrounding quote characters, as SOAPAction
			// values are sent quoted.
			if ("\"http://tempuri.org/SaveTranslation\"".equals(actionUri))
				conn.setReadTimeout(4000);	// shorter timeout for SaveTranslation
			else
				conn.setReadTimeout(30000);


			DataOutputStream wr = new DataOutputStream( conn.getOutputStream());	

			try {
				wr.write(body.getBytes("utf-8"));
				wr.flush();
			} finally {
				wr.close();
			}

			int resp;		

			// Any status other than 200 becomes an exception carrying that status, and the
			// response body is not read.
			if((resp=conn.getResponseCode()) != 200) {
				throw new PromtServiceException(resp);
			}
			else  {
				InputStream in = conn.getInputStream();
				try {
					Document doc = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(in);
					return doc;
				} finally {
					in.close();
				}
			}

		}
		catch(SocketTimeoutException e) {
			// These two catches must come before the IOException catch, because both are
			// IOException subclasses and a later catch would not compile.
			throw new PromtServiceException(503);
		}
		catch(UnknownHostException e) {
			throw new PromtServiceException(404); 
		}
		catch(IOException e) {
			throw new PromtServiceException(400); 
		}
		catch (SAXException e) {
			throw new PromtServiceException(-1);
		} catch (ParserConfigurationException e) {
			throw new PromtServiceException(-1);
		} catch (DOMException e) {
			throw new PromtServiceException(-1);
		} finally {
			if (conn != null)
				conn.disconnect();
		}
	}

	protected int getSourceCodeActDirID() {
		// Example: for id 196613 this gives 5, and getTargetCodeActDirID gives 3.
		return Integer.parseInt(this.active_dir_id) & 0xFFFF;
	} 
	protected int getTargetCodeActDirID() {
		return Integer.parseInt(this.active_dir_id) >> 16;
	}


	/**
	 * Escapes the five XML special characters; for example, Tom & "Jerry" becomes Tom &amp;
	 * &quot;Jerry&quot;. Empty text returns an empty string, because current() is DONE at once;
	 * null text throws from the StringCharacterIterator constructor.
	 */
	protected String normalizeForXML( final String text ){
		StringBuilder result = new StringBuilder();
		StringCharacterIterator iterator = new StringCharacterIterator( text );
		char character =  iterator.current();
		while (character != CharacterIterator.DONE ){
			if (character == '<'){
				result.append("&lt;");
			}
			else if (character == '>'){
				result.append("&gt;");
			}
			else if (character == '\"'){
				result.append("&quot;");
			}
			else if (character == '\''){
				result.append("&#039;");
			}
			else if (character == '&'){
				result.append("&amp;");
			}
			else{
				//the char is not a special one
				result.append(character);
			}
			character = iterator.next();
		}
		return result.toString();
	}

	/**
	 * Uses the same mapping as normalizeForXML, but is static, so it can be called without a
	 * connector instance.
	 */
	public static String normalizeForText( final String text ) {
		StringBuilder result = new StringBuilder();
		StringCharacterIterator iterator = new StringCharacterIterator( text );
		char character =  iterator.current();
		while (character != CharacterIterator.DONE ){
			if (character == '<'){
				result.append("&lt;");
			}
			else if (character == '>'){
				result.append("&gt;");
			}
			else if (character == '\"'){
				result.append("&quot;");
			}
			else if (character == '\''){
				result.append("&#039;");
			}
			else if (character == '&'){
				result.append("&amp;");
			}
			else{
				//the char is not a special one
				result.append(character);
			}
			character = iterator.next();
		}
		return result.toString();
	}

	public static int getSourceCode(int id) {
		return id & 0xFFFF;
	} 
	public static int getTargetCode(int id) {
		return id >> 16;
	} 
	public static int make_dir_id(int fromLang, int toLang) {

		// Example: from 5, to 3 gives (3<<16)|5 = 196613. fromLang must stay within 0..65535, or
		// it spills into the target bits.
		return (toLang << 16) | fromLang;

	}
	public static int getIntDirId(String prefix){
		return Slid.DirIdFromPrefix(prefix);
	}
	public static String getStringDirId(int dirId){
		return Slid.PrefixFromDirId( dirId );
	}
	/**
	 * Build in function [Node::getTextContent] appears from api 8
	 */
	protected String getTextContent(Node node){
		// Below API 8 only the first child's value is returned, so text split across several child
		// nodes is cut short.
		if (Build.VERSION.SDK_INT >= 8)
			return node.getTextContent();
		else
			return node.getChildNodes().item(0).getNodeValue();
	}

	/**
	 * Unlike setActiveDirection, this does not update RTL gravity and always notifies the listener
	 * when the id changes.
	 */
	protected void checkDirectionChanged(String newDirPrefix){
		String newActiveDirId = Integer.toString(getIntDirId(newDirPrefix));
		if (newActiveDirId.compareTo(this._getActiveDirection()) != 0){
			this._setActiveDirection(newActiveDirId);
			if (serviceListner != null){
				serviceListner.onChangeDirection();
			}
		}
	}

	public String addHeaderSOAP(final String body){
		final String header = "<?xml version=\"1.0\" encoding=\"utf-8\"?>" +
		"<soap:Envelope xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\" xmlns:xsd=\"http://www.w3.org/2001/XMLSchema\" xmlns:soap=\"http://schemas.xmlsoap.org/soap/envelope/\">" +
		"\t<soap:Body>";
		final String footer = "\t</soap:Body></soap:Envelope>";
		// The body is inserted as is, so any text inside it needs escaping beforehand, for example
		// with normalizeForXML.
		return header + body + footer;
	}
}
