/*
 * Sorts places by ascending distanceM, so the nearest place comes first.
 */
package com.zenmetor.bridge

class SearchGooglePlacesNewComparator : Comparator<NavPlace> {
    override fun compare(o1: NavPlace, o2: NavPlace): Int {
        return compareValues(o1.distanceM, o2.distanceM)
    }
}
