/*
 * Checks that the help server started by Infocenter answers 200 for its index page and for a
 * sample topic.
 */
package com.ibm.ccl.feedgenerator;

import static com.ibm.ccl.feedgenerator.Infocenter.URL;
import static com.ibm.ccl.feedgenerator.Infocenter.status;
import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class StartTest {
	@Test
	public void startCommandServesTheHelpWithTheSampleDocs() throws Exception {
		assertEquals(200, status(URL + "/index.jsp"));
		assertEquals(200, status(URL + "/topic" + Infocenter.DOCS + "/html/watering.html"));
	}
}
