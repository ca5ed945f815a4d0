// Stand-in for MapLibre Native Android (org.maplibre.gl:android-sdk): its renderer is native code that cannot load on the JVM.
package org.maplibre.android.camera;

import org.maplibre.android.geometry.LatLng;
import org.maplibre.android.geometry.LatLngBounds;

/** Builds camera updates; values not given keep the map's current ones. */
public final class CameraUpdateFactory {
    private CameraUpdateFactory() {
    }

    public static CameraUpdate newCameraPosition(CameraPosition cameraPosition) {
        return map -> {
            CameraPosition now = map.getCameraPosition();
            return new CameraPosition(
                cameraPosition.target != null ? cameraPosition.target : now.target,
                cameraPosition.zoom >= 0 ? cameraPosition.zoom : now.zoom,
                cameraPosition.tilt >= 0 ? cameraPosition.tilt : now.tilt,
                cameraPosition.bearing >= 0 ? cameraPosition.bearing : now.bearing);
        };
    }

    public static CameraUpdate newLatLngZoom(LatLng latLng, double zoom) {
        return newCameraPosition(new CameraPosition.Builder().target(latLng).zoom(zoom).build());
    }

    /** Centres the box and picks the largest zoom at which it fits the map view less the padding. */
    public static CameraUpdate newLatLngBounds(LatLngBounds bounds, int padding) {
        return map -> {
            double w = Math.max(1, map.getWidth() - 2.0 * padding);
            double h = Math.max(1, map.getHeight() - 2.0 * padding);
            double dx = Math.max(1e-9, (bounds.longitudeEast - bounds.longitudeWest) / 360.0);
            double dy = Math.max(1e-9, MapMath.mercatorY(bounds.latitudeSouth) - MapMath.mercatorY(bounds.latitudeNorth));
            double zoom = Math.min(MapMath.log2(w / (MapMath.TILE_SIZE * dx)), MapMath.log2(h / (MapMath.TILE_SIZE * dy)));
            zoom = Math.max(0, Math.min(MapMath.MAX_ZOOM, zoom));
            return new CameraPosition(bounds.getCenter(), zoom, 0, 0);
        };
    }
}
