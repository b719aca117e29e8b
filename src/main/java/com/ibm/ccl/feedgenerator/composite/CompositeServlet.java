package com.ibm.ccl.feedgenerator.composite;

import com.ibm.ccl.feedgenerator.FeedRequestThread;
import com.ibm.ccl.feedgenerator.feeds.Feed;
import com.ibm.ccl.feedgenerator.feeds.FeedMerger;
import com.ibm.ccl.feedgenerator.feeds.TopicFeedMerger;
import com.ibm.ccl.feedgenerator.servlets.FeedServlet;
import com.sun.syndication.feed.synd.SyndEntry;
import com.sun.syndication.feed.synd.SyndFeed;

import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.List;

import javax.servlet.ServletConfig;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class CompositeServlet extends HttpServlet
{
	private static final long serialVersionUID = 1L;
	/**
     * The keyword parameter
     */
    public static final String PARAM_KEYWORD = "keyword";
    /**
     * The subject parameter
     */
    public static final String PARAM_SUBJECT = "subjects";
    /**
     * The count parameter
     */
    public static final String PARAM_COUNT = "count";
    /**
     * The feed type parameter
     */
    public static final String PARAM_TYPE = "type";
    /**
     * The recursive parameter
     */
    public static final String PARAM_RECURSE = "recurse";
    /**
     * The intermediate consumers parameter
     */
    public static final String PARAM_ICS = "ics";
    /**
     * The include local topics parameter
     */
    public static final String PARAM_INCLUDE_THIS_IC = "includeThisIC";
    /**
     * The include broken URLs parameter
     */
    public static final String PARAM_INCLUDE_ERRORS = "includeErrors";
    /**
     * The parent IC parameter
     */
    public static final String PARAM_PARENT = "parent";
    /**
     * The default count if no parameter is supplied
     */
    public static final int DEFAULT_COUNT = 20;
    
    /**
     * The delimiter in the supplied subjects parameter
     */
    public static final String DELIMITER = ",";

    public void init(ServletConfig config) throws ServletException {
        super.init(config);
    }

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
    	// build server URL
    	String baseUrl = FeedServlet.buildBaseURL(request);

    	response.setCharacterEncoding("UTF-8");
    	response.setContentType("text/xml");

    	// process the subject parameter
    	String[] subjectIds = null;
    	String ids = request.getParameter(PARAM_SUBJECT);
    	if (ids != null)
    		subjectIds = ids.split(DELIMITER);
    	else
    		subjectIds = new String[0];

		// process the keyword parameter
		String keyword = request.getParameter(PARAM_KEYWORD);
		
		// process the feed type parameter
    	String type = request.getParameter(PARAM_TYPE);
    	if (type == null) type = "rss_2.0";
    	
    	// process the recursive parameter
    	String recurse = request.getParameter(PARAM_RECURSE);
    	boolean recursive = false;
    	if ( recurse != null && recurse.equalsIgnoreCase("true"))
    		recursive = true;
    	
    	// process the count parameter
		String icount = request.getParameter(PARAM_COUNT);
		int count = DEFAULT_COUNT;
		if (icount != null)
		{
			try
			{
				count = Integer.parseInt(icount);
			}
			catch(Exception e) {}
		}
		
		// handle intermediate consumers
		ArrayList ics = null;
		if (request.getParameter(PARAM_ICS) != null)
			ics = farmRequests(request, baseUrl);
		
		// determine whether to include this server's topics in the composite
    	String includeThis = request.getParameter(PARAM_INCLUDE_THIS_IC);
    	boolean useLocal = true;
    	if ( includeThis != null && includeThis.equalsIgnoreCase("false"))
    		useLocal = false;
    	
    	// determine whether to include broken URLs in the composite
    	String includeErrors = request.getParameter(PARAM_INCLUDE_ERRORS);
    	boolean allowErrors = false;
    	if ( includeErrors != null && includeErrors.equalsIgnoreCase("true"))
    		allowErrors = true;
		
		// handle search and subject queries
		List searchResults = new ArrayList();
		if (useLocal)
		{
			if ((keyword != null) && (subjectIds.length > 0))
				searchResults = intersectLists(SearchHandler.search(keyword, baseUrl, request.getLocale()),
						SubjectHandler.getHrefs(subjectIds, baseUrl, recursive, allowErrors));
			else if (keyword != null)
				searchResults = SearchHandler.search(keyword, baseUrl, request.getLocale());
			else if (subjectIds.length > 0)		
				searchResults = SubjectHandler.getHrefs(subjectIds, baseUrl, recursive, allowErrors);
		}
		
		// make feed entries from the search and subject results
		ArrayList entries = new ArrayList();
		for (int i=0; i< searchResults.size() && i < count; i++)
		{
			SyndEntry entry = Feed.makeEntry((String)searchResults.get(i), allowErrors);
			if (entry != null)
				entries.add(entry);
			else
				searchResults.remove(i--);
		}
		
		// build the composite feed object
		SyndFeed feed = buildFeed("Syndicated feed from IBM Help", request.getQueryString(), baseUrl, type,
				useLocal, ics, entries, new TopicFeedMerger(), "text/plain");
		feed.setDescription(feed.getEntries().size() + " feed entries(s) discovered");

		// write the feed to the response
    	response.getWriter().append(Feed.getFeedString(feed));
    	response.getWriter().flush();
    }
    
    /**
     * Return the union of elements from two lists
     * @param list1
     * @param list2
     * @return the resulting union list
     */
    public static List unionLists(List list1, List list2)
    {
    	List result = new ArrayList();
    	for (int i=0; i < list1.size(); i++)
    		result.add(list1.get(i));
    	
    	for (int i=0; i < list2.size(); i++)
    		if (!result.contains(list2.get(i)))
    			result.add((list2.get(i)));
    	return result;
    }
    
    /**
     * Return the intersection of elements from two lists
     * @param list1
     * @param list2
     * @return the resulting intersection list
     */
    public static List intersectLists(List list1, List list2)
    {
    	List result = new ArrayList();
    	for (int i=0; i < list1.size(); i++)
    		if (list2.contains((list1.get(i))))
    			result.add(list1.get(i));
    	return result;
    }
    
    /**
     * Make web requests to intermediate consumers
     * @param request
     */
    private ArrayList farmRequests(HttpServletRequest request, String baseUrl)
    {
    	String query = request.getQueryString();
    	if (query == null) // a POST carries its parameters in the body
    	{
    		query = "";
    		for (Enumeration names = request.getParameterNames(); names.hasMoreElements();)
    		{
    			String name = (String)names.nextElement();
    			query += "&" + name + "=" + URLEncoder.encode(request.getParameter(name), StandardCharsets.UTF_8);
    		}
    	}
    	
    	// the parameter as the query writes it, which may be percent-encoded
    	String icsParam = ("&" + query).replaceFirst("^.*?&(ics=[^&]*).*$", "$1");
		if (query.indexOf('&' + icsParam) > -1)
			query = query.substring(0, query.indexOf('&' + icsParam)) +
					query.substring(query.indexOf(icsParam) + icsParam.length());
		else if (query.indexOf(icsParam) > -1)
			query = query.substring(0, query.indexOf(PARAM_ICS)) +
					query.substring(query.indexOf(icsParam) + icsParam.length());

		String localParam = PARAM_INCLUDE_THIS_IC + "=" + request.getParameter(PARAM_INCLUDE_THIS_IC);
		if (query.indexOf('&' + localParam) > -1)
			query = query.substring(0, query.indexOf('&' + localParam)) +
					query.substring(query.indexOf(localParam) + localParam.length());
		else if (query.indexOf(localParam) > -1)
			query = query.substring(0, query.indexOf(localParam)) +
					query.substring(query.indexOf(localParam) + localParam.length());

		query += "&" + PARAM_PARENT + "=" + baseUrl;
		
		String sources = request.getParameter(PARAM_ICS);
		String[] servers = null;
		
		if (sources != null)
			servers = sources.split(DELIMITER);
		else
			servers = new String[0];
		
		ArrayList list = new ArrayList();
		for ( int i = 0; i <servers.length; i++)
		{
			try {
				FeedRequestThread thread;
				if (!query.equals(""))
					thread = new FeedRequestThread(new URL(servers[i] + "/feed/Feeds.jsp?" + query), request.getQueryString());
				else
					thread = new FeedRequestThread(new URL(servers[i] + "/feed/metadata"), request.getQueryString());
				thread.start();
				list.add(thread);
			} catch (MalformedURLException e) {
				e.printStackTrace();
			}
		}
		return list;
	}

    /**
     * Build a composite feed
     * @param queryString the request query
     * @param type the feed type
     * @param useLocal whether to include the local server's topics
     * @param ics the list of threads for subordinate requests
     * @param entries the set of locally generated entries
     * @param merger the feed merger to use
     * @return the composite feed
     */
    public SyndFeed buildFeed(String title, String queryString, String baseUrl, String type,
    		boolean useLocal, ArrayList ics, ArrayList entries, FeedMerger merger, String mimeType)
    {
    	ArrayList inputs = new ArrayList();
    	SyndFeed feed = Feed.makeFeed(title, baseUrl + "/feed/metadata", "", type, new ArrayList());
    	if (useLocal)
    	{
    		feed.setEntries(entries);
    		inputs.add(Feed.getFeedInputStream(feed));
    	}
    	if (ics != null)
    	{
	    	for ( int i = 0; i < ics.size(); i++)
	    	{
	    		FeedRequestThread fr = (FeedRequestThread)ics.get(i);
	    		while(!fr.isFinished()) 
	    		{
	    			try{Thread.sleep(500);}catch(Exception e){}
	    		}
				InputStream is = fr.getResult();
				if (is != null)
					inputs.add(is);
	    	}
    	}
    	
    	return merger.merge(feed, (InputStream[])inputs.toArray(new InputStream[inputs.size()]), queryString, mimeType);
    }
}
