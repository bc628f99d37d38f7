/*
 * Opens the settings screen under Robolectric and checks it against the "maps_preferences" file:
 * the stored zoom and interval pick the checked menu items, the preview image and the refresh
 * text, and each menu choice writes the preference, redraws and starts the source with its
 * clear-and-schedule action. Menus come from a PopupMenu so that onCreateOptionsMenu fills a real
 * Menu, and choices are made by calling onOptionsItemSelected directly.
 */
package com.zenrezo.muzeimaps.app.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActionBar;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.view.Menu;
import android.widget.ImageView;
import android.widget.PopupMenu;
import android.widget.TextView;

import com.zenrezo.muzeimaps.app.MapsMuzeiArtSource;
import com.zenrezo.muzeimaps.app.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class SettingsActivityTest {

    private static SharedPreferences preferences() {
        // The same file MapsMuzeiArtSourceTest writes update_wait into for the art source.
        return RuntimeEnvironment.getApplication()
                .getSharedPreferences("maps_preferences", Context.MODE_PRIVATE);
    }

    private static SettingsActivity open() {
        // setupActivity runs create, start and resume, so the screen has read the preferences
        // before the test looks.
        return Robolectric.setupActivity(SettingsActivity.class);
    }

    // The options menu as the window builds it: a real menu handed to onCreateOptionsMenu.
    private static Menu optionsMenu(Activity activity) {
        Menu menu = new PopupMenu(activity, activity.findViewById(R.id.preview_image)).getMenu();
        activity.onCreateOptionsMenu(menu);
        return menu;
    }

    private static Bitmap bitmap(Drawable drawable) {
        return ((BitmapDrawable) drawable).getBitmap();
    }

    private static void assertPreview(Activity activity, int drawableId) {
        ImageView preview = activity.findViewById(R.id.preview_image);
        // Compares pixels with sameAs, since the view's drawable and a newly loaded one are
        // different objects.
        assertTrue(bitmap(preview.getDrawable()).sameAs(bitmap(activity.getDrawable(drawableId))));
    }

    private static String refreshText(Activity activity) {
        return ((TextView) activity.findViewById(R.id.refresh_text)).getText().toString();
    }

    @Test
    public void opensWithIconUpAndTheDefaultPreviewAndText() {
        SettingsActivity activity = open();

        ActionBar actionBar = activity.getActionBar();
        // DISPLAY_HOME_AS_UP is one bit of the display options; the mask tests just that bit.
        assertTrue((actionBar.getDisplayOptions() & ActionBar.DISPLAY_HOME_AS_UP) != 0);
        ImageView home = activity.getWindow().getDecorView().findViewById(android.R.id.home);
        assertTrue(bitmap(home.getDrawable()).sameAs(bitmap(activity.getDrawable(R.drawable.ic_launcher_white))));
        assertPreview(activity, R.drawable.map_z_12);
        assertEquals("Image will update every twenty-four hours.", refreshText(activity));
    }

    @Test
    public void menuOpensWithTheStoredChoicesChecked() {
        // update_wait 2 is the three-hour choice, as the checked item and the text below confirm.
        preferences().edit().putInt("zoom_level", 6).putInt("update_wait", 2).commit();
        SettingsActivity activity = open();

        Menu menu = optionsMenu(activity);
        assertTrue(menu.findItem(R.id.zoom_level_6).isChecked());
        assertTrue(menu.findItem(R.id.action_rotate_interval_3h).isChecked());
        assertPreview(activity, R.drawable.map_z_6);
        assertEquals("Image will update every three hours.", refreshText(activity));
    }

    private static void assertClearAndScheduleStarted(Activity activity) {
        Intent started = shadowOf(activity.getApplication()).getNextStartedService();
        // Only the class name is compared, which holds whatever package the component was built
        // with.
        assertEquals(MapsMuzeiArtSource.class.getName(), started.getComponent().getClassName());
        assertEquals("example.muzeimaps.MapsMuzeiArtSource.CLEAR_AND_SCHEDULE_UPDATE", started.getAction());
    }

    @Test
    public void choosingAZoomStoresItRedrawsAndReschedules() {
        SettingsActivity activity = open();
        Menu menu = optionsMenu(activity);

        activity.onOptionsItemSelected(menu.findItem(R.id.zoom_level_18));
        // Idles the main looper so anything the selection posted has run before the checks.
        ShadowLooper.idleMainLooper();

        assertEquals(18, preferences().getInt("zoom_level", 0));
        assertPreview(activity, R.drawable.map_z_18);
        assertTrue(menu.findItem(R.id.zoom_level_18).isChecked());
        // Takes the next recorded start, so the choice's start must be the first one recorded in
        // this test.
        assertClearAndScheduleStarted(activity);
    }

    @Test
    public void choosingAnIntervalStoresItRedrawsAndReschedules() {
        SettingsActivity activity = open();
        Menu menu = optionsMenu(activity);

        activity.onOptionsItemSelected(menu.findItem(R.id.action_rotate_interval_none));
        ShadowLooper.idleMainLooper();

        // The default of -1 keeps a missing key from passing as the stored 0.
        assertEquals(0, preferences().getInt("update_wait", -1));
        assertEquals("Image will update only once.", refreshText(activity));
        assertTrue(menu.findItem(R.id.action_rotate_interval_none).isChecked());
        assertClearAndScheduleStarted(activity);
    }

    @Test
    public void upClosesTheScreen() {
        SettingsActivity activity = open();

        // Clicks the action bar's home item, the up arrow checked in the first test.
        shadowOf(activity).clickMenuItem(android.R.id.home);

        assertTrue(activity.isFinishing());
    }
}
