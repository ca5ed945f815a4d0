// Stand-in for MapLibre Native Android (org.maplibre.gl:android-sdk): its renderer is native code that cannot load on the JVM.
package org.maplibre.android.offline;

/**
 * A region recorded by the OfflineManager. With no tile server behind the stand-in, activating the
 * download counts the tiles the definition covers and reports them done one zoom level at a time
 * (0 bytes fetched); a region over the library's default tile limit reports the limit instead.
 */
public class OfflineRegion {
    public static final int STATE_INACTIVE = 0;
    public static final int STATE_ACTIVE = 1;
    static final long TILE_COUNT_LIMIT = 6000;

    private final OfflineManager manager;
    private final OfflineRegionDefinition definition;
    private OfflineRegionObserver observer;
    private int downloadState = STATE_INACTIVE;
    private boolean complete;

    OfflineRegion(OfflineManager manager, OfflineRegionDefinition definition) {
        this.manager = manager;
        this.definition = definition;
    }

    public void setObserver(OfflineRegionObserver observer) {
        this.observer = observer;
        reportIfActive();
    }

    public void setDownloadState(int state) {
        downloadState = state;
        reportIfActive();
    }

    public void delete(OfflineRegionDeleteCallback callback) {
        manager.remove(this);
        manager.post(callback::onDelete);
    }

    private void reportIfActive() {
        OfflineRegionObserver o = observer;
        if (o == null || downloadState != STATE_ACTIVE || complete) return;
        complete = true;
        long tiles = tileCount(definition, Integer.MAX_VALUE);
        if (tiles > TILE_COUNT_LIMIT) {
            manager.post(new com.zenmetor.bridge.OfflineRegionRunnable(o, TILE_COUNT_LIMIT, 1));
            return;
        }
        for (int z = Math.max(0, (int) Math.floor(definition.getMinZoom())); z <= Math.min(22, Math.ceil(definition.getMaxZoom())); z++) {
            long done = tileCount(definition, z);
            manager.post(() -> o.onStatusChanged(new OfflineRegionStatus(done, 0L, tiles)));
        }
    }

    /** Number of Web-Mercator tiles of the box from the minimum zoom up to min(maxZoom, upToZoom). */
    static long tileCount(OfflineRegionDefinition d, int upToZoom) {
        long total = 0;
        int minZ = (int) Math.floor(d.getMinZoom());
        int maxZ = Math.min(upToZoom, (int) Math.ceil(d.getMaxZoom()));
        for (int z = Math.max(0, minZ); z <= Math.min(22, maxZ); z++) {
            long n = 1L << z;
            long x0 = tile(n, (d.getBounds().longitudeWest + 180) / 360);
            long x1 = tile(n, (d.getBounds().longitudeEast + 180) / 360);
            long y0 = tile(n, org.maplibre.android.camera.MapMath.mercatorY(d.getBounds().latitudeNorth));
            long y1 = tile(n, org.maplibre.android.camera.MapMath.mercatorY(d.getBounds().latitudeSouth));
            total += (x1 - x0 + 1) * (y1 - y0 + 1);
        }
        return total;
    }

    private static long tile(long n, double fraction) {
        return Math.max(0, Math.min(n - 1, (long) Math.floor(fraction * n)));
    }

    public interface OfflineRegionObserver {
        void onStatusChanged(OfflineRegionStatus status);

        void onError(OfflineRegionError error);

        void mapboxTileCountLimitExceeded(long limit);
    }

    public interface OfflineRegionDeleteCallback {
        void onDelete();

        void onError(String error);
    }
}
