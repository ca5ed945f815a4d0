// Stand-in for androidx.car.app (Android Auto host library, not served by any registry here).
// Not in the library: this class does the job of the car host (Android Auto) so that a run can
// bind a CarAppService, drive its session, hand it a surface and ask its screen for templates.
package androidx.car.app;

import android.content.Context;
import android.content.Intent;

import androidx.car.app.model.Action;
import androidx.car.app.model.Template;
import androidx.car.app.navigation.NavigationManager;
import androidx.car.app.navigation.model.NavigationTemplate;
import androidx.car.app.validation.HostValidator;
import androidx.lifecycle.Lifecycle;

public final class StandInCarHost {
    private final Session session;
    private Screen screen;

    /** Binds to the service: checks its host validator and creates the session on the given context. */
    public StandInCarHost(Context context, CarAppService service) {
        if (service.createHostValidator() != HostValidator.ALLOW_ALL_HOSTS_VALIDATOR) {
            throw new SecurityException("The car app does not allow this host");
        }
        session = service.onCreateSession();
        session.getCarContext().attach(context);
    }

    private CarContext getCarContext() {
        return session.getCarContext();
    }

    /**
     * Moves the session and its screen to the state (CREATED, STARTED, RESUMED, DESTROYED): the
     * session goes first on the way up, the screen first on the way down.
     */
    public void moveTo(Lifecycle.State state) {
        if (state.isAtLeast(session.getLifecycle().getCurrentState())) {
            session.registry.setCurrentState(state);
            if (screen == null && state.isAtLeast(Lifecycle.State.CREATED)) {
                screen = session.onCreateScreen(new Intent());
            }
            if (screen != null) {
                screen.registry.setCurrentState(state);
            }
        } else {
            if (screen != null) {
                screen.registry.setCurrentState(state);
            }
            session.registry.setCurrentState(state);
        }
    }

    private AppManager appManager() {
        return getCarContext().getCarService(AppManager.class);
    }

    private SurfaceCallback surfaceCallback() {
        SurfaceCallback callback = appManager().surfaceCallback;
        if (callback == null) {
            throw new IllegalStateException("The app has set no SurfaceCallback");
        }
        return callback;
    }

    public void surfaceAvailable(SurfaceContainer container) {
        surfaceCallback().onSurfaceAvailable(container);
    }

    /** Asks the screen for its template, as the host does after each invalidate(). */
    public Template getTemplate() {
        return screen.onGetTemplate();
    }

    /** Presses the action with this title in the current template's action strip. */
    public void clickAction(String title) {
        Template template = getTemplate();
        if (template instanceof NavigationTemplate && ((NavigationTemplate) template).getActionStrip() != null) {
            for (Action action : ((NavigationTemplate) template).getActionStrip().getActions()) {
                if (action.getTitle() != null && title.equals(action.getTitle().toString())) {
                    action.getOnClickListener().onClick();
                    return;
                }
            }
        }
        throw new IllegalArgumentException("No action titled " + title);
    }

    public NavigationManager getNavigationManager() {
        return getCarContext().getCarService(NavigationManager.class);
    }
}
