// Stand-in for androidx.car.app (Android Auto host library, not served by any registry here).
package androidx.car.app;

import android.util.Log;

/** App-wide calls to the host: surface callback, template invalidation, toasts. */
public class AppManager {
    SurfaceCallback surfaceCallback;

    AppManager() {
    }

    public void setSurfaceCallback(SurfaceCallback surfaceCallback) {
        this.surfaceCallback = surfaceCallback;
    }

    /** Asks the host to request a new template from the top screen (the stand-in host asks whenever a run reads it). */
    public void invalidate() {
    }

    public void showToast(CharSequence text, int duration) {
        Log.i("CarToast", String.valueOf(text));
    }
}
