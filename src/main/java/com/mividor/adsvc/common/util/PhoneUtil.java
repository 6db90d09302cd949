/*
 * Sorts free-form phone text into a PhoneType by its first run of three digits, and strips phone
 * text down to ASCII letters and digits. getPhoneType returns NONE for null, UNKNOWN when no three
 * digits in a row appear, TOLLFREE when that run is in the toll-free code set, and LOCAL
 * otherwise; isLocalPhone only compares against that result.
 */
package com.mividor.adsvc.common.util;

import java.util.HashSet;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.lang.StringUtils;

public class PhoneUtil {
	private static final Pattern PHONE_PATTERN = Pattern.compile("(\\d{3})");
	
	public static enum PhoneType {
		LOCAL("l"), NONE("n"), TOLLFREE("t"), UNKNOWN("u");

		private String value;

		PhoneType(String value) {
			this.value = value;
		}

		public String value() {
			return this.value;
		}

		/**
		 * Matches the one-letter code exactly and returns null for an unknown code; a null
		 * argument throws NullPointerException from the equals call.
		 */
		public static PhoneType fromValue(String value) {
			PhoneType phoneType = null;
			for(PhoneType pt : PhoneType.values()) {
				if(value.equals(pt.value)) {
					phoneType = pt;
					break;
				}
			}
			return phoneType;
		}

		public String toString() {
			return value;
		}
	}
	
	private static Set<String> TOLL_FREE_PHONE_CODES = new HashSet<String>() {
		{
			add("800");
			add("888");
			add("877");
			add("866");
			add("855");
		}
	};

	public static boolean isLocalPhone(String phoneText) {
		return PhoneType.LOCAL == getPhoneType(phoneText);
	}
	
	public static PhoneType getPhoneType(String phoneText) {
		PhoneType type = PhoneType.UNKNOWN;
		if (null == phoneText)
			return PhoneType.NONE;
		Matcher matcher = PHONE_PATTERN.matcher(phoneText);
		// find takes the earliest three consecutive digits anywhere, e.g. "(877) 555-0100" gives
		// "877" and so TOLLFREE, while "12-34" has no match and stays UNKNOWN.
		if (matcher.find()) {
			type = PhoneType.LOCAL;
			String areaCode = matcher.group(1);
			if (TOLL_FREE_PHONE_CODES.contains(areaCode)) {
				type = PhoneType.TOLLFREE;
			}
		}
		return type;
	}
	
	/**
	 * Removes all the non alpha-numeric characters and returns a version of phone with only numeric/alpha-numeric values
	 */
	public static String formatPhoneNumberToAlphanumericOnly(String phoneNumber) {
		if(StringUtils.isEmpty(phoneNumber))
			return null;
		
		/* keeps ASCII letters and digits only */
		String pn = phoneNumber.replaceAll("[^a-zA-Z0-9]", "");
		
		// Input made only of separators, such as "--", also yields null.
		if(StringUtils.isEmpty(pn))
			return null;
		
		return pn;
	}
}
