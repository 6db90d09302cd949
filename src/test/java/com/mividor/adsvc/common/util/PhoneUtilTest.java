/*
 * Tests PhoneUtil's phone classification, including null and text with no digits, and its
 * reduction of a number to letters and digits.
 */
package com.mividor.adsvc.common.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import com.mividor.adsvc.common.util.PhoneUtil.PhoneType;

public class PhoneUtilTest {

	@Test
	public void phoneTypes() {
		assertTrue(PhoneUtil.isLocalPhone("(213) 555-1234"));
		assertEquals(PhoneType.TOLLFREE, PhoneUtil.getPhoneType("(888) 555-1234"));
		// null is NONE, while text that is not a phone number is UNKNOWN.
		assertEquals(PhoneType.NONE, PhoneUtil.getPhoneType(null));
		assertEquals(PhoneType.UNKNOWN, PhoneUtil.getPhoneType("call us"));
	}

	@Test
	public void alphanumericOnly() {
		// Spaces and punctuation are removed, and letters are kept.
		assertEquals("800FLOWERS", PhoneUtil.formatPhoneNumberToAlphanumericOnly("(800) FLOWERS"));
		assertNull(PhoneUtil.formatPhoneNumberToAlphanumericOnly(""));
		// When nothing alphanumeric is left, including for empty input, the result is null instead
		// of an empty string.
		assertNull(PhoneUtil.formatPhoneNumberToAlphanumericOnly("( ) -"));
	}
}
