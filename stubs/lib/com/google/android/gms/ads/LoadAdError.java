// Stand-in for Google Mobile Ads (com.google.android.gms:play-services-ads), an ad service no registry here serves.
package com.google.android.gms.ads;

public final class LoadAdError {
    private final int code;
    private final String message;

    private LoadAdError(int code, String message) {
        this.code = code;
        this.message = message;
    }

    public int getCode() {
        return code;
    }

    public String getMessage() {
        return message;
    }

    /** A blank ad unit id is the one thing that makes the stand-in answer no fill. */
    static LoadAdError noFill() {
        return new LoadAdError(AdRequest.ERROR_CODE_NO_FILL, "No fill: the ad unit id is blank.");
    }
}
