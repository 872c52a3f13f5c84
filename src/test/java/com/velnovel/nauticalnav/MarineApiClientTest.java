/*
 * Each case starts a loopback HTTP server that returns one fixed body, points Config.serverDomain
 * at its port, and calls one fetch method on a fresh MarineApiClient. It then waits for the
 * callback to deliver the parsed value. The cases pin down how bad input is handled: null fields
 * are skipped, kept as null or turned into NaN, a malformed record ends the list, and a body of
 * the wrong shape gives an empty list or null depending on the call.
 */
package com.velnovel.nauticalnav;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Test;

import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.Vector;
import java.util.concurrent.atomic.AtomicReference;

/** The parsers, fed by a loopback server that answers with the body each case needs. */
public class MarineApiClientTest extends RunningApp {
    /**
     * A new server is created by each answering call. It is stopped in awaitResult and again in
     * stopBodies if a case fails first.
     */
    private HttpServer bodies;
    /**
     * The callback may run off the test thread. AtomicReference and volatile make the result and
     * flag visible to the polling in idleUntil.
     */
    private final AtomicReference<Object> result = new AtomicReference<>();
    private volatile boolean answered;

    private <T> MarineApiClient<T> answering(String body) throws Exception {
        // Port 0 lets the system pick a free port, which is read back below to build the domain.
        bodies = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        bodies.createContext("/", exchange -> {
            // A length of -1 tells HttpExchange there is no body, which is needed for an empty
            // answer; otherwise the exact byte count is sent.
            exchange.sendResponseHeaders(200, bytes.length == 0 ? -1 : bytes.length);
            exchange.getResponseBody().write(bytes);
            exchange.close();
        });
        bodies.start();
        // A URL that names a port goes to that loopback port.
        Config.serverDomain = "answers.test:" + bodies.getAddress().getPort();
        // The flag is reset before each client, so an answer left from the previous call cannot
        // end the next wait.
        answered = false;
        return new MarineApiClient<>(value -> {
            result.set(value);
            answered = true;
        });
    }

    @SuppressWarnings("unchecked")
    private <T> T awaitResult() {
        idleUntil("the parser's answer", () -> answered);
        bodies.stop(0);
        return (T) result.get();
    }

    @After
    public void stopBodies() {
        if (bodies != null) bodies.stop(0);
    }

    @Test
    public void buoyAndWreckRecordsSkipNullsAndStopAtABadRecord() throws Exception {
        // A1 parses even though ATC and Hull are null, and its air temperature stays null. B2's
        // latitude "north" is not a number, so parsing stops there and C3 is never returned.
        this.<Vector<Buoy>>answering("[{\"Id\":\"A1\",\"Lat\":41.1,\"Lon\":-70.1,\"ATC\":null,\"BuoyInformation\":{\"Name\":\"Shoal\",\"Hull\":null}},"
                + "{\"Id\":\"B2\",\"Lat\":\"north\",\"Lon\":-70.2},{\"Id\":\"C3\",\"Lat\":41.3,\"Lon\":-70.3}]").fetchBuoys(41, -71, 42, -70);
        Vector<Buoy> buoys = awaitResult();
        assertEquals(1, buoys.size());
        assertEquals("A1", buoys.get(0).stationId);
        assertEquals("Shoal", buoys.get(0).name);
        assertNull(buoys.get(0).airTempC);

        // A null depth becomes 0 and a null year stays null. Record 8, whose latitude is an array,
        // ends the list.
        this.<Vector<Obstruction>>answering("[{\"record\":\"7\",\"lat\":41.2,\"lng\":-70.2,\"depth\":null,\"yearsunk\":null,\"quasou\":null},"
                + "{\"record\":\"8\",\"lat\":[]}]").fetchObstructions(41, -71, 42, -70);
        Vector<Obstruction> wrecks = awaitResult();
        assertEquals(1, wrecks.size());
        assertEquals(0, wrecks.get(0).depth, 0);
        assertNull(wrecks.get(0).yearSunk);
    }

    @Test
    public void aBadBodyGivesAnEmptyListOrNull() throws Exception {
        // A non-JSON body gives buoys an empty list, while an object where alerts expect a list
        // gives null.
        this.<Vector<Buoy>>answering("<html>busy</html>").fetchBuoys(41, -71, 42, -70);
        assertTrue(this.<Vector<Buoy>>awaitResult().isEmpty());

        this.<Vector<WeatherAlert>>answering("{\"type\":\"not a list\"}").fetchAlerts(41, -70);
        assertNull(awaitResult());

        // One null field in an alert or a boat record makes the whole answer null rather than a
        // shorter list.
        this.<Vector<WeatherAlert>>answering("[{\"type\":\"Gale Warning\",\"title\":null}]").fetchAlerts(41, -70);
        assertNull(awaitResult());

        this.<Vector<UserLocation>>answering("[{\"unique_id\":\"u1\",\"lat\":41,\"lng\":-70,\"tagname\":null}]").fetchUserLocations(41, -71, 42, -70);
        assertNull(awaitResult());
    }

    @Test
    public void observationIsNullForNoStationOrABadTimeAndKeepsNaNForNulls() throws Exception {
        this.<WxObservation>answering("null").fetchObservation(41, -70);
        assertNull(awaitResult());

        // A time that cannot be parsed makes the whole observation null, even though the station
        // is present.
        this.<WxObservation>answering("{\"station_id\":\"KXYZ\",\"temp_f\":null,\"wind_gust_mph\":null,\"observation_time\":\"yesterday\"}").fetchObservation(41, -70);
        assertNull(awaitResult());

        // A null temp_f becomes NaN, the string "90" is read as a number, a weather entry marked
        // b_no_data is dropped, and 100% OVC cover gives the summary "Overcast".
        this.<WxObservation>answering("{\"station_id\":\"KXYZ\",\"temp_f\":null,\"temp_c\":3.5,\"wind_degrees\":\"90\",\"weather_array\":[{\"b_no_data\":true}],"
                + "\"clouds_array\":[{\"coverage\":100,\"Condition\":\"OVC\",\"b_no_data\":false}],\"observation_time\":\"2026-12-01T10:00:00Z\"}").fetchObservation(41, -70);
        WxObservation observation = awaitResult();
        assertTrue(Double.isNaN(observation.tempF));
        assertEquals(3.5, observation.tempC, 0);
        assertEquals(90, observation.windDirection, 0);
        assertTrue(observation.conditions.isEmpty());
        assertEquals("Overcast", observation.getSummary());
    }

    @Test
    public void timestampsKeepTheFirstFramesAndASubmitAnswerKeepsMissingSlotsNull() throws Exception {
        // A count of 2 keeps the first two entries in the order served, not the last two.
        this.<String[]>answering("[\"t3\",\"t2\",\"t1\"]").fetchTimestamps("wxradar", 2);
        assertArrayEquals(new String[]{"t3", "t2"}, awaitResult());

        Config.aesKey = new byte[16];
        Config.aesIv = new byte[16];
        this.<String[]>answering("{\"id\":\"u9\"}").submitUserLocation(new UserLocation());
        // The answer has only an id, so the second slot of the result stays null.
        assertArrayEquals(new String[]{"u9", null}, awaitResult());
    }
}
