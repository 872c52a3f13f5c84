// Stand-in for the app's data server. It answers every request the app makes from the
// made-up records in stubs/marine-data.json and from the positions the app posts, on a loopback
// port. DataServer.start() is the setting that points the app at it: it starts the server once per
// JVM and sends every https URL the app opens to it (or, where a URL names a port, to that
// loopback port).
package com.velnovel.nauticalnav.server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLStreamHandler;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.SecureRandom;
import java.text.SimpleDateFormat;
import java.util.Base64;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.CRC32;
import java.util.zip.Deflater;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

public final class DataServer {
    private static final String NUMBER = "(-?[0-9.]+)";
    private static final Pattern BOX = Pattern.compile("/(api/buoys|api2/wrecks|api2/marinewayslocations)/" + NUMBER + "/" + NUMBER + "/" + NUMBER + "/" + NUMBER + "/?");
    private static final Pattern METAR = Pattern.compile("/api2/metars/" + NUMBER + "/" + NUMBER);
    private static final Pattern ALERTS = Pattern.compile("/api2/alerts/lat/" + NUMBER + "/lon/" + NUMBER);
    private static final Pattern LAYER = Pattern.compile("/api/layers/([^/]+)");
    private static final Pattern TILE = Pattern.compile("/api/layers/([^/]+)/([^/]+)/([0-9]+)/([0-9]+)/([0-9]+)");
    private static final double STATION_RANGE_METERS = 100000;

    private static DataServer instance;

    public final byte[] key = new byte[16];
    public final byte[] iv = new byte[16];
    /** Boats by row key: the data file's, then those the app posts. */
    public final Map<String, JSONObject> boats = new LinkedHashMap<>();
    private final JSONObject data;
    private final HttpServer http;
    private int nextBoat = 1;

    private DataServer() throws Exception {
        SecureRandom random = new SecureRandom();
        random.nextBytes(key);
        random.nextBytes(iv);
        data = new JSONObject(new String(Files.readAllBytes(Paths.get("stubs", "marine-data.json")), StandardCharsets.UTF_8));
        JSONArray fileBoats = data.getJSONArray("boats");
        for (int i = 0; i < fileBoats.length(); i++) {
            JSONObject boat = fileBoats.getJSONObject(i);
            boat.put("ts", now() - boat.getLong("minutesAgo") * 60000);
            boats.put(boat.getString("key"), boat);
        }
        http = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        http.createContext("/", this::handle);
        http.start();
    }

    /**
     * Starts the server once per JVM and points every https URL at it. Returns the server.
     */
    public static synchronized DataServer start() throws Exception {
        if (instance == null) {
            instance = new DataServer();
            final int port = instance.http.getAddress().getPort();
            URL.setURLStreamHandlerFactory(protocol -> !"https".equals(protocol) ? null : new URLStreamHandler() {
                @Override
                protected URLConnection openConnection(URL url) throws IOException {
                    // A URL that names its own port goes to that loopback port instead.
                    return new URL("http", "127.0.0.1", url.getPort() != -1 ? url.getPort() : port, url.getFile()).openConnection();
                }
            });
        }
        return instance;
    }

    private void handle(HttpExchange exchange) throws IOException {
        byte[] body;
        String type = "application/json";
        try {
            body = answer(exchange.getRequestMethod(), exchange.getRequestURI().getPath(), exchange.getRequestBody().readAllBytes());
            if (body.length > 8 && body[1] == 'P' && body[2] == 'N' && body[3] == 'G') {
                type = "image/png";
            }
        } catch (Exception e) {
            body = ("{\"error\":\"" + e + "\"}").getBytes(StandardCharsets.UTF_8);
        }
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(200, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    synchronized byte[] answer(String method, String path, byte[] request) throws Exception {
        Matcher m;
        if ("POST".equals(method) && path.equals("/api2/marinewayslocations/addorupdate")) {
            return utf8(storeBoat(new String(decrypt(request), StandardCharsets.UTF_8)).toString());
        } else if ((m = BOX.matcher(path)).matches()) {
            double lat1 = Double.parseDouble(m.group(2)), lon1 = Double.parseDouble(m.group(3));
            double lat2 = Double.parseDouble(m.group(4)), lon2 = Double.parseDouble(m.group(5));
            return utf8(inBox(m.group(1), Math.min(lat1, lat2), Math.max(lat1, lat2), Math.min(lon1, lon2), Math.max(lon1, lon2)).toString());
        } else if ((m = METAR.matcher(path)).matches()) {
            return utf8(nearestObservation(Double.parseDouble(m.group(1)), Double.parseDouble(m.group(2))));
        } else if ((m = ALERTS.matcher(path)).matches()) {
            return utf8(alertsAt(Double.parseDouble(m.group(1)), Double.parseDouble(m.group(2))).toString());
        } else if ((m = TILE.matcher(path)).matches()) {
            return tile(m.group(1), Integer.parseInt(m.group(3)), Integer.parseInt(m.group(4)), Integer.parseInt(m.group(5)));
        } else if ((m = LAYER.matcher(path)).matches()) {
            return utf8(timestamps().toString());
        }
        return utf8(config().toString());
    }

    private JSONObject config() throws Exception {
        return new JSONObject()
                .put("ServerUrl", "marine.example")
                .put("EncryptKey", Base64.getEncoder().encodeToString(key))
                .put("EncryptIV", Base64.getEncoder().encodeToString(iv))
                .put("EnableAds", true)
                .put("TimestampUpdateFrequencySeconds", 300)
                .put("UserEventsLookBackMinutes", 60)
                .put("UserEventsThrottleSeconds", 30)
                .put("UserEventsMinDistanceMeters", 500)
                .put("AlertsThrottleSeconds", 600)
                .put("AlertsMinDistanceMeters", 5000)
                .put("SubmitLocMinDistanceMeters", 100)
                .put("SubmitLocThrottleSeconds", 60)
                .put("EnableLogEntries", true);
    }

    private JSONArray inBox(String kind, double south, double north, double west, double east) throws Exception {
        JSONArray result = new JSONArray();
        if (kind.equals("api2/marinewayslocations")) {
            for (JSONObject boat : boats.values()) {
                if (inside(boat.getDouble("lat"), boat.getDouble("lng"), south, north, west, east)) {
                    result.put(new JSONObject().put("unique_id", boat.getString("unique_id")).put("key", boat.getString("key"))
                            .put("lat", boat.getDouble("lat")).put("lng", boat.getDouble("lng")).put("speed", boat.getDouble("speed"))
                            .put("bearing", boat.getDouble("bearing")).put("tagname", boat.getString("tagname")).put("ts", boat.getLong("ts")));
                }
            }
            return result;
        }
        boolean buoys = kind.equals("api/buoys");
        JSONArray records = data.getJSONArray(buoys ? "buoys" : "wrecks");
        for (int i = 0; i < records.length(); i++) {
            JSONObject record = records.getJSONObject(i);
            double lat = record.getDouble(buoys ? "Lat" : "lat"), lng = record.getDouble(buoys ? "Lon" : "lng");
            if (inside(lat, lng, south, north, west, east)) {
                if (buoys) {
                    // Reports are stamped a few minutes before the request, in UTC.
                    record.put("UpdatedString", format("MMM d, yyyy HH:mm", new Date(now() - 20 * 60000)));
                }
                result.put(record);
            }
        }
        return result;
    }

    private static boolean inside(double lat, double lng, double south, double north, double west, double east) {
        return lat >= south && lat <= north && lng >= west && lng <= east;
    }

    private JSONObject storeBoat(String json) throws Exception {
        JSONObject feature = new JSONObject(json);
        JSONArray coordinates = feature.getJSONObject("geometry").getJSONArray("coordinates");
        JSONObject properties = feature.getJSONObject("properties");
        String key = properties.optString("userLocRowKey", "");
        JSONObject boat = boats.get(key);
        if (boat == null) {
            int number = nextBoat++;
            key = "key-shared-" + number + "-" + Long.toHexString(new SecureRandom().nextLong());
            boat = new JSONObject().put("unique_id", "shared-" + number).put("key", key);
            boats.put(key, boat);
        }
        boat.put("lng", coordinates.getDouble(0)).put("lat", coordinates.getDouble(1))
                .put("speed", properties.getDouble("speed")).put("bearing", properties.getDouble("bearing"))
                .put("ts", properties.getLong("ts")).put("tagname", properties.getString("tagname"))
                .put("android_id", properties.optString("android_id"));
        return new JSONObject().put("id", boat.getString("unique_id")).put("key", key);
    }

    private byte[] decrypt(byte[] body) throws Exception {
        Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
        cipher.init(Cipher.DECRYPT_MODE, new SecretKeySpec(key, "AES"), new IvParameterSpec(iv));
        return cipher.doFinal(body);
    }

    private String nearestObservation(double lat, double lng) throws Exception {
        JSONArray stations = data.getJSONArray("stations");
        JSONObject nearest = null;
        double best = STATION_RANGE_METERS;
        for (int i = 0; i < stations.length(); i++) {
            JSONObject station = stations.getJSONObject(i);
            double distance = meters(lat, lng, station.getDouble("latitude"), station.getDouble("longitude"));
            if (distance <= best) {
                best = distance;
                nearest = station;
            }
        }
        if (nearest == null) {
            return "null";
        }
        long now = now();
        // The station's local hour, from its longitude.
        int localHour = (int) Math.floorMod((now / 3600000) + Math.round(nearest.getDouble("longitude") / 15), 24);
        return new JSONObject(nearest.toString())
                .put("observation_time", format("yyyy-MM-dd'T'HH:mm:ss'Z'", new Date(now - 15 * 60000)))
                .put("CurrentLocalHour", localHour).toString();
    }

    private JSONArray alertsAt(double lat, double lng) throws Exception {
        JSONArray result = new JSONArray();
        JSONArray alerts = data.getJSONArray("alerts");
        long now = now();
        for (int i = 0; i < alerts.length(); i++) {
            JSONObject area = alerts.getJSONObject(i);
            if (inside(lat, lng, area.getDouble("south"), area.getDouble("north"), area.getDouble("west"), area.getDouble("east"))) {
                result.put(new JSONObject().put("areaDesc", area.getString("areaDesc"))
                        .put("effective", format("yyyy-MM-dd'T'HH:mm:ss'Z'", new Date(now - 3600000)))
                        .put("expires", format("yyyy-MM-dd'T'HH:mm:ss'Z'", new Date(now + area.getLong("hours") * 3600000)))
                        .put("fullDesc", area.getString("fullDesc")).put("instruction", area.getString("instruction"))
                        .put("title", area.getString("title")).put("type", area.getString("type")));
            }
        }
        return result;
    }

    /** Ten image times, ten minutes apart, newest first. */
    private static JSONArray timestamps() {
        JSONArray result = new JSONArray();
        long newest = now() / 600000 * 600000;
        for (int i = 0; i < 10; i++) {
            result.put(format("yyyyMMddHHmm", new Date(newest - i * 600000L)));
        }
        return result;
    }

    /** A plain 256x256 PNG in the layer's colour, with a darker border and its z/x/y in a text chunk. */
    private static byte[] tile(String layer, int z, int x, int y) throws IOException {
        int color = 0x808080 | (layer.hashCode() & 0x7F7F7F);
        byte[] raw = new byte[256 * (1 + 256 * 4)];
        int p = 0;
        for (int row = 0; row < 256; row++) {
            raw[p++] = 0;
            for (int col = 0; col < 256; col++) {
                boolean border = row == 0 || col == 0 || row == 255 || col == 255;
                int c = border ? (color >> 1) & 0x7F7F7F : color;
                raw[p++] = (byte) (c >> 16);
                raw[p++] = (byte) (c >> 8);
                raw[p++] = (byte) c;
                raw[p++] = (byte) 0x80;
            }
        }
        Deflater deflater = new Deflater();
        deflater.setInput(raw);
        deflater.finish();
        ByteArrayOutputStream compressed = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        while (!deflater.finished()) {
            compressed.write(buffer, 0, deflater.deflate(buffer));
        }
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        png.write(new byte[]{(byte) 0x89, 'P', 'N', 'G', '\r', '\n', 0x1A, '\n'});
        chunk(png, "IHDR", new byte[]{0, 0, 1, 0, 0, 0, 1, 0, 8, 6, 0, 0, 0});
        chunk(png, "tEXt", ("Comment\0" + layer + " tile " + z + "/" + x + "/" + y).getBytes(StandardCharsets.ISO_8859_1));
        chunk(png, "IDAT", compressed.toByteArray());
        chunk(png, "IEND", new byte[0]);
        return png.toByteArray();
    }

    private static void chunk(ByteArrayOutputStream out, String type, byte[] content) {
        byte[] typeBytes = type.getBytes(StandardCharsets.US_ASCII);
        CRC32 crc = new CRC32();
        crc.update(typeBytes);
        crc.update(content);
        writeInt(out, content.length);
        out.write(typeBytes, 0, 4);
        out.write(content, 0, content.length);
        writeInt(out, (int) crc.getValue());
    }

    private static void writeInt(ByteArrayOutputStream out, int value) {
        out.write(value >>> 24);
        out.write(value >>> 16);
        out.write(value >>> 8);
        out.write(value);
    }

    private static double meters(double lat1, double lng1, double lat2, double lng2) {
        double dLat = Math.toRadians(lat2 - lat1), dLng = Math.toRadians(lng2 - lng1);
        double a = Math.sin(dLat / 2) * Math.sin(dLat / 2)
                + Math.cos(Math.toRadians(lat1)) * Math.cos(Math.toRadians(lat2)) * Math.sin(dLng / 2) * Math.sin(dLng / 2);
        return 6371009 * 2 * Math.atan2(Math.sqrt(a), Math.sqrt(1 - a));
    }

    private static String format(String pattern, Date date) {
        SimpleDateFormat format = new SimpleDateFormat(pattern, Locale.US);
        format.setTimeZone(TimeZone.getTimeZone("UTC"));
        return format.format(date);
    }

    /** The wall clock, read through Date so that Robolectric's paused clock does not stand in for it. */
    private static long now() {
        return new Date().getTime();
    }

    private static byte[] utf8(String text) {
        return text.getBytes(StandardCharsets.UTF_8);
    }
}
