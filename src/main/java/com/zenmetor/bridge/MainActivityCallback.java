package com.zenmetor.bridge;

import androidx.activity.result.ActivityResultCallback;

import java.util.Map;

/** Passes an activity result to the MainActivity handler selected by {@code kind}. */
public final class MainActivityCallback implements ActivityResultCallback, K2.l_2, K2.k_2 {
    public final int kind;
    public final MainActivity activity;

    public MainActivityCallback(MainActivity activity, int kind) {
        super();
        this.kind = kind;
        this.activity = activity;
    }

    @Override
    public void onActivityResult(Object result) {
        // The result type depends on kind: Boolean for 0, an a_2 for 1, a Map for the rest.
        // Registering with the wrong contract throws ClassCastException here.
        switch (kind) {
            case 0:
                MainActivity.onCameraPermissionResult(this.activity, (Boolean) result);
                return;
            case 1:
                MainActivity.onVoiceSearchResult(this.activity, (androidx.activity.result.a_2) result);
                return;
            default:
                MainActivity.onPermissionsResult(this.activity, (Map) result);
        }
    }
}
