// Stand-in for the Google Maps SDK's CameraUpdate: a change from one camera position to the next.
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.CameraPosition;

public final class CameraUpdate {
    final CameraPosition position;
    final float zoomBy;

    CameraUpdate(CameraPosition position, float zoomBy) {
        this.position = position;
        this.zoomBy = zoomBy;
    }

    CameraPosition applyTo(CameraPosition current) {
        if (position != null) {
            return position;
        }
        return new CameraPosition(current.target, current.zoom + zoomBy, current.tilt, current.bearing);
    }
}
