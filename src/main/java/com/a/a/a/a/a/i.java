/*
 * Parses and encodes a user command as an integer index with optional text after the first colon.
 */
package com.a.a.a.a.a;

import android.text.TextUtils;

// A user command stored as "<index>" or "<index>:<text>".
public class i {

    private int a;
    private String b;

    public i(int index, String text) {
        this.a = index;
        this.b = text;
    }

    public static i a(String input) {
        if (TextUtils.isEmpty(input)) {
            return new i(-1, null);
        }

        // The split limit of 2 keeps later colons in the text: "3:a:b" gives index 3 and text
        // "a:b".
        String[] values = input.split(":", 2);
        int index = -1;

        try {
            index = Integer.parseInt(values[0]);
        } catch (NumberFormatException ignored) {
        }

        String text = values.length > 1 ? values[1] : null;

        return new i(index, text);
    }

    public String a() {
        return Integer.toString(a) + (TextUtils.isEmpty(b) ? "" : (":" + b));
    }

}
