package com.zenrezo.muzeimaps.app.task;

import android.app.ProgressDialog;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Point;
import android.location.Location;
import android.os.Environment;
import android.util.Log;

import com.zenrezo.muzeimaps.app.tiles.TileMath;
import com.zenrezo.muzeimaps.app.tiles.UrlGenerator;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Date;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.util.EntityUtils;
import org.json.JSONObject;


/**
 * Creates a new map from map tiles around a location and saves it to disk.
 */
public class MapFetchTask {

    protected Location location;
    protected int zoomLevel;
    protected File outputFile = null;

    /**
     * Constructs a new map fetch task
     * @param progressDialog Not used; may be null.
     * @param location The location coordinate around which to generate the map. This
     *                                 argument should not be null.
     * @param screenSize Not used; may be null.
     * @param zoomLevel The desired zoom level of the map
     */
    public MapFetchTask( ProgressDialog progressDialog,
                        Location location,
                        Point screenSize, int zoomLevel) {
        this.location = location;
        this.zoomLevel = zoomLevel;
    }

    /**
     * Downloads the bitmap at the given URL, or returns null on failure.
     */
    protected Bitmap downloadBitmap(final String bitmapUrl) {
        Bitmap bitmap = null;
        HttpURLConnection connection = null;
        try {
            final URL url = new URL(bitmapUrl);
            connection = (HttpURLConnection) url.openConnection();
            connection.setDoInput(true);
            connection.connect();
            final InputStream inputStream = connection.getInputStream();
            // decodeStream returns null for data it cannot decode, which callers also treat as a
            // failed download.
            bitmap = BitmapFactory.decodeStream(inputStream);
            inputStream.close();
            Log.i("example.muzeimaps.MapFetchTask", "fetched bitmap for " + bitmapUrl);
        } catch (IOException e) {
            Log.e("MapsMuzei", "error loading bitmap from url", e);
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
        return bitmap;
    }


    /**
     * tiles[x] is a column, and the canvas assumes 256-pixel tiles, so a 6 by 4 grid gives 1536 by
     * 1024. Every column must be as long as the first.
     */
    protected Bitmap stitchTiles(final Bitmap[][] tiles) {

        Bitmap exportBitmap = Bitmap.createBitmap(tiles.length * 256, tiles[0].length * 256,
                                                  Bitmap.Config.ARGB_8888);

        Canvas canvas = new Canvas(exportBitmap);
        Paint paint = new Paint();

        for (int x = 0; x < tiles.length; ++x) {
            for (int y = 0; y < tiles[x].length; ++y) {
                canvas.drawBitmap(tiles[x][y], x * tiles[x][y].getWidth(),
                                  y * tiles[x][y].getHeight(), paint);
            }
        }

        return exportBitmap;
    }


    // Returns the saved map file, or null if none has been saved.
    public File getOutputFile() {
        return this.outputFile;
    }

    /**
     * Saves the bitmap as a PNG in the MapsMuzei folder on external storage.
     * @param filename The name of the file to save
     * @param bitmap The image to save
     * @return True if the bitmap was saved
     */
    protected boolean saveBitmap(final String filename
            , final Bitmap bitmap) {

        final File root = Environment.getExternalStorageDirectory();
        final File imagesFolder = new File(root, "MapsMuzei/");
        imagesFolder.mkdirs();
        final File image = new File(imagesFolder, filename);

        // Store the image to a file.
        try {
            final FileOutputStream stream = new FileOutputStream(image);
            // PNG is lossless, so the quality value 90 has no effect.
            bitmap.compress(Bitmap.CompressFormat.PNG, 90, stream);
            stream.close();
            // This is set only after the stream closes, so it never points at a file whose write
            // threw.
            outputFile = image;
            Log.i("example.muzeimaps.MapFetchTask",
                    "saved file to " + image.getAbsolutePath());
        } catch (Exception e) {
            Log.i("example.muzeimaps.MapFetchTask", "error saving bitmap", e);
            return false;
        }

        return true;
    }





    /**
     * Rewrites the array in place; a null or empty path returns false and can leave earlier
     * entries already rewritten. Rainy tiles are PNG, others JPG.
     */
    protected boolean buildTileUrls(final String[][] tileUrls, boolean rain) {
        // turn each tile path into a full tile URL, toner style when rainy
        for (int x = 0; x < tileUrls.length; ++x) {
            for (int y = 0; y < tileUrls[x].length; ++y) {
                if (tileUrls[x][y] == null || tileUrls[x][y].equals("")) {
                    return false;
                } else {
                    if (rain) {
                        tileUrls[x][y] = "http://tile.stamen.com/toner/" + tileUrls[x][y] + ".png";
                    } else {
                        tileUrls[x][y] = "http://tile.stamen.com/watercolor/" + tileUrls[x][y]  + ".jpg";
                    }
                    Log.i("example.muzeimaps.MapFetchTask", "full url for [" + x + "][" + y + "] : " + tileUrls[x][y]);
                }
            }
        }
        return true;
    }

    /**
     * Downloads tiles one after another and stops at the first failure, discarding the tiles
     * already fetched.
     */
    protected Bitmap[][] downloadTiles(final String[][] tileUrls) {
        Bitmap[][] tiles = new Bitmap[tileUrls.length][];
        for (int x = 0; x < tiles.length; ++x) {
            tiles[x] = new Bitmap[tileUrls[x].length];
            for (int y = 0; y < tiles[x].length; ++y) {
                tiles[x][y] = downloadBitmap(tileUrls[x][y]);
                // give up if any tile fails to download
                if (tiles[x][y] == null) {
                    return null;
                }
            }
        }
        return tiles;
    }

    /**
     * Generates a new map and saves it to disk. This does network work, so it
     * must run on a background thread.
     */
    public boolean generateMap() {
        Log.i("example.muzeimaps.MapFetchTask", "generateMap() started");

        // Weather is checked first because it picks the tile style before any URL is built.
        boolean isRaining = isRaining();

        //Convert the location coordinates to the set of tile paths that make up the map.
        final String tileUrls[][] = TileMath.tileUrls(location.getLatitude(),
                        location.getLongitude(), zoomLevel, new Point(1500,1000));

        if (tileUrls == null) {
            return false;
        } else if (! buildTileUrls(tileUrls, isRaining)) {
            return false;
        }
        final Bitmap[][] tiles = downloadTiles(tileUrls);
        if (tiles == null) {
            return false;
        }
        final Bitmap bitmap = stitchTiles(tiles);
        if (bitmap == null) {
            return false;
        }
        // Millisecond timestamps give each saved map a distinct name.
        final String filename = String.format("muzei_map_%d.png", System.currentTimeMillis());
        if (! saveBitmap(filename, bitmap)) {
            return false;
        }

        // Runs after saving; the new file was just written, so it is newer than the thirty-minute
        // cutoff and is kept.
        deleteOldFiles();
        Log.i("example.muzeimaps.MapFetchTask", "generateMap() completed");
        return true;
    }


    protected boolean isRaining() {
        boolean isRaining = false;
        final HttpGet weatherRequest = new HttpGet(UrlGenerator.getWeatherRequestUrl(location));

        try {
            Log.i("example.muzeimaps.MapFetchTask", "fetching weather information");
            final HttpClient client = new DefaultHttpClient();
            final HttpResponse weatherResponse = client.execute(weatherRequest);
            final HttpEntity weatherResponseEntity = weatherResponse.getEntity();
            if (weatherResponseEntity != null) {
                final String response = EntityUtils.toString(weatherResponseEntity);
                Log.i("example.muzeimaps.MapFetchTask", "weatherResponseEntity: " + response);

                final JSONObject jsonObject = new JSONObject(response);
                // getJSONObject and getDouble throw when the field is missing, which lands in the
                // catch below.
                final JSONObject currentWeather = jsonObject.getJSONObject("currently");
                final double precipChance = currentWeather.getDouble("precipProbability");
                // The test is strictly above 0.3, so a 30% chance counts as dry.
                if (precipChance > 0.3)
                    isRaining = true;
                Log.i("example.muzeimaps.MapFetchTask", "rain: " + isRaining);
            }
        } catch (Exception e) {
            Log.e("example.muzeimaps.MapFetchTask", "error fetching weather information.", e);
            // isRaining stays false when the weather can't be fetched.
        }
        return isRaining;
    }

    /**
     * Deletes every file in the folder last modified more than 30 minutes (1,800,000 ms) ago, not
     * only map images.
     */
    protected void deleteOldFiles() {
        final File root = Environment.getExternalStorageDirectory();
        final File imagesFolder = new File(root, "MapsMuzei/");

        final File[] files = imagesFolder.listFiles();

        final long THIRTY_MINS = 1800000;

        for (int i = 0; i < files.length; i++) {
            // The current time is read once per file, so the cutoff moves slightly during a long
            // listing.
            final long nowTime = new Date().getTime();
            final long fileTime = files[i].lastModified();
            if (nowTime - fileTime > (THIRTY_MINS)) {
                Log.i("example.muzeimaps.MapFetchTask", "Deleting file:" + files[i].getName());
                files[i].delete();
            }
        }
    }


}
