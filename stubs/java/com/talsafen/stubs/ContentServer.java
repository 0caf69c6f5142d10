package com.talsafen.stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javax.imageio.ImageIO;

/**
 * Stand-in for the content download server (language packs, phrase books, OCR data), on
 * 127.0.0.1 only. It serves the folder made by build/make-server-data.sh (target/server-data,
 * from the text sources in stubs/server-data) under http://127.0.0.1:&lt;port&gt;/offlinedict/android
 * (getBaseUrl, the value for the system property talsafen.content.url is getServerUrl):
 *
 *   mobileContent*.xml           the catalogs, with "${base}" replaced by getBaseUrl()
 *   dirs/&lt;code&gt;/config.xml       made from the files of the direction folder (OfflineDirectionConfigHandler):
 *                                files in dicts/ are of Type DICTIONARY, in topics/ TOPIC, others GENERAL
 *   phrasebooks/&lt;src_tgt&gt;/config.xml   the same for a phrase book (PhraseBookConfigHandler; Type pbtext for
 *                                .db files, else pbaudio)
 *   ocr/&lt;lang&gt;/config.xml        the same for OCR data (OcrLanguageDataHandler)
 *   &lt;item&gt;/&lt;Name&gt;.zip            a zip holding the one file Name of that folder (or its subfolders);
 *                                a "Range: bytes=N-" request gets the rest from N
 *   flags/&lt;name&gt;.png             drawn from flags/&lt;name&gt;.txt (one RRGGBB colour per stripe)
 *
 * Sizes in config.xml are those of the files and of the zips served. Anything else is 404.
 * Run by hand: java com.talsafen.stubs.ContentServer [dataDir [port]].
 */
public class ContentServer {

	private static final String ROOT = "/offlinedict/android";

	private final File dataDir;
	private final Map<File, byte[]> zips = new HashMap<File, byte[]>();
	private HttpServer server;

	public ContentServer(File dataDir) {
		this.dataDir = dataDir;
	}

	public static void main(String[] args) throws Exception {
		ContentServer s = new ContentServer(new File(args.length > 0 ? args[0] : "target/server-data"));
		s.start(args.length > 1 ? Integer.parseInt(args[1]) : 0);
		System.out.println(s.getServerUrl());
	}

	/** port 0 takes a free port. */
	public void start(int port) throws IOException {
		server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
		server.createContext(ROOT + "/", new HttpHandler() {
			public void handle(HttpExchange ex) throws IOException {
				try {
					serve(ex, ex.getRequestURI().getPath().substring(ROOT.length() + 1));
				} catch (IOException e) {
					TranslationServiceStub.send(ex, 500, "text/plain", String.valueOf(e).getBytes(StandardCharsets.UTF_8));
				}
			}
		});
		server.start();
	}

	public void stop() {
		if (server != null)
			server.stop(0);
		server = null;
	}

	/** http://127.0.0.1:&lt;port&gt;: the value for talsafen.content.url. */
	public String getServerUrl() {
		return "http://127.0.0.1:" + server.getAddress().getPort();
	}

	/** The address the catalogs give for ${base}. */
	public String getBaseUrl() {
		return getServerUrl() + ROOT;
	}

	private void serve(HttpExchange ex, String rel) throws IOException {
		if (rel.contains("..")) {
			notFound(ex);
			return;
		}
		File f = new File(dataDir, rel);
		if (rel.startsWith("mobileContent") && rel.endsWith(".xml") && f.isFile()) {
			String xml = new String(Files.readAllBytes(f.toPath()), StandardCharsets.UTF_8).replace("${base}", getBaseUrl());
			TranslationServiceStub.send(ex, 200, "text/xml; charset=utf-8", xml.getBytes(StandardCharsets.UTF_8));
		} else if (rel.endsWith("/config.xml") && f.getParentFile().isDirectory()) {
			TranslationServiceStub.send(ex, 200, "text/xml; charset=utf-8", config(f.getParentFile()).getBytes(StandardCharsets.UTF_8));
		} else if (rel.endsWith(".zip") && find(f.getParentFile(), f.getName().substring(0, f.getName().length() - 4)) != null) {
			sendRange(ex, zip(find(f.getParentFile(), f.getName().substring(0, f.getName().length() - 4))));
		} else if (rel.startsWith("flags/") && rel.endsWith(".png") && new File(dataDir, rel.replaceAll("\\.png$", ".txt")).isFile()) {
			TranslationServiceStub.send(ex, 200, "image/png", flag(new File(dataDir, rel.replaceAll("\\.png$", ".txt"))));
		} else {
			notFound(ex);
		}
	}

	private static void notFound(HttpExchange ex) throws IOException {
		TranslationServiceStub.send(ex, 404, "text/plain", "not found".getBytes(StandardCharsets.UTF_8));
	}

	private static void sendRange(HttpExchange ex, byte[] data) throws IOException {
		String range = ex.getRequestHeaders().getFirst("Range");
		if (range != null && range.matches("bytes=\\d+-")) {
			int from = Integer.parseInt(range.substring(6, range.length() - 1));
			if (from < data.length) {
				ex.getResponseHeaders().set("Content-Range", "bytes " + from + "-" + (data.length - 1) + "/" + data.length);
				TranslationServiceStub.send(ex, 206, "application/zip", Arrays.copyOfRange(data, from, data.length));
				return;
			}
		}
		TranslationServiceStub.send(ex, 200, "application/zip", data);
	}

	/** The file called name in dir or in its subfolders, or null. */
	private static File find(File dir, String name) {
		File[] files = dir == null ? null : dir.listFiles();
		if (files == null)
			return null;
		for (File f : files) {
			if (f.isFile() && f.getName().equals(name))
				return f;
			File sub = f.isDirectory() ? find(f, name) : null;
			if (sub != null)
				return sub;
		}
		return null;
	}

	private static void list(File dir, List<File> out) {
		File[] files = dir.listFiles();
		if (files == null)
			return;
		Arrays.sort(files);
		for (File f : files) {
			if (f.isDirectory())
				list(f, out);
			else
				out.add(f);
		}
	}

	/** config.xml of an item folder: root element by kind (the first folder under the data folder). */
	private String config(File item) throws IOException {
		String kind = item.getParentFile().getName();
		StringBuilder sb = new StringBuilder("<?xml version=\"1.0\" encoding=\"utf-8\"?>\n");
		if ("dirs".equals(kind))
			sb.append("<OfflineDirection code=\"").append(item.getName()).append("\">\n");
		else if ("phrasebooks".equals(kind))
			sb.append("<PhraseBook src=\"").append(item.getName().replaceAll("_.*", "")).append("\" tgt=\"").append(item.getName().replaceAll(".*_", "")).append("\">\n");
		else
			sb.append("<ocr>\n");
		List<File> files = new ArrayList<File>();
		list(item, files);
		for (File f : files) {
			sb.append("  <File>");
			if ("dirs".equals(kind)) {
				String parent = f.getParentFile().getName();
				sb.append("<Type>").append("dicts".equals(parent) ? "DICTIONARY" : "topics".equals(parent) ? "TOPIC" : "GENERAL").append("</Type>");
			} else if ("phrasebooks".equals(kind)) {
				sb.append("<Type>").append(f.getName().endsWith(".db") ? "pbtext" : "pbaudio").append("</Type>");
			}
			sb.append("<Name>").append(TranslationServiceStub.escape(f.getName())).append("</Name>");
			sb.append("<Size>").append(f.length()).append("</Size>");
			sb.append("<Zipped>").append(zip(f).length).append("</Zipped>");
			sb.append("</File>\n");
		}
		sb.append("dirs".equals(kind) ? "</OfflineDirection>\n" : "phrasebooks".equals(kind) ? "</PhraseBook>\n" : "</ocr>\n");
		return sb.toString();
	}

	/** A zip holding the one file; made once, so a resumed download gets the same bytes. */
	private synchronized byte[] zip(File f) throws IOException {
		byte[] data = zips.get(f);
		if (data == null) {
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			ZipOutputStream zos = new ZipOutputStream(out);
			ZipEntry e = new ZipEntry(f.getName());
			e.setTime(f.lastModified());
			zos.putNextEntry(e);
			zos.write(TranslationServiceStub.readAll(new FileInputStream(f)));
			zos.closeEntry();
			zos.close();
			data = out.toByteArray();
			zips.put(f, data);
		}
		return data;
	}

	private static byte[] flag(File txt) throws IOException {
		List<Color> stripes = new ArrayList<Color>();
		for (String line : Files.readAllLines(txt.toPath(), StandardCharsets.UTF_8))
			if (line.trim().matches("[0-9A-Fa-f]{6}"))
				stripes.add(new Color(Integer.parseInt(line.trim(), 16)));
		int w = 60, h = 36;
		BufferedImage img = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
		Graphics2D g = img.createGraphics();
		for (int i = 0; i < stripes.size(); i++) {
			g.setColor(stripes.get(i));
			g.fillRect(0, h * i / stripes.size(), w, h * (i + 1) / stripes.size() - h * i / stripes.size());
		}
		g.dispose();
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		ImageIO.write(img, "png", out);
		return out.toByteArray();
	}
}
