package com.a.a.a.a.a;

// Thrown by an art source when an update could not be completed.
public class h extends Exception {

    /**
     * Carries no message; MapsMuzeiArtSource throws it when map generation fails.
     */
    public h() {
    }

}
