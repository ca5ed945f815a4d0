// Stand-in for androidx.car.app (Android Auto host library, not served by any registry here).
package androidx.car.app;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

import androidx.car.app.validation.HostValidator;

/** The service a car host binds to; it hands the host a new session. */
public abstract class CarAppService extends Service {
    public abstract HostValidator createHostValidator();

    public abstract Session onCreateSession();

    /** No binder here: the stand-in host ({@link StandInCarHost}) talks to the service directly. */
    @Override
    public final IBinder onBind(Intent intent) {
        return null;
    }
}
