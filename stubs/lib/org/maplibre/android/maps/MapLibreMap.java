// Stand-in for MapLibre Native Android (org.maplibre.gl:android-sdk): its renderer is native code that cannot load on the JVM.
package org.maplibre.android.maps;

import java.util.ArrayList;
import java.util.List;
import org.maplibre.android.annotations.Marker;
import org.maplibre.android.annotations.MarkerOptions;
import org.maplibre.android.annotations.Polyline;
import org.maplibre.android.annotations.PolylineOptions;
import org.maplibre.android.camera.CameraPosition;
import org.maplibre.android.camera.CameraUpdate;
import org.maplibre.android.camera.MapMath;
import org.maplibre.android.geometry.LatLng;

/**
 * The map object: keeps the camera and padding that the app sets, and hands long presses on the
 * view to the long-click listeners. Nothing is rendered, so styles, markers and lines are not kept.
 */
public final class MapLibreMap {
    private final MapView view;
    private CameraPosition cameraPosition = new CameraPosition(new LatLng(0, 0), 1, 0, 0);
    private final int[] padding = new int[4];
    private final List<OnMapLongClickListener> longClickListeners = new ArrayList<>();

    MapLibreMap(MapView view) {
        this.view = view;
    }

    public CameraPosition getCameraPosition() {
        return cameraPosition;
    }

    public void moveCamera(CameraUpdate update) {
        CameraPosition next = update.getCameraPosition(this);
        if (next != null) cameraPosition = next;
        view.invalidate();
    }

    /** The stand-in has no animation: the camera moves at once. */
    public void animateCamera(CameraUpdate update) {
        moveCamera(update);
    }

    public void setPadding(int left, int top, int right, int bottom) {
        padding[0] = left;
        padding[1] = top;
        padding[2] = right;
        padding[3] = bottom;
    }

    public Projection getProjection() {
        return new Projection(this, view);
    }

    public float getWidth() {
        return view.getWidth();
    }

    public float getHeight() {
        return view.getHeight();
    }

    public void setStyle(String uri) {
    }

    public Marker addMarker(MarkerOptions options) {
        return options.getMarker();
    }

    public Polyline addPolyline(PolylineOptions options) {
        return options.getPolyline();
    }

    public void clear() {
    }

    public void addOnMapLongClickListener(OnMapLongClickListener listener) {
        longClickListeners.add(listener);
    }

    /** The point under a view pixel, with the camera target at the centre of the padded view. */
    LatLng pointAt(float x, float y) {
        double world = MapMath.TILE_SIZE * Math.pow(2, cameraPosition.zoom);
        LatLng t = cameraPosition.target;
        double cx = (view.getWidth() + padding[0] - padding[2]) / 2.0;
        double cy = (view.getHeight() + padding[1] - padding[3]) / 2.0;
        double mx = (t.getLongitude() + 180) / 360 + (x - cx) / world;
        double my = MapMath.mercatorY(t.getLatitude()) + (y - cy) / world;
        return new LatLng(MapMath.latitudeOf(my), mx * 360 - 180);
    }

    void dispatchLongClick(float x, float y) {
        LatLng point = pointAt(x, y);
        for (OnMapLongClickListener l : new ArrayList<>(longClickListeners)) if (l.onMapLongClick(point)) return;
    }

    public interface OnMapLongClickListener {
        boolean onMapLongClick(LatLng point);
    }
}
