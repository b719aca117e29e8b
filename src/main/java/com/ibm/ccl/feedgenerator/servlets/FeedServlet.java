package com.ibm.ccl.feedgenerator.servlets;

import com.ibm.ccl.feedgenerator.FeedBuilder;
import com.ibm.ccl.feedgenerator.composite.CompositeServlet;
import com.ibm.ccl.feedgenerator.composite.SearchHandler;

import java.io.IOException;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * Serves the installed help, or the hits of a help search, as an RSS, Atom or JSON feed.
 */
public class FeedServlet extends HttpServlet
{
	private static final long serialVersionUID = 1L;
	/**
	 * The depth parameter
	 */
	public static final String PARAM_CHILDREN = "children";

	protected void doGet(HttpServletRequest request, HttpServletResponse response)
	throws ServletException, IOException
	{
		processRequest(request, response);
	}

	protected void doPost(HttpServletRequest request, HttpServletResponse response)
	throws ServletException, IOException
	{
		processRequest(request, response);
	}

	public void processRequest(HttpServletRequest request, HttpServletResponse response)
	throws ServletException, IOException
	{
		String baseURL = buildBaseURL(request);

		String type = request.getParameter(CompositeServlet.PARAM_TYPE);
		if (type == null) type = "rss_2.0";

		// a negative depth walks the whole tree
		int children = -1;
		String depth = request.getParameter(PARAM_CHILDREN);
		if (depth != null)
		{
			try
			{
				children = Integer.parseInt(depth);
			}
			catch(Exception e) {}
		}

		response.setCharacterEncoding("UTF-8");
		response.setContentType(type.equals("json") ? "application/json" : "text/xml");

		String keyword = request.getParameter(CompositeServlet.PARAM_KEYWORD);
		String feed;
		if (keyword == null)
			feed = FeedBuilder.getFeed(baseURL, type, children);
		else
			feed = FeedBuilder.getFeed(SearchHandler.getHits(keyword, request.getLocale()), baseURL, type, children);

		response.getWriter().append(feed);
		response.getWriter().flush();
	}

	/**
	 * Returns the URL of the help webapp that serves the request, such as http://127.0.0.1:8089/help
	 */
	public static String buildBaseURL(HttpServletRequest request)
	{
		return request.getScheme() + "://" + request.getServerName() + ":" + request.getServerPort()
				+ request.getContextPath();
	}

	/**
	 * Returns the display name of a feed type as a request names it, or null for any other type.
	 */
	public static String getFeedTypeName(String feedType)
	{
		if (feedType.startsWith("rss_"))
			return "RSS";
		if (feedType.startsWith("atom_"))
			return "Atom";
		if (feedType.equals("json"))
			return "JSON";
		return null;
	}
}
