/*
 * Reads request parameters from a map of names to value arrays, where getParameter yields only the
 * first value.
 */
package com.mividor.adsvc.common.util;

import java.util.Map;

public class RequestParserUtil {
	public static String getParameter(Map<String, String[]> requestMap,
			String parameterName) {
		String[] strAr = requestMap.get(parameterName);
		if (strAr != null && strAr.length > 0) {
			return strAr[0];
		}

		return null;
	}

	public static boolean containsParameter(Map<String, String[]> requestMap,
			String parameterName) {
		// True even for an empty array, where getParameter gives null.
		return requestMap.containsKey(parameterName);
	}
}
