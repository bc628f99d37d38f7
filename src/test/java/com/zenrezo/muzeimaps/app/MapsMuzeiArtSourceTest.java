/*
 * Tests the source through its protocol: send builds a new service per intent and runs
 * onHandleIntent synchronously, published drains the recorded starts for the host's last state,
 * and alarms reads the shadow AlarmManager. The servers are shared by the whole class, so setUp
 * resets the rain probability to 0, the geocoder's locality to Oakland and the network location
 * before each test. A new instance per send means every test also exercises loading the state from
 * preferences.
 */
package com.zenrezo.muzeimaps.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Looper;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm;
import org.robolectric.shadows.ShadowLooper;

import stubs.TileAndWeatherServers;

// Drives the art source as the host does: intents to the service, alarms fired, publications read.
@RunWith(RobolectricTestRunner.class)
@Config(shadows = MapsMuzeiArtSourceTest.ShadowGeocoderWithLocality.class)
public class MapsMuzeiArtSourceTest {

    private static final String API = "com.google.android.apps.muzei.api.";
    private static final ComponentName HOST = new ComponentName("com.example.host", "com.example.host.Subscriber");
    /**
     * 60 × 60 × 1000 = 3 600 000 ms.
     */
    private static final long HOUR = 60 * 60 * 1000L;

    // The locality that the geocoder finds; null: no address.
    @Implements(Geocoder.class)
    public static class ShadowGeocoderWithLocality {
        /**
         * Static so a test can set it before the shadow instance exists; setUp restores it.
         */
        static String locality;

        @Implementation
        protected List<Address> getFromLocation(double latitude, double longitude, int maxResults) {
            List<Address> addresses = new ArrayList<>();
            // A null locality yields an empty list, not an address without a locality.
            if (locality != null) {
                Address address = new Address(Locale.US);
                address.setLocality(locality);
                addresses.add(address);
            }
            return addresses;
        }
    }

    /**
     * Started once in startServers and closed in stopServers.
     */
    private static TileAndWeatherServers servers;
    private final Application app = RuntimeEnvironment.getApplication();

    @BeforeClass
    public static void startServers() throws Exception {
        servers = new TileAndWeatherServers();
    }

    @AfterClass
    public static void stopServers() {
        servers.close();
    }

    @Before
    public void setUp() {
        servers.setPrecipProbability(0);
        ShadowGeocoderWithLocality.locality = "Oakland";
        fix(37.8044, -122.2712);
    }

    private void fix(double latitude, double longitude) {
        // Replaces the network provider's last known location; a later call overrides an earlier
        // one in the same test.
        Location location = new Location(LocationManager.NETWORK_PROVIDER);
        location.setLatitude(latitude);
        location.setLongitude(longitude);
        shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE))
                .setLastKnownLocation(LocationManager.NETWORK_PROVIDER, location);
    }

    // Starts the service with the intent, as startService does, and waits for onHandleIntent.
    static void send(Intent intent) {
        // startCommand(0, 1) hands the intent to IntentService, which queues it on its worker
        // looper instead of calling onHandleIntent at once.
        Robolectric.buildService(MapsMuzeiArtSource.class, intent).create().startCommand(0, 1);
        for (Looper looper : ShadowLooper.getAllLoopers()) {
            // IntentService names its worker thread "IntentService[" plus the name; idling every
            // live one runs the queued onHandleIntent before send returns.
            if (looper.getThread().getName().startsWith("IntentService[") && looper.getThread().isAlive()) {
                shadowOf(looper).idle();
            }
        }
    }

    static void subscribe(String token) {
        // The token extra is what the source stores against HOST; a null token removes the entry.
        send(new Intent(API + "action.SUBSCRIBE")
                .setComponent(new ComponentName(RuntimeEnvironment.getApplication(), MapsMuzeiArtSource.class))
                .putExtra(API + "extra.SUBSCRIBER_COMPONENT", HOST).putExtra(API + "extra.TOKEN", token));
    }

    private void nextArtwork() {
        // 1001 matches the next-artwork command id that g handles.
        send(new Intent(API + "action.HANDLE_COMMAND").putExtra(API + "extra.COMMAND_ID", 1001));
    }

    // The state last published to the subscriber, or null; every earlier start is dropped.
    private Bundle published() {
        Bundle state = null;
        for (Intent started; (started = shadowOf(app).getNextStartedService()) != null; ) {
            // Only publishes to HOST count, and each must carry "token-1", so callers must
            // subscribe with that token.
            if ((API + "action.PUBLISH_UPDATE").equals(started.getAction()) && HOST.equals(started.getComponent())) {
                assertEquals("token-1", started.getStringExtra(API + "extra.TOKEN"));
                state = started.getBundleExtra(API + "extra.STATE");
            }
        }
        return state;
    }

    private List<ScheduledAlarm> alarms() {
        return shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE)).getScheduledAlarms();
    }

    private static void assertDueIn(long millis, ScheduledAlarm alarm) {
        // Allows 5000 ms either way for the time between scheduling and this check.
        assertEquals(System.currentTimeMillis() + millis, alarm.triggerAtTime, 5000);
    }

    @Test
    public void firstSubscriberGetsTheStateAndTheFirstUpdateIn5Seconds() {
        subscribe("token-1");

        Bundle state = published();
        assertFalse(state.getBoolean("wantsNetworkAvailable"));
        assertNull(state.getBundle("currentArtwork"));
        // One alarm: subscribing the first subscriber scheduled the first update 5000 ms out.
        assertEquals(1, alarms().size());
        assertDueIn(5000, alarms().get(0));
    }

    @Test
    public void scheduledUpdatePublishesAStitchedMapAndSchedulesTheNext() throws Exception {
        File folder = new File(Environment.getExternalStorageDirectory(), "MapsMuzei");
        folder.mkdirs();
        File old = new File(folder, "old.png");
        File recent = new File(folder, "recent.png");
        assertTrue(old.createNewFile() && recent.createNewFile());
        // At 31 and 29 minutes old the two files sit on either side of the age the source prunes
        // at; the final asserts expect the older one deleted and the newer one kept.
        old.setLastModified(System.currentTimeMillis() - 31 * 60 * 1000);
        recent.setLastModified(System.currentTimeMillis() - 29 * 60 * 1000);
        subscribe("token-1");
        // Drains the publish from subscribing, so the next recorded start is the one the alarm
        // makes.
        published();
        // Firing sends the alarm's service PendingIntent, which Robolectric records as a start
        // instead of running it.
        shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE)).fireAlarm(alarms().get(0));

        send(shadowOf(app).getNextStartedService());

        Bundle artwork = published().getBundle("currentArtwork");
        assertEquals("Oakland", artwork.getString("title"));
        assertEquals("Map provided by Stamen Design.", artwork.getString("byline"));
        assertEquals("http://maps.stamen.com/", Intent.parseUri(artwork.getString("viewIntent"), 0).getDataString());
        File map = new File(Uri.parse(artwork.getString("imageUri")).getPath());
        assertEquals(folder, map.getParentFile());
        assertTrue(map.getName().endsWith(".png"));
        Bitmap bitmap = BitmapFactory.decodeFile(map.getPath());
        assertEquals(1536, bitmap.getWidth());
        assertEquals(1024, bitmap.getHeight());
        assertFalse(old.exists());
        assertTrue(recent.exists());
        assertEquals(1, alarms().size());
        // With no interval stored the next update is 24 hours out, the default
        // SettingsActivityTest shows as every twenty-four hours.
        assertDueIn(24 * HOUR, alarms().get(0));
    }

    @Test
    public void failedUpdateKeepsTheArtworkWantsTheNetworkAndRetries() {
        subscribe("token-1");
        // A first successful update gives an artwork to compare against.
        nextArtwork();
        String image = published().getBundle("currentArtwork").getString("imageUri");
        fix(89, 0); // the rows above this fix are outside the map: the tile server has no such tiles

        nextArtwork();

        Bundle state = published();
        assertTrue(state.getBoolean("wantsNetworkAvailable"));
        assertEquals(image, state.getBundle("currentArtwork").getString("imageUri"));
        assertEquals(1, alarms().size());
        // The retry replaces the scheduled update, so one alarm remains, due in 60 000 ms.
        assertDueIn(60 * 1000, alarms().get(0));
    }

    @Test
    public void clearAndScheduleReplacesThePendingUpdateWithOneIn10Seconds() {
        subscribe("token-1");

        // No component; the action is the one the settings screen starts.
        send(new Intent("example.muzeimaps.MapsMuzeiArtSource.CLEAR_AND_SCHEDULE_UPDATE"));

        assertEquals(1, alarms().size());
        // The 5000 ms alarm from subscribing is gone; only the 10 000 ms one is left.
        assertDueIn(10 * 1000, alarms().get(0));
    }

    @Test
    public void networkAvailableRetriesOnlyWhileTheStateWantsIt() {
        subscribe("token-1");
        fix(89, 0);
        nextArtwork();
        // The far-north location makes the update fail, which sets the flag the network broadcast
        // checks.
        assertTrue(published().getBoolean("wantsNetworkAvailable"));
        fix(37.8044, -122.2712);

        send(new Intent(API + "action.NETWORK_AVAILABLE"));

        Bundle state = published();
        assertFalse(state.getBoolean("wantsNetworkAvailable"));
        assertEquals("Oakland", state.getBundle("currentArtwork").getString("title"));
        // The success cleared the flag, so this second broadcast runs no update and nothing is
        // published.
        send(new Intent(API + "action.NETWORK_AVAILABLE"));
        assertNull(published());
    }

    @Test
    public void stateOutlivesTheServiceAndReachesANewSubscriber() {
        subscribe("token-1");
        nextArtwork();
        Bundle before = published().getBundle("currentArtwork");

        // send builds a new service, whose onCreate reloads the state the earlier instance saved.
        subscribe("token-1"); // handled by a new service instance

        Bundle after = published().getBundle("currentArtwork");
        for (String key : new String[] {"imageUri", "title", "byline", "viewIntent"}) {
            assertEquals(before.getString(key), after.getString(key));
        }
        // A null token removes HOST's entry, so the next update reaches no subscriber.
        subscribe(null);
        nextArtwork();
        assertNull(published());
    }

    private int updatedMapPixel() {
        subscribe("token-1");
        nextArtwork();
        Bundle artwork = published().getBundle("currentArtwork");
        // Samples one pixel near the top-left of the published map.
        return BitmapFactory.decodeFile(Uri.parse(artwork.getString("imageUri")).getPath()).getPixel(128, 128);
    }

    private static boolean grey(int pixel) {
        return Color.red(pixel) == Color.green(pixel) && Color.green(pixel) == Color.blue(pixel);
    }

    @Test
    public void rainAbove30PercentGivesTonerTilesElseWatercolor() {
        // 0.3 is not above the threshold, so the map stays coloured; 0.31 is, and gives grey
        // tiles. Each call subscribes again, which only overwrites the same entry.
        servers.setPrecipProbability(0.3);
        assertFalse(grey(updatedMapPixel()));
        servers.setPrecipProbability(0.31);
        assertTrue(grey(updatedMapPixel()));
    }

    @Test
    public void titleIsUnknownWithoutAGeocodedLocality() {
        ShadowGeocoderWithLocality.locality = null;
        subscribe("token-1");
        nextArtwork();
        assertEquals("Unknown", published().getBundle("currentArtwork").getString("title"));
    }

    @Test
    public void locationIsTheNetworkFixSavedElseTheSavedFixElseTheDefault() {
        MapsMuzeiArtSource source = Robolectric.setupService(MapsMuzeiArtSource.class);
        LocationManager locationManager = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
        // No network location and nothing saved yet, so the defaults 37.7833, -122.4167 come back.
        shadowOf(locationManager).setLastKnownLocation(LocationManager.NETWORK_PROVIDER, null);
        Location location = source.getCurrentLocation();
        assertEquals(37.7833, location.getLatitude(), 0);
        assertEquals(-122.4167, location.getLongitude(), 0);

        fix(51.5, -0.12);
        assertEquals(51.5, source.getCurrentLocation().getLatitude(), 0);

        // Clearing the network location again falls back to 51.5, -0.12 saved by the previous
        // call, not to the default.
        shadowOf(locationManager).setLastKnownLocation(LocationManager.NETWORK_PROVIDER, null);
        location = source.getCurrentLocation();
        assertEquals(51.5, location.getLatitude(), 0);
        assertEquals(-0.12, location.getLongitude(), 0);
    }

    @Test
    public void nextUpdateFollowsTheStoredIntervalAndNeverMeansNone() {
        MapsMuzeiArtSource source = Robolectric.setupService(MapsMuzeiArtSource.class);
        // Hours per interval, indexed by getValue(): value 2 gives hours[2] = 3, the three-hour
        // choice SettingsActivityTest stores as 2.
        long[] hours = {0, 1, 3, 6, 12, 24};
        for (UpdateInterval interval : UpdateInterval.values()) {
            if (interval == UpdateInterval.UNDEFINED) {
                continue;
            }
            app.getSharedPreferences("maps_preferences", Context.MODE_PRIVATE).edit()
                    .putInt("update_wait", interval.getValue()).commit();
            source.scheduleNextUpdate();
            if (interval == UpdateInterval.NEVER) {
                assertTrue(alarms().isEmpty());
            } else {
                // get(0) relies on each schedule replacing the pending alarm, not adding one.
                assertDueIn(hours[interval.getValue()] * HOUR, alarms().get(0));
            }
        }
    }
}
