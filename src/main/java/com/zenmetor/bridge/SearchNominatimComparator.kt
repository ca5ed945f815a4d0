/*
 * Compares two places by distanceM alone; places at equal distances compare as equal.
 */
package com.zenmetor.bridge

class SearchNominatimComparator : Comparator<NavPlace> {
    override fun compare(o1: NavPlace, o2: NavPlace): Int {
        return compareValues(o1.distanceM, o2.distanceM)
    }
}
