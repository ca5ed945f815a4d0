// Stand-in for MapLibre Native Android (org.maplibre.gl:android-sdk): its renderer is native code that cannot load on the JVM.
package org.maplibre.android.annotations;

/** A line on the map (nothing is rendered, so nothing of it is kept). */
public class Polyline {
    Polyline() {
    }
}
