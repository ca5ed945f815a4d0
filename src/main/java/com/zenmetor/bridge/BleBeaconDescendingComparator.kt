package com.zenmetor.bridge

/** مرتب‌سازی معکوس قدرت سیگنال (RSSI) بیکن‌های BLE اطراف. */
class BleBeaconDescendingComparator : Comparator<ZenmeTorEngine.BleBeaconRecord> {
    /**
     * Arguments are swapped, so higher smoothedRssi sorts first.
     */
    override fun compare(a: ZenmeTorEngine.BleBeaconRecord, b: ZenmeTorEngine.BleBeaconRecord): Int =
        compareValues(b.smoothedRssi, a.smoothedRssi)
}
