package com.zenmetor.bridge;

import android.view.View;

/** Sends a click on a suggestion view to the controller handler selected by {@code kind}. */
public final class NavSuggestionClickListener implements View.OnClickListener {
    public final int kind;
    public final NativeMapController controller;
    public final NavSuggestion suggestion;

    /**
     * Arguments are controller, suggestion, then kind; both fields are final, so one listener
     * serves a single suggestion.
     */
    public NavSuggestionClickListener(NativeMapController target, NavSuggestion navSuggestion, int kind) {
        super();
        this.kind = kind;
        controller = target;
        suggestion = navSuggestion;
    }

    @Override
    public final void onClick(View view) {
        // Kind 0 uses the second suggestion handler; every other kind uses the first. Both get the
        // same controller, suggestion and view.
        switch (kind) {
            case 0: {
                NativeMapController.onSuggestionClick2(controller, suggestion, view);
                return;
            }
            default: {
                NavSuggestion navSuggestion = suggestion;
                NativeMapController.onSuggestionClick(controller, navSuggestion, view);
                return;
            }
        }
    }
}
