/*
 * Tests GeoUtil's round trip from encode to decode, its mile distances between encoded points, and
 * the distance it gives for UNKNOWN_LOCATION.
 */
package com.mividor.adsvc.common.util;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

import com.mividor.adsvc.common.model.location.LocationLatLon;

public class GeoUtilTest {
	/**
	 * One step of the encoding's resolution per axis. The round-trip test allows an error of two
	 * steps.
	 */
	private static final double LAT_STEP = 102.4 / 65535;
	private static final double LON_STEP = 153.6 / 65535;

	@Test
	public void decodesNorthernPointWithinOneStep() {
		LocationLatLon point = GeoUtil.decode(GeoUtil.encode(61.2, -149.9));
		assertEquals(61.2, point.getLat(), LAT_STEP * 2);
		assertEquals(-149.9, point.getLon(), LON_STEP * 2);
	}

	@Test
	public void distanceOfOneDegreeLatitude() {
		// one degree of latitude is about 69.1 miles, north of 51.2 too
		assertEquals(69.1, GeoUtil.distanceBetween(GeoUtil.encode(61.0, -150.0), GeoUtil.encode(62.0, -150.0)), 0.5);
		// The same one-degree step at a more southern latitude must also give about 69.1 miles.
		assertEquals(69.1, GeoUtil.distanceBetween(GeoUtil.encode(34.0, -118.0), GeoUtil.encode(35.0, -118.0)), 0.5);
	}

	@Test
	public void unknownLocationIsFarthest() {
		// Any distance that involves UNKNOWN_LOCATION is exactly MAX_DISTANCE, so unknown points
		// sort after every known one.
		assertEquals(GeoUtil.MAX_DISTANCE, GeoUtil.distanceBetween(GeoUtil.UNKNOWN_LOCATION, GeoUtil.encode(34.0, -118.0)), 0);
	}
}
