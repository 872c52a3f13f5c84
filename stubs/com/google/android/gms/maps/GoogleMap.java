// Stand-in for the Google Maps SDK's GoogleMap. It draws nothing: it keeps what the app adds
// (markers, lines, tile overlays, settings and the camera) and calls the app's listeners as a
// map would. The start and the tests act as the user through clickMap, clickMarker and dragMarker.
package com.google.android.gms.maps;

import android.os.Handler;
import android.os.Looper;
import android.util.DisplayMetrics;
import android.view.View;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.Polyline;
import com.google.android.gms.maps.model.PolylineOptions;
import com.google.android.gms.maps.model.TileOverlay;
import com.google.android.gms.maps.model.TileOverlayOptions;
import com.google.android.gms.maps.model.VisibleRegion;

import java.util.ArrayList;
import java.util.List;

public class GoogleMap {
    public static final int MAP_TYPE_NORMAL = 1;
    public static final int MAP_TYPE_SATELLITE = 2;
    public static final int MAP_TYPE_TERRAIN = 3;
    public static final int MAP_TYPE_HYBRID = 4;

    public interface OnMarkerClickListener {
        boolean onMarkerClick(Marker marker);
    }

    public interface OnCameraIdleListener {
        void onCameraIdle();
    }

    public interface CancelableCallback {
        void onFinish();

        void onCancel();
    }

    public interface OnMarkerDragListener {
        void onMarkerDragStart(Marker marker);

        void onMarkerDrag(Marker marker);

        void onMarkerDragEnd(Marker marker);
    }

    public interface OnMapClickListener {
        void onMapClick(LatLng latLng);
    }

    public final List<Marker> markers = new ArrayList<>();
    public final List<Polyline> polylines = new ArrayList<>();
    public final List<TileOverlay> tileOverlays = new ArrayList<>();
    public int mapType;
    public int[] padding = new int[4];
    public boolean[] settings = new boolean[3];
    public OnMarkerClickListener markerClickListener;
    public OnCameraIdleListener cameraIdleListener;
    public OnMarkerDragListener markerDragListener;
    public OnMapClickListener mapClickListener;

    private final MapFragment fragment;
    private final Handler main = new Handler(Looper.getMainLooper());
    private CameraPosition camera = new CameraPosition(new LatLng(0, 0), 2, 0, 0);
    private int nextMarkerId;

    GoogleMap(MapFragment fragment) {
        this.fragment = fragment;
    }

    public void setMapType(int mapType) {
        this.mapType = mapType;
    }

    public void setPadding(int left, int top, int right, int bottom) {
        padding = new int[]{left, top, right, bottom};
    }

    /** The three boolean map settings, kept as the app sets them. */
    public void a(boolean value) {
        settings[0] = value;
    }

    public void b(boolean value) {
        settings[1] = value;
    }

    public void c(boolean value) {
        settings[2] = value;
    }

    public Marker addMarker(MarkerOptions options) {
        Marker marker = new Marker(this, "m" + nextMarkerId++, options);
        markers.add(marker);
        return marker;
    }

    public Polyline addPolyline(PolylineOptions options) {
        Polyline line = new Polyline(this, options);
        polylines.add(line);
        return line;
    }

    public TileOverlay addTileOverlay(TileOverlayOptions options) {
        TileOverlay overlay = new TileOverlay(this, options.tileProvider);
        tileOverlays.add(overlay);
        return overlay;
    }

    public void setOnMarkerClickListener(OnMarkerClickListener listener) {
        markerClickListener = listener;
    }

    public void setOnMarkerDragListener(OnMarkerDragListener listener) {
        markerDragListener = listener;
    }

    public void setOnMapClickListener(OnMapClickListener listener) {
        mapClickListener = listener;
    }

    public void setOnCameraIdleListener(OnCameraIdleListener listener) {
        cameraIdleListener = listener;
    }

    public CameraPosition getCameraPosition() {
        return camera;
    }

    public void moveCamera(CameraUpdate update) {
        moveTo(update, null);
    }

    /**
     * Jumps straight to the target as moveCamera does, whereas the Maps SDK animates the camera
     * over time.
     */
    public void animateCamera(CameraUpdate update) {
        moveTo(update, null);
    }

    /**
     * The callback only ever gets onFinish, posted to the main looper; the Maps SDK calls onCancel
     * when another move interrupts the animation.
     */
    public void animateCamera(CameraUpdate update, CancelableCallback callback) {
        moveTo(update, callback);
    }

    /** The projection, whose visible region follows the camera and the map view's size. */
    public Projection getProjection() {
        View view = fragment.getView();
        DisplayMetrics metrics = fragment.getResources().getDisplayMetrics();
        double width = (view != null && view.getWidth() > 0 ? view.getWidth() : metrics.widthPixels) / metrics.density;
        double height = (view != null && view.getHeight() > 0 ? view.getHeight() : metrics.heightPixels) / metrics.density;
        // Web Mercator with 256 dp tiles: the world is 256 * 2^zoom dp wide.
        double world = 256 * Math.pow(2, camera.zoom);
        double x = (camera.target.longitude + 180) / 360 * world;
        double sin = Math.sin(Math.toRadians(camera.target.latitude));
        double y = (0.5 - Math.log((1 + sin) / (1 - sin)) / (4 * Math.PI)) * world;
        LatLng southwest = fromWorld(x - width / 2, y + height / 2, world);
        LatLng northeast = fromWorld(x + width / 2, y - height / 2, world);
        return new Projection(new VisibleRegion(new LatLngBounds(southwest, northeast)));
    }

    private static LatLng fromWorld(double x, double y, double world) {
        double lng = x / world * 360 - 180;
        double lat = Math.toDegrees(Math.atan(Math.sinh(Math.PI * (1 - 2 * y / world))));
        // Longitude is clamped at ±180 here, while the Maps SDK's bounds wrap across the
        // antimeridian.
        return new LatLng(Math.max(-85, Math.min(85, lat)), Math.max(-180, Math.min(180, lng)));
    }

    private void moveTo(CameraUpdate update, final CancelableCallback callback) {
        camera = update.applyTo(camera);
        main.post(() -> {
            if (callback != null) {
                callback.onFinish();
            }
            if (cameraIdleListener != null) {
                cameraIdleListener.onCameraIdle();
            }
        });
    }

    /** A user's tap on the map. */
    public void clickMap(LatLng latLng) {
        if (mapClickListener != null) {
            mapClickListener.onMapClick(latLng);
        }
    }

    /** A user's tap on a marker. */
    public boolean clickMarker(Marker marker) {
        return markerClickListener != null && markerClickListener.onMarkerClick(marker);
    }

    /** A user's drag of a marker to a new position. */
    public void dragMarker(Marker marker, LatLng to) {
        markerDragListener.onMarkerDragStart(marker);
        marker.setPosition(to);
        markerDragListener.onMarkerDrag(marker);
        markerDragListener.onMarkerDragEnd(marker);
    }
}
