/*
 * Sorts places nearest first by distanceM; places left at the default 0.0 come before all others.
 */
package com.zenmetor.bridge

class SearchPhotonComparator : Comparator<NavPlace> {
    override fun compare(o1: NavPlace, o2: NavPlace): Int {
        return compareValues(o1.distanceM, o2.distanceM)
    }
}
