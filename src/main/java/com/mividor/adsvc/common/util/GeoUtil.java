/*
 * Packs a latitude and longitude into one int, 16 bits each, and measures the distance between
 * packed values. encode scales latitude 0 to 102.4 and longitude -180 to -26.4 onto 0..65535, with
 * latitude in the high half. decode and distanceBetween reverse that scaling.
 */
package com.mividor.adsvc.common.util;

import com.mividor.adsvc.common.model.location.LocationLatLon;

/**
 * Utility to compress and uncompress LatLon into an int value
 *
 *
 */
public class GeoUtil
{
   public static int UNKNOWN_LOCATION = 0; // encodes Lat 0, Lon -180
   public static float MAX_DISTANCE = 20038;

   private static float MIN_LON = -180;
   private static float MIN_LAT = 0;
   private static float MAX_LON = -26.4f;
   private static float MAX_LAT = 102.4f;

   public static int encode(final double lat, final double lon)
   {
      // Casting truncates, so latitude 40 becomes 40 * 65535 / 102.4 = 25599.6, stored as 25599;
      // each step is about 0.0016 degrees.
      int iLat = (int) ((lat - MIN_LAT) * (256 * 256 - 1) / (MAX_LAT - MIN_LAT));
      int iLon = (int) ((lon - MIN_LON) * (256 * 256 - 1) / (MAX_LON - MIN_LON));
      return iLat << 16 | iLon;
   }

   public static LocationLatLon decode(int coord)
   {
      float lat = (coord >>> 16) * (MAX_LAT - MIN_LAT) / (256f * 256f - 1) + MIN_LAT;
      float lon = (coord & 0xffff) * (MAX_LON - MIN_LON) / (256f * 256f - 1) + MIN_LON;
      return new LocationLatLon(lat, lon);
   }

   public static double distanceBetween(final int a, final int b)
   {
      if (a == UNKNOWN_LOCATION || b == UNKNOWN_LOCATION) { return MAX_DISTANCE; }
      int latai = a >>> 16; // latitudePart
      int lonai = a & 0xFFFF; // LongitudePart
      int latbi = b >>> 16;
      int lonbi = b & 0xFFFF;
      double latA = latai * (MAX_LAT - MIN_LAT) / (256f * 256f - 1) + MIN_LAT;
      double latB = latbi * (MAX_LAT - MIN_LAT) / (256f * 256f - 1) + MIN_LAT;
      double lonA = lonai * (MAX_LON - MIN_LON) / (256f * 256f - 1) + MIN_LON;
      double lonB = lonbi * (MAX_LON - MIN_LON) / (256f * 256f - 1) + MIN_LON;
      // Flat approximation using 69.1 per degree and 57.3 degrees per radian, with the longitude
      // difference shrunk by the cosine of b's latitude.
      double x = 69.1 * (latA - latB);
      double y = 69.1 * (lonA - lonB) * Math.cos(latB / 57.3);
      return Math.sqrt(x * x + y * y);
   }
}
