package com.ibm.ccl.feedgenerator.feeds;

import com.sun.syndication.feed.synd.SyndContent;
import com.sun.syndication.feed.synd.SyndContentImpl;
import com.sun.syndication.feed.synd.SyndEntry;
import com.sun.syndication.feed.synd.SyndEntryImpl;
import com.sun.syndication.feed.synd.SyndFeed;
import com.sun.syndication.feed.synd.SyndFeedImpl;
import com.sun.syndication.io.SyndFeedOutput;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Makes feeds, and feed entries of topic pages
 */
public class Feed
{
	private static final Pattern TITLE = Pattern.compile("<title[^>]*>(.*?)</title>", Pattern.CASE_INSENSITIVE | Pattern.DOTALL);

	/**
	 * Make a feed of the given type
	 */
	public static SyndFeed makeFeed(String title, String link, String description, String type, List entries)
	{
		SyndFeed feed = new SyndFeedImpl();
		feed.setFeedType(type);
		feed.setTitle(title);
		feed.setLink(link);
		feed.setDescription(description);
		feed.setEntries(entries);
		return feed;
	}

	/**
	 * Make an entry for the topic page at url, titled with the page's title
	 * @param url
	 * @param allowErrors whether a page that can't be read gives an entry that names the error
	 * @return the entry, or null for a page that can't be read without allowErrors
	 */
	public static SyndEntry makeEntry(String url, boolean allowErrors)
	{
		SyndEntry entry = new SyndEntryImpl();
		entry.setLink(url);
		try
		{
			HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
			if (connection.getResponseCode() >= 400)
				throw new IOException("HTTP error " + connection.getResponseCode());
			String page = new String(connection.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
			Matcher title = TITLE.matcher(page);
			entry.setTitle(title.find() ? title.group(1).trim() : url);
		}
		catch (IOException e)
		{
			if (!allowErrors)
				return null;
			entry.setTitle(url);
			SyndContent description = new SyndContentImpl();
			description.setValue("Broken link: " + e);
			entry.setDescription(description);
		}
		return entry;
	}

	/**
	 * Return the feed as XML, or an empty string for a feed that can't be written
	 */
	public static String getFeedString(SyndFeed feed)
	{
		try
		{
			return new SyndFeedOutput().outputString(feed);
		}
		catch (Exception e)
		{
			return "";
		}
	}

	public static InputStream getFeedInputStream(SyndFeed feed)
	{
		return new ByteArrayInputStream(getFeedString(feed).getBytes(StandardCharsets.UTF_8));
	}
}
