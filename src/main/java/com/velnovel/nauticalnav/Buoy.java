package com.velnovel.nauticalnav;

import com.google.android.gms.maps.model.Marker;

import java.io.Serializable;

/**
 * A buoy report. The readings are kept as the server's text, where "MM" means missing.
 */
public class Buoy implements Serializable {
    public transient Marker marker;
    public String stationId, name, reportTime;
    public double latitude, longitude;
    public String airTempC, airTempF, waterTempC, waterTempF, dewPointC, dewPointF;
    public String pressure, pressureTrend;
    public String windDirection, windSpeed, windGusts;
    public String waveHeight, waveAvgDir, waveAvgPeriod, waveDomPeriod;
}
