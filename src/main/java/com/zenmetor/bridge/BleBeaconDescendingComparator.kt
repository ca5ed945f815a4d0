package com.zenmetor.bridge

/** مرتب‌سازی معکوس قدرت سیگنال (RSSI) بیکن‌های BLE اطراف. */
class BleBeaconDescendingComparator : Comparator<ZenmeTorEngine.BleBeaconRecord> {
    /**
     * Arguments are swapped, so higher smoothedRssi sorts first.
     */
    override fun compare(o: ZenmeTorEngine.BleBeaconRecord, o1: ZenmeTorEngine.BleBeaconRecord): Int =
        compareValues(o1.smoothedRssi, o.smoothedRssi)
}
