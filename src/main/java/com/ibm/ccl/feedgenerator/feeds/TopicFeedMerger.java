/*
 * Parses each input stream as a syndication feed and copies its entries, in input order, into the
 * given feed. It keeps only the first entry for each link and stops at a count read from the
 * query. Inputs that don't parse are skipped.
 */
package com.ibm.ccl.feedgenerator.feeds;

import com.ibm.ccl.feedgenerator.composite.CompositeServlet;
import com.sun.syndication.feed.synd.SyndEntry;
import com.sun.syndication.feed.synd.SyndFeed;
import com.sun.syndication.io.SyndFeedInput;
import com.sun.syndication.io.XmlReader;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

/**
 * Merges feeds in order, each topic once, up to the count that the query asks for
 */
public class TopicFeedMerger implements FeedMerger
{
	public SyndFeed merge(SyndFeed feed, InputStream[] inputs, String queryString, String mimeType)
	{
		int count = getCount(queryString);
		List entries = new ArrayList();
		Set topics = new HashSet();
		for (int i = 0; i < inputs.length; i++)
		{
			SyndFeed input;
			try
			{
				input = new SyndFeedInput().build(new XmlReader(inputs[i]));
			}
			catch (Exception e)
			{
				// not a feed: skip it
				continue;
			}
			Iterator it = input.getEntries().iterator();
			// Once count entries are held the loop stops, though later inputs are still parsed. A
			// count of zero or less yields no entries.
			while (it.hasNext() && entries.size() < count)
			{
				SyndEntry entry = (SyndEntry) it.next();
				// A link already in the set makes add return false, so a topic from two servers
				// keeps its first entry.
				if (!topics.add(entry.getLink()))
					continue;
				if (entry.getDescription() != null)
					entry.getDescription().setType(mimeType);
				entries.add(entry);
			}
		}
		feed.setEntries(entries);
		return feed;
	}

	/**
	 * Takes the first count=N pair that parses, so count=3 gives 3. A null query, no count or
	 * count=ten gives DEFAULT_COUNT.
	 */
	private static int getCount(String queryString)
	{
		String[] params = queryString == null ? new String[0] : queryString.split("&");
		for (int i = 0; i < params.length; i++)
		{
			if (params[i].startsWith(CompositeServlet.PARAM_COUNT + "="))
			{
				try
				{
					return Integer.parseInt(params[i].substring(CompositeServlet.PARAM_COUNT.length() + 1));
				}
				catch (Exception e) {}
			}
		}
		return CompositeServlet.DEFAULT_COUNT;
	}
}
