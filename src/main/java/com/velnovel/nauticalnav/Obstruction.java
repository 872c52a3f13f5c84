/*
 * Serializable obstruction record; the map marker is transient and coordinates start as NaN.
 */
package com.velnovel.nauticalnav;

import com.google.android.gms.maps.model.Marker;

import java.io.Serializable;

public class Obstruction implements Serializable {
    public transient Marker marker;
    public String obstructionId, type, accuracy, accuracyNote, depthUnit, yearSunk, history;
    public double latitude = Double.NaN;
    public double longitude = Double.NaN;
    public double depth = 0;
}
