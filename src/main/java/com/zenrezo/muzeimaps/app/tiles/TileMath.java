/*
 * Turns a latitude and longitude into Web Mercator tile indices at a zoom level, then lays out a
 * column-major grid of "zoom/x/y" paths centered on that tile and covering a pixel area with
 * 256-pixel tiles.
 */
package com.zenrezo.muzeimaps.app.tiles;

import android.graphics.Point;

public class TileMath {

    static int lonToTileX(double longitude, int zoom) {
        return (int) Math.floor((longitude + 180) / 360 * (1 << zoom));
    }

    static int latToTileY(double latitude, int zoom) {
        return (int) Math.floor(
                (1 - Math.log(Math.tan(Math.toRadians(latitude)) + 1 / Math.cos(Math.toRadians(latitude))) / Math.PI) / 2 * (1 << zoom));
    }

    /** Create a 2-dimensional array of tile requests covering the region
     * according to the width & height of an imageview
     * @return array in format zoom_level/x/y
     */
    public static String[][] tileUrls(double latitude, double longitude, int zoom_level, Point dimens) {
        // Ceiling division by the 256-pixel tile size: a height of 1080 gives 4 + 1 = 5 rows.
        int rows = dimens.y/256 + (dimens.y%256 > 0 ? 1 : 0);
        String[][] pieces = new String[dimens.x/256 + (dimens.x%256 > 0 ? 1 : 0)][];
        for (int i = 0; i < pieces.length; i++) {
            pieces[i] = new String[rows];
        }

        int centeringX = lonToTileX(longitude, zoom_level);
        int centeringY = latToTileY(latitude, zoom_level);

        // Backing off half the count centers the grid: 5 columns around tile 10 start at 8 and run
        // to 12.
        int startingX = centeringX - pieces.length/2;
        int startingY = centeringY - rows/2;

        for (int i = 0; i < pieces.length; i++) {
            for (int j = 0; j < rows; j++) {
                pieces[i][j] = zoom_level + "/" + (startingX + i) + "/" + (startingY + j);
            }
        }
        return pieces;
    }
}
