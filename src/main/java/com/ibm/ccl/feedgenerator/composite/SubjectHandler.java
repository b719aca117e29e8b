package com.ibm.ccl.feedgenerator.composite;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.help.HelpSystem;
import org.eclipse.help.IToc;
import org.eclipse.help.ITopic;

/**
 *         Intermediate consumer for subject queries
 *         
 */
public class SubjectHandler {

	/**
	 * Return the URLs of the topics of the given subjects, in TOC order
	 * @param subjectIds the help hrefs of TOCs or topics
	 * @param baseUrl
	 * @param recursive whether all topics beneath are returned, rather than one level
	 * @param allowErrors whether a subject that matches nothing is returned as a URL
	 * @return the URLs
	 */
	public static List getHrefs(String[] subjectIds, String baseUrl, boolean recursive, boolean allowErrors)
	{
		List results = new ArrayList();
		IToc[] tocs = HelpSystem.getTocs();
		for (int i = 0; i < subjectIds.length; i++)
		{
			String id = subjectIds[i];
			int j = 0;
			while (j < tocs.length && !id.equals(tocs[j].getHref()) && tocs[j].getTopic(id) == null)
				j++;
			if (j == tocs.length)
			{
				if (allowErrors)
					results.add(baseUrl + "/topic" + id);
			}
			else if (id.equals(tocs[j].getHref()))
				addHrefs(tocs[j].getTopics(), baseUrl, recursive, results);
			else
			{
				ITopic topic = tocs[j].getTopic(id);
				addHrefs(new ITopic[] {topic}, baseUrl, false, results);
				addHrefs(topic.getSubtopics(), baseUrl, recursive, results);
			}
		}
		return results;
	}

	private static void addHrefs(ITopic[] topics, String baseUrl, boolean recursive, List results)
	{
		for (int i = 0; i < topics.length; i++)
		{
			String href = topics[i].getHref();
			if (href != null && !href.endsWith(".xml"))
				results.add(baseUrl + "/topic" + href);
			if (recursive)
				addHrefs(topics[i].getSubtopics(), baseUrl, true, results);
		}
	}
}
