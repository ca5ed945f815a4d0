package com.zenmetor.bridge

/** مرتب‌سازی معکوس قدرت سیگنال (RSSI) اکسس‌پوینت‌های Wi-Fi اطراف. */
class WifiApDescendingComparator : Comparator<android.net.wifi.ScanResult> {
    /**
     * Arguments are swapped, so the strongest level sorts first.
     */
    override fun compare(o: android.net.wifi.ScanResult, o1: android.net.wifi.ScanResult): Int =
        compareValues(o1.level, o.level)
}
