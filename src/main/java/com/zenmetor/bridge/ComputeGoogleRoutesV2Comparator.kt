/*
 * Compares two routes by durationS alone, so a sort puts the quickest route first.
 */
package com.zenmetor.bridge

class ComputeGoogleRoutesV2Comparator : Comparator<NavRoute> {
    override fun compare(o1: NavRoute, o2: NavRoute): Int {
        return compareValues(o1.durationS, o2.durationS)
    }
}
