package com.zenmetor.bridge

/** مرتب‌سازی نزولی لیست سلول‌های همسایه بر اساس مقدار اول هر جفت. */
class NeighborDescendingComparator : Comparator<Pair<*, *>> {
    /**
     * Swapped arguments give descending order. A non-Int first value throws ClassCastException.
     */
    override fun compare(o: Pair<*, *>, o1: Pair<*, *>): Int =
        compareValues(o1.first as Int, o.first as Int)
}
