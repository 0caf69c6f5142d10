/*
 * Parses an XML translation response into a list of WordInfo records, one per cform element, and
 * keeps the source and target locale ids and a direction id. It then renders that list as an HTML
 * page with speak, share, copy, declination and samples hooks. getHTMLCode reads wordTranslations,
 * mSource and dirId, so parseResult or setWorldTranslations must run first. The public constructor
 * loads a table that maps part-of-speech codes to labels, and the renderer uses it to caption each
 * word. getShortTranslations builds a one-line summary through a temporary instance that has no
 * label table.
 */
package com.talsafen.promtservicelib;

import android.content.res.Resources;
import android.content.res.TypedArray;
import android.text.TextUtils;

import java.io.IOException;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

public class WordTranlationResultParser {
    
  /**
   * Names looked up in the response. Child elements are matched case-insensitively in parseResult,
   * while the getElementsByTagName lookups for the locale and direction ids match case exactly.
   */
  private static final String DIRID_TAG       = "dirid";
  private static final String SOURCELID_TAG   = "sourcelid";
  private static final String TARGETLID_TAG   = "targetlid";
  private static final String SOURCE_TAG      = "source";
  private static final String TRANSLATION_TAG = "translation";
  private static final String TRANSLATIONS_TAG = "translations";
  private static final String TRANSCRIPTION_TAG = "wTranscription";
  private static final String CFORM_TAG = "cform";
  private static final String PTS_PSP_ATTR = "psp";
  private static final String IPSP_ATTR = "ipsp";
  private static final String FORVO_TAG = "prpForvo";
  private static final String FORVO_ATTR = "prInForvo";
  private static final String INFO_VAL_RES_TAG = "infoValue";
  private static final String DICT_RES_TAG = "dictionary";
  private static final String DICT_NAME_RES_TAG = "dictName";
  private static final String TR_RES_TAG = "result";
  
  /**
   * When a translation's dictionary element has this value (ignoring case), no dictionary label is
   * stored for that translation.
   */
  private static final String DICT_GENERAL_ID = "General Dict";
  
  /**
   * Placeholder tokens written into each word's header cell. They are swapped for share or copy
   * HTML once that word's shared text is complete.
   */
  private static final String HTML_LABEL_SHARETEXT = "labelShareText";
  private static final String HTML_LABEL_COPYTEXT = "labelCopyText";
    
  /**
   * Maps a part-of-speech code, as stored by putPS, to its display label. It stays empty when the
   * private constructor is used, so every label then renders as an empty string.
   */
  private HashMap<String, String> partsSpeech;
  private int                     wordLocaleId;
  private int                     wordTranslateLocaleId;
  /**
   * Direction id passed to the declination and samples links. It is set by parseResult or
   * setActiveDirection.
   */
  private int                     dirId;
  /**
   * getHTMLCode calls isEmpty on this, so it must be non-null before rendering.
   */
  String                          mSource;

  /**
   * Null until parseResult or setWorldTranslations runs. Both rendering methods iterate it.
   */
  private ArrayList<WordInfo>     wordTranslations;
  Resources                       mRes;
  
  /**
   * Used only by getShortTranslations, which needs no part-of-speech labels.
   */
  private WordTranlationResultParser(Resources res) {
    mRes = res;
    partsSpeech   = new HashMap<String, String>();
  }

  /**
   * Each typed-array entry is the id of a string array whose item 0 is the code and item 1 the
   * label. An entry {"1", "label"} becomes put("1", "label"), and entries with id 0 are skipped.
   * Any RuntimeException ends loading quietly and keeps the pairs already added.
   */
  public WordTranlationResultParser(Resources res, int resid) {
    try {
      mRes = res;
      partsSpeech   = new HashMap<String, String>();
      TypedArray table = res.obtainTypedArray(resid);
      for (int i=0; i<table.length(); i++) {
        int arrId = table.getResourceId(i, 0);
        if (arrId>0) {
          String item[] = res.getStringArray(arrId);
          partsSpeech.put(item[0], item[1]);
        }
      }
      
      table.recycle();
      
    } catch (RuntimeException e) {
    }

  }
  
   /**
   * Creates short version of translations
   * for show in line after input word
   * @return string with up to two translations of each word
   */
  public static String getShortTranslations(Resources res, String response) {
    // The return value is ignored. On any failure wordTranslations is still the empty list created
    // at the start of parseResult, so the summary is simply empty.
    WordTranlationResultParser tmpParser = new WordTranlationResultParser(res);
    tmpParser.parseResult("", response, "");
    
    // Collect translations of parsed words
    StringBuffer result = new StringBuffer();
    Iterator<WordInfo> it = tmpParser.wordTranslations.iterator();
    
    // Set once any word has more than two translations. For words [a, b, c] and [d] the buffer
    // becomes "a; b; d; " and then gets " ..." appended.
    boolean bNeedDivider = false;
    while (it.hasNext()) {
      WordInfo wi = it.next();
      int i = 0;
      for (String s : wi.getTranslations()) {
        if (i>=2) {
          bNeedDivider = true;
          break;
        }
        
        result.append(s);
        result.append("; ");
        
        i++;
      }
    }

    // With no truncation, the trailing "; " is cut, so "a; b; " becomes "a; b". The length check
    // keeps an empty buffer from reaching substring.
    if (bNeedDivider)
      result.append(" ...");
    else if (result.length() >= 2) {
      // Remove final separator
      result = new StringBuffer(result.substring(0,result.length()-2)); 
    }
          
    return result.toString();
  }
  
  /**
   * Installs a ready list and source text so getHTMLCode can render without parsing. The list
   * reference is stored, not copied.
   */
  public void setWorldTranslations(String source, ArrayList<WordInfo> wordTranslations) {
	  mSource = source;
	  this.wordTranslations = wordTranslations;
  }
  
  public void setActiveDirection(int srcLid, int trgLid){
    // Changes only the direction. wordLocaleId and wordTranslateLocaleId keep their values.
    dirId = Slid.MakeDirId(Slid.FromId(srcLid), Slid.FromId(trgLid));
  }

  /**
   * Returns false on a parser setup, XML or IO error, or on any other RuntimeException, including
   * non-numeric locale ids. Fields assigned before the failure keep their new values.
   */
  public boolean parseResult(String source, String response, String sourceLidOut) {
    try {
      mSource = source;
      // Reset before parsing, so a failed parse leaves an empty list rather than the previous
      // words.
      wordTranslations = new ArrayList<WordInfo>();

      DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
      factory.setNamespaceAware(true);
      DocumentBuilder builder = factory.newDocumentBuilder();
      Document document = builder.parse(new InputSource(new StringReader(response)));

      String sourceLid;
      try {
        // Only the first sourcelid element is read, using its first child's text. If the element
        // is missing, item(0) is null, the resulting exception is caught, and the fallback
        // applies.
        Node rootElement = document.getElementsByTagName(SOURCELID_TAG).item(0);
        sourceLid = removeEscSymbols(rootElement.getChildNodes().item(0).getNodeValue()).trim();
      }
      catch (java.lang.RuntimeException e) {
        sourceLid = sourceLidOut;
      }

      String targetLid;
      
      try {
        Node rootElement = document.getElementsByTagName(TARGETLID_TAG).item(0);
        targetLid = removeEscSymbols(rootElement.getChildNodes().item(0).getNodeValue()).trim();
      }
      catch (java.lang.RuntimeException e) {
        // The target id falls back to the same sourceLidOut value as the source id.
        targetLid = sourceLidOut;
      }

      String dirId = "";      
      try {
        Node rootElement = document.getElementsByTagName(DIRID_TAG).item(0);
        dirId = removeEscSymbols(rootElement.getChildNodes().item(0).getNodeValue()).trim();
      }
      catch (java.lang.RuntimeException e) {
        // No direction in the response: it is built from the locale ids below
      }

      // Both ids must be numeric strings. Otherwise the NumberFormatException reaches the outer
      // handler and the method returns false before any words are read.
      this.wordLocaleId = Integer.parseInt(sourceLid);
      this.wordTranslateLocaleId = Integer.parseInt(targetLid);
      // A dirid in the response takes precedence over the direction built from the two locale ids.
      if (!dirId.isEmpty()) {
        this.dirId = Integer.parseInt(dirId);
      }
      else {
        this.dirId = Slid.MakeDirId(Slid.FromId(wordLocaleId), Slid.FromId(wordTranslateLocaleId));
      }

      // Parse words
      NodeList cformList = document.getElementsByTagName(CFORM_TAG);
      // One WordInfo is added per cform element, even one with no recognised children.
      for (int index = 0; index < cformList.getLength(); index++) {
        Node cformItem = cformList.item(index);

        WordInfo wordInfo = new WordInfo();

        try {
          NamedNodeMap cformAtributesList = cformItem.getAttributes();
          // The ipsp attribute sets the part of speech first. A psp child element met later calls
          // putPS again.
          wordInfo.putPS(cformAtributesList.getNamedItem(IPSP_ATTR).getNodeValue().trim());
        } catch (RuntimeException e) {
          // Part of speech attribute is optional
        }

        // Parse "cform" children
        Node child = cformItem.getFirstChild();
        // Walks direct children in document order. Whitespace text nodes match no branch and are
        // passed over.
        while (child != null) {
          try {
            if (child.getNodeName().equalsIgnoreCase(SOURCE_TAG)) {
              String wordStr = getTextContent(child);

              // Both locale ids are stored as the trimmed strings read above, not as the parsed
              // ints.
              wordInfo.putWordLocale(sourceLid);
              wordInfo.putWordTranslateLocale(targetLid);
              wordInfo.putWord(removeEscSymbols(wordStr));
            }
            else if (child.getNodeName().equalsIgnoreCase(PTS_PSP_ATTR)) {
              try {
                wordInfo.putPS(child.getChildNodes().item(0).getNodeValue().trim());
              } catch (RuntimeException e) {}
            }
            else if (child.getNodeName().equalsIgnoreCase(TRANSLATIONS_TAG)) {
              // Parse list of translations words
              Node item = child.getFirstChild(); 
              while (item != null) {
                try {
                  if (item.getNodeName().equalsIgnoreCase(TRANSLATION_TAG)) {
                    // Parse translation word
                    Node element = item.getFirstChild();
                    String trWord = "";
                    String dictName = "";
                    while (element != null) {
                      try {
                        if (element.getNodeName().equalsIgnoreCase(TR_RES_TAG)) {
                          String str = getTextContent(element);
                          trWord = str;
                          wordInfo.putTranslation(removeEscSymbols(trWord));
                        }
                        else if (element.getNodeName().equalsIgnoreCase(DICT_RES_TAG)){
                          String str = removeEscSymbols(getTextContent(element));
                          dictName = str;
                        }
                        else if (element.getNodeName().equalsIgnoreCase(DICT_NAME_RES_TAG)){
                          if(!dictName.equalsIgnoreCase(DICT_GENERAL_ID)){
                            String str = getTextContent(element);
                            wordInfo.putTrWordDict(removeEscSymbols(trWord), removeEscSymbols(str));  
                          }
                        }
                        else if (element.getNodeName().equalsIgnoreCase(INFO_VAL_RES_TAG)){
                          String str = getTextContent(element);
                          wordInfo.putTrWordGender(removeEscSymbols(trWord), removeEscSymbols(str));
                        }
                        
                        element = element.getNextSibling();
                      } catch (IndexOutOfBoundsException e) {
                        element = null;
                      }
                    }
                  }
                  item = item.getNextSibling();
                } catch (IndexOutOfBoundsException e) {
                  item = null;
                }
              }
            }
            else if (child.getNodeName().equalsIgnoreCase(TRANSCRIPTION_TAG)) {
              try {
                String transcription = child.getChildNodes().item(0).getNodeValue();
                // Keeps only the bracketed part, so " [abc] rest" becomes "[abc]". With no '[' the
                // start index is -1, substring throws, and the exception is caught with nothing
                // stored. With '[' first and no ']' the range is (0,0), which stores an empty
                // string.
                transcription = transcription.substring(transcription.indexOf('['), transcription.indexOf(']') + 1);
                if (wordInfo != null) {
                  wordInfo.putTranscription(transcription);
                }
              } catch (IndexOutOfBoundsException e) {}
            }
            else if (child.getNodeName().equalsIgnoreCase(FORVO_TAG)) {
              try {
                String forvo = child.getAttributes().getNamedItem(FORVO_ATTR).getNodeValue();
                // Any attribute value that contains "true" sets the flag, and any other value
                // leaves it unchanged.
                if(wordInfo != null && forvo.contains("true")) {
                  wordInfo.putForvo(true);
                }
              } catch (RuntimeException e) {}
            }
            else if (child.getNodeName().equalsIgnoreCase(INFO_VAL_RES_TAG)) {
              try {
                String str = child.getChildNodes().item(0).getNodeValue();
                // Source-word info, which getHTMLCode shows next to the word in the gender style.
                wordInfo.putSrcInfo(removeEscSymbols(str));
              }catch(IndexOutOfBoundsException e) {}
            }

            child = child.getNextSibling();
          }
          catch (IndexOutOfBoundsException ex) {
            child = null;
          }
        }

        wordTranslations.add(wordInfo);
      }
    }
    catch (ParserConfigurationException e) {
      return false;
    }
    catch (SAXException e) {
      return false;
    }
    catch (IOException e) {
      return false;
    }
    catch(RuntimeException e) {
      return false;
    }

    return true;
  }
  
  /**
   * Code "3" selects the second declination label, and every other code selects the first.
   */
  private String getDeclinationType(String ps) {
    String str = "";
    if (ps.equals("3")) {
      str = mRes.getString(R.string.online_ref_decl_type_2);
    }
    else {
      str = mRes.getString(R.string.online_ref_decl_type_1);
    }
    return str;
  }
  
  /**
   * When the feature flag is off, always false. Codes 101, 3, 118, 1, 107 and 2 qualify for any
   * language. Code 100 qualifies only for German source, and code 4 for German or Russian source,
   * with the language taken from dirId.
   */
  private boolean isNeedDeclination(String ps) {
    // check that the feature is enabled
    if (PMTActivityHelper.SHOW_ONLINE_DECLINATION) {
      // check conditions for enabling of show declination
      switch (ps) {
        case "101":
        case "3":
        case "118":
        case "1":
        case "107":
        case "2":
          return true;
      }
  
      if (Slid.German == Slid.GetSource(Slid.PrefixFromDirId(this.dirId)) && (ps.equals("100"))) {
        return true;
      }
      else if ((Slid.German == Slid.GetSource(Slid.PrefixFromDirId(this.dirId)) || Slid.Russian == Slid.GetSource(Slid.PrefixFromDirId(this.dirId)))
          && (ps.equals("4"))) {
        return true;
      }
    }
    return false;
  }

  /**
   * Depends on no parsed state. Each row's click calls showPhraseBookItem with id, source and
   * target, and the page script forwards that to jsObj when it is not null.
   */
  public String HtmlFormat(ArrayList<PhraseBookItem> items) {
    StringBuffer text = new StringBuffer();

    text.append("<font color = \"#357EC7\"><b>" + mRes.getString(R.string.phrase_book_title) + "</b></font>");
    text.append("<table " + "width=\"100%\">");
    for (PhraseBookItem item : items) {
      String jsCallback = "showPhraseBookItem('" + item.getId() + "','" + item.getLang().getSource() + "','" +item.getLang().getTarget() + "')";
      text.append("<tr><th colspan=\"2\"><hr size=1 color=\"#C0C0C0\"/></th></tr><tr onClick=\"" + jsCallback + "\"><td>" + item.getPhrase() + "<br><i style=\"font-size:85%\">" + item.getTranslation() + "</i></td><td style=\"padding: 0px 5px;\" align=\"right\">&gt;</td></tr>");
    }
    text.append("</table>");
    text.append("<script type=\"text/javascript\">function showPhraseBookItem(id, source, target) { if(null != jsObj) {jsObj.showPhraseBookItem(id, source, target);}}</script>");
    return text.toString();
  }

  /**
   * Expects wordTranslations and mSource to be set. warningText, footerText and headerColor are
   * inserted into the markup as given, with headerColor used in both the CSS and inline styles.
   */
  public String getHTMLCode(String warningText, String footerText, boolean bIsNeedToCheckTTS, String headerColor, boolean showLine) {
    StringBuffer result = new StringBuffer("<?xml version=\"1.0\" encoding=\"UTF-8\"?>");
    result.append("<html>");
    result.append("<head>");
    result.append("<title>Translate</title>");
    result.append("<style type=\"text/css\">" +
                  "@font-face {font-family: MyCustomFont;src: url(\"fonts/lsansuni.ttf\")}" +
                  ".trns{font-family: MyCustomFont;vertical-align:middle;display:inline-block;color: #999999;}" +
                  ".wordGender{color: #0000FF;font-style: italic;font-size: 80%}" +
                  ".wordDict{color: #357EC7;font-style: italic;font-size: 80%}" + 
                  ".headerText{color: " + headerColor + ";font-size: 75%}" +
                  "</style>");
    result.append("</head>");
    result.append("<body>");    
    
    if (warningText != null) {
      result.append("<span class=\"headerText\">" + warningText + "</span>");
    }
    
    result.append("<table border=\"0\" width=\"100%\">");
    
    // Format parsed words
    boolean first = true;
    for (WordInfo wi : wordTranslations) {
      // getTranscription must return a non-null string here. An empty one suppresses the
      // transcription row, including the source speak link.
      boolean emptyTrcription = wi.getTranscription().equalsIgnoreCase("");
     
      // Unknown codes get an empty label, so the row still renders.
      String str = partsSpeech.get(wi.getPS());
      if (str == null) {
        str = "";
      }
      
      if (first) {
        first = false;
      } else {
        // The separator row goes between words, never before the first one.
        result.append("<tr><td colspan=\"2\">" + "<hr>" + "</td></tr>");  
      }
      
      String sharedText = "";
             
      result.append("<tr><td>");
      
      result.append("<b>" + escapeHtml(wi.getWord()) + "</b>"+ "   "); 
      
      String gender = wi.getSrcInfo();
      if (gender != null && gender.length() > 0) {
        result.append("&nbsp;<span class=\"wordGender\">").append(escapeHtml(gender)).append("</span>");
      }
      
      result.append("&#44; " + "<span style=\"color:" + headerColor + ";font-size:80%;\"><i>" + str + "</i></span>");
      // sharedText collects the plain text of word, label, transcription and translations. Its
      // "\\n" is a backslash followed by n, not a real newline.
      sharedText = sharedText.concat(wi.getWord() + ", " + str + "\\n");
        
      result.append("</td>");
      
      result.append("<td align=\"right\">");
      // prepare place holders
      if (PMTActivityHelper.SHARETEXT_ENABLE) {
        result.append(HTML_LABEL_SHARETEXT);
      }
      if (PMTActivityHelper.CLIPBOARD_ENABLE) {
        result.append(HTML_LABEL_COPYTEXT);
      }
      // The word is passed both as the word and as the cform argument of the declination link.
      if (isNeedDeclination(wi.getPS())) {
          // add declination link
          result.append(PromtJavaScript.getDeclinationHTML(getDeclinationType(wi.getPS()), wi.getWord(), dirId, wi.getWord(), wi.getPS(), mRes.getString(R.string.id_loc)));
      }
      result.append("</td></tr>");
      if (!emptyTrcription) {
        result.append("<tr>" + "<td colspan=\"2\">");
        
        sharedText = sharedText.concat("\\n" + wi.getTranscription() + "\\n");
        
        boolean canSpeakSource = true;
        // If need to check TTS availability for current language
        if (bIsNeedToCheckTTS) {
          // When bIsNeedToCheckTTS is false, speak links are always emitted.
          canSpeakSource = TTSEngine.isLangAvailable(wi.getWordLocale());
        }
        
        // Create ref for speak source word
        if (canSpeakSource) {
          result.append(PromtJavaScript.getSpeakTextHTML(wi.getWord(), wi.getWordLocale(), true, true));
        }
        
        result.append("<span " + "class=\"trns\">" +
                      wi.getTranscription() + "</span></td></tr>");
      }
      result.append("<tr><td style=\"padding-left:20px;\" colspan=\"2\">");
      for (String translWord : wi.getTranslations()) {
        
        boolean canSpeakTrn = true;
        // If need to check TTS availability for current language
        if (bIsNeedToCheckTTS) {
          // Checked again for every translation, although the locale is the same for the whole
          // word.
          canSpeakTrn = TTSEngine.isLangAvailable(wi.getWordTranslateLocale());
        }
        
        // Create ref for speak word translations
        if (canSpeakTrn) {
          result.append(PromtJavaScript.getSpeakTextHTML(translWord, wi.getWordTranslateLocale(), true, true));
        }
        
        result.append(escapeHtml(translWord));
        sharedText = sharedText.concat("\\n" + translWord);
        
        // Gender and dictionary labels are looked up by translation text, matching the trWord keys
        // that parseResult stored them under.
        String trWGen = wi.getTrWordGender(translWord);
        if(trWGen != null && trWGen.length() > 0){
          result.append("&nbsp;<span class=\"wordGender\">").append(escapeHtml(trWGen)).append("</span>");
        }
        String trWDict = wi.getTrWordDict(translWord);
        if (trWDict != null && trWDict.length() > 0) {
          result.append("<span class=\"wordDict\"> (").append(escapeHtml(trWDict)).append(")</span>");
        }
        result.append("<br>");
      }
      // Replace names of these actions with using html code (links and script for JS functionality)
      result.replace(0, result.length(), result.toString().replace(HTML_LABEL_SHARETEXT, PromtJavaScript.getShareTextHTML(sharedText)));
      result.replace(0, result.length(), result.toString().replace(HTML_LABEL_COPYTEXT, PromtJavaScript.getCopyClipboardHTML(sharedText)));
          
      result.append("</td></tr>");
    }
    result.append("</table>");
    
    // The samples block and trailing rule appear only for a non-empty source text, so a result
    // built from getShortTranslations-style empty input has neither.
    if (!mSource.isEmpty()) {
      if (PMTActivityHelper.SHOW_ONLINE_SAMPLES) {
        result.append("<hr>");
        result.append("<table style=\"margin-top:20px\">");
        result.append("<tr><td>" + PromtJavaScript.getSamplesHTML(mRes.getString(R.string.online_ref_title), mRes.getString(R.string.online_ref_subtitle), mSource, dirId, mRes.getString(R.string.id_loc)) + "</td></tr>");
        result.append("</table>");
  
      }
      // With a footer the rule comes from the footer branch below, so at most one rule is added
      // here.
      if (footerText == null && showLine) {
        result.append("<hr>");
      }
    }
    
    if (footerText != null) {
      result.append("<hr>" + footerText);
    }
    
    // Script helpers are defined only for enabled features, while speakText and speakForvo are
    // always defined.
    result.append("<script type=\"text/javascript\">");
    if (PMTActivityHelper.SHARETEXT_ENABLE) {
      result.append(PromtJavaScript.getHTMLFunction("shareText(text)"));
    }
    if (PMTActivityHelper.CLIPBOARD_ENABLE) {
      result.append(PromtJavaScript.getHTMLFunction("copyTextToClipboard(text)"));
    }
    if (PMTActivityHelper.SHOW_ONLINE_DECLINATION) {
      result.append(PromtJavaScript.getHTMLFunction("showDeclination(word, dirid, cform, psp, loc)"));
    }
    if (PMTActivityHelper.SHOW_ONLINE_SAMPLES) {
      result.append(PromtJavaScript.getHTMLFunction("showSamples(word, dirid, loc)"));
    }
    result.append(PromtJavaScript.getHTMLFunction("speakText(text, lang)"));
    result.append(PromtJavaScript.getHTMLFunction("speakForvo(text, locale)"));
    result.append("</script>");
    result.append("</body>");
    result.append("</html>");
    return result.toString();   
  }
  
  public ArrayList<WordInfo> getWordsInfo() {
    return wordTranslations;
  }
  
  public int getWordLocale() {
    return wordLocaleId;
  }
  
  public int getWordTranslateLocale() {
    return wordTranslateLocaleId;
  }

  /**
   * Concatenates descendant text depth-first, re-emitting entity references as "&name;" instead of
   * expanding them. CDATA sections, comments and processing instructions have no children and add
   * nothing.
   */
  static void getTextContent(Node n, StringBuffer buf) {
    short t = n.getNodeType();
    switch (t) {
      case Node.TEXT_NODE:
        buf.append(n.getNodeValue());
        break;
      case Node.ENTITY_REFERENCE_NODE:
        buf.append('&');
        buf.append(n.getNodeName());
        buf.append(';');
        break;
      default:
        for (Node child = n.getFirstChild();child != null;child = child.getNextSibling()) {
          getTextContent(child, buf);
        }
        break;
    }
  }

  public static String getTextContent(Node n) {
    StringBuffer buf = new StringBuffer();
    getTextContent(n, buf);
    return buf.toString();
  }

  /**
   * Null passes through unchanged. Otherwise TextUtils.htmlEncode escapes markup characters and
   * quotes.
   */
  private static String escapeHtml(String s) {
    return s == null ? null : TextUtils.htmlEncode(s);
  }

  /**
   * Strips every newline and both marker strings, so "_cdata_tag_starts_abc_cdata_tag_ends_"
   * becomes "abc". A null argument throws, and parseResult's handlers catch it.
   */
  private String removeEscSymbols(String str) {
      str = str.replace("\n","");
      str = str.replace("_cdata_tag_starts_","");
      str = str.replace("_cdata_tag_ends_","");
      return str;
  }
}
