package com.zenmetor.bridge;

/** Passes a string to the controller handler selected by {@code kind}. */
public final class MapStringFunction implements kotlin.jvm.functions.Function1<Object, Object> {
    public final int kind;
    public final NativeMapController controller;

    public MapStringFunction(NativeMapController nativeMapController, int kind) {
        super();
        this.kind = kind;
        controller = nativeMapController;
    }

    @Override
    public final Object invoke(Object value) {
        // The value must be a String or the cast throws. Kind 0 goes to the category handler
        // and any other kind to the search-input one.
        switch(this.kind) {
            case 0:
                return NativeMapController.onCategoryPicked(this.controller, ((String)value));
            default:
                return NativeMapController.onSearchInputChanged(this.controller, ((String)value));
        }
    }
}
