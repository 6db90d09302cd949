/*
 * Checks how CouponUtil reads a delimited tag string. It does this three ways: as an OR of
 * CouponType bits, as one CouponType for the whole value, and as a list of ids.
 */
package com.mividor.adsvc.common.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;

import org.junit.Test;

import com.mividor.adsvc.common.model.partner.CouponType;

public class CouponUtilTest {
	/**
	 * The delimiter that separates the tags or ids inside one field.
	 */
	private static final String D = "\u203B";

	@Test
	public void bitFieldOrsEachTagOnce() {
		// The three bits give 1|2|4 = 7, the set that holds every type.
		int all = CouponType.IYP.getBitValue() | CouponType.DEALS.getBitValue()
				| CouponType.THIRD_PARTY.getBitValue();
		// Matching is not limited to fixed tags: "acme" adds the THIRD_PARTY bit.
		assertEquals(all, CouponUtil.extractCouponField("ypc" + D + "DOD" + D + "acme"));
		// A repeated tag sets its bit only once, so two "ypc" tags give 1, not 2.
		assertEquals(CouponType.IYP.getBitValue(), CouponUtil.extractCouponField("ypc" + D + "ypc"));
		// Both null and an empty string give an empty set, 0, with no exception.
		assertEquals(0, CouponUtil.extractCouponField(null));
		assertEquals(0, CouponUtil.extractCouponField(""));
	}

	@Test
	public void typeOfWholeValue() {
		// Tag matching ignores case: "YPC" and "dod" both match.
		assertEquals(CouponType.IYP, CouponUtil.extractCouponFieldType("YPC"));
		assertEquals(CouponType.DEALS, CouponUtil.extractCouponFieldType("dod"));
		// A value that holds two different tags is classed as THIRD_PARTY, not as either of the
		// single types.
		assertEquals(CouponType.THIRD_PARTY, CouponUtil.extractCouponFieldType("ypc" + D + "dod"));
		assertEquals(CouponType.NONE, CouponUtil.extractCouponFieldType(""));
	}

	@Test
	public void idsSplitOnDelimiter() {
		// An empty piece between two delimiters is kept as "". The trailing delimiter, however,
		// adds no empty id.
		assertEquals(Arrays.asList("c1", "", "c3"), CouponUtil.extractCouponIds("c1" + D + D + "c3" + D));
		// A null input gives an empty list, never null.
		assertTrue(CouponUtil.extractCouponIds(null).isEmpty());
	}
}
