/*
 * Queries the Feeds.jsp page of the started help server and parses its answers as feeds. It covers
 * keyword search, subject selection, the count cap, merging of servers given by ics, and error
 * entries. Expected titles follow the sample docs' table of contents.
 */
package com.ibm.ccl.feedgenerator.composite;

import static com.ibm.ccl.feedgenerator.Infocenter.DOCS;
import static com.ibm.ccl.feedgenerator.Infocenter.URL;
import static com.ibm.ccl.feedgenerator.Infocenter.feed;
import static com.ibm.ccl.feedgenerator.Infocenter.titles;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.sun.syndication.feed.synd.SyndEntry;
import com.sun.syndication.feed.synd.SyndFeed;

import com.sun.net.httpserver.HttpServer;

import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.junit.Test;

public class CompositeServletTest {
	private static final String FEEDS = "/feed/Feeds.jsp?";

	@Test
	public void keywordGivesTheMatchingPagesByTitle() throws Exception {
		SyndFeed feed = feed(FEEDS + "keyword=marrows");
		assertEquals("rss_2.0", feed.getFeedType());
		assertEquals(Arrays.asList("Planting Vegetables"), titles(feed));
		assertEquals(URL + "/topic" + DOCS + "/html/planting.html", ((SyndEntry) feed.getEntries().get(0)).getLink());
		// The description reports how many entries were found.
		assertEquals("1 feed entries(s) discovered", feed.getDescription());
		assertEquals("atom_1.0", feed(FEEDS + "keyword=marrows&type=atom_1.0").getFeedType());
	}

	@Test
	public void subjectsGiveOneLevelOrAllWithRecurse() throws Exception {
		// A TOC href gives its top-level topics, and a topic href gives itself plus its direct
		// children, in the order the subjects are listed. With recurse=true the whole tree is
		// walked, so Sprouting Seeds comes before Watering the Garden.
		assertEquals(Arrays.asList("Planting Vegetables", "Watering the Garden", "Choosing Seeds", "Sprouting Seeds"),
				titles(feed(FEEDS + "subjects=" + DOCS + "/toc.xml," + DOCS + "/html/seeds.html")));
		assertEquals(Arrays.asList("Planting Vegetables", "Choosing Seeds"),
				titles(feed(FEEDS + "subjects=" + DOCS + "/html/planting.html")));
		assertEquals(Arrays.asList("Planting Vegetables", "Choosing Seeds", "Sprouting Seeds", "Watering the Garden"),
				titles(feed(FEEDS + "subjects=" + DOCS + "/toc.xml&recurse=true")));
	}

	@Test
	public void keywordAndSubjectsGiveTheTopicsInBoth() throws Exception {
		// Two topics match tomatoes alone; naming a subject keeps only the hit that is among that
		// subject's topics.
		assertEquals(2, feed(FEEDS + "keyword=tomatoes").getEntries().size());
		assertEquals(Arrays.asList("Watering the Garden"),
				titles(feed(FEEDS + "keyword=tomatoes&subjects=" + DOCS + "/html/watering.html")));
	}

	@Test
	public void countLimitsTheEntries() throws Exception {
		// Four topics lie under the TOC recursively, and count=1 cuts them to one.
		assertEquals(1, feed(FEEDS + "subjects=" + DOCS + "/toc.xml&recurse=true&count=1").getEntries().size());
	}

	@Test
	public void otherServersAreMergedWithoutDuplicates() throws Exception {
		List<String> local = titles(feed(FEEDS + "keyword=tomatoes"));
		// Fetching this same server again through ics adds nothing, because the merge drops
		// repeated links.
		assertEquals(local, titles(feed(FEEDS + "keyword=tomatoes&ics=" + URL)));
		// only the other servers' topics: this server fetched as another, and a closed port skipped
		assertEquals(local, titles(feed(FEEDS + "keyword=tomatoes&ics=" + URL + ",http://127.0.0.1:1/help&includeThisIC=false")));
		// With only a closed port to ask and this server left out, the feed comes back empty
		// rather than failing.
		assertEquals(0, feed(FEEDS + "keyword=tomatoes&ics=http://127.0.0.1:1/help&includeThisIC=false").getEntries().size());
	}

	@Test
	public void otherServersGetTheQueryWithoutIcs() throws Exception {
		List<String> queries = Collections.synchronizedList(new ArrayList<String>());
		// Port 0 lets the system pick a free port. The handler records each raw query and answers
		// with an empty body.
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/", exchange -> {
			queries.add(exchange.getRequestURI().getRawQuery());
			exchange.sendResponseHeaders(200, -1);
			exchange.close();
		});
		server.start();
		try {
			// percent-encoded, and in the body of a POST
			String ics = "ics=" + URLEncoder.encode("http://127.0.0.1:" + server.getAddress().getPort(), "UTF-8");
			feed(FEEDS + "keyword=tomatoes&" + ics);
			HttpURLConnection post = (HttpURLConnection) new URL(URL + "/feed/Feeds.jsp").openConnection();
			post.setDoOutput(true);
			post.getOutputStream().write(("keyword=tomatoes&" + ics).getBytes());
			assertEquals(200, post.getResponseCode());
			assertEquals(2, queries.size());
			for (String query : queries)
				assertTrue(query, query.contains("keyword=tomatoes") && !query.contains("ics="));
		} finally {
			server.stop(0);
		}
	}

	@Test
	public void brokenSubjectsGiveEntriesOnlyWithIncludeErrors() throws Exception {
		// The first subject names a page the sample docs lack, and %20 makes the second a path
		// with a space. Neither matches a TOC or topic, so without includeErrors no entry is made.
		String subjects = "subjects=" + DOCS + "/html/nothing.html,/no%20such";
		assertEquals(0, feed(FEEDS + subjects).getEntries().size());
		SyndFeed feed = feed(FEEDS + subjects + "&includeErrors=true");
		assertEquals(2, feed.getEntries().size());
		assertEquals(URL + "/topic" + DOCS + "/html/nothing.html", ((SyndEntry) feed.getEntries().get(0)).getLink());
		SyndEntry unreadable = (SyndEntry) feed.getEntries().get(1);
		// An unreadable page keeps its URL as the title and names the HTTP error in its
		// description.
		assertEquals(URL + "/topic/no such", unreadable.getTitle());
		assertTrue(unreadable.getDescription().getValue(), unreadable.getDescription().getValue().contains("HTTP error 400"));
	}
}
