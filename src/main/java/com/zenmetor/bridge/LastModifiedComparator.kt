/*
 * Orders Files newest first by swapping the lastModified operands.
 */
package com.zenmetor.bridge

import java.io.File

class LastModifiedComparator<T> : Comparator<T> {
    override fun compare(a: T, b: T): Int = compareValues((b as File).lastModified(), (a as File).lastModified())
}
