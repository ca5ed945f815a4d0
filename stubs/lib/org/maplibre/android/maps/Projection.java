// Stand-in for MapLibre Native Android (org.maplibre.gl:android-sdk): its renderer is native code that cannot load on the JVM.
package org.maplibre.android.maps;

import android.graphics.PointF;
import org.maplibre.android.geometry.LatLng;
import org.maplibre.android.geometry.LatLngBounds;
import org.maplibre.android.geometry.VisibleRegion;

/** Converts between view pixels and map coordinates for the current camera. */
public class Projection {
    private final MapLibreMap map;
    private final MapView view;

    Projection(MapLibreMap map, MapView view) {
        this.map = map;
        this.view = view;
    }

    public LatLng fromScreenLocation(PointF point) {
        return map.pointAt(point.x, point.y);
    }

    public VisibleRegion getVisibleRegion() {
        float w = view.getWidth(), h = view.getHeight();
        LatLng farLeft = map.pointAt(0, 0), farRight = map.pointAt(w, 0);
        LatLng nearLeft = map.pointAt(0, h), nearRight = map.pointAt(w, h);
        LatLngBounds bounds = new LatLngBounds.Builder().include(farLeft).include(nearRight).build();
        return new VisibleRegion(farLeft, farRight, nearLeft, nearRight, bounds);
    }
}
