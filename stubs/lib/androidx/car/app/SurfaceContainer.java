// Stand-in for androidx.car.app (Android Auto host library, not served by any registry here).
package androidx.car.app;

import android.view.Surface;

/** A surface with its size in pixels. */
public final class SurfaceContainer {
    private final Surface surface;
    private final int width;
    private final int height;

    public SurfaceContainer(Surface surface, int width, int height) {
        this.surface = surface;
        this.width = width;
        this.height = height;
    }

    public Surface getSurface() {
        return surface;
    }

    public int getWidth() {
        return width;
    }

    public int getHeight() {
        return height;
    }
}
