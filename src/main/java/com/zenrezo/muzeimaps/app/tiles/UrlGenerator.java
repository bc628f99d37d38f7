/*
 * Builds a request URL by appending a location's latitude and longitude, comma-separated, to a
 * fixed base path, logging the coordinates at info level before returning it.
 */
package com.zenrezo.muzeimaps.app.tiles;

import android.location.Location;
import android.util.Log;

/**
 * UrlGenerator: builds weather API request URLs.
 */
public class UrlGenerator {

    protected static double latitudeShift = 0.0143;
    protected static double longitudeShift = 0.0272;

    public static String getWeatherRequestUrl(Location loc) {
        String url = "https://api.forecast.io/forecast/YOUR_FORECAST_API_KEY/" + loc.getLatitude() + "," + loc.getLongitude();
        Log.i("sampledev.muzeimaps.UrlGenerator", "getWeatherRequestUrl returning URL for: " + loc.getLatitude() + "," + loc.getLongitude());
        return url;
    }
}
