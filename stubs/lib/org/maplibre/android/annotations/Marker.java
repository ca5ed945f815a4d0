// Stand-in for MapLibre Native Android (org.maplibre.gl:android-sdk): its renderer is native code that cannot load on the JVM.
package org.maplibre.android.annotations;

import org.maplibre.android.geometry.LatLng;

/** A pin on the map. */
public class Marker {
    private LatLng position;
    private final String title;
    private final String snippet;

    Marker(LatLng position, String title, String snippet) {
        this.position = position;
        this.title = title;
        this.snippet = snippet;
    }

    public LatLng getPosition() {
        return position;
    }

    public void setPosition(LatLng position) {
        this.position = position;
    }

    public String getTitle() {
        return title;
    }

    public String getSnippet() {
        return snippet;
    }
}
