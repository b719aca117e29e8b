/*
 * Launches the help server through bin/start once per JVM, in the static initializer that runs
 * when a test first uses this class. It also gives helpers for status codes, bodies and parsed
 * feeds. The port comes from the infocenter.port system property, 8090 by default.
 */
package com.ibm.ccl.feedgenerator;

import com.sun.syndication.feed.synd.SyndEntry;
import com.sun.syndication.feed.synd.SyndFeed;
import com.sun.syndication.io.SyndFeedInput;
import com.sun.syndication.io.XmlReader;

import java.io.File;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

/**
 * The infocenter that the tests run against, started once through bin/start with the sample docs.
 */
public class Infocenter {
	public static final int PORT = Integer.getInteger("infocenter.port", 8090);
	public static final String URL = "http://127.0.0.1:" + PORT + "/help";
	public static final String DOCS = "/com.ibm.ccl.feedgenerator.sample";

	static {
		try {
			ProcessBuilder builder = new ProcessBuilder("bin/start").redirectErrorStream(true)
					.redirectOutput(new File("target/infocenter.log"));
			builder.environment().put("PORT", String.valueOf(PORT));
			Process process = builder.start();
			// Stops the server process when the test JVM exits.
			Runtime.getRuntime().addShutdownHook(new Thread(process::destroy));
			// Polls a sample topic every half second, up to 120 times (about a minute). A server
			// that never answers 200 goes unreported here.
			for (int i = 0; i < 120 && status(URL + "/topic" + DOCS + "/html/planting.html") != 200; i++) {
				Thread.sleep(500);
			}
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
	}

	/**
	 * Any connection failure gives -1, so polling before the server listens keeps looping.
	 */
	public static int status(String url) {
		try {
			return ((HttpURLConnection) new URL(url).openConnection()).getResponseCode();
		} catch (Exception e) {
			return -1;
		}
	}

	/** The body of the answer to URL + path. */
	public static String get(String path) throws Exception {
		try (InputStream in = new URL(URL + path).openStream()) {
			return new String(in.readAllBytes(), StandardCharsets.UTF_8);
		}
	}

	public static SyndFeed feed(String path) throws Exception {
		return new SyndFeedInput().build(new XmlReader(new URL(URL + path)));
	}

	public static List<String> titles(SyndFeed feed) {
		List<String> titles = new ArrayList<String>();
		for (Object entry : feed.getEntries()) {
			titles.add(((SyndEntry) entry).getTitle());
		}
		return titles;
	}
}
