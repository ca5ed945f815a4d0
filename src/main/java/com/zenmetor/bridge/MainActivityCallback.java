package com.zenmetor.bridge;

import androidx.activity.result.ActivityResult;
import androidx.activity.result.ActivityResultCallback;

import java.util.Map;

/** Passes an activity result to the MainActivity handler selected by {@code kind}. */
public final class MainActivityCallback<O> implements ActivityResultCallback<O> {
    public final int kind;
    public final MainActivity activity;

    public MainActivityCallback(MainActivity activity, int kind) {
        super();
        this.kind = kind;
        this.activity = activity;
    }

    @Override
    public void onActivityResult(O result) {
        // The result type depends on kind: Boolean for 0, an ActivityResult for 1, a Map for the rest.
        // Registering with the wrong contract throws ClassCastException here.
        switch (kind) {
            case 0:
                MainActivity.onCameraPermissionResult(this.activity, (Boolean) result);
                return;
            case 1:
                MainActivity.onVoiceSearchResult(this.activity, (ActivityResult) result);
                return;
            default:
                MainActivity.onPermissionsResult(this.activity, (Map) result);
        }
    }
}
