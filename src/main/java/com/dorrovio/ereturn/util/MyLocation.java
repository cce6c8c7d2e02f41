/*
 * Declares the callback type through which a Location is delivered to gotLocation.
 */
package com.dorrovio.ereturn.util;

import android.location.Location;

/**
 * 定位结果回调
 */
public class MyLocation {

    public static abstract class LocationResult {
        public abstract void gotLocation(Location location);
    }
}
