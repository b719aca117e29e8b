package com.ibm.ccl.feedgenerator.composite;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;

import org.eclipse.help.internal.base.BaseHelpSystem;
import org.eclipse.help.internal.search.ISearchHitCollector;
import org.eclipse.help.internal.search.QueryTooComplexException;
import org.eclipse.help.internal.search.SearchHit;
import org.eclipse.help.internal.search.SearchProgressMonitor;
import org.eclipse.help.internal.search.SearchQuery;

/**
 *         Intermediate consumer for search results
 *         
 */
public class SearchHandler {
	
	/**
	 * Return a list of hrefs matching a particular keyword
	 * @param keyword
	 * @param baseUrl
	 * @param locale
	 * @return the URLs
	 */
	public static List search(String keyword, String baseUrl, Locale locale)
	{
		// convert hits to output 
		List results = new ArrayList();
		Iterator it = getHits(keyword, locale).iterator();
		while (it.hasNext()) {
			SearchHit hit = (SearchHit) it.next();
			
			// topic
			if (hit.getHref() == null || hit.getHref().endsWith(".xml") ) continue;
			String topicUrl = baseUrl + "/topic" + hit.getHref();
			results.add(topicUrl);
		}
		return results;
	}

	/**
	 * Return the search hits matching a particular keyword
	 * @param keyword
	 * @param locale
	 * @return the hits, as the search collects them
	 */
	public static ArrayList<SearchHit> getHits(String keyword, Locale locale)
	{
		ArrayList<SearchHit> collectedHits = new ArrayList<SearchHit>();
		ServletHitCollector hitCollector = new ServletHitCollector(collectedHits);
		
		SearchQuery searchQuery = new SearchQuery(keyword, false, Collections.EMPTY_LIST, locale.toString());
		SearchProgressMonitor searchProgressMonitor = SearchProgressMonitor.getProgressMonitor(locale.toString());
		BaseHelpSystem.getSearchManager().search(searchQuery, hitCollector, searchProgressMonitor);
		
		while (!searchProgressMonitor.isDone())
		{
			try{Thread.sleep(100);}
			catch(Exception e){}
		}
		return collectedHits;
	}

	/*
	 * Simple implementation of ISearchHitCollector
	 */
	private static class ServletHitCollector implements ISearchHitCollector {

		private Collection results;

		public ServletHitCollector(Collection results) {
			this.results = results;
		}

		public void addHits(List hits, String wordsSearched) {
			if (results != null) {
				results.addAll(hits);
			}
		}

		public void addQTCException(QueryTooComplexException e)
				throws QueryTooComplexException {
		}
	}
}
