// Stand-in for androidx.car.app (Android Auto host library, not served by any registry here).
package androidx.car.app;

import android.content.Context;
import android.content.ContextWrapper;

import androidx.car.app.navigation.NavigationManager;

/** The context a car app's session and screens run in; it hands out the car services. */
public class CarContext extends ContextWrapper {
    private final AppManager appManager = new AppManager();
    private final NavigationManager navigationManager = new NavigationManager();

    CarContext() {
        super(null);
    }

    /** Called by the host when it binds: the app's own context becomes the base. */
    void attach(Context base) {
        attachBaseContext(base);
    }

    public <T> T getCarService(Class<T> serviceClass) {
        if (serviceClass == AppManager.class) {
            return serviceClass.cast(appManager);
        }
        if (serviceClass == NavigationManager.class) {
            return serviceClass.cast(navigationManager);
        }
        throw new IllegalArgumentException("The class does not correspond to a car service: " + serviceClass);
    }
}
