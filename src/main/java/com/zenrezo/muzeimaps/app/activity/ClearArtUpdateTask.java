/*
 * Runnable that, when run, starts the MapsMuzeiArtSource service with a clear-and-schedule-update
 * action, using the stored SettingsActivity as both the context and the launcher.
 */
package com.zenrezo.muzeimaps.app.activity;

import android.content.Intent;

import com.zenrezo.muzeimaps.app.MapsMuzeiArtSource;

class ClearArtUpdateTask implements Runnable {
    final SettingsActivity settingsActivity;

    ClearArtUpdateTask(SettingsActivity settingsActivity) {
        this.settingsActivity = settingsActivity;
    }

    @Override
    public void run() {
        settingsActivity.startService(new Intent(settingsActivity, MapsMuzeiArtSource.class)
                .setAction("example.muzeimaps.MapsMuzeiArtSource.CLEAR_AND_SCHEDULE_UPDATE"));
    }
}
