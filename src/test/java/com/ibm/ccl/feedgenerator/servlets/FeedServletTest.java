/*
 * Reads the /feed/metadata servlet of the started help server as RSS, Atom and JSON. Checks
 * titles, links, the topic tree, the children cut, keyword hits and an unknown type.
 */
package com.ibm.ccl.feedgenerator.servlets;

import static com.ibm.ccl.feedgenerator.Infocenter.DOCS;
import static com.ibm.ccl.feedgenerator.Infocenter.URL;
import static com.ibm.ccl.feedgenerator.Infocenter.feed;
import static com.ibm.ccl.feedgenerator.Infocenter.get;
import static com.ibm.ccl.feedgenerator.Infocenter.status;
import static com.ibm.ccl.feedgenerator.Infocenter.titles;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.sun.syndication.feed.synd.SyndEntry;
import com.sun.syndication.feed.synd.SyndFeed;

import java.util.Arrays;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;

public class FeedServletTest {
	@Test
	public void rssFeedListsEveryTopicLinkedToItsPage() throws Exception {
		SyndFeed feed = feed("/feed/metadata");
		assertEquals("rss_2.0", feed.getFeedType());
		assertEquals("RSS feed of Help Documentation", feed.getTitle());
		// RSS lists the sample tree flattened, each topic once, with Sprouting after its parent
		// Seeds.
		assertEquals(Arrays.asList("Planting", "Seeds", "Sprouting", "Watering"), titles(feed));
		String link = ((SyndEntry) feed.getEntries().get(2)).getLink();
		// Entry links point at the nftopic form of the page, which must answer 200.
		assertEquals(URL + "/nftopic" + DOCS + "/html/sprouting.html", link);
		assertEquals(200, status(link));
	}

	@Test
	public void atomAndJsonFeedsKeepTheTree() throws Exception {
		SyndFeed atom = feed("/feed/metadata?type=atom_1.0");
		assertEquals("atom_1.0", atom.getFeedType());
		assertEquals("Atom feed of Help Documentation", atom.getTitle());
		assertEquals(4, atom.getEntries().size());

		// JSON keeps the nesting: two top-level items, Seeds as the first child of the first, and
		// Sprouting under Seeds.
		JSONArray items = new JSONObject(get("/feed/metadata?type=json")).getJSONArray("items");
		assertEquals(2, items.length());
		JSONObject seeds = items.getJSONObject(0).getJSONArray("children").getJSONObject(0);
		assertEquals("Seeds", seeds.getString("name"));
		assertEquals("Sprouting", seeds.getJSONArray("children").getJSONObject(0).getString("name"));
	}

	@Test
	public void childrenCutsTheFeedsToTopLevelTopics() throws Exception {
		// children=3 is expected to leave only the two top-level topics, with an empty children
		// list in JSON.
		assertEquals(Arrays.asList("Planting", "Watering"), titles(feed("/feed/metadata?children=3")));
		JSONArray items = new JSONObject(get("/feed/metadata?type=json&children=3")).getJSONArray("items");
		assertEquals(2, items.length());
		assertEquals(0, items.getJSONObject(0).getJSONArray("children").length());
	}

	@Test
	public void keywordGivesTheMatchingTopicsWithTheirHitDescriptions() throws Exception {
		SyndFeed feed = feed("/feed/metadata?keyword=heirloom");
		assertEquals(Arrays.asList("Seeds"), titles(feed));
		// A keyword entry carries text from the hit in its description; a word with no hits gives
		// an empty feed.
		String description = ((SyndEntry) feed.getEntries().get(0)).getDescription().getValue();
		assertTrue(description, description.contains("heirloom varieties"));
		assertEquals(0, feed("/feed/metadata?keyword=xylophone").getEntries().size());
	}

	@Test
	public void hitInNoTocIsAnEntryOfItsOwn() throws Exception {
		// A hit outside every table of contents still becomes an entry, and in JSON it sits in an
		// items array of its own.
		assertEquals(Arrays.asList("Making Compost"), titles(feed("/feed/metadata?keyword=compost")));
		JSONObject hit = new JSONObject(get("/feed/metadata?type=json&keyword=compost")).getJSONArray("items").getJSONObject(0);
		assertEquals("Making Compost", hit.getJSONArray("items").getJSONObject(0).getString("name"));
	}

	@Test
	public void unknownTypeGivesAnEmptyBody() throws Exception {
		// An unknown type gives an empty body instead of an error page.
		assertEquals("", get("/feed/metadata?type=foo"));
	}
}
