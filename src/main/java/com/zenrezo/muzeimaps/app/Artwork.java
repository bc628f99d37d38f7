/*
 * Declares an empty class with no fields or methods.
 */
package com.zenrezo.muzeimaps.app;

public class Artwork {
}
