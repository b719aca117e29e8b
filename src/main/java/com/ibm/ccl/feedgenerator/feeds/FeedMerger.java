package com.ibm.ccl.feedgenerator.feeds;

import com.sun.syndication.feed.synd.SyndFeed;

import java.io.InputStream;

/**
 * Merges the entries of several feeds into one feed
 */
public interface FeedMerger
{
	/**
	 * @param feed the feed that receives the merged entries
	 * @param inputs the feeds to merge, as XML
	 * @param queryString the request query
	 * @param mimeType the type of the entries' descriptions
	 * @return the merged feed
	 */
	public SyndFeed merge(SyndFeed feed, InputStream[] inputs, String queryString, String mimeType);
}
