// Stand-in for androidx.car.app (Android Auto host library, not served by any registry here).
package androidx.car.app.validation;

/** Decides which hosts may bind to a car app service. */
public final class HostValidator {
    public static final HostValidator ALLOW_ALL_HOSTS_VALIDATOR = new HostValidator();

    private HostValidator() {
    }
}
