/*
 * Sends the app's requests to one marine data server and parses the JSON replies. Each request
 * method builds a URL from Config.serverDomain, starts a ByteDownloadTask or BytePostTask with the
 * shared header map, and parses the reply bytes with JsonReader. It then hands the result to the
 * single ResultCallback given to the constructor. loadServerConfig has to finish first, since the
 * other URLs are built from the Config values it stores. Each result is cast unchecked to T, so an
 * instance should only call the methods whose result type matches its T, such as
 * MarineApiClient<Vector<Buoy>> for fetchBuoys; a mismatch shows up as a ClassCastException where
 * the callback uses the value.
 */
package com.velnovel.nauticalnav;

import android.util.Base64;
import android.util.JsonReader;
import android.util.JsonToken;
import android.util.JsonWriter;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Locale;
import java.util.TimeZone;
import java.util.Vector;

//---------------------------------------------------------------------------------------------------
public class MarineApiClient <T> {

    // properties
    ResultCallback<T> callback;
    /**
     * Built once by initHeaders and passed by reference to every task, so changing an entry here
     * changes it for all later requests made by this client.
     */
    HashMap<String, String> headers;

    // constructor
    public MarineApiClient(ResultCallback<T> callback) {
        // May be null: every method except fetchTimestamps checks before calling it, so a null
        // callback just discards results, while fetchTimestamps needs a real one.
        this.callback = callback;
        // The map has to exist before any request method runs, because each method passes it
        // straight to its task.
        initHeaders();
    }

    // retrieve the configuration from the server
    public void loadServerConfig() {

        // The callback below runs with null whether or not parsing succeeds, so it only signals
        // completion. Config fields read before an error keep their new values, and the rest keep
        // their old ones. The value under "ServerUrl" becomes Config.serverDomain, which every
        // other request formats into its host name.
        new ByteDownloadTask(new ByteCallback() {

            // Receives the raw reply body from the download task and reads it as a UTF-8 JSON
            // object of settings.
            @Override
            public void onBytesReceived(byte[] bytes) {
                // A failed download does not call back: the init-map timer asks again
                if (bytes == null)
                    return;
                try {
                    // Key names match without regard to case. EnableAds and EnableLogEntries must
                    // be JSON booleans, and the other numeric keys must hold whole numbers that
                    // fit in an int; any other type throws, and parsing stops at that key.
                    JsonReader reader = new JsonReader(new InputStreamReader(new ByteArrayInputStream(bytes), "UTF-8"));
                    reader.beginObject();
                    while (reader.hasNext()) {
                        String name = reader.nextName();
                        if (name.equalsIgnoreCase("ServerUrl")) {
                            Config.serverDomain = reader.nextString();
                        } else if (name.equalsIgnoreCase("EncryptKey")) {
                            // Base64.decode throws IllegalArgumentException on malformed text; the
                            // catch below logs it, and aesKey keeps its earlier value.
                            Config.aesKey = Base64.decode(reader.nextString(), Base64.DEFAULT);
                        } else if (name.equalsIgnoreCase("EncryptIV")) {
                            Config.aesIv = Base64.decode(reader.nextString(), Base64.DEFAULT);
                        } else if (name.equalsIgnoreCase("EnableAds")) {
                            Config.adsEnabled = reader.nextBoolean();
                        } else if (name.equalsIgnoreCase("TimestampUpdateFrequencySeconds")) {
                            Config.timestampRefreshSeconds = reader.nextInt();
                        } else if (name.equalsIgnoreCase("UserEventsLookBackMinutes")) {
                            Config.buoyRefreshSeconds = reader.nextInt();
                        } else if (name.equalsIgnoreCase("UserEventsThrottleSeconds")) {
                            Config.locationRefreshSeconds = reader.nextInt();
                        } else if (name.equalsIgnoreCase("UserEventsMinDistanceMeters")) {
                            Config.minMoveMeters = reader.nextInt();
                        } else if (name.equalsIgnoreCase("AlertsThrottleSeconds")) {
                            Config.alertRefreshSeconds = reader.nextInt();
                        } else if (name.equalsIgnoreCase("AlertsMinDistanceMeters")) {
                            Config.alertMinMoveMeters = reader.nextInt();
                        } else if (name.equalsIgnoreCase("SubmitLocMinDistanceMeters")) {
                            Config.submitMinDistanceMeters = reader.nextInt();
                        } else if (name.equalsIgnoreCase("SubmitLocThrottleSeconds")) {
                            Config.submitIntervalSeconds = reader.nextInt();
                        } else if (name.equalsIgnoreCase("EnableLogEntries")) {
                            Config.loggingEnabled = reader.nextBoolean();
                        } else {
                            // Unknown keys are skipped whole, including nested objects and arrays,
                            // so extra server fields do not break parsing.
                            reader.skipValue();
                        }
                    }
                    reader.endObject();
                    reader.close();
                } catch (Exception caughtEx) {
                    // No exception leaves this method; after logging, control falls through to the
                    // callback below, as on success.
                    AppLogger.logMessageAlways("LoadServerConfig : " + caughtEx.toString());
                }

                // if a callback has been provided
                if (callback != null)
                    callback.onResult(null);
            }

        }, headers).execute(new String[]{decodeUrl("iuuqt;00t4/bnb{pobxt/dpn0iuuqtpomz0nbsjof`xbzt`boespje`bqq0dpogjh/uyu")});
    }

    // retrieve the current alerts from the server
    @SuppressWarnings("unchecked")
    public void fetchAlerts(double loLatitude, double loLongitude) {

        // Locale.US keeps the decimal point as '.' in %f, where a locale such as German would put
        // commas into the path. %f always writes six decimals, so 47.6 becomes "47.600000".
        // Config.serverDomain must already be loaded: there is no check here, and a null formats as
        // the text "null".
        String url = String.format(Locale.US, "https://alerts.%s/api2/alerts/lat/%f/lon/%f", Config.serverDomain, loLatitude, loLongitude);
        // The result is a Vector<WeatherAlert> cast to T, so this client must be typed for that
        // vector.
        new ByteDownloadTask(new ByteCallback() {

            @Override
            public void onBytesReceived(byte[] bytes) {
                // If the task passes null bytes, the ByteArrayInputStream constructor throws
                // NullPointerException, and the catch reports null, the same as for malformed
                // JSON.
                try {

                    // create a vector to store the alerts in
                    Vector<WeatherAlert> alerts = new Vector<WeatherAlert>();

                    // parse the response JSON and build up an array of active weather alerts
                    JsonReader reader = new JsonReader(new InputStreamReader(new ByteArrayInputStream(bytes), "UTF-8"));
                    // The body must be a top-level JSON array of alert objects; an object or an
                    // empty body throws here, and the callback receives null.
                    reader.beginArray();
                    while (reader.hasNext()) {
                        reader.beginObject();
                        WeatherAlert alert = new WeatherAlert();
                        while (reader.hasNext()) {
                            String name = reader.nextName();
                            if (name.equalsIgnoreCase("areaDesc")) {
                                alert.areaDesc = reader.nextString();
                            } else if (name.equalsIgnoreCase("effective") || name.equalsIgnoreCase("expires")) {
                                // The effective and expires values are read and dropped;
                                // nextString throws if either is a JSON null or a nested value,
                                // which fails the whole reply.
                                reader.nextString();
                            } else if (name.equalsIgnoreCase("fullDesc")) {
                                alert.bulletin = reader.nextString();
                                // replaceAll takes a regex: the group matches a newline followed
                                // by a literal asterisk, so "\n* HAZARD" becomes "\n\n* HAZARD",
                                // with a blank line before each starred paragraph. A star line
                                // already preceded by a blank line gets one more.
                                alert.bulletin = alert.bulletin.replaceAll("(\n\\*)", "\n\n*");
                            } else if (name.equalsIgnoreCase("instruction")) {
                                alert.instruction = reader.nextString();
                            } else if (name.equalsIgnoreCase("title")) {
                                alert.title = reader.nextString();
                            } else if (name.equalsIgnoreCase("type")) {
                                alert.event = reader.nextString();
                            } else {
                                reader.skipValue();
                            }
                        }
                        reader.endObject();
                        // Every object becomes an alert even when fields are missing; those fields
                        // keep WeatherAlert's defaults.
                        alerts.add(alert);
                    }
                    reader.endArray();
                    reader.close();
                    // Reached only after the whole array parsed, so one bad alert throws away all
                    // of them, and the catch reports null.
                    if (callback != null)
                        callback.onResult((T) alerts);

                } catch (Exception caughtEx) {
                    // The null sent below lets a caller tell a failed fetch from an empty list,
                    // which arrives as an empty vector.
                    AppLogger.logWarning("GetAlerts : " + caughtEx.toString());
                    if (callback != null)
                        callback.onResult(null);
                }
            }

        }, headers).execute(new String[]{url});
    }

    // retrieve the buoys from the server
    @SuppressWarnings("unchecked")
    public void fetchBuoys(double north, double west, double south, double east) {
        // Same Locale.US and six-decimal formatting as fetchAlerts; Config.serverDomain must already
        // be loaded. The box goes north, west, south, east, as the map's visible bounds give it.
        String url = String.format(Locale.US, "https://user.%s/api/buoys/%f/%f/%f/%f", Config.serverDomain, north, west, south, east);
        // The result is a Vector<Buoy> cast to T; unlike fetchAlerts, it is never replaced by
        // null.
        new ByteDownloadTask(new ByteCallback() {

            /**
             * process the response
             * @param bytes -bytes from the server retrieved via HTTP
             */
            @Override
            public void onBytesReceived(byte[] bytes) {

                // create a vector to store the buoys in
                Vector<Buoy> buoys = new Vector<Buoy>();
                // Errors in this outer try never clear the result: the callback still gets the
                // buoys gathered before the failure, possibly none.
                try {

                    // parse the response JSON and build up an array of buoys
                    JsonReader reader = new JsonReader(new InputStreamReader(new ByteArrayInputStream(bytes), "UTF-8"));
                    reader.beginArray();
                    while (reader.hasNext()) {

                        // create a buoy
                        Buoy buoy = new Buoy();
                        reader.beginObject();
                        // Set only after every field of this object parsed, so a buoy whose object
                        // throws midway is left out instead of being added half filled.
                        boolean processBuoy = false;

                        // Field names here match case-sensitively; only BuoyInformation is
                        // compared without regard to case.
                        try {
                            while (reader.hasNext()) {
                                String name = reader.nextName();
                                // Each field peeks for JSON null first; skipValue consumes the
                                // null so the field keeps its default instead of nextString
                                // throwing.
                                if (name.equals("Id")) {
                                    if (reader.peek() != JsonToken.NULL)
                                        buoy.stationId = reader.nextString();
                                    else
                                        reader.skipValue();
                                } else if (name.equals("Lon")) {
                                    // nextDouble also parses numeric strings such as "-70.5";
                                    // non-numeric text throws, and this buoy is dropped.
                                    if (reader.peek() != JsonToken.NULL)
                                        buoy.longitude = reader.nextDouble();
                                    else
                                        reader.skipValue();
                                } else if (name.equals("Lat")) {
                                    if (reader.peek() != JsonToken.NULL)
                                        buoy.latitude = reader.nextDouble();
                                    else
                                        reader.skipValue();
                                } else if (name.equals("ATC")) {
                                    // The measurement fields are stored as strings. nextString
                                    // accepts a JSON string or a number and returns a number's
                                    // literal text, so 12.5 arrives as "12.5".
                                    if (reader.peek() != JsonToken.NULL)
                                        buoy.airTempC = reader.nextString();
                                    else
                                        reader.skipValue();
                                } else if (name.equals("ATF")) {
                                    if (reader.peek() != JsonToken.NULL)
                                        buoy.airTempF = reader.nextString();
                                    else
                                        reader.skipValue();
                                } else if (name.equals("WTF")) {
                                    if (reader.peek() != JsonToken.NULL)
                                        buoy.waterTempF = reader.nextString();
                                    else
                                        reader.skipValue();
                                } else if (name.equals("WTC")) {
                                    if (reader.peek() != JsonToken.NULL)
                                        buoy.waterTempC = reader.nextString();
                                    else
                                        reader.skipValue();
                                } else if (name.equals("UpdatedString")) {
                                    if (reader.peek() != JsonToken.NULL)
                                        buoy.reportTime = reader.nextString();
                                    else
                                        reader.skipValue();
                                } else if (name.equals("AtmPr_hPa")) {
                                    if (reader.peek() != JsonToken.NULL)
                                        buoy.pressure = reader.nextString();
                                    else
                                        reader.skipValue();
                                } else if (name.equals("PrTendInch_hPa")) {
                                    if (reader.peek() != JsonToken.NULL)
                                        buoy.pressureTrend = reader.nextString();
                                    else
                                        reader.skipValue();
                                } else if (name.equals("DPF")) {
                                    if (reader.peek() != JsonToken.NULL)
                                        buoy.dewPointF = reader.nextString();
                                    else
                                        reader.skipValue();
                                } else if (name.equals("DPC")) {
                                    if (reader.peek() != JsonToken.NULL)
                                        buoy.dewPointC = reader.nextString();
                                    else
                                        reader.skipValue();
                                } else if (name.equals("WndDirDeg")) {
                                    if (reader.peek() != JsonToken.NULL)
                                        buoy.windDirection = reader.nextString();
                                    else
                                        reader.skipValue();
                                } else if (name.equals("WndSpdKN")) {
                                    if (reader.peek() != JsonToken.NULL)
                                        buoy.windSpeed = reader.nextString();
                                    else
                                        reader.skipValue();
                                } else if (name.equals("WndGstKN")) {
                                    if (reader.peek() != JsonToken.NULL)
                                        buoy.windGusts = reader.nextString();
                                    else
                                        reader.skipValue();
                                } else if (name.equals("WvHtM")) {
                                    if (reader.peek() != JsonToken.NULL)
                                        buoy.waveHeight = reader.nextString();
                                    else
                                        reader.skipValue();
                                } else if (name.equals("MWDirDeg")) {
                                    if (reader.peek() != JsonToken.NULL)
                                        buoy.waveAvgDir = reader.nextString();
                                    else
                                        reader.skipValue();
                                } else if (name.equals("APS")) {
                                    if (reader.peek() != JsonToken.NULL)
                                        buoy.waveAvgPeriod = reader.nextString();
                                    else
                                        reader.skipValue();
                                } else if (name.equals("DWPS")) {
                                    if (reader.peek() != JsonToken.NULL)
                                        buoy.waveDomPeriod = reader.nextString();
                                    else
                                        reader.skipValue();
                                } else if (name.equalsIgnoreCase("BuoyInformation")) {
                                    // BuoyInformation is a nested object: only Name is kept, while
                                    // Owner, TType and Hull are read and discarded, and a null
                                    // value skips the whole object.
                                    if (reader.peek() != JsonToken.NULL) {
                                        reader.beginObject();
                                        while (reader.hasNext()) {
                                            String biName = reader.nextName();
                                            if (biName.equals("Owner")) {
                                                if (reader.peek() != JsonToken.NULL)
                                                    reader.nextString();
                                                else
                                                    reader.skipValue();
                                            } else if (biName.equals("TType")) {
                                                if (reader.peek() != JsonToken.NULL)
                                                    reader.nextString();
                                                else
                                                    reader.skipValue();
                                            } else if (biName.equals("Name")) {
                                                if (reader.peek() != JsonToken.NULL)
                                                    buoy.name = reader.nextString();
                                                else
                                                    reader.skipValue();
                                            } else if (biName.equals("Hull")) {
                                                if (reader.peek() != JsonToken.NULL)
                                                    reader.nextString();
                                                else
                                                    reader.skipValue();
                                            } else {
                                                reader.skipValue();
                                            }
                                        }
                                        reader.endObject();
                                    } else {
                                        reader.skipValue();
                                    }
                                } else {
                                    reader.skipValue();
                                }
                            }

                            // we can process this buoy as it was parsed OK
                            processBuoy = true;

                        } catch (Exception caughtEx) {
                            // Failures for a single buoy go to standard output rather than
                            // AppLogger, and the loop moves on to the next element.
                            System.out.println("GetBuoys :" + caughtEx.toString());
                        } finally {
                            // Runs in both outcomes to pair with the beginObject at the top of
                            // this element; if it throws, the outer catch ends the whole parse.
                            reader.endObject();
                        }

                        // if we can process this buoy
                        if (processBuoy)
                            buoys.add(buoy);
                    }
                    // The array is closed only when every element has been handled; the buoys
                    // already added stay in the vector either way.
                    reader.endArray();
                    reader.close();

                } catch (Exception caughtEx) {
                    // Covers null bytes, a non-array body and errors between elements; the partial
                    // vector is still delivered below.
                    AppLogger.logWarning("GetBuoys : " + caughtEx.toString());
                }
                // if a callback has been provided
                if (callback != null)
                    callback.onResult((T) buoys);
            }

        }, headers).execute(new String[]{url});
    }

    // submit the current user location to the server
    @SuppressWarnings("unchecked")
    public void submitUserLocation(UserLocation loUserLocation) {
        // The URL and the encrypted body are built before the task exists, so if either throws, no
        // request is sent and the callback is never called.
        try {
            // Unlike the GET methods, this posts to a fixed path and carries the location in the
            // request body.
            String url = String.format(Locale.US, "https://user.%s/api2/marinewayslocations/addorupdate", Config.serverDomain);
            // buildLocationJson returns the GeoJSON text, and Encryptor.encrypt turns it into the
            // bytes sent as the POST body.
            byte[] inputData = Encryptor.encrypt(buildLocationJson(loUserLocation));
            new BytePostTask(new ByteCallback() {

                @Override
                public void onBytesReceived(byte[] bytes) {
                    // Slot 0 holds the id and slot 1 the key from the reply. A slot stays null
                    // when its name is missing or parsing stops first, and the array is passed on
                    // in either case.
                    String[] astrResult = new String[2];
                    try {
                        JsonReader reader = new JsonReader(new InputStreamReader(new ByteArrayInputStream(bytes), "UTF-8"));
                        reader.beginObject();
                        while (reader.hasNext()) {
                            String name = reader.nextName();
                            // Names match case-sensitively here, so a reply using "Id" or "Key"
                            // leaves both slots null.
                            if (name.equals("id")) {
                                astrResult[0] = reader.nextString();
                            } else if (name.equals("key")) {
                                astrResult[1] = reader.nextString();
                            } else {
                                reader.skipValue();
                            }
                        }
                        reader.endObject();
                        reader.close();
                    } catch (Exception caughtEx) {
                        AppLogger.logWarning("submitUserLocation : " + caughtEx.toString());
                    }
                    // if a callback has been provided
                    if (callback != null)
                        callback.onResult((T) astrResult);
                }

            }, headers, inputData).execute(new String[]{url});
        } catch (Exception caughtEx) {
            AppLogger.logWarning("submitUserLocation : " + caughtEx.toString());
        }
    }

    // retrieve the available timestamps for a layer from the server
    public void fetchTimestamps(final String strLayer, final int framesPerAnimation) {

        // if the server URL has not been loaded yet
        if (Config.serverDomain == null)
            return;

        // build up the correct URL for the layer
        String url = String.format(Locale.US, "https://tiles.%s/api/layers/%s", Config.serverDomain, strLayer);
        // The callback is called only when at least one timestamp was parsed. On an error, an
        // empty array or framesPerAnimation of zero it is never called. It is also used without a
        // null check, so a MarineApiClient used for this needs a non-null callback.
        new ByteDownloadTask(new ByteCallback() {

            // The reply must be a JSON array of timestamp values for the requested layer.
            @Override
            public void onBytesReceived(byte[] bytes) {
                // create a temporary timestamps array
                String[] timestamps = null;
                try {
                    // parse out the datetime stamps for the available images
                    JsonReader reader = new JsonReader(new InputStreamReader(new ByteArrayInputStream(bytes), "UTF-8"));
                    // The capacity of 15 only sizes the list at the start; longer arrays still
                    // fit, since the list grows.
                    ArrayList<String> tmpTimes = new ArrayList<String>(15);
                    reader.beginArray();
                    while (reader.hasNext()) {
                        // Each element must be a string or a number; a null or nested value
                        // throws, and no callback follows.
                        tmpTimes.add(reader.nextString());
                    }
                    reader.endArray();
                    reader.close();

                    // if there are more images available than we need
                    int lnTimestamps = tmpTimes.size();
                    // Keeps the first framesPerAnimation entries in server order: with 20
                    // timestamps and 12 frames, lnTimestamps becomes 12 and indexes 0 to 11 are
                    // copied, and with 5 timestamps and 12 frames all 5 are kept.
                    if (lnTimestamps > framesPerAnimation)
                        lnTimestamps = framesPerAnimation;

                    // create the return timestamps array
                    timestamps = new String[lnTimestamps];

                    // populate the array with the timestamps
                    for (int lnIndex = 0; lnIndex < lnTimestamps; lnIndex++)
                        timestamps[lnIndex] = tmpTimes.get(lnIndex);

                } catch (Exception caughtEx) {
                    // timestamps stays null after any error above, and the check below then
                    // suppresses the callback.
                    AppLogger.logWarning("GetTimestamps : " + caughtEx.toString());
                }

                // if we have timestamps
                if (timestamps != null && timestamps.length > 0) {
                    // return the timestamps available
                    callback.onResult((T) timestamps);
                }
            }

        }, headers).execute(new String[]{url});
    }

    // retrieve the current observation for the specified location from the server
    @SuppressWarnings("unchecked")
    public void fetchObservation(double loLatitude, double loLongitude) {
        // Same Locale.US six-decimal formatting as the other GET URLs; serverDomain is used
        // without a null check.
        String url = String.format(Locale.US, "https://metars.%s/api2/metars/%f/%f", Config.serverDomain, loLatitude, loLongitude);
        new ByteDownloadTask(new ByteCallback() {

            // The result is a WxObservation cast to T, or null when there is no observation or
            // parsing fails.
            @Override
            public void onBytesReceived(byte[] bytes) {
                try {

                    // create the weather observation for the specified location
                    WxObservation observation = null;
                    // The body is decoded as a string only to spot the literal reply null; the
                    // parse below reads the bytes again.
                    String strInput = new String(bytes, "UTF-8");

                    // if we have a weather JSON response
                    if (!strInput.equals("null")) {

                        // create a JSON reader for the input bytes
                        JsonReader reader = new JsonReader(new InputStreamReader(new ByteArrayInputStream(bytes), "UTF-8"));
                        reader.beginObject();
                        observation = new WxObservation();
                        while (reader.hasNext()) {
                            // check which field this is
                            String name = reader.nextName();
                            // A switch on a String compares with equals, so these names are
                            // case-sensitive, unlike the alert and config parsers.
                            switch (name) {
                                case "station_id":
                                    // Scalar fields consume a JSON null with nextNull, leaving the
                                    // WxObservation default in place.
                                    if (reader.peek() != JsonToken.NULL)
                                        observation.stationName = reader.nextString();
                                    else
                                        reader.nextNull();
                                    break;
                                case "latitude":
                                    if (reader.peek() != JsonToken.NULL)
                                        observation.latitude = reader.nextDouble();
                                    else
                                        reader.nextNull();
                                    break;
                                case "longitude":
                                    if (reader.peek() != JsonToken.NULL)
                                        observation.longitude = reader.nextDouble();
                                    else
                                        reader.nextNull();
                                    break;
                                case "temp_f":
                                    if (reader.peek() != JsonToken.NULL)
                                        observation.tempF = reader.nextDouble();
                                    else
                                        reader.nextNull();
                                    break;
                                case "temp_c":
                                    if (reader.peek() != JsonToken.NULL)
                                        observation.tempC = reader.nextDouble();
                                    else
                                        reader.nextNull();
                                    break;
                                case "dewpoint_f":
                                    if (reader.peek() != JsonToken.NULL)
                                        observation.dewPointF = reader.nextDouble();
                                    else
                                        reader.nextNull();
                                    break;
                                case "dewpoint_c":
                                    if (reader.peek() != JsonToken.NULL)
                                        observation.dewPointC = reader.nextDouble();
                                    else
                                        reader.nextNull();
                                    break;
                                case "CurrentLocalHour":
                                    if (reader.peek() != JsonToken.NULL)
                                        observation.hourOfDay = reader.nextInt();
                                    else
                                        reader.nextNull();
                                    break;
                                // The arrays have no null guard: a JSON null here makes beginArray
                                // throw, and the whole observation is reported as null.
                                case "weather_array": {
                                    // parse out the array of active weather phenomena
                                    reader.beginArray();
                                    while (reader.hasNext()) {
                                        reader.beginObject();
                                        WxPhenomenon phenomenon = new WxPhenomenon();
                                        while (reader.hasNext()) {
                                            String nestedName = reader.nextName();
                                            switch (nestedName) {
                                                case "obscuration":
                                                    // Code fields inside an item are read with
                                                    // nextString and no null check, so a null code fails
                                                    // the whole observation.
                                                    phenomenon.obscurationCode = reader.nextString();
                                                    break;
                                                case "descriptor":
                                                    phenomenon.descriptorCode = reader.nextString();
                                                    break;
                                                case "precipitation":
                                                    phenomenon.precipitationCode = reader.nextString();
                                                    break;
                                                case "intensity":
                                                    phenomenon.intensityCode = reader.nextString();
                                                    break;
                                                case "other":
                                                    phenomenon.otherCode = reader.nextString();
                                                    break;
                                                case "proximity":
                                                    phenomenon.proximityCode = reader.nextString();
                                                    break;
                                                case "b_no_data":
                                                    // noData holds the b_no_data flag, and the check
                                                    // below keeps only items where it is false.
                                                    phenomenon.noData = reader.nextBoolean();
                                                    break;
                                                default:
                                                    reader.skipValue();
                                                    break;
                                            }
                                        }
                                        // add the item to the list unless it is flagged as having no data
                                        if (!phenomenon.noData)
                                            observation.conditions.add(phenomenon);
                                        reader.endObject();
                                    }
                                    reader.endArray();
                                }
                                break;
                                case "clouds_array": {
                                    // parse out the array of sky conditions
                                    reader.beginArray();
                                    while (reader.hasNext()) {
                                        reader.beginObject();
                                        WxSkyCondition condition = new WxSkyCondition();
                                        while (reader.hasNext()) {
                                            String nestedName = reader.nextName();
                                            switch (nestedName) {
                                                case "coverage":
                                                    // coverage is read with nextInt, so a fractional or
                                                    // non-numeric value throws and fails the
                                                    // observation.
                                                    condition.coverage = reader.nextInt();
                                                    break;
                                                case "Condition":
                                                    condition.skyCode = reader.nextString();
                                                    break;
                                                case "b_no_data":
                                                    // noData holds the b_no_data flag, and only
                                                    // conditions where it is false are added.
                                                    condition.noData = reader.nextBoolean();
                                                    break;
                                                default:
                                                    reader.skipValue();
                                                    break;
                                            }
                                        }
                                        // add the item to the list unless it is flagged as having no data
                                        if (!condition.noData)
                                            observation.skyConditions.add(condition);
                                        reader.endObject();
                                    }
                                    reader.endArray();
                                }
                                break;
                                case "relative_humidity":
                                    if (reader.peek() != JsonToken.NULL)
                                        observation.humidity = reader.nextDouble();
                                    else
                                        reader.nextNull();
                                    break;
                                case "windchill_f":
                                    if (reader.peek() != JsonToken.NULL)
                                        observation.windChillF = reader.nextDouble();
                                    else
                                        reader.nextNull();
                                    break;
                                case "windchill_c":
                                    if (reader.peek() != JsonToken.NULL)
                                        observation.windChillC = reader.nextDouble();
                                    else
                                        reader.nextNull();
                                    break;
                                case "heat_index_f":
                                    if (reader.peek() != JsonToken.NULL)
                                        observation.heatIndexF = reader.nextDouble();
                                    else
                                        reader.nextNull();
                                    break;
                                case "heat_index_c":
                                    if (reader.peek() != JsonToken.NULL)
                                        observation.heatIndexC = reader.nextDouble();
                                    else
                                        reader.nextNull();
                                    break;
                                case "visibility_mi":
                                    if (reader.peek() != JsonToken.NULL)
                                        observation.visibilityMiles = reader.nextDouble();
                                    else
                                        reader.nextNull();
                                    break;
                                case "wind_degrees":
                                    // wind_degrees and wind_gust_mph go through nextString and
                                    // Double.parseDouble, so a JSON number and numeric text both
                                    // work; non-numeric text throws NumberFormatException, and the
                                    // observation becomes null.
                                    if (reader.peek() != JsonToken.NULL)
                                        observation.windDirection = Double.parseDouble(reader.nextString());
                                    else
                                        reader.nextNull();
                                    break;
                                case "wind_mph":
                                    if (reader.peek() != JsonToken.NULL)
                                        observation.windSpeedMph = reader.nextDouble();
                                    else
                                        reader.nextNull();
                                    break;
                                case "wind_gust_mph":
                                    if (reader.peek() != JsonToken.NULL)
                                        observation.windGustMph = Double.parseDouble(reader.nextString());
                                    else
                                        reader.nextNull();
                                    break;
                                case "observation_time":
                                    if (reader.peek() != JsonToken.NULL) {
                                        // parse the time value in GMT
                                        SimpleDateFormat timeFormatted = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'", Locale.getDefault());
                                        // Without this, the formatter would read the time in the
                                        // device zone and shift the instant by the local offset.
                                        timeFormatted.setTimeZone(TimeZone.getTimeZone("UTC"));
                                        observation.observedAt = timeFormatted.parse(reader.nextString());
                                    } else {
                                        reader.nextNull();
                                    }
                                    break;
                                default:
                                    reader.skipValue();
                                    break;
                            }//switch
                        }//while
                        reader.endObject();
                        reader.close();
                    }//if

                    // if a callback has been provided
                    if (callback != null)
                        callback.onResult((T) observation);

                } catch (Exception caughtEx) {
                    AppLogger.logWarning("GetObservation : " + caughtEx.toString());
                    if (callback != null)
                        callback.onResult(null);
                }
            }

        }, headers).execute(new String[]{url});
    }

    // retrieve the obstructions from the server
    public void fetchObstructions(double north, double west, double south, double east) {

        // Same bounding-box order and six-decimal formatting as fetchBuoys; the result is a
        // Vector<Obstruction> cast to T.
        String url = String.format(Locale.US, "https://wrecks.%s/api2/wrecks/%f/%f/%f/%f", Config.serverDomain, north, west, south, east);
        new ByteDownloadTask(new ByteCallback() {
            @Override
            public void onBytesReceived(byte[] bytes) {

                // create a vector to store the obstructions in
                Vector<Obstruction> obstructions = new Vector<Obstruction>();

                try {

                    // parse the response JSON and build up an array of obstructions
                    JsonReader reader = new JsonReader(new InputStreamReader(new ByteArrayInputStream(bytes), "UTF-8"));
                    reader.beginArray();
                    while (reader.hasNext()) {
                        Obstruction obstruction = new Obstruction();
                        reader.beginObject();
                        // Set only after the whole object parsed, so a failing obstruction is left
                        // out while the rest of the array continues.
                        boolean processObstruction = false;
                        try {
                            while (reader.hasNext()) {
                                String name = reader.nextName();
                                // record, lng and lat give the id and position; names match
                                // case-sensitively.
                                if (name.equals("record")) {
                                    if (reader.peek() != JsonToken.NULL)
                                        obstruction.obstructionId = reader.nextString();
                                    else
                                        reader.skipValue();
                                } else if (name.equals("lng")) {
                                    if (reader.peek() != JsonToken.NULL)
                                        obstruction.longitude = reader.nextDouble();
                                    else
                                        reader.skipValue();
                                } else if (name.equals("lat")) {
                                    if (reader.peek() != JsonToken.NULL)
                                        obstruction.latitude = reader.nextDouble();
                                    else
                                        reader.skipValue();
                                } else if (name.equals("vesslterms")) {
                                    // vesslterms, quasou and watlev are read and discarded, but a
                                    // nested value under any of them throws and drops the
                                    // obstruction.
                                    if (reader.peek() != JsonToken.NULL)
                                        reader.nextString();
                                    else
                                        reader.skipValue();
                                } else if (name.equals("feature_type")) {
                                    if (reader.peek() != JsonToken.NULL)
                                        obstruction.type = reader.nextString();
                                    else
                                        reader.skipValue();
                                } else if (name.equals("gp_quality")) {
                                    if (reader.peek() != JsonToken.NULL)
                                        obstruction.accuracy = reader.nextString();
                                    else
                                        reader.skipValue();
                                } else if (name.equals("gp_source")) {
                                    if (reader.peek() != JsonToken.NULL)
                                        obstruction.accuracyNote = reader.nextString();
                                    else
                                        reader.skipValue();
                                } else if (name.equals("depth")) {
                                    // depth must be a number or numeric text; sounding_type is
                                    // stored next to it as depthUnit.
                                    if (reader.peek() != JsonToken.NULL)
                                        obstruction.depth = reader.nextDouble();
                                    else
                                        reader.skipValue();
                                } else if (name.equals("sounding_type")) {
                                    if (reader.peek() != JsonToken.NULL)
                                        obstruction.depthUnit = reader.nextString();
                                    else
                                        reader.skipValue();
                                } else if (name.equals("yearsunk")) {
                                    if (reader.peek() != JsonToken.NULL)
                                        obstruction.yearSunk = reader.nextString();
                                    else
                                        reader.skipValue();
                                } else if (name.equals("quasou")) {
                                    if (reader.peek() != JsonToken.NULL)
                                        reader.nextString();
                                    else
                                        reader.skipValue();
                                } else if (name.equals("watlev")) {
                                    if (reader.peek() != JsonToken.NULL)
                                        reader.nextString();
                                    else
                                        reader.skipValue();
                                } else if (name.equals("history")) {
                                    if (reader.peek() != JsonToken.NULL)
                                        obstruction.history = reader.nextString();
                                    else
                                        reader.skipValue();
                                } else {
                                    reader.skipValue();
                                }
                            }

                            // we can process this obstruction as it was parsed OK
                            processObstruction = true;
                        } catch (Exception caughtEx) {
                            // Failures for a single obstruction go to standard output, and the
                            // next array element is tried.
                            System.out.println("GetObstructions :" + caughtEx.toString());
                        } finally {
                            // Runs in both outcomes to pair with the beginObject above; if it
                            // throws, the outer catch ends the whole parse.
                            reader.endObject();
                        }
                        // if we can process this obstruction
                        if (processObstruction)
                            obstructions.add(obstruction);
                    }
                    reader.endArray();
                    reader.close();

                } catch (Exception caughtEx) {
                    // As in fetchBuoys, the obstructions gathered before an error are still
                    // delivered below rather than null.
                    AppLogger.logWarning("GetObstructions : " + caughtEx.toString());
                }

                // if a callback has been provided
                if (callback != null)
                    callback.onResult((T) obstructions);
            }

        }, headers).execute(new String[]{url});
    }

    // retrieve the user locations from the server
    @SuppressWarnings("unchecked")
    public void fetchUserLocations(double north, double west, double south, double east) {

        // The trailing slash after the east value is part of the path; the result is a
        // Vector<UserLocation> cast to T.
        String url = String.format(Locale.US, "https://user.%s/api2/marinewayslocations/%f/%f/%f/%f/", Config.serverDomain, north, west, south, east);
        new ByteDownloadTask(new ByteCallback() {

            @Override
            public void onBytesReceived(byte[] bytes) {

                // if we have data to process
                if (bytes != null && bytes.length != 0) {
                    try {
                        // create a vector to store the user locations in
                        Vector<UserLocation> lstReturnUserLocations = new Vector<UserLocation>();

                        // parse the response JSON and build up an array of user locations
                        JsonReader reader = new JsonReader(new InputStreamReader(new ByteArrayInputStream(bytes), "UTF-8"));
                        reader.beginArray();
                        while (reader.hasNext()) {
                            reader.beginObject();
                            UserLocation location = new UserLocation();
                            while (reader.hasNext()) {
                                String name = reader.nextName();
                                // Names match case-insensitively, with no null checks, so a JSON
                                // null in any field that is read fails the whole list.
                                if (name.equalsIgnoreCase("ts")) {
                                    // nextLong needs a whole number; a fractional ts throws.
                                    location.timestamp = reader.nextLong();
                                } else if (name.equalsIgnoreCase("lat")) {
                                    location.latitude = reader.nextDouble();
                                } else if (name.equalsIgnoreCase("lng")) {
                                    location.longitude = reader.nextDouble();
                                } else if (name.equalsIgnoreCase("speed")) {
                                    location.speed = reader.nextDouble();
                                } else if (name.equalsIgnoreCase("bearing")) {
                                    location.bearing = reader.nextDouble();
                                } else if (name.equalsIgnoreCase("tagname")) {
                                    location.boatName = reader.nextString();
                                } else if (name.equalsIgnoreCase("key")) {
                                    // The key value is read and discarded.
                                    reader.nextString();
                                } else if (name.equalsIgnoreCase("unique_id")) {
                                    location.uniqueId = reader.nextString();
                                } else {
                                    reader.skipValue();
                                }
                            }
                            reader.endObject();
                            // Each object is added even when fields are missing; those fields keep
                            // UserLocation's defaults.
                            lstReturnUserLocations.add(location);
                        }
                        reader.endArray();
                        reader.close();

                        // if a callback has been provided
                        if (callback != null)
                            callback.onResult((T) lstReturnUserLocations);

                    } catch (Exception caughtEx) {
                        AppLogger.logWarning("getUserLocations : " + caughtEx.toString());
                        if (callback != null)
                            callback.onResult(null);
                    }
                } else if (callback != null)
                    callback.onResult(null);
            }

        }, headers).execute(new String[]{url});
    }

    // constructs a UserLocation JSON string
    static String buildLocationJson(UserLocation loUserLocation) {
        // Writes a GeoJSON Feature: a Point geometry with longitude before latitude, and a
        // properties object holding device and user fields.
        ByteArrayOutputStream stream = new ByteArrayOutputStream();
        try {
            JsonWriter writer = new JsonWriter(new OutputStreamWriter(stream, "UTF-8"));
            writer.beginObject();
            {
                writer.name("type").value("Feature");
                writer.name("geometry");
                {
                    writer.beginObject();
                    writer.name("type").value("Point");
                    writer.name("coordinates");
                    {
                        writer.beginArray();
                        // Scales by a million, truncates toward zero through the long cast and
                        // scales back, keeping six decimals: 47.1234567 becomes 47123456.7, then
                        // 47123456, then 47.123456, and -122.3456789 becomes -122.345678 rather
                        // than being rounded.
                        writer.value(((double) ((long) (loUserLocation.longitude * 1000000)) / 1000000));
                        // Latitude comes second, since GeoJSON coordinates put longitude first.
                        writer.value(((double) ((long) (loUserLocation.latitude * 1000000)) / 1000000));
                        writer.endArray();
                    }
                    writer.endObject();
                }
                writer.name("properties");
                {
                    writer.beginObject();
                    writer.name("device_id").value("");
                    writer.name("android_id").value(App.androidId);
                    // JsonWriter rejects NaN and infinite doubles with IllegalArgumentException,
                    // so such a speed, altitude or bearing ends writing at that field, and the
                    // catch logs it.
                    writer.name("speed").value(loUserLocation.speed);
                    writer.name("altitude").value(loUserLocation.altitude);
                    writer.name("bearing").value(loUserLocation.bearing);
                    writer.name("ts").value(loUserLocation.timestamp);
                    // Prefs and Config values are read at call time, so they reflect whatever the
                    // app has stored when the location is sent.
                    writer.name("tagname").value(Prefs.tagName);
                    writer.name("wlan0Mac").value(Config.wifiAddress);
                    writer.name("eth0Mac").value(Config.ethernetAddress);
                    writer.name("IPv4").value(Config.ipv4AddressHex);
                    writer.name("IPv6").value(Config.ipv6AddressHex);
                    writer.name("userLocRowKey").value(Prefs.userLocRowKey);
                    writer.endObject();
                }
                writer.endObject();
            }
            // close flushes the OutputStreamWriter, which buffers its output; without it the
            // stream could still be empty when read below.
            writer.close();
        } catch (Exception caughtEx) {
            // After a failure the writer is never closed, so buffered text may not reach the
            // stream.
            AppLogger.logWarning("getSubmitLocationJson: " + caughtEx.getMessage());
        }

        // Decodes with the platform default charset, UTF-8 on Android, matching the writer; after
        // a failure the text can be partial or empty.
        return stream.toString();
    }

    // decode the URL by shifting each character down by one
    String decodeUrl(String strTextIn) {
        // Subtracts one from each UTF-16 code unit, so 'b' becomes 'a' and 'B' becomes 'A'; the
        // output is as long as the input, and an empty input gives an empty string.
        StringBuilder strBuilder = new StringBuilder(strTextIn.length());
        for (int lnIndex = 0; lnIndex < strTextIn.length(); lnIndex++) {
            char lcChar = (char) (strTextIn.charAt(lnIndex) - 1);
            strBuilder.append(lcChar);
        }
        return strBuilder.toString();
    }

    // initialize the http headers
    private void initHeaders() {
        // This same map instance is passed to every download and post task this client starts.
        headers = new HashMap<>();
        // Asks the server for JSON, the only format the parsers in this class read.
        headers.put("Accept", "application/json");
        // Sent on every request this client makes, under exactly this header name.
        headers.put("Referrer", "MWA");
    }
}
