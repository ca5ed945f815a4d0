// Stand-in for MapLibre Native Android (org.maplibre.gl:android-sdk): its renderer is native code that cannot load on the JVM.
package org.maplibre.android.annotations;

import org.maplibre.android.geometry.LatLng;

public final class MarkerOptions {
    private LatLng position;

    public MarkerOptions position(LatLng position) {
        this.position = position;
        return this;
    }

    public MarkerOptions title(String title) {
        return this;
    }

    public MarkerOptions snippet(String snippet) {
        return this;
    }

    public Marker getMarker() {
        if (position == null) throw new IllegalArgumentException("Marker position is not set");
        return new Marker();
    }
}
