// Stand-in for androidx.car.app (Android Auto host library, not served by any registry here).
package androidx.car.app;

import android.util.Log;

import java.util.ArrayList;
import java.util.List;

/** App-wide calls to the host: surface callback, template invalidation, toasts. */
public class AppManager {
    SurfaceCallback surfaceCallback;
    int invalidateCount;
    final List<CharSequence> toasts = new ArrayList<>();

    AppManager() {
    }

    public void setSurfaceCallback(SurfaceCallback surfaceCallback) {
        this.surfaceCallback = surfaceCallback;
    }

    /** Asks the host to request a new template from the top screen. */
    public void invalidate() {
        invalidateCount++;
    }

    public void showToast(CharSequence text, int duration) {
        toasts.add(text);
        Log.i("CarToast", String.valueOf(text));
    }
}
