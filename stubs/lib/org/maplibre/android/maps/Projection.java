// Stand-in for MapLibre Native Android (org.maplibre.gl:android-sdk): its renderer is native code that cannot load on the JVM.
package org.maplibre.android.maps;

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

    public VisibleRegion getVisibleRegion() {
        float w = view.getWidth(), h = view.getHeight();
        LatLngBounds bounds = new LatLngBounds.Builder().include(map.pointAt(0, 0)).include(map.pointAt(w, h)).build();
        return new VisibleRegion(bounds);
    }
}
