/*
 * Checks the zoom/x/y tile grid that TileMath.tileUrls returns for one location, zoom and 1500 ×
 * 1000 size, with Robolectric supplying android.graphics.Point.
 */
package com.zenrezo.muzeimaps.app.tiles;

import static org.junit.Assert.assertEquals;

import android.graphics.Point;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class TileMathTest {

    @Test
    public void mapSizeGivesA6By4GridCentredOnTheLocationsTile() {
        // Oakland at zoom 12 lies in tile 12/656/1582.
        String[][] tiles = TileMath.tileUrls(37.8044, -122.2712, 12, new Point(1500, 1000));

        assertEquals(6, tiles.length);
        assertEquals(4, tiles[0].length);
        // The first index runs over x (653 to 658) and the second over y (1580 to 1583).
        assertEquals("12/656/1582", tiles[3][2]);
        assertEquals("12/653/1580", tiles[0][0]);
        assertEquals("12/658/1583", tiles[5][3]);
    }
}
