/*
 * Reads a last known fix from the first enabled provider that has one, in the order
 * LocationManager lists them. With no fix anywhere, both getters return 0.
 */
package com.fm1031.app.util;

import android.content.Context;
import android.location.Location;
import android.location.LocationManager;

public class LocationUtil {
  private static Location getLastLocation(Context context) {
    LocationManager lm = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
    for (String provider : lm.getProviders(true)) {
      Location location = lm.getLastKnownLocation(provider);
      if (location != null) {
        return location;
      }
    }
    return null;
  }

  /**
   * Each getter searches the providers again on its own call.
   */
  public static double getLatitude(Context context) {
    Location location = getLastLocation(context);
    return location == null ? 0 : location.getLatitude();
  }

  public static double getLongitude(Context context) {
    Location location = getLastLocation(context);
    return location == null ? 0 : location.getLongitude();
  }
}
