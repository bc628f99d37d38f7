/*
 * Holds one artwork's image uri, title, byline and view intent, and moves it between JSON and a
 * Bundle. The view intent travels as a string in the intent uri scheme, so Intent.parseUri in
 * a(JSONObject) reads back what toUri writes in a() and b().
 */
package com.a.a.a.a.a;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;

import java.net.URISyntaxException;

import org.json.JSONException;
import org.json.JSONObject;

// An artwork: image uri, title, byline and the intent that views it. Built with c.
public class a_2 {

    private Uri a;
    private String b;
    private String c;
    private Intent d;

    a_2(Uri imageUri, String title, String byline, Intent viewIntent) {
        this.a = imageUri;
        this.b = title;
        this.c = byline;
        this.d = viewIntent;
    }

    /**
     * Missing keys give null fields; a view intent that can't be parsed is dropped.
     */
    public static a_2 a(JSONObject json) {
        String imageUri = json.optString("imageUri", null);
        Intent viewIntent = null;
        String viewIntentUri = json.optString("viewIntent", null);
        if (viewIntentUri != null) {
            try {
                viewIntent = Intent.parseUri(viewIntentUri, Intent.URI_INTENT_SCHEME);
            } catch (URISyntaxException ignored) {
            }
        }
        // Uri.parse only runs on a present string, so a missing imageUri stays null instead of
        // being parsed.
        return new a_2(imageUri == null ? null : Uri.parse(imageUri), json.optString("title", null),
                json.optString("byline", null), viewIntent);
    }

    public Bundle a() {
        Bundle bundle = new Bundle();
        // The Bundle keys match the JSON keys, so either form carries the same names.
        bundle.putString("imageUri", a == null ? null : a.toString());
        bundle.putString("title", b);
        bundle.putString("byline", c);
        bundle.putString("viewIntent", d == null ? null : d.toUri(Intent.URI_INTENT_SCHEME));
        return bundle;
    }

    public JSONObject b() throws JSONException {
        JSONObject json = new JSONObject();
        // Putting a null value makes JSONObject drop the key, so b() leaves unset fields out and
        // a(JSONObject) reads them back as null.
        json.put("imageUri", a == null ? null : a.toString());
        json.put("title", b);
        json.put("byline", c);
        json.put("viewIntent", d == null ? null : d.toUri(Intent.URI_INTENT_SCHEME));
        return json;
    }

}
