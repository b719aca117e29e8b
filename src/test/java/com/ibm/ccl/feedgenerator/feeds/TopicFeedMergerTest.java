/*
 * Merges small RSS feeds built in memory with TopicFeedMerger. Checks the order, the dropping of
 * repeated links, the count cap, and the skipping of a stream that is no feed.
 */
package com.ibm.ccl.feedgenerator.feeds;

import static org.junit.Assert.assertEquals;

import com.sun.syndication.feed.synd.SyndContentImpl;
import com.sun.syndication.feed.synd.SyndEntry;
import com.sun.syndication.feed.synd.SyndEntryImpl;
import com.sun.syndication.feed.synd.SyndFeed;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;

public class TopicFeedMergerTest {
	@Test
	public void mergesInOrderEachTopicOnceUpToCountSkippingWhatIsNoFeed() {
		InputStream[] inputs = { feed("a", "b"), new ByteArrayInputStream("no feed".getBytes()), feed("b", "c", "d") };
		SyndFeed merged = new TopicFeedMerger().merge(Feed.makeFeed("t", "l", "", "rss_2.0", new ArrayList()),
				inputs, "keyword=x&count=3", "text/plain");
		List<String> links = new ArrayList<String>();
		for (Object entry : merged.getEntries()) {
			links.add(((SyndEntry) entry).getLink());
			assertEquals("text/plain", ((SyndEntry) entry).getDescription().getType());
		}
		// a and b come from the first feed and the text stream is skipped. The repeated b is
		// dropped, c makes three, and d falls past count=3.
		assertEquals(Arrays.asList("http://h/a", "http://h/b", "http://h/c"), links);
	}

	private static InputStream feed(String... topics) {
		List entries = new ArrayList();
		for (String topic : topics) {
			SyndEntry entry = new SyndEntryImpl();
			entry.setLink("http://h/" + topic);
			// Each entry gets a description so that the merged MIME type can be checked.
			entry.setDescription(new SyndContentImpl());
			entry.getDescription().setValue(topic);
			entries.add(entry);
		}
		return Feed.getFeedInputStream(Feed.makeFeed("t", "l", "", "rss_2.0", entries));
	}
}
