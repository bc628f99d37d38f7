/*
 * Parses a state from JSON and checks that c() and b() give back its artwork, description, network
 * flag and user commands, and that a(JSONObject) on an existing state replaces only the commands.
 */
package com.a.a.a.a.a.a;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.os.Bundle;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

// The art source's state, com.a.a.a.a.a.a.a, with its artwork and user commands (com.a.a.a.a.a.i).
@RunWith(RobolectricTestRunner.class)
public class StateTest {

    private static final String ARTWORK = "{\"imageUri\":\"file:///sdcard/MapsMuzei/m.png\",\"title\":\"Oakland\","
            + "\"byline\":\"b\",\"viewIntent\":\"intent://maps.stamen.com/#Intent;scheme=http;end\"}";

    @Test
    public void jsonAndBundleRoundTripWithParsedUserCommands() throws Exception {
        a state = a.b(new JSONObject("{\"currentArtwork\":" + ARTWORK + ",\"description\":\"d\","
                + "\"wantsNetworkAvailable\":true,\"userCommands\":[\"3:a:b\",\"7\",\"\",\"x:y\"]}"));

        JSONObject json = state.c();
        assertEquals(new JSONObject(ARTWORK).toString(), json.getJSONObject("currentArtwork").toString());
        // Each command is normalised: "3:a:b" and "7" stay, "" becomes "-1" and "x:y" becomes
        // "-1:y", so an id that doesn't parse is written as -1 while the text after the first
        // colon is kept.
        assertEquals("[\"3:a:b\",\"7\",\"-1\",\"-1:y\"]", json.getJSONArray("userCommands").toString());
        // Parsing the output again gives the same JSON, so the normalised form is stable.
        assertEquals(json.toString(), a.b(json).c().toString());
        Bundle bundle = state.b();
        assertEquals("Oakland", bundle.getBundle("currentArtwork").getString("title"));
        assertEquals(json.getJSONObject("currentArtwork").getString("viewIntent"),
                bundle.getBundle("currentArtwork").getString("viewIntent"));
        assertEquals("d", bundle.getString("description"));
        assertTrue(bundle.getBoolean("wantsNetworkAvailable"));
        // All four commands reach the Bundle, the two rewritten ones included.
        assertEquals(4, bundle.getStringArray("userCommands").length);
    }

    @Test
    public void reloadingKeepsTheArtworkAndReplacesTheCommands() throws Exception {
        a state = a.b(new JSONObject("{\"currentArtwork\":" + ARTWORK + ",\"userCommands\":[\"1\",\"2\"]}"));

        // This JSON has no currentArtwork, yet the artwork is still there afterwards.
        state.a(new JSONObject("{\"userCommands\":[\"5:next\"]}"));

        JSONObject json = state.c();
        assertEquals("Oakland", json.getJSONObject("currentArtwork").getString("title"));
        assertEquals("[\"5:next\"]", json.getJSONArray("userCommands").toString());
    }
}
