/*
 * Sorts routes by ascending durationS, so the shortest travel time comes first.
 */
package com.zenmetor.bridge

class ComputeGoogleDirectionsComparator : Comparator<NavRoute> {
    override fun compare(o1: NavRoute, o2: NavRoute): Int {
        return compareValues(o1.durationS, o2.durationS)
    }
}
