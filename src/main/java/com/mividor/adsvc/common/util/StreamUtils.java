/*
 * Reads an entire input stream into one String through Commons IO, using the JVM's default
 * charset.
 */
package com.mividor.adsvc.common.util;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.Charset;

import org.apache.commons.io.IOUtils;

public class StreamUtils {

	/**
	 * Reads the whole stream in the platform charset, the one the fallback files are written in.
	 */
	public static String convertStreamToString(InputStream is) throws IOException {
		return IOUtils.toString(is, Charset.defaultCharset());
	}
}
