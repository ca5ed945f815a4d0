package com.zenmetor.bridge

/**
 * Identity snapshot of the user's account (uid/name/email/phone).
 */
data class UserAccountState(
    val isSignedIn: Boolean = false,
    val uid: String = "",
    val displayName: String = "",
    val email: String = "",
    val phone: String = ""
)
