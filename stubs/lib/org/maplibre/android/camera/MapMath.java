// Stand-in for MapLibre Native Android (org.maplibre.gl:android-sdk): its renderer is native code that cannot load on the JVM.
package org.maplibre.android.camera;

/** Web-Mercator arithmetic the stand-in uses to turn camera positions into pixels (not a library class). */
public final class MapMath {
    /** Pixels per tile side, as the library uses. */
    public static final double TILE_SIZE = 512.0;
    public static final double MAX_ZOOM = 22.0;

    private MapMath() {
    }

    /** 0 at the north edge of the world, 1 at the south edge. */
    public static double mercatorY(double lat) {
        double clamped = Math.max(-85.0511, Math.min(85.0511, lat));
        double s = Math.sin(Math.toRadians(clamped));
        return 0.5 - Math.log((1 + s) / (1 - s)) / (4 * Math.PI);
    }

    public static double latitudeOf(double mercatorY) {
        double n = Math.PI - 2 * Math.PI * mercatorY;
        return Math.toDegrees(Math.atan(Math.sinh(n)));
    }

    public static double log2(double v) {
        return Math.log(v) / Math.log(2);
    }
}
