/*
 * Parses a small XML document that lists offline dictionaries, each with a base URL and a
 * major.minor version, and picks entries either by exact version or as the newest within a major
 * version. The constructors create the list and run the inner pull parser. That parser walks the
 * root element, builds one OfflineDictionaryInfo per OfflineDictionary element, and skips any
 * other element along with its subtree. The raw text is kept in xml, and Download fetches the
 * document over HTTP and parses it from the response stream.
 */
package com.talsafen.promtservicelib;

import android.util.Xml;

import java.io.BufferedInputStream;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class MobileContent2 {
    /**
     * Version read from text that starts with digits, a dot and digits; anything after the minor
     * number stays in string but is ignored when comparing, so "2.5" and "2.5.9" compare as equal.
     */
    public static class Version {
        public String string;
        public int major = 0;

        public int minor = 0;

        /**
         * Throws for text that does not start with major.minor, such as an empty Version element
         * (readText gives "") or "v2.1"; numbers too large for int make valueOf throw
         * NumberFormatException.
         */
        public Version(String version) throws Exception {
            string = version;
            Matcher m = Pattern.compile("(\\d+)\\.(\\d+).*").matcher(string);

            if (!m.matches()) {
                throw new Exception("Invalid file format");
            }

            major = Integer.valueOf(m.group(1));
            minor = Integer.valueOf(m.group(2));
        }

        /**
         * Compares major first, then minor, as integers: 3.0 beats 2.9, and 2.10 beats 2.9. Equal
         * versions give false.
         */
        public boolean isGreaterThen(Version anotherVersion) {
            if (this.major > anotherVersion.major) {
                return true;
            }

            if (this.major < anotherVersion.major) {
                return false;
            }

            return this.minor > anotherVersion.minor;
        }

    }

    private class MobileContentXMLParser {
        /**
         * Copies the whole stream into memory and stores it in xml before parsing; toString and
         * getBytes both use the platform default charset, and the null encoding lets the parser
         * detect it.
         */
        public void parse(InputStream in) throws Exception {
            ByteArrayOutputStream byteStream = new ByteArrayOutputStream();
            PMTUtils.copyStream(in, byteStream);
            xml = byteStream.toString();
            XmlPullParser parser = Xml.newPullParser();
            parser.setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES, false);
            parser.setInput(new ByteArrayInputStream(xml.getBytes()), null);
            // Moves to the root start tag past the prolog and whitespace, so readData's require
            // can check that the root is MobileContent.
            parser.nextTag();
            readData(parser);
        }

        public void parse(String content) throws Exception {
            xml = content;
            XmlPullParser parser = Xml.newPullParser();
            parser.setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES, false);
            parser.setInput(new ByteArrayInputStream(xml.getBytes()), null);
            parser.nextTag();
            readData(parser);
        }

        /**
         * Loops over the root's children until an END_TAG; because skip and the readers consume
         * each child completely, that END_TAG is the root's own.
         */
        private void readData(XmlPullParser parser) throws Exception {
            parser.require(XmlPullParser.START_TAG, null, TAG_ROOT);

            while (parser.next() != XmlPullParser.END_TAG) {
                if (parser.getEventType() != XmlPullParser.START_TAG) {
                    continue;
                }

                String name = parser.getName();

                if (name.equals(TAG_OFFLINE_DICTIONARY)) {
                    readOfflineDictionary(parser);
                } else {
                    skip(parser);
                }
            }
        }

        /**
         * Fills one entry from its BaseURL and Version children. Either child may be missing,
         * leaving url or version null, and the entry is still added. A bad version string throws
         * and aborts the whole parse.
         */
        private void readOfflineDictionary(XmlPullParser parser) throws Exception {
            parser.require(XmlPullParser.START_TAG, null, TAG_OFFLINE_DICTIONARY);
            OfflineDictionaryInfo offlineDictionary = new OfflineDictionaryInfo();

            while (parser.next() != XmlPullParser.END_TAG) {
                if (parser.getEventType() != XmlPullParser.START_TAG) {
                    continue;
                }

                String name = parser.getName();

                if (name.equals(TAG_BASE_URL)) {
                    offlineDictionary.url = readText(parser);
                } else if (name.equals(TAG_VERSION)) {
                    offlineDictionary.version = new Version(readText(parser));
                } else {
                    skip(parser);
                }
            }

            offlineDictionaryInfos.add(offlineDictionary);
        }

        /**
         * Consumes the current element and its contents by counting depth from 1 at its start tag.
         * For example, <a><b/></a> goes to 2 at b, 1 at /b and 0 at /a, leaving the parser on the
         * element's end tag.
         */
        private void skip(XmlPullParser parser) throws IOException, XmlPullParserException {
            if (parser.getEventType() != XmlPullParser.START_TAG) {
                throw new IllegalStateException();
            }

            int depth = 1;

            while (depth != 0) {
                switch (parser.next()) {
                    case XmlPullParser.END_TAG:
                        depth--;
                        break;
                    case XmlPullParser.START_TAG:
                        depth++;
                        break;
                }
            }
        }

        /**
         * Returns the trimmed text of a text-only element and moves to its end tag. For an empty
         * element, next() is already the end tag, so "" is returned with the parser positioned
         * there.
         */
        private String readText(XmlPullParser parser) throws IOException,
                XmlPullParserException {
            String result = "";

            if (parser.next() == XmlPullParser.TEXT) {
                result = trimSpaces(parser.getText());
                parser.nextTag();
            }

            return result;
        }

        private String trimSpaces(String str) {
            int startIdx = -1;
            int stopIdx = -1;

            for (int i = 0; i < str.length(); i++) {
                if (!(Character.isSpaceChar(str.charAt(i)) || Character.isWhitespace(str.charAt(i)))) {
                    // stopIdx is one past the last non-blank character seen so far; startIdx is
                    // fixed at the first.
                    stopIdx = i + 1;

                    if (startIdx == -1)
                        startIdx = i;
                }
            }

            return startIdx != -1 ? str.substring(startIdx, stopIdx) : "";
        }
    }


    public static class OfflineDictionaryInfo {
        public Version version;
        public String url;
    }

    /**
     * Returns the field itself, so callers share and can modify the parsed list.
     */
    public ArrayList<OfflineDictionaryInfo> listOfflineDictionaryInfo() {
        return offlineDictionaryInfos;
    }

    /**
     * Exact text match on the version as written in the XML, so "1.2" does not find "1.2.0";
     * entries without a version are skipped, and null means no match.
     */
    public OfflineDictionaryInfo find(String version) {
        for (OfflineDictionaryInfo offlineDictionaryInfo : offlineDictionaryInfos) {
            if (offlineDictionaryInfo.version != null && offlineDictionaryInfo.version.string.equals(version)) {
                return offlineDictionaryInfo;
            }
        }

        return null;
    }

    /**
     * Among entries whose major is at most majorVersion, keeps the highest by isGreaterThen; on a
     * tie the earlier entry wins because the comparison is strict. For example, with 1.4, 2.1 and
     * 3.0 and majorVersion 2, the result is 2.1; if nothing qualifies, the result is null.
     */
    public OfflineDictionaryInfo getNewest(int majorVersion) {
        OfflineDictionaryInfo newestDictinaryInfo = null;

        for (OfflineDictionaryInfo offlineDictionaryInfo : offlineDictionaryInfos) {
            if (offlineDictionaryInfo.version != null && offlineDictionaryInfo.version.major <= majorVersion) {
                if (newestDictinaryInfo == null) {
                    newestDictinaryInfo = offlineDictionaryInfo;
                } else if (offlineDictionaryInfo.version.isGreaterThen(newestDictinaryInfo.version)) {
                    newestDictinaryInfo = offlineDictionaryInfo;
                }
            }
        }

        return newestDictinaryInfo;
    }

    public ArrayList<OfflineDictionaryInfo> offlineDictionaryInfos;
    private static final String TAG_ROOT = "MobileContent";
    private static final String TAG_OFFLINE_DICTIONARY = "OfflineDictionary";
    private static final String TAG_BASE_URL = "BaseURL";
    private static final String TAG_VERSION = "Version";
    public String xml;

    /**
     * Read and parse exceptions pass through unchanged, unlike in the String constructor.
     */
    public MobileContent2(InputStream in) throws Exception {
        offlineDictionaryInfos = new ArrayList<OfflineDictionaryInfo>();
        MobileContentXMLParser parser = new MobileContentXMLParser();
        parser.parse(in);
    }

    /**
     * Any parse error, including a bad version, is replaced by a generic message, and the cause is
     * not kept.
     */
    public MobileContent2(String content) throws Exception {
        try {
            offlineDictionaryInfos = new ArrayList<OfflineDictionaryInfo>();
            MobileContentXMLParser parser = new MobileContentXMLParser();
            parser.parse(content);
        } catch (Exception ex) {
            throw new Exception("Invalid XML file.");
        }
    }

    /**
     * Uses 10-second connect and read timeouts and asks the server to close the connection. The
     * body is parsed fully before finally closes the stream and disconnects; network failures and
     * HTTP error statuses surface as exceptions from getInputStream.
     */
    public static MobileContent2 Download(URL url) throws Exception {
        InputStream in = null;
        HttpURLConnection urlConnection = null;

        try {
            urlConnection = (HttpURLConnection) url.openConnection();
            urlConnection.setConnectTimeout(10000);
            urlConnection.setReadTimeout(10000);
            urlConnection.setRequestProperty("Connection", "close");
            in = new BufferedInputStream(urlConnection.getInputStream());
            return new MobileContent2(in);
        } finally {
            if (in != null) {
                in.close();
            }

            if (urlConnection != null) {
                urlConnection.disconnect();
            }
        }
    }


}
