package com.ibm.ccl.feedgenerator;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.net.URL;

/**
 * Reads the answer of another help server's feed in the background
 */
public class FeedRequestThread extends Thread
{
	private URL url;
	private byte[] result;
	private volatile boolean finished = false;

	/**
	 * @param url the feed to read
	 * @param queryString the query of the request that is forwarded, which url already holds
	 */
	public FeedRequestThread(URL url, String queryString)
	{
		this.url = url;
	}

	public void run()
	{
		try (InputStream in = url.openStream())
		{
			result = in.readAllBytes();
		}
		catch (Exception e)
		{
			result = null;
		}
		finally
		{
			finished = true;
		}
	}

	/**
	 * @return the answer, or null when the request failed
	 */
	public InputStream getResult()
	{
		return result == null ? null : new ByteArrayInputStream(result);
	}

	public boolean isFinished()
	{
		return finished;
	}
}
