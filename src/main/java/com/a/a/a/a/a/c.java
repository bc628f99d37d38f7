/*
 * Collects the four artwork fields through chained setters and hands them to a_2's package
 * constructor in a(), with unset ones passed as null. Setters can be called in any order and
 * repeated, and the last value wins.
 */
package com.a.a.a.a.a;

import android.content.Intent;
import android.net.Uri;

// Builds an a_2; each setter returns the builder so calls chain.
public class c {

    private Uri a;
    private String b;
    private String c;
    private Intent d;

    public c a(Uri imageUri) {
        this.a = imageUri;
        return this;
    }

    public c a(String title) {
        this.b = title;
        return this;
    }

    public c b(String byline) {
        this.c = byline;
        return this;
    }

    public c a(Intent viewIntent) {
        this.d = viewIntent;
        return this;
    }

    public a_2 a() {
        return new a_2(a, b, c, d);
    }

}
