package com.zenmetor.bridge

/** مرتب‌سازی معکوس قدرت سیگنال (RSSI) اکسس‌پوینت‌های Wi-Fi اطراف. */
class WifiApDescendingComparator : Comparator<android.net.wifi.ScanResult> {
    /**
     * Arguments are swapped, so the strongest level sorts first.
     */
    override fun compare(a: android.net.wifi.ScanResult, b: android.net.wifi.ScanResult): Int =
        compareValues(b.level, a.level)
}
