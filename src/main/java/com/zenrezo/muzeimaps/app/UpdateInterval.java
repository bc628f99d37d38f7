/*
 * Maps stored integer codes 0 to 5 to interval constants and back. getValue returns the code, and
 * fromValue turns any other code into UNDEFINED.
 */
package com.zenrezo.muzeimaps.app;

public enum UpdateInterval {
    NEVER(0), ONE_HOUR(1), THREE_HOURS(2), SIX_HOURS(3), TWELVE_HOURS(4), TWENTY_FOUR_HOURS(5),
    UNDEFINED(-1);

    int value;

    UpdateInterval(int value) {
        this.value = value;
    }

    public static UpdateInterval fromValue(int value) {
        UpdateInterval ret;
        // An unknown code such as 7 yields UNDEFINED rather than an exception.
        switch (value) {
            case 0: ret = NEVER; break;
            case 1: ret = ONE_HOUR; break;
            case 2: ret = THREE_HOURS; break;
            case 3: ret = SIX_HOURS; break;
            case 4: ret = TWELVE_HOURS; break;
            case 5: ret = TWENTY_FOUR_HOURS; break;
            default: ret = UNDEFINED;
        }

        return ret;
    }

    public int getValue() {
        return value;
    }
}
