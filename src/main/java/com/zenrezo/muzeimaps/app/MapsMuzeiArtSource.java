/*
 * Builds a map image around the device's position and passes it, titled with the locality, to the
 * inherited a(...) method. c(int) reads the zoom level, gets a position, reverse-geocodes it and
 * runs MapFetchTask. Only if that succeeds does it call scheduleNextUpdate, which turns the stored
 * interval choice into a future timestamp for a(long). These methods share the "maps_preferences"
 * file.
 */
package com.zenrezo.muzeimaps.app;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationManager;
import android.net.Uri;
import android.util.Log;

import com.a.a.a.a.a.c;
import com.a.a.a.a.a.g;
import com.a.a.a.a.a.h;
import com.zenrezo.muzeimaps.app.task.MapFetchTask;

import java.util.List;

public class MapsMuzeiArtSource extends g {
    // default location coordinates
    public final double defaultLatitude = 37.7833;
    /**
     * Fallback coordinates, used only when there is neither a network fix nor a stored position.
     */
    public final double defaultLongitude = -122.4167;

    public MapsMuzeiArtSource() {
        this("MapsMuzeiArtSource");
    }

    public MapsMuzeiArtSource(String name) {
        super(name);
    }

    /**
     * Returns "Unknown" when anything fails, including an empty address list, where get(0) throws.
     */
    protected String lookupLocality(final Location location) {
        String locality = "Unknown";
        try {
            final Geocoder geocoder = new Geocoder(this);
            final List<Address> addresses = geocoder.getFromLocation(location.getLatitude(),
                    location.getLongitude(), 1);
            final Address address = addresses.get(0);
            locality = address.getLocality();
        } catch (Exception e) {
            Log.e("example.muzeimaps.MapsMuzeiArtSource", "Exception occurred in reverse geocoding", e);
        }

        return locality;
    }

    @Override
    protected void a() {
        Log.i("example.muzeimaps.MapsMuzeiArtSource", "MapsMuzeiArtSource onEnabled called");
        // Passes a time five seconds (5 * 1000 ms) from now to a(long).
        a(System.currentTimeMillis() + 5 * 1000);
    }

    /**
     * The reason argument is not read. If generateMap fails, h is thrown before scheduleNextUpdate
     * runs.
     */
    @Override
    protected void c(int reason) throws h {
        Log.i("example.muzeimaps.MapsMuzeiArtSource", "MapsMuzeiArtSource update called");

        final SharedPreferences preferences = getSharedPreferences("maps_preferences", MODE_PRIVATE);
        // Zoom level 12 is used until a value has been stored.
        int pref_zoom = preferences.getInt("zoom_level", 12);
        final Location location = getCurrentLocation();
        final String locality = lookupLocality(location);
        // MapFetchTask does not use the dialog or screen-size arguments. generateMap then does its
        // network and file work on this thread.
        final MapFetchTask mapFetchTask = new MapFetchTask(null, location, null, pref_zoom);
        if (mapFetchTask.generateMap()) {
            Uri imageUri = Uri.fromFile(mapFetchTask.getOutputFile());
            a(new c().a(imageUri)
                     .a(locality)
                     .b("Map provided by Stamen Design.")
                     .a(new Intent(Intent.ACTION_VIEW,
                                   Uri.parse("http://maps.stamen.com/")))
                     .a());
        } else {
            throw new h();
        }
        scheduleNextUpdate();
    }


    /**
     * Never returns null. It returns and saves a last network-provider fix, otherwise the saved
     * coordinates, otherwise the defaults.
     */
    protected Location getCurrentLocation() {
        final LocationManager locationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
        Location location;

        location = locationManager.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);

        final SharedPreferences preferences = getSharedPreferences("maps_preferences", MODE_PRIVATE);

        if (location == null) {
            location = new Location("Hardcoded");
            // use the stored location if there is one, otherwise the default location
            if (preferences.contains("longitude") && preferences.contains("latitude")) {
                // SharedPreferences has no double type, so coordinates are stored as raw long
                // bits. longBitsToDouble restores the exact value, and the contains checks make
                // the 0 default unreachable.
                location.setLongitude(Double.longBitsToDouble(preferences.getLong("longitude", 0)));
                location.setLatitude(Double.longBitsToDouble(preferences.getLong("latitude", 0)));
            } else {
                location.setLatitude(defaultLatitude);
                location.setLongitude(defaultLongitude);
            }
        } else {
            final SharedPreferences.Editor editor = preferences.edit();

            // store location coordinates in preferences
            editor.putLong("longitude", Double.doubleToLongBits(location.getLongitude()));
            editor.putLong("latitude", Double.doubleToLongBits(location.getLatitude()));
            editor.apply();
        }

        return location;
    }

    protected void scheduleNextUpdate() {
        //schedule the next artwork load
        final SharedPreferences preferences = getSharedPreferences("maps_preferences", MODE_PRIVATE);
        // With no stored choice the interval is twenty-four hours. An unknown code maps to
        // UNDEFINED and also lands in the default branch.
        final UpdateInterval updWait = UpdateInterval
                .fromValue(preferences.getInt("update_wait", UpdateInterval.TWENTY_FOUR_HOURS.getValue()));

        long nextUpdateMs;
        switch (updWait) {
            case NEVER:
                // NEVER returns without passing any time to a(long).
                return;
            case ONE_HOUR:
                nextUpdateMs = 60 * 60 * 1000L;
                break;
            case THREE_HOURS:
                // For example, THREE_HOURS gives 3 * 60 * 60 * 1000 = 10,800,000 ms.
                nextUpdateMs = 3 * 60 * 60 * 1000L;
                break;
            case SIX_HOURS:
                nextUpdateMs = 6 * 60 * 60 * 1000L;
                break;
            case TWELVE_HOURS:
                nextUpdateMs = 12 * 60 * 60 * 1000L;
                break;
            case TWENTY_FOUR_HOURS:
            default:
                nextUpdateMs = 24 * 60 * 60 * 1000L;
                break;
        }
        final long nextUpdateTime = System.currentTimeMillis() + nextUpdateMs;
        a(nextUpdateTime);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        Log.i("example.muzeimaps.MapsMuzeiArtSource", "onHandleIntent: intent received");
        if (intent == null) {
            super.onHandleIntent(intent);
        } else {
            final String action = intent.getAction();
            // This action calls d() and then passes a time ten seconds ahead to a(long). A null
            // intent and every other action go to the parent handler.
            if ("example.muzeimaps.MapsMuzeiArtSource.CLEAR_AND_SCHEDULE_UPDATE".equals(action)) {
                // clear and schedule an update in 10 seconds
                Log.i("example.muzeimaps.MapsMuzeiArtSource",
                      "onHandleIntent: clearing and scheduling the next intent");
                d();
                a(System.currentTimeMillis() + 10000);
            } else {
                super.onHandleIntent(intent);
            }
        }
    }
}
