/*
 * Holds one point as two float degrees, latitude and longitude, fixed when the object is built.
 */
package com.mividor.adsvc.common.model.location;

/**
 * A point given by latitude and longitude in degrees.
 */
public class LocationLatLon {
	private float lat;
	private float lon;

	public LocationLatLon(float lat, float lon) {
		this.lat = lat;
		this.lon = lon;
	}

	public float getLat() {
		return lat;
	}

	public float getLon() {
		return lon;
	}
}
