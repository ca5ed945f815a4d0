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
        // Kind 0 uses the fill handler; every other kind uses the click handler. Both get the
        // same controller, suggestion and view.
        switch (kind) {
            case 0: {
                NativeMapController.onSuggestionFillClick(controller, suggestion, view);
                return;
            }
            default: {
                NativeMapController.onSuggestionClick(controller, suggestion, view);
                return;
            }
        }
    }
}
