/*
 * Fetches pages that the help system builds from parameters carried in the page path, and checks
 * their HTML. Each page should have a readFeed.js include, a link whose onclick calls getWebFeed,
 * the title as link text, and an escaped code block of the markup.
 */
package com.ibm.ccl.feedgenerator.composite;

import static com.ibm.ccl.feedgenerator.Infocenter.PORT;
import static com.ibm.ccl.feedgenerator.Infocenter.get;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class ConsumerContentProducerTest {
	private static final String PAGE = "/topic/com.ibm.ccl.feedgenerator/";
	private static final String FEED = "_23http_3A//127.0.0.1_3A" + PORT + "/help/feed/Feeds.jsp_3Fkeyword_3Dtomatoes/topic.html";
	/**
	 * Each test appends the remaining getWebFeed arguments to this shared opening of the call.
	 */
	private static final String CALL = "getWebFeed('http://127.0.0.1:" + PORT + "/help/feed/Feeds.jsp?keyword=tomatoes',";

	@Test
	public void pageLinksTheFeed() throws Exception {
		String page = get(PAGE + "title_3DNews_26count_3D2" + FEED);
		assertTrue(page, page.contains("com.ibm.ccl.feedreader/scripts/readFeed.js"));
		assertTrue(page, page.contains("onclick=\"" + CALL + "this,false,2,false,null,null);\""));
		assertTrue(page, page.matches("(?s).*<a [^>]*onclick[^>]*>\\s*News\\s*</a>.*"));
		assertTrue(page, page.contains("<code style=\"font-size:1.2em;\">&lt;div class=\"webfeed\"&gt;"));
	}

	@Test
	public void expandCallsTheFeedOnLoad() throws Exception {
		// With expand, the call moves to the body's onload and targets the element with id feed
		// instead of the clicked link.
		String page = get(PAGE + "title_3DNews_26count_3D2_26expand_3Dtrue" + FEED);
		String arguments = "document.getElementById('feed'),false,2,false,null,null);\"";
		assertTrue(page, page.contains("<body onload=\"" + CALL + arguments + ">"));
		// the code block shows the body tag too (its feed address encoded twice by this help system)
		assertTrue(page, page.contains("<code style=\"font-size:1.2em;\">&lt;body onload=\"getWebFeed('"));
		assertTrue(page, page.contains(arguments + "&gt;<br />"));
	}

	@Test
	public void pageWithoutTitleSaysTitle() throws Exception {
		// Without a title, the link text defaults to Title.
		assertTrue(page(), page().matches("(?s).*<a [^>]*onclick[^>]*>\\s*Title\\s*</a>.*"));
	}

	@Test
	public void valuesAreEncodedForThePage() throws Exception {
		// Markup in the title is expected escaped as entities, and the apostrophe in the date
		// escaped for the script string. A non-numeric count is expected to become 5.
		String page = get(PAGE + "title_3DPeas_20%3Ci%3Eand%3C/i%3E_20beans_26count_3Dten_26startDate_3DJan_20'26" + FEED);
		assertTrue(page, page.matches("(?s).*<a [^>]*onclick[^>]*>\\s*Peas &lt;i&gt;and&lt;/i&gt; beans\\s*</a>.*"));
		assertTrue(page, page.contains("onclick=\"" + CALL + "this,false,5,false,'Jan \\'26',null);\""));
	}

	@Test
	public void emptyValuesAndDollarPairsAreRead() throws Exception {
		// An empty count also becomes 5, and the $$ in the path is expected back as the underscore
		// of atom_1.0.
		String page = get(PAGE + "count_3D" + FEED.replace("/topic.html", "_26type_3Datom$$1.0/topic.html"));
		assertTrue(page, page.contains("keyword=tomatoes&amp;type=atom_1.0',this,false,5,false,null,null);"));
	}

	private static String page() throws Exception {
		return get(PAGE + "count_3D2" + FEED);
	}
}
