/*
 * Tests UrlParameterParser's split of a URL into its path and decoded parameters. It also checks
 * RequestParserUtil's lookups in a servlet-style parameter map and the format of ExceptionUtil's
 * one-line fault string.
 */
package com.mividor.adsvc.common.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

import org.junit.Test;

/**
 * UrlParameterParser, RequestParserUtil and ExceptionUtil.
 */
public class ParserUtilTest {

	@Test
	public void urlSplitsIntoPathAndDecodedParameters() {
		UrlWithParameters url = UrlParameterParser.parseParameters("http://h/p?a=1&b=x%20y&c&a=2");
		assertEquals("http://h/p", url.getUrlAndPath());
		// When a name repeats, the last value wins: "a" appears as 1 and then 2, and the map holds
		// "2".
		assertEquals("2", url.getParameterMap().get("a"));
		assertEquals("x y", url.getParameterMap().get("b"));
		// A parameter with no "=" maps to an empty string.
		assertEquals("", url.getParameterMap().get("c"));
		assertTrue(UrlParameterParser.parseParameters("http://h/p").getParameterMap().isEmpty());
		// A null URL gives a null map, while a URL without "?" gives an empty one.
		assertNull(UrlParameterParser.parseParameters(null).getParameterMap());
	}

	@Test
	public void malformedEscapeIsRecordedNotThrown() {
		UrlWithParameters url = UrlParameterParser.parseParameters("http://h/p?off=50%&b=2");
		assertEquals("2", url.getParameterMap().get("b"));
		// A pair with a bad percent escape is dropped and the pairs after it are still parsed.
		assertFalse(url.getParameterMap().containsKey("off"));
		// The failure is kept on the result rather than thrown, with the decoder's
		// IllegalArgumentException as its cause.
		assertTrue(url.getParserException().getCause() instanceof IllegalArgumentException);
		assertEquals("{b=2}", UrlParameterParser.parseParametersOnly("off=50%&b=2").toString());
	}

	@Test
	public void parametersOnlyAreSortedByKey() {
		// "a=b=c" keeps only the text between the first and second "=", so "a" maps to "b". Keys
		// come back in sorted order.
		Map<String, String> params = UrlParameterParser.parseParametersOnly("z=%41&a=b=c&m=");
		assertEquals(Arrays.asList("a", "m", "z"), Arrays.asList(params.keySet().toArray()));
		assertEquals("b", params.get("a"));
		assertEquals("A", params.get("z"));
	}

	@Test
	public void requestParameterFirstValueAndPresence() {
		Map<String, String[]> request = new HashMap<String, String[]>();
		request.put("q", new String[] { "pizza", "tacos" });
		// A name that is present with no values is the case where getParameter and
		// containsParameter disagree.
		request.put("empty", new String[0]);
		assertEquals("pizza", RequestParserUtil.getParameter(request, "q"));
		// The first value is returned, and an empty array gives null just as an absent name does.
		assertNull(RequestParserUtil.getParameter(request, "empty"));
		assertNull(RequestParserUtil.getParameter(request, "absent"));
		assertTrue(RequestParserUtil.containsParameter(request, "empty"));
		assertFalse(RequestParserUtil.containsParameter(request, "absent"));
	}

	@Test
	public void faultStringHasClassMessageAndLocation() {
		String fault = ExceptionUtil.constructFaultString(new IllegalStateException("boom"));
		// The format is the class name, then ": message" only when a message exists, then " at"
		// the file and line where the exception was made.
		assertTrue(fault, fault.matches("java\\.lang\\.IllegalStateException: boom at ParserUtilTest\\.java:\\d+"));
		fault = ExceptionUtil.constructFaultString(new NullPointerException());
		assertTrue(fault, fault.matches("java\\.lang\\.NullPointerException at ParserUtilTest\\.java:\\d+"));
	}
}
