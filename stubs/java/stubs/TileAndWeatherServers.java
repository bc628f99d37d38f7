// Stand-in for the two servers the map update asks and that can't be had here: the tile server
// (http://tile.stamen.com, on 127.0.0.1:80) and the weather server (https://api.forecast.io, on
// 127.0.0.1:443). The JVM settings in pom.xml point both host names at this machine (stubs/hosts)
// and make stubs/keystore.p12, a self-signed key for api.forecast.io, the key and trust store.
package stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.security.NoSuchAlgorithmException;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.imageio.ImageIO;
import javax.net.ssl.SSLContext;

public class TileAndWeatherServers implements AutoCloseable {

    private static final Pattern TILE = Pattern.compile("/(toner/(\\d+)/(\\d+)/(\\d+)\\.png|watercolor/(\\d+)/(\\d+)/(\\d+)\\.jpg)");
    /**
     * Any key segment is accepted here, whereas the real weather service refuses a request whose
     * key is not valid.
     */
    private static final Pattern FORECAST = Pattern.compile("/forecast/[^/]+/([^/,]+),([^/,]+)");

    private final HttpServer tiles;
    private final HttpsServer weather;
    private volatile double precipProbability = 0;

    public TileAndWeatherServers() throws IOException, NoSuchAlgorithmException {
        tiles = HttpServer.create(new InetSocketAddress("127.0.0.1", 80), 0);
        tiles.createContext("/", this::tile);
        weather = HttpsServer.create(new InetSocketAddress("127.0.0.1", 443), 0);
        weather.setHttpsConfigurator(new HttpsConfigurator(SSLContext.getDefault()));
        weather.createContext("/", this::forecast);
        tiles.start();
        weather.start();
    }

    /** The chance of rain that the weather server answers; 0 (dry) until set. */
    public void setPrecipProbability(double precipProbability) {
        this.precipProbability = precipProbability;
    }

    @Override
    public void close() {
        tiles.stop(0);
        weather.stop(0);
    }

    // A 256 x 256 tile of one colour: greys for toner, colours for watercolor, alternating by tile.
    private void tile(HttpExchange exchange) throws IOException {
        Matcher m = TILE.matcher(exchange.getRequestURI().getPath());
        if (!m.matches()) {
            answer(exchange, 404, "text/plain", new byte[0]);
            return;
        }
        boolean toner = m.group(2) != null;
        int first = toner ? 2 : 5;
        long zoom = Long.parseLong(m.group(first));
        long x = Long.parseLong(m.group(first + 1));
        long y = Long.parseLong(m.group(first + 2));
        if (zoom > 20 || x >= (1L << zoom) || y >= (1L << zoom)) {
            answer(exchange, 404, "text/plain", new byte[0]);
            return;
        }
        boolean odd = (x + y) % 2 == 1;
        Color color = toner ? (odd ? Color.DARK_GRAY : Color.LIGHT_GRAY)
                : (odd ? new Color(70, 130, 180) : new Color(120, 180, 90));
        BufferedImage image = new BufferedImage(256, 256, BufferedImage.TYPE_INT_RGB);
        Graphics2D graphics = image.createGraphics();
        graphics.setColor(color);
        graphics.fillRect(0, 0, 256, 256);
        graphics.dispose();
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        ImageIO.write(image, toner ? "png" : "jpg", bytes);
        answer(exchange, 200, toner ? "image/png" : "image/jpeg", bytes.toByteArray());
    }

    private void forecast(HttpExchange exchange) throws IOException {
        Matcher m = FORECAST.matcher(exchange.getRequestURI().getPath());
        try {
            if (!m.matches()) {
                throw new NumberFormatException();
            }
            Double.parseDouble(m.group(1));
            Double.parseDouble(m.group(2));
        } catch (NumberFormatException e) {
            answer(exchange, 400, "text/plain", new byte[0]);
            return;
        }
        // The reply holds only currently.precipProbability, with the same value for every
        // location, while the real forecast reply also carries the location and many more weather
        // fields.
        String body = "{\"currently\":{\"precipProbability\":" + precipProbability + "}}";
        answer(exchange, 200, "application/json", body.getBytes(StandardCharsets.UTF_8));
    }

    private static void answer(HttpExchange exchange, int status, String type, byte[] body) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }
}
