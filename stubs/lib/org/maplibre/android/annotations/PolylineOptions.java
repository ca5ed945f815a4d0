// Stand-in for MapLibre Native Android (org.maplibre.gl:android-sdk): its renderer is native code that cannot load on the JVM.
package org.maplibre.android.annotations;

import org.maplibre.android.geometry.LatLng;

public final class PolylineOptions {
    public PolylineOptions addAll(Iterable<LatLng> more) {
        return this;
    }

    public PolylineOptions color(int color) {
        return this;
    }

    public PolylineOptions width(float width) {
        return this;
    }

    public Polyline getPolyline() {
        return new Polyline();
    }
}
