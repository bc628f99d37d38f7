/*
 * Settings screen that stores a map zoom level and an update interval in the private
 * "maps_preferences" file and reflects them in the UI. onCreate and each refresh read both values
 * to pick a preview image and a description line, while onCreateOptionsMenu reads them again to
 * check the matching menu items. Choosing an item in onOptionsItemSelected writes the new value,
 * commits it, then calls refresh, which redraws the views and posts a ClearArtUpdateTask to the
 * handler so MapsMuzeiArtSource is asked to clear and reschedule its art.
 */
package com.zenrezo.muzeimaps.app.activity;

import android.app.Activity;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.ImageView;
import android.widget.TextView;

import com.zenrezo.muzeimaps.app.R;
import com.zenrezo.muzeimaps.app.UpdateInterval;

public class SettingsActivity extends Activity {

    /**
     * Created on the thread that builds the activity, normally the main thread; tasks posted here
     * run on that thread's looper after the current callback returns.
     */
    private Handler mHandler = new Handler();

    /**
     * Views are redrawn from the just-committed values first; the art update is only posted, so it
     * runs after this call and the menu callback finish.
     */
    protected void refresh() {
        updateSettingsViews();
        requestArtUpdate();
    }

    public void updateSettingsViews() {


        /* Reading from Shared Preferences */
        SharedPreferences preferences = getSharedPreferences("maps_preferences", Activity.MODE_PRIVATE);
        // Keys and defaults (zoom 12, twenty-four-hour wait) must match those in
        // onCreateOptionsMenu, or on a first run the preview and the checked menu items would show
        // different settings.
        int zoom_level = preferences.getInt("zoom_level", 12);
        int updateWait = preferences.getInt("update_wait", UpdateInterval.TWENTY_FOUR_HOURS.getValue());

        UpdateInterval interval = UpdateInterval.fromValue(updateWait);


        /* Set the sample map bitmap preview to match the selected zoom level. */
        switch (zoom_level) {
            // Only the five zoom levels the menu can store have a preview; any other stored number
            // leaves the image as it was.
            case (18):
                ((ImageView) findViewById(R.id.preview_image)).setImageResource(R.drawable.map_z_18);
                break;
            case (15):
                ((ImageView) findViewById(R.id.preview_image)).setImageResource(R.drawable.map_z_15);
                break;
            case (12):
                ((ImageView) findViewById(R.id.preview_image)).setImageResource(R.drawable.map_z_12);
                break;
            case (9):
                ((ImageView) findViewById(R.id.preview_image)).setImageResource(R.drawable.map_z_9);
                break;
            case (6):
                ((ImageView) findViewById(R.id.preview_image)).setImageResource(R.drawable.map_z_6);
                break;
        }


        // Each interval maps to one fixed sentence in refresh_text; for example a stored wait
        // equal to ONE_HOUR's value reads back as ONE_HOUR and shows the hourly text.
        switch (interval) {
            case NEVER:
                ((TextView) findViewById(R.id.refresh_text)).setText("Image will update only once.");
                break;
            case ONE_HOUR:
                ((TextView) findViewById(R.id.refresh_text)).setText("Image will update hourly.");
                break;
            case THREE_HOURS:
                ((TextView) findViewById(R.id.refresh_text)).setText("Image will update every three hours.");
                break;
            case SIX_HOURS:
                ((TextView) findViewById(R.id.refresh_text)).setText("Image will update every six hours.");
                break;
            case TWELVE_HOURS:
                ((TextView) findViewById(R.id.refresh_text)).setText("Image will update every twelve hours.");
                break;
            case TWENTY_FOUR_HOURS:
                ((TextView) findViewById(R.id.refresh_text)).setText("Image will update every twenty-four hours.");
                break;

        }

    }


    /**
     * Starting the service through a posted task defers it to a later turn of the handler's looper
     * instead of running inside refresh.
     */
    protected void requestArtUpdate() {
        mHandler.post(new ClearArtUpdateTask(this));
    }


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_settings);


        // Enabling home-as-up here is what makes android.R.id.home reach onOptionsItemSelected,
        // where it finishes the activity.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.FROYO) {
            getActionBar().setIcon(R.drawable.ic_launcher_white);
            getActionBar().setDisplayHomeAsUpEnabled(true);
        }

        // Only the views are filled on creation; no art update is requested until a menu choice
        // calls refresh.
        updateSettingsViews();
    }


    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // The menu must be inflated before findItem can locate the items to check.
        getMenuInflater().inflate(R.menu.settings, menu);


        /** CHECKING MENU ITEMS */
        SharedPreferences preferences = getSharedPreferences("maps_preferences", Activity.MODE_PRIVATE);

        int zoom_level = preferences.getInt("zoom_level", 12);
        int updateWait = preferences.getInt("update_wait", UpdateInterval.TWENTY_FOUR_HOURS.getValue());

        UpdateInterval interval = UpdateInterval.fromValue(updateWait);

        // Marks the stored zoom level; a value outside the five listed leaves no zoom item checked
        // by this code.
        switch (zoom_level) {
            case (18):
                menu.findItem(R.id.zoom_level_18).setChecked(true);
                break;
            case (15):
                menu.findItem(R.id.zoom_level_15).setChecked(true);
                break;
            case (12):
                menu.findItem(R.id.zoom_level_12).setChecked(true);
                break;
            case (9):
                menu.findItem(R.id.zoom_level_9).setChecked(true);
                break;
            case (6):
                menu.findItem(R.id.zoom_level_6).setChecked(true);
                break;
        }


        switch (interval) {
            case NEVER:
                menu.findItem(R.id.action_rotate_interval_none).setChecked(true);
                break;
            case ONE_HOUR:
                menu.findItem(R.id.action_rotate_interval_1h).setChecked(true);
                break;
            case THREE_HOURS:
                menu.findItem(R.id.action_rotate_interval_3h).setChecked(true);
                break;
            case SIX_HOURS:
                menu.findItem(R.id.action_rotate_interval_6h).setChecked(true);
                break;
            case TWELVE_HOURS:
                menu.findItem(R.id.action_rotate_interval_12h).setChecked(true);
                break;
            case TWENTY_FOUR_HOURS:
                menu.findItem(R.id.action_rotate_interval_24h).setChecked(true);
                break;
        }


        return true;
    }


    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int itemID = item.getItemId();
        SharedPreferences preferences = getSharedPreferences("maps_preferences", Activity.MODE_PRIVATE);
        SharedPreferences.Editor editor = preferences.edit();

        // Checked before the switch, so every selected item, the home item included, gets
        // setChecked(true).
        item.setChecked(true);


        // Each settings case writes one key, commits, then refreshes; for example picking
        // zoom_level_9 stores 9, the preview becomes map_z_9 and a ClearArtUpdateTask is posted.
        switch (itemID) {
            case android.R.id.home:
                finish();
                break;

            case R.id.action_rotate_interval_none:
                editor.putInt("update_wait", UpdateInterval.NEVER.getValue());
                // commit finishes the write and returns before refresh, so updateSettingsViews
                // reads the new value.
                editor.commit();
                refresh();
                break;
            case R.id.action_rotate_interval_1h:
                editor.putInt("update_wait", UpdateInterval.ONE_HOUR.getValue());
                editor.commit();
                refresh();
                break;
            case R.id.action_rotate_interval_3h:
                editor.putInt("update_wait", UpdateInterval.THREE_HOURS.getValue());
                editor.commit();
                refresh();
                break;
            case R.id.action_rotate_interval_6h:
                editor.putInt("update_wait", UpdateInterval.SIX_HOURS.getValue());
                editor.commit();
                refresh();
                break;
            case R.id.action_rotate_interval_12h:
                editor.putInt("update_wait", UpdateInterval.TWELVE_HOURS.getValue());
                editor.commit();
                refresh();
                break;
            case R.id.action_rotate_interval_24h:
                editor.putInt("update_wait", UpdateInterval.TWENTY_FOUR_HOURS.getValue());
                editor.commit();
                refresh();
                break;
            case R.id.zoom_level_18:
                editor.putInt("zoom_level", 18);
                editor.commit();
                refresh();
                break;
            case R.id.zoom_level_15:
                editor.putInt("zoom_level", 15);
                editor.commit();
                refresh();
                break;
            case R.id.zoom_level_12:
                editor.putInt("zoom_level", 12);
                editor.commit();
                refresh();
                break;
            case R.id.zoom_level_9:
                editor.putInt("zoom_level", 9);
                editor.commit();
                refresh();
                break;
            case R.id.zoom_level_6:
                editor.putInt("zoom_level", 6);
                editor.commit();
                refresh();
                break;

        }

        // The superclass result is returned for every item, including ones already handled above.
        return super.onOptionsItemSelected(item);
    }
}
