package com.ibm.ccl.feedgenerator;

import com.ibm.ccl.feedgenerator.servlets.FeedServlet;
import com.sun.syndication.feed.synd.SyndContent;
import com.sun.syndication.feed.synd.SyndContentImpl;
import com.sun.syndication.feed.synd.SyndEntry;
import com.sun.syndication.feed.synd.SyndEntryImpl;
import com.sun.syndication.feed.synd.SyndFeed;
import com.sun.syndication.feed.synd.SyndFeedImpl;
import com.sun.syndication.io.SyndFeedOutput;

import java.net.URL;
import java.util.ArrayList;
import java.util.UUID;

import org.eclipse.core.runtime.IProduct;
import org.eclipse.core.runtime.Platform;
import org.eclipse.help.HelpSystem;
import org.eclipse.help.IHelpResource;
import org.eclipse.help.IToc;
import org.eclipse.help.ITopic;
import org.eclipse.help.internal.Topic;
import org.eclipse.help.internal.search.SearchHit;
import org.json.JSONArray;
import org.json.JSONObject;

public class FeedBuilder {
	public static String getFeed(String baseURL, String feedType, int children) {
		// The cast makes a null root pick the IHelpResource overload; a bare null would also match
		// the ArrayList<SearchHit> overload and fail to compile as ambiguous.
		return getFeed((IHelpResource) null, baseURL, feedType, children);
	}
	
	public static String getFeed(IHelpResource root, String baseURL, String feedType, int children) {
		if (feedType.equals("json")) {
			JSONObject feed = buildJSON(root, baseURL, children);
			if (feed != null) {
				try {
					// Indents nested levels by one space; any failure is reported and an empty
					// string is returned instead.
					return feed.toString(1);
				} catch (Exception e) {
					System.out.println(Messages.getString("FeedBuilder_JSONToStringError")); //$NON-NLS-1$
					return "";
				}
				
			}
			return "";
		}
		// else build RSS or Atom feed
		else {
			SyndFeed feed = new SyndFeedImpl();
			feed.setFeedType(feedType);
			feed.setTitle(getFeedTitle(feedType));
			feed.setLink(getFeedURL(baseURL));
			feed.setDescription(getFeedDescription());
			// The root is wrapped even when null, so the roots == null check below does not fire;
			// the null element then expands to every installed TOC through getResourceChildren.
			ArrayList<SyndEntry> entries = getFeedEntries(new IHelpResource[] {root}, baseURL, children);
			feed.setEntries(entries);

			SyndFeedOutput output = new SyndFeedOutput();
			try {
				// A feed type that the output library does not support fails here and gives an
				// empty string.
				return output.outputString(feed);
			} catch (Exception e) {
				return "";
			}
		}
	}
	
	public static String getFeed(ArrayList<SearchHit> hits, String baseURL, String feedType, int children) {
		SyndFeed feed = new SyndFeedImpl();
		feed.setFeedType(feedType);
		feed.setTitle(getFeedTitle(feedType));
		feed.setLink(getFeedURL(baseURL));
		feed.setDescription(getFeedDescription());
		
		ArrayList<SyndEntry> entries = new ArrayList<SyndEntry>();
		JSONObject jsonStoreObj = new JSONObject();
		JSONArray jsonElements = new JSONArray();
		// This wrapper uses the same label, identifier and items layout as buildJSON, so both JSON
		// responses have the same shape.
		if (feedType.equals("json")) {		
			try {
				jsonStoreObj.put("label", "name");
				jsonStoreObj.put("identifier", "unique");
				jsonStoreObj.put("items", jsonElements);
			} catch (Exception e) {
				System.out.println(Messages.getString("FeedBuilder_JSONCreationError")); //$NON-NLS-1$
				return "";
			}
		}
		
		for (SearchHit h : hits) {
			ITopic topic = getTopicWithHref(h.getHref());
			// a hit in no TOC, as in a TOC's extra directory, stands as a topic of its own
			if (topic == null) {
				Topic hitTopic = new Topic();
				hitTopic.setHref(h.getHref());
				hitTopic.setLabel(h.getLabel());
				topic = hitTopic;
			}
			if (feedType.equals("json")) {
				JSONObject element = buildJSON(topic, baseURL, children);
				if (element == null) {
					continue;
				}
				// since jsonElements are references to the "items" JSONArray, we can add them directly here.
				try {
					element.put("description", h.getDescription());
				} catch (Exception e) { }
				jsonElements.put(element);
			} else {
				SyndEntry entry = buildSyndEntry(topic.getLabel(), getExternalForm(baseURL, h.getHref()), h.getDescription());
				entries.add(entry);
			}
		}
		
		try {
			if (feedType.equals("json")) {
				return jsonStoreObj.toString(1);
			} else {
				feed.setEntries(entries);
				SyndFeedOutput output = new SyndFeedOutput();
				return output.outputString(feed);
			}
		} catch (Exception e) {
			return "";
		}
	}

	/**
	 * Returns a list of SyndEntry objects describing the currently installed help topics 
	 * 
	 * @param baseURL that the feed will be served from.
	 * @return ArrayList of SyndEntry objects.
	 */
	private static ArrayList<SyndEntry> getFeedEntries(String baseURL, int children) {
		return getFeedEntries(null, baseURL, children);
	}

	/**
	 * Returns a list of SyndEntry objects describing the provided help resource array.
	 * 
	 * @param roots IHelpResource array containing the roots in the feed.
	 * @param baseURL that the feed will be served from.
	 * @param children integer indicating how many levels of the Help Hierarchy are returned.
	 * @return ArrayList of SyndEntry objects.
	 */
	private static ArrayList<SyndEntry> getFeedEntries(IHelpResource[] roots, String baseURL,
			int children) {

		ArrayList<SyndEntry> entries = new ArrayList<SyndEntry>();
		// Depth stops only when children reaches exactly 0, so a negative value never stops it and
		// the whole tree is walked.
		if (roots == null || children == 0) {
			return entries;
		} else {
			for (IHelpResource r : roots) {
				// Roots that have no HREF or end with .xml get no entry
				// of their own; only their children are added.
				if (r == null || r.getHref() == null
						|| r.getHref().endsWith(".xml")) {
					// Flattened roots still use up one level of depth, so their children appear
					// with children - 1 remaining.
					ArrayList<SyndEntry> childLevelEntries = getFeedEntries(
							getResourceChildren(r), baseURL, children - 1);
					for (SyndEntry e : childLevelEntries) {
						entries.add(e);
					}
				} else {
					// build from this entry
					SyndEntry entry = buildSyndEntry(r.getLabel(),
							getExternalForm(baseURL, r.getHref()), "");
					entries.add(entry);
					// now recurse
					ArrayList<SyndEntry> childLevelEntries = getFeedEntries(
							getResourceChildren(r), baseURL, children - 1);
					for (SyndEntry e : childLevelEntries) {
						entries.add(e);
					}
				}
			}
		}
		return entries;
	}

	private static JSONObject buildJSON(IHelpResource r, String baseURL, int children) {
		// With zero depth there is no store at all, and the JSON getFeed returns an empty string.
		if (children == 0) {
			return null;
		}
		try {
			JSONObject jsonStore = new JSONObject();
			JSONArray items = new JSONArray();
			jsonStore.put("label", "name");
			jsonStore.put("identifier", "unique");
			jsonStore.put("items", items);

			// Same flattening as getJSONObject: skipped roots contribute their children directly
			// to the top-level items array.
			if (r == null || r.getHref() == null
					|| r.getHref().endsWith(".xml")) {
				for (IHelpResource child : getResourceChildren(r)) {
					JSONObject jsonObj = getJSONObject(child, items, baseURL, children - 1);
					if (jsonObj != null) {
						items.put(jsonObj);
					}
				}
			} else {
				try {
					JSONObject jsonObj = new JSONObject();
					String href = getExternalForm(baseURL, r.getHref());
					jsonObj.put("name", r.getLabel());
					jsonObj.put("url", href);
					// The random UUID fills the "unique" field named as the store identifier, so
					// ids differ on every request and cannot be used across calls.
					jsonObj.put("unique", UUID.randomUUID());
					jsonObj.put("type", "element");
					JSONArray childArray = new JSONArray();
					jsonObj.put("children", childArray);
					// add root object to the "items" array, then recurse into children.
					items.put(jsonObj);
					for (IHelpResource child : getResourceChildren(r)) {
						JSONObject childObj = getJSONObject(child, childArray, baseURL, children - 1);
						if (childObj != null) {
							childArray.put(childObj);
						}
					}
				} catch (Exception e) {
					System.out.println(Messages.getString("FeedBuilder_AddTopicWarning") + r.getLabel() + Messages.getString("FeedBuilder_AddTopicWarning2"));
				}
			}
			return jsonStore;
		} catch (Exception e) {
			System.out.println(Messages.getString("FeedBuilder_JSONCreationError")); //$NON-NLS-1$
		}
		return null;
	}

	// JSON construction implementation.
	// Resources without an href (or ending in .xml) are skipped and their
	// children are added to the passed in JSONArray instead.
	private static JSONObject getJSONObject(IHelpResource r, JSONArray parent, String baseURL, int children) {
		// Skipped levels also use up depth, so a child directly under a skipped resource has
		// children - 1 remaining.
		if (children == 0 || r == null) {
			return null;
		}
		// A skipped resource puts its descendants straight into the caller's array and returns
		// null, so the caller's null check keeps them from being added twice.
		if (r.getHref() == null || r.getHref().endsWith(".xml")) {
			for (IHelpResource child : getResourceChildren(r)) {
				JSONObject childObj = getJSONObject(child, parent, baseURL, children - 1);
				if (childObj != null) {
					// add childObj to the parent JSONArray (mainly in the case where the root is null).
					parent.put(childObj);
				}
			}
		} else {
			try {
				JSONObject jsonObj = new JSONObject();
				String href = getExternalForm(baseURL, r.getHref());
				jsonObj.put("name", r.getLabel());
				jsonObj.put("url", href);
				jsonObj.put("unique", UUID.randomUUID());
				jsonObj.put("type", "element");
				JSONArray childArray = new JSONArray();
				jsonObj.put("children", childArray);
				// build directly from this entry
				for (IHelpResource child : getResourceChildren(r)) {
					JSONObject childObj = getJSONObject(child, childArray, baseURL, children - 1);
					if (childObj != null) {
						childArray.put(childObj);
					}
				}
				// "jsonObj" is now a JSON object containing all of the children.
				return jsonObj;
			} catch (Exception e) {
				System.out.println(Messages.getString("FeedBuilder_AddTopicWarning") + r.getLabel() + Messages.getString("FeedBuilder_AddTopicWarning2"));
			}
		}
		return null;
	}
	
	private static ITopic getTopicWithHref(String href) {
		IToc[] roots = HelpSystem.getTocs();
		ITopic result = null;
		for (IToc r : roots) {
			// The first TOC that resolves the href wins, in the order HelpSystem.getTocs returns
			// them.
			result = r.getTopic(href);
			if (result != null) {
				break;
			}
		}
		return result;
	}

	private static IHelpResource[] getResourceChildren(IHelpResource r) {
		if (r == null) {
			return HelpSystem.getTocs();
		}

		if (r instanceof ITopic) {
			return ((ITopic) r).getSubtopics();
		} else if (r instanceof IToc) {
			return ((IToc) r).getTopics();
		} else {
			// Other resource types have no children, which ends the recursion at them.
			return new ITopic[] {};
		}
	}

	private static SyndEntry buildSyndEntry(String title, String link,
			String desc) {
		SyndEntry entry = new SyndEntryImpl();
		entry.setTitle(title);
		entry.setLink(link);

		SyndContent description = new SyndContentImpl();
		description.setType("text/plain");
		description.setValue(desc);
		entry.setDescription(description);

		return entry;
	}
	
	private static String getExternalForm(String baseURL, String href) {
		try {
			String helpURL = baseURL + "/nftopic";
			if (href.startsWith("/")) {
				return new URL(helpURL + href).toExternalForm();
			} else {
				return new URL(helpURL + "/" + href).toExternalForm();
			}
		} catch (Exception e) {
			return "";
		}
	}

	/**
	 * Returns the title of the current feed. The title is the feed type
	 * followed by the name of the top level product.
	 * 
	 * @return String representing the title of the current feed.
	 */
	public static String getFeedTitle(String feedType) {
		IProduct product = Platform.getProduct();
		String productName = ""; //$NON-NLS-1$
		if (product != null) {
			productName = product.getName();
		}

		// A product with no name, or no product at all, falls back to the localized default name.
		if (productName == null || productName.equals("")) { //$NON-NLS-1$
			productName = Messages.getString("FeedBuilder_DefaultProductName"); //$NON-NLS-1$
		}

		String type = FeedServlet.getFeedTypeName(feedType);

		// Used when FeedServlet has no display name for the requested type.
		if (type == null) {
			type = "IBM"; //$NON-NLS-1$
		}

		// For example a type of "RSS" gives "RSS " followed by the localized title text and then
		// the product name.
		return type + " " + Messages.getString("FeedBuilder_FeedTitle") + productName; //$NON-NLS-1$

	}

	/**
	 * Returns the description of the current feed. The description is the
	 * description of the top level OSGi product.
	 * 
	 * @return String representing the description of the current feed.
	 */
	public static String getFeedDescription() {
		IProduct product = Platform.getProduct();
		String productDesc = ""; //$NON-NLS-1$
		if (product != null) {
			productDesc = product.getDescription();
		}

		// A product with no description, or no product at all, falls back to the localized default
		// description.
		if (productDesc == null || productDesc.equals("")) { //$NON-NLS-1$
			productDesc = Messages.getString("FeedBuilder_DefaultProductDesc"); //$NON-NLS-1$
		}

		return productDesc;
	}

	/**
	 * Returns the URL FOR a given baseURL that points to the homepage of the
	 * help application for the feed link.
	 * 
	 * @param baseURL
	 *            that the feed will be served from.
	 * @return String representing the home page of the help.
	 */
	public static String getFeedURL(String baseURL) {
		// The link points to the help home page, while entries point under /nftopic.
		return baseURL + "/index.jsp";
	}
}
