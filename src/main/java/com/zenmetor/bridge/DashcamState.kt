/*
 * Immutable snapshot of the recording flag, saved clip count and status text.
 */
package com.zenmetor.bridge

data class DashcamState(
    val recording: Boolean = false,
    val lockedClipCount: Int = 0,
    val status: String = "Idle"
)
