// Stand-in for androidx.car.app (Android Auto host library, not served by any registry here).
package androidx.car.app;

import androidx.car.app.model.Template;
import androidx.lifecycle.Lifecycle;
import androidx.lifecycle.LifecycleOwner;
import androidx.lifecycle.LifecycleRegistry;

/** One screen of a car app; the host asks it for its template. */
public abstract class Screen implements LifecycleOwner {
    private final CarContext carContext;
    final LifecycleRegistry registry = new LifecycleRegistry(this);

    protected Screen(CarContext carContext) {
        if (carContext == null) {
            throw new NullPointerException("carContext");
        }
        this.carContext = carContext;
    }

    public final CarContext getCarContext() {
        return carContext;
    }

    @Override
    public final Lifecycle getLifecycle() {
        return registry;
    }

    /** Tells the host that the template is stale; the host then calls {@link #onGetTemplate()}. */
    public final void invalidate() {
        carContext.getCarService(AppManager.class).invalidate();
    }

    public abstract Template onGetTemplate();
}
