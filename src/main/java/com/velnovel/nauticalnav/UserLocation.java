package com.velnovel.nauticalnav;

import com.google.android.gms.maps.model.Marker;

import java.io.Serializable;

/**
 * A boat's shared position. Speed is in m/s, bearing in degrees and the timestamp in ms since the
 * epoch.
 */
public class UserLocation implements Serializable {
    public transient Marker marker;
    public String uniqueId, rowKey, boatName;
    public double latitude, longitude, speed, altitude, bearing;
    public long timestamp;
}
