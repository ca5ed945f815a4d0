// Stand-in for MapLibre Native Android (org.maplibre.gl:android-sdk): its renderer is native code that cannot load on the JVM.
package org.maplibre.android;

import android.content.Context;

/** The library's entry point, which an app calls once before it inflates a MapView. */
public final class MapLibre {
    private static MapLibre instance;

    private MapLibre() {
    }

    public static synchronized MapLibre getInstance(Context context) {
        if (instance == null) instance = new MapLibre();
        return instance;
    }
}
