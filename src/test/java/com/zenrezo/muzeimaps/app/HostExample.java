/*
 * Runs the whole flow under Robolectric: settings choices, the host's subscription and the first
 * scheduled update, then prints the published artwork and copies its map into target. Every
 * recorded service start is drained and handed to MapsMuzeiArtSourceTest.send, because Robolectric
 * records startService calls instead of running them.
 */
package com.zenrezo.muzeimaps.app;

import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.view.Menu;
import android.widget.PopupMenu;

import com.zenrezo.muzeimaps.app.activity.SettingsActivity;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.Date;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowLooper;

import stubs.TileAndWeatherServers;

// The README's start command: plays the wallpaper host under Robolectric, against the stand-ins.
@RunWith(RobolectricTestRunner.class)
public class HostExample {

    private static final String API = "com.google.android.apps.muzei.api.";
    private final Application app = RuntimeEnvironment.getApplication();

    @Test
    public void run() throws Exception {
        // try-with-resources closes the servers even if a step throws.
        try (TileAndWeatherServers servers = new TileAndWeatherServers()) {
            // The user opens the settings and picks a zoom and an interval from the menu.
            SettingsActivity settings = Robolectric.setupActivity(SettingsActivity.class);
            Menu menu = new PopupMenu(settings, settings.findViewById(R.id.preview_image)).getMenu();
            settings.onCreateOptionsMenu(menu);
            settings.onOptionsItemSelected(menu.findItem(R.id.zoom_level_15));
            settings.onOptionsItemSelected(menu.findItem(R.id.action_rotate_interval_6h));
            // Idles the main looper before draining, the same step SettingsActivityTest takes
            // before it checks the stored choice and the started service.
            ShadowLooper.idleMainLooper();
            // Loops until the shadow has no recorded starts left; a start made while one is
            // handled is picked up on a later pass.
            for (Intent started; (started = shadowOf(app).getNextStartedService()) != null; ) {
                MapsMuzeiArtSourceTest.send(started);
            }

            // The host subscribes, then the first scheduled update runs.
            MapsMuzeiArtSourceTest.subscribe("example");
            ShadowAlarmManager alarms = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));
            // Fires the alarm at the head of the shadow's list; its service PendingIntent records
            // a start, which the loop below forwards to the source.
            alarms.fireAlarm(alarms.peekNextScheduledAlarm());
            Bundle artwork = null;
            for (Intent started; (started = shadowOf(app).getNextStartedService()) != null; ) {
                // Publish intents are addressed to the host, not the source, so they are read
                // instead of sent; a later one overwrites artwork.
                if ((API + "action.PUBLISH_UPDATE").equals(started.getAction())) {
                    artwork = started.getBundleExtra(API + "extra.STATE").getBundle("currentArtwork");
                } else {
                    MapsMuzeiArtSourceTest.send(started);
                }
            }

            File map = new File(Uri.parse(artwork.getString("imageUri")).getPath());
            BitmapFactory.Options size = new BitmapFactory.Options();
            // Reads only the dimensions into size, without decoding pixels.
            size.inJustDecodeBounds = true;
            BitmapFactory.decodeFile(map.getPath(), size);
            // A relative path, so the copy lands in target under the working directory, replacing
            // an earlier copy.
            File copy = new File("target", map.getName());
            Files.copy(map.toPath(), copy.toPath(), StandardCopyOption.REPLACE_EXISTING);
            System.out.println("Published to the host:");
            System.out.println("  title:       " + artwork.getString("title"));
            System.out.println("  byline:      " + artwork.getString("byline"));
            System.out.println("  view intent: " + artwork.getString("viewIntent"));
            System.out.println("  image uri:   " + artwork.getString("imageUri"));
            System.out.println("  map:         " + size.outWidth + " x " + size.outHeight + " px, copied to " + copy);
            System.out.println("Next update due: " + new Date(alarms.peekNextScheduledAlarm().triggerAtTime));
        }
    }
}
