// Stand-in for Google Mobile Ads (com.google.android.gms:play-services-ads), an ad service no registry here serves.
package com.google.android.gms.ads.nativead;

public final class NativeAdOptions {
    private NativeAdOptions() {
    }

    public static final class Builder {
        public NativeAdOptions build() {
            return new NativeAdOptions();
        }
    }
}
