/*
 * Turns an encoded help href into an XHTML test page for one web feed. The href is decoded, the
 * feed id is taken from after "#", and display options are read from the query before it. The page
 * shows a sample to copy as code and also a live link that calls the script function getWebFeed
 * with those options. A static table shared by all instances holds the id mappings that put
 * records.
 */
package com.ibm.ccl.feedgenerator.composite;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.util.Hashtable;
import java.util.Locale;
import java.util.Properties;

import org.eclipse.help.IHelpContentProducer;
import org.eclipse.help.internal.webapp.data.UrlUtil;

/**
 * Helpdoc content producer for intermediate consumer documents.  The id for each webfeed
 * is encoded in a parameter of the URL used to invoke the content producer.  The ID's are stored in a map.
 */
public class ConsumerContentProducer implements IHelpContentProducer 
{
	private static Hashtable idTable = new Hashtable();
	
	/**
	 * Records feedId under id in the shared table, replacing any earlier value for the same id;
	 * Hashtable rejects a null id or feedId.
	 */
	public static void put(String id, String feedId)
	{
		idTable.put(id, feedId);
	}
	public InputStream getInputStream(String pluginID, String href, Locale locale) 
	{
		// Reverses the href encoding. Each "_" becomes "%" and "$$" becomes a literal "_", then
		// the listed escapes are decoded, so "title_3DNews" turns into "title=News". A doubled
		// "__" ends as "%%" and then as "_".
		href = href.replaceAll("_", "%").replaceAll("\\$\\$", "_").replaceAll("%3D", "=").replaceAll("%26", "&").replaceAll("%3A", ":").replaceAll("%3F","?").replaceAll("%23","#").replaceAll("%20"," ").replaceAll("%%", "_");
		if (href.indexOf("/topic.html") > -1)
			href = href.substring(0,href.indexOf("/topic.html"));
		// The href must contain "#": without it this yields the whole href, and the substring on
		// the next line throws.
		String feedId = scriptEncode(href.substring(href.indexOf("#")+1));
		String query = href.substring(0, href.indexOf("#")); 
		String[] params = query.split("&");
		Properties props = new Properties();
		for (int i=0; i<params.length; i++)
		{
			// Only the text between the first and second "=" is kept as the value. A bare name
			// maps to "", and a repeated name keeps its last value.
			String[] keyValue = params[i].split("=");
			props.setProperty(keyValue[0], keyValue.length > 1 ? keyValue[1] : "");
		}
		String title = props.getProperty("title");
		if (title == null)
			title = "Title";
		boolean abstractsOnly = false;
		// Only the exact lowercase "true" turns on a flag; "TRUE" leaves it false.
		if (props.getProperty("abstract") != null && props.getProperty("abstract").equals("true"))
			abstractsOnly = true;
		boolean expand = false;
		if (props.getProperty("expand") != null && props.getProperty("expand").equals("true"))
			expand = true;
		String dates = "false";
		String beginDate = null;
		String endDate = null;
		if (props.getProperty("dates") != null && props.getProperty("dates").equals("true"))
			dates = "true";
		// Dates become quoted script strings. When they are absent, the literal null is written
		// into the call instead.
		if (props.getProperty("startDate") != null)
			beginDate = "'" + scriptEncode(props.getProperty("startDate")) + "'";
		if (props.getProperty("endDate") != null)
			endDate = "'" + scriptEncode(props.getProperty("endDate")) + "'";
		String count = "5";
		// Only all-digit counts are accepted, because the count goes into the script unquoted;
		// anything else falls back to 5.
		if (props.getProperty("count") != null && props.getProperty("count").matches("\\d+"))
			count = props.getProperty("count");
	
		StringBuffer sb = new StringBuffer();
		sb.append("<!DOCTYPE html PUBLIC \"-//W3C//DTD XHTML 1.0 Strict//EN\" \"http://www.w3.org/TR/xhtml1/DTD/xhtml1-strict.dtd\">");
		sb.append("<html xmlns=\"http://www.w3.org/1999/xhtml\">");
		sb.append("<head><meta http-equiv=\"Content-Type\" content=\"text/html; charset=UTF-8\"/>");
		sb.append("<link href=\"PLUGINS_ROOT/com.ibm.help.common.resources.doc/css/help.css\" rel=\"stylesheet\" />");
		sb.append("<link href=\"PLUGINS_ROOT/com.ibm.ccl.feedreader/css/feeds.css\" rel=\"stylesheet\" />");
		sb.append("<script src=\"PLUGINS_ROOT/com.ibm.ccl.feedreader/scripts/readFeed.js\" type=\"text/javascript\" xml:space=\"preserve\"></script>");
		sb.append("<script src=\"../../../advanced/synchWithToc.js\" type=\"text/javascript\" xml:space=\"preserve\"> </script>");
		sb.append("<link charset=\"ISO-8859-1\" href=\"../content/PLUGINS_ROOT/org.eclipse.help.webapp/advanced/breadcrumbs.css\" rel=\"stylesheet\" type=\"text/css\" />");
		sb.append("<script src=\"../content/PLUGINS_ROOT/org.eclipse.help/livehelp.js\" type=\"text/javascript\" xml:space=\"preserve\"> </script>");
		// With feed id abc and no options, this builds
		// getWebFeed('abc',this,false,5,false,null,null);
		String jscript = "getWebFeed('" + feedId + "',this," + abstractsOnly + "," + count + "," + dates + "," + beginDate + "," + endDate + ");";
		String template =   "<div class=\"webfeed\">\n" +
				"\t<span class=\"notetitle\">\n" +
				"\t\t<a id=\"feed\" class=\"webfeed-link\" href=\"javascript:void(0)\" onclick=\"%JSCRIPT%\" shape=\"rect\" title=\"Shows English articles\">\n" +
				"\t\t\t" + UrlUtil.htmlEncode(title) + "\n" +
				"\t\t</a>\n" +
				"\t</span>\n" +
				"</div>";
		sb.append("</head>");
		// When expand is set, the feed loads with the page, and the link is found by its id
		// "feed", since there is no this.
		if (expand)
			sb.append("<body onload=\"" + "getWebFeed('" + feedId + "',document.getElementById('feed')," + abstractsOnly + "," + count + "," + dates + "," + beginDate + "," + endDate + ");\">");
		else
			sb.append("<body>");
		sb.append("<h2>Feedreader Test</h2>");
		// The template is HTML-encoded for display before the placeholder is filled, so the script
		// text is inserted unencoded. Newlines and tabs become breaks and four spaces.
		String encodedTemplate = UrlUtil.htmlEncode(template).replaceAll("%JSCRIPT%", jscript).replaceAll("\n", "<br/>").replaceAll("\t", "&nbsp;&nbsp;&nbsp;&nbsp;");
		sb.append("<p>Use this code in your topic to create the following feed.</p>");
		sb.append("<div style=\"background-color:#D8D8D8;\">");
		sb.append("<code style=\"font-size:1.2em;\">");
		if (expand)
			sb.append(UrlUtil.htmlEncode("<body onload=\"getWebFeed('" + feedId + "',document.getElementById('feed')," + abstractsOnly + "," + count + "," + dates + "," + beginDate + "," + endDate + ");\">").replaceAll("&amp;","&") + "<br/><br/>");
		sb.append(encodedTemplate + "</code></div>");
		// The live copy of the template, which is left unencoded so its link works.
		sb.append(template.replaceAll("%JSCRIPT%", jscript));
		sb.append("</body></html>");
		try 
		{
			// UTF-8 is always supported by Java, so the null branch is not reached in practice.
			return new ByteArrayInputStream(sb.toString().getBytes("UTF-8"));
		} 
		catch (UnsupportedEncodingException e) 
		{
			return null;
		}
	}

	/**
	 * Encodes a value for a quoted string of a script in an HTML attribute
	 */
	private static String scriptEncode(String value)
	{
		// Backslashes are doubled before quotes are escaped, so the backslash added before each
		// quote is not doubled again.
		return UrlUtil.htmlEncode(value.replace("\\", "\\\\").replace("'", "\\'"));
	}
}
