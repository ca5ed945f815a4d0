/*
 * Sorts routes by ascending durationS; routes with equal durations compare as equal.
 */
package com.zenmetor.bridge

class ExecuteOsrmRequestComparator : Comparator<NavRoute> {
    override fun compare(o1: NavRoute, o2: NavRoute): Int {
        return compareValues(o1.durationS, o2.durationS)
    }
}
