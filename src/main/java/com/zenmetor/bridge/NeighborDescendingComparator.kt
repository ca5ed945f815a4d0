package com.zenmetor.bridge

/** مرتب‌سازی نزولی لیست سلول‌های همسایه بر اساس مقدار اول هر جفت. */
class NeighborDescendingComparator : Comparator<Pair<*, *>> {
    /**
     * Swapped arguments give descending order. A non-Int first value throws ClassCastException.
     */
    override fun compare(a: Pair<*, *>, b: Pair<*, *>): Int =
        compareValues(b.first as Int, a.first as Int)
}
