package com.zenmetor.bridge;

public final class SessionLoader implements r4.r {
    public final MainActivity activity;

    public SessionLoader(MainActivity mainActivity) {
        super();
        activity = mainActivity;
    }

    /**
     * Passes the four strings in order to the native map alert; nothing is checked.
     */
    public final f4.j startSession(String first, String second, String third, String fourth) {
        return MainActivity.showNativeMapAlert(this.activity, first, second, third, fourth);
    }
}
