// Stand-in for androidx.car.app (Android Auto host library, not served by any registry here).
package androidx.car.app;

import android.content.Intent;

import androidx.lifecycle.Lifecycle;
import androidx.lifecycle.LifecycleOwner;
import androidx.lifecycle.LifecycleRegistry;

/** One connection of the host to the car app; it creates the first screen. */
public abstract class Session implements LifecycleOwner {
    final LifecycleRegistry registry = new LifecycleRegistry(this);
    private final CarContext carContext = new CarContext();

    public final CarContext getCarContext() {
        return carContext;
    }

    @Override
    public final Lifecycle getLifecycle() {
        return registry;
    }

    public abstract Screen onCreateScreen(Intent intent);
}
