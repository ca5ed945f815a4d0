package com.zenmetor.bridge;

import kotlin.jvm.functions.Function0;

/** Supplies the value selected by {@code kind}. */
public final class AuthSupplier implements Function0<Object> {
    public final int kind;

    public AuthSupplier(int kind) {
        super();
        this.kind = kind;
    }

    @Override
    public final Object invoke() {
        // Kinds 0 and 1 return AuthManager instances and 2 to 4 read NativeMapController. Every
        // value above 3 returns the reroute flag.
        switch (this.kind) {
            case 0:
                return AuthManager.getAuthInstance();
            case 1:
                return AuthManager.getFirestoreInstance();
            case 2:
                return NativeMapController.createApiClient();
            case 3:
                return NativeMapController.createMainHandler();
            default:
                return NativeMapController.createRerouteFlag();
        }
    }
}
