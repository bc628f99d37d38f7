/*
 * Runs an art source as an IntentService: onHandleIntent sends each protocol action either to
 * subscription handling or to b(int), which calls the subclass's c(int). The state f is loaded
 * from the "_state" preferences in onCreate, changed by the update, saved as JSON and pushed to
 * every subscriber stored in the "_subscriptions" preferences. Each intent may reach a new
 * instance, so anything that must persist goes through those preferences and not through fields.
 * All scheduling uses one PendingIntent, so each a(long) replaces the pending alarm, and a retry
 * replaces a scheduled update.
 */
package com.a.a.a.a.a;

import android.app.AlarmManager;
import android.app.IntentService;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;

import com.a.a.a.a.a.a.a;

import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

// The base of an art source: an IntentService that speaks the host's protocol. Its state and its
// subscribers live in its own SharedPreferences, so both outlive the service.
public abstract class g extends IntentService {

    private static final String ACTION_SUBSCRIBE = "com.google.android.apps.muzei.api.action.SUBSCRIBE";
    private static final String ACTION_HANDLE_COMMAND = "com.google.android.apps.muzei.api.action.HANDLE_COMMAND";
    private static final String ACTION_NETWORK_AVAILABLE = "com.google.android.apps.muzei.api.action.NETWORK_AVAILABLE";
    private static final String ACTION_PUBLISH_UPDATE = "com.google.android.apps.muzei.api.action.PUBLISH_UPDATE";
    private static final String EXTRA_SUBSCRIBER_COMPONENT = "com.google.android.apps.muzei.api.extra.SUBSCRIBER_COMPONENT";
    private static final String EXTRA_TOKEN = "com.google.android.apps.muzei.api.extra.TOKEN";
    private static final String EXTRA_COMMAND_ID = "com.google.android.apps.muzei.api.extra.COMMAND_ID";
    private static final String EXTRA_STATE = "com.google.android.apps.muzei.api.extra.STATE";
    // The source's own alarm, sent to itself when a scheduled update is due.
    private static final String ACTION_UPDATE_ALARM = "com.a.a.a.a.a.action.UPDATE_ALARM";
    /**
     * The command id the host sends for next artwork; HANDLE_COMMAND with any other id does
     * nothing.
     */
    private static final int COMMAND_NEXT_ARTWORK = 1001;

    // Reasons handed to c(int).
    private static final int REASON_SCHEDULED = 1;
    private static final int REASON_NEXT_ARTWORK = 2;
    private static final int REASON_NETWORK_AVAILABLE = 3;

    /**
     * 60 × 1000 = 60 000 ms, so a failed update is retried one minute later.
     */
    private static final long RETRY_DELAY_MS = 60 * 1000L;

    /**
     * The service name, also used as the log tag and as the prefix of both preference file names.
     */
    private final String e;
    private a f;

    public g(String name) {
        super(name);
        this.e = name;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Assigns a new a() first so f is non-null even when nothing is stored or the stored JSON
        // fails to parse.
        f = new a();
        String stateJson = e().getString("state", null);
        if (stateJson != null) {
            try {
                f = a.b(new JSONObject(stateJson));
            } catch (JSONException ex) {
                Log.e(e, "stored state can't be read", ex);
            }
        }
    }

    /**
     * Called when the first subscriber arrives.
     */
    protected void a() {
    }

    /**
     * The update: publishes new artwork with a(a_2), or throws h to have it retried.
     */
    protected abstract void c(int reason) throws h;

    /**
     * Sets the state's artwork, saves the state and sends it to every subscriber.
     */
    protected void a(a_2 artwork) {
        f.a(artwork);
        f();
    }

    /**
     * Sets the update alarm for this wall-clock time, replacing any earlier one.
     */
    protected void a(long scheduledUpdateTimeMillis) {
        ((AlarmManager) getSystemService(ALARM_SERVICE)).set(AlarmManager.RTC, scheduledUpdateTimeMillis, j());
    }

    /**
     * Clears the pending update alarm.
     */
    protected void d() {
        ((AlarmManager) getSystemService(ALARM_SERVICE)).cancel(j());
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null) {
            return;
        }
        String action = intent.getAction();
        if (ACTION_SUBSCRIBE.equals(action)) {
            a((ComponentName) intent.getParcelableExtra(EXTRA_SUBSCRIBER_COMPONENT),
                    intent.getStringExtra(EXTRA_TOKEN));
        } else if (ACTION_HANDLE_COMMAND.equals(action)) {
            if (intent.getIntExtra(EXTRA_COMMAND_ID, 0) == COMMAND_NEXT_ARTWORK) {
                b(REASON_NEXT_ARTWORK);
            }
        } else if (ACTION_NETWORK_AVAILABLE.equals(action)) {
            // A network broadcast only runs an update while the current state's
            // wantsNetworkAvailable flag is true; MapsMuzeiArtSourceTest sees it set by a failed
            // update.
            if (f.b().getBoolean("wantsNetworkAvailable")) {
                b(REASON_NETWORK_AVAILABLE);
            }
        } else if (ACTION_UPDATE_ALARM.equals(action)) {
            b(REASON_SCHEDULED);
        }
    }

    /**
     * Stores the subscriber with its token and sends it the current state; no token removes it.
     */
    private void a(ComponentName subscriber, String token) {
        if (subscriber == null) {
            return;
        }
        SharedPreferences subscriptions = h();
        // Read before any write, so first means no subscriber at all was stored when this request
        // arrived.
        boolean first = subscriptions.getAll().isEmpty();
        if (TextUtils.isEmpty(token)) {
            subscriptions.edit().remove(subscriber.flattenToString()).commit();
            return;
        }
        // Keys are flattened component names, so a repeat subscribe from the same component
        // overwrites its token instead of adding an entry.
        subscriptions.edit().putString(subscriber.flattenToString(), token).commit();
        if (first) {
            a();
        }
        a(subscriber, token, f.b());
    }

    /**
     * Runs the update. A failure keeps the artwork, marks the state as wanting the network,
     * publishes it and retries a little later; a success clears the mark.
     */
    private void b(int reason) {
        // f.a(false) runs before the attempt and f.a(true) only on failure; MapsMuzeiArtSourceTest
        // sees the published wantsNetworkAvailable false after a success and true after a failure.
        f.a(false);
        try {
            c(reason);
            // Success only saves; publishing happens inside c(reason) when it calls a(a_2).
            c();
        } catch (h failure) {
            Log.w(e, "update failed; retrying", failure);
            f.a(true);
            f();
            // Goes through a(long), so the retry alarm replaces whatever update was pending.
            a(System.currentTimeMillis() + RETRY_DELAY_MS);
        }
    }

    // Saves the state as JSON.
    private void c() {
        try {
            // commit writes synchronously, so the state is stored before the next intent's
            // onCreate reads it.
            e().edit().putString("state", f.c().toString()).commit();
        } catch (JSONException ex) {
            Log.e(e, "state can't be saved", ex);
        }
    }

    // Where the state is kept.
    private SharedPreferences e() {
        // Private and named from e, so sources with different names keep separate state.
        return getSharedPreferences(e + "_state", MODE_PRIVATE);
    }

    // Saves the state and sends it to every subscriber.
    private void f() {
        c();
        Bundle state = f.b();
        // Each stored subscriber gets the same state with its own token; the cast holds because
        // only putString writes this file.
        for (Map.Entry<String, ?> subscription : h().getAll().entrySet()) {
            a(ComponentName.unflattenFromString(subscription.getKey()), (String) subscription.getValue(), state);
        }
    }

    // Sends the state to one subscriber, with its token.
    private void a(ComponentName subscriber, String token, Bundle state) {
        startService(new Intent(ACTION_PUBLISH_UPDATE)
                .setComponent(subscriber)
                .putExtra(EXTRA_TOKEN, token)
                .putExtra(EXTRA_STATE, state));
    }

    // The update alarm's intent, to this service.
    private PendingIntent j() {
        // Request code 0 and an intent with a fixed class and action give the same PendingIntent
        // each time, which lets set replace and cancel find the earlier alarm.
        return PendingIntent.getService(this, 0,
                new Intent(this, getClass()).setAction(ACTION_UPDATE_ALARM), PendingIntent.FLAG_UPDATE_CURRENT);
    }

    // Where the subscribers are kept: component name to token.
    private SharedPreferences h() {
        return getSharedPreferences(e + "_subscriptions", MODE_PRIVATE);
    }

}
