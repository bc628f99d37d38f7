/*
 * Holds an optional "currentArtwork" object, a description, a wants-network flag and a list of i
 * commands, and converts them between JSONObject input and Bundle or JSONObject output. Loading
 * goes through a(JSONObject). b() and c() write the same four keys, encoding each command with
 * i.a() so that i.a(String) can read it back.
 */
package com.a.a.a.a.a.a;

import android.os.Bundle;

import com.a.a.a.a.a.a_2;
import com.a.a.a.a.a.i;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class a {

    private a_2 a;
    private String b;
    private boolean c;
    /**
     * Raw list that holds only i instances, so b() and c() cast each element back to i.
     */
    private List d = new ArrayList();

    public static a b(JSONObject json) {
        a state = new a();
        state.a(json);
        return state;
    }

    public a_2 a() {
        return a;
    }

    public void a(a_2 artwork) {
        this.a = artwork;
    }

    /**
     * A missing "currentArtwork" leaves the previous value in place, while description and the
     * flag fall back to "" and false. Commands are cleared first, so a reload replaces them rather
     * than appending to them.
     */
    public void a(JSONObject json) {
        JSONObject currentArtworkJson = json.optJSONObject("currentArtwork");
        if (currentArtworkJson != null) {
            a = a_2.a(currentArtworkJson);
        }
        b = json.optString("description");
        c = json.optBoolean("wantsNetworkAvailable");
        d.clear();
        JSONArray jsonUserCommands = json.optJSONArray("userCommands");
        if ((jsonUserCommands != null) && (jsonUserCommands.length() > 0)) {
            int length = jsonUserCommands.length();
            for (int index = 0; index < length; index++) {
                // A missing or non-numeric entry becomes an i with index -1.
                d.add(i.a(jsonUserCommands.optString(index)));
            }
        }
    }

    public void a(boolean wantsNetworkAvailable) {
        this.c = wantsNetworkAvailable;
    }

    public Bundle b() {
        Bundle bundle = new Bundle();
        if (a != null) {
            bundle.putBundle("currentArtwork", a.a());
        }
        bundle.putString("description", b);
        bundle.putBoolean("wantsNetworkAvailable", c);
        String[] encodedUserCommands = new String[d.size()];
        for (int index = 0; index < encodedUserCommands.length; index++) {
            encodedUserCommands[index] = ((i) d.get(index)).a();
        }
        bundle.putStringArray("userCommands", encodedUserCommands);
        return bundle;
    }

    public JSONObject c() throws JSONException {
        JSONObject json = new JSONObject();
        if (a != null) {
            json.put("currentArtwork", a.b());
        }
        json.put("description", b);
        json.put("wantsNetworkAvailable", c);
        JSONArray jsonUserCommands = new JSONArray();
        for (i userCommand : (List<i>) d) {
            jsonUserCommands.put(userCommand.a());
        }
        json.put("userCommands", jsonUserCommands);
        return json;
    }

}
