/*
 * Plugs plain-text handling into the file fallback policy: getData reads a whole stream into one
 * String, and putData writes a String back followed by a line separator.
 */
package com.mividor.adsvc.common.util;

import com.mividor.adsvc.common.exception.ExternalResponseFormatException;

import java.io.IOException;
import java.io.InputStream;
import java.io.PrintWriter;

public class SimpleStringFallbackPolicy extends AbstractFileFallbackPolicy<String> {
	private String name;
	
	public SimpleStringFallbackPolicy(String fileNameWithPath, TLogInterface tlog, String name) {
		super(fileNameWithPath, tlog);
		this.name = name; 
	}

	protected String getData(InputStream is) throws ExternalResponseFormatException {
		try {
			return StreamUtils.convertStreamToString(is);
		} catch (IOException e) {
			// A read failure surfaces as a response-format error, with the IOException kept as its
			// cause.
			throw new ExternalResponseFormatException("Got IOException reading the response", e);
		}
	}
	
	@Override
	protected void putData(String data, PrintWriter writer) {
		writer.println(data);
	}
}
