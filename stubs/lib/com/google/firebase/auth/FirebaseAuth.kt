// Stand-in for Firebase Auth (com.google.firebase:firebase-auth, not served here; it needs Google's
// sign-in service). Users live in memory for the life of the process: email/password accounts, phone
// accounts (verified with the code PhoneAuthProvider logs) and one account per identity provider
// ("google.com" for Google sign-in). Tasks are the served play-services-tasks ones, so their listeners
// run on the main thread.
package com.google.firebase.auth

import android.app.Activity
import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.Tasks
import java.util.UUID

class FirebaseAuth private constructor() {
    private val users = LinkedHashMap<String, FirebaseUser>()
    private val passwords = HashMap<String, String>()

    // verificationId -> (phone number, code), filled by PhoneAuthProvider.verifyPhoneNumber.
    internal val pendingCodes = HashMap<String, Pair<String, String>>()

    @Volatile
    var currentUser: FirebaseUser? = null
        private set

    fun signInWithEmailAndPassword(email: String, password: String): Task<AuthResult> {
        val user = users.values.firstOrNull { it.email.equals(email, ignoreCase = true) && it.uid in passwords }
            ?: return Tasks.forException(FirebaseAuthInvalidUserException("There is no user record corresponding to this identifier."))
        if (passwords[user.uid] != password) {
            return Tasks.forException(FirebaseAuthInvalidCredentialsException("The password is invalid."))
        }
        return signIn(user)
    }

    /**
     * Any password and any email text are accepted, unlike Firebase Auth, which rejects a
     * malformed email or a password under six characters.
     */
    fun createUserWithEmailAndPassword(email: String, password: String): Task<AuthResult> {
        if (users.values.any { it.email.equals(email, ignoreCase = true) }) {
            return Tasks.forException(FirebaseAuthUserCollisionException("The email address is already in use by another account."))
        }
        val user = addUser("password", null, email, null)
        passwords[user.uid] = password
        return signIn(user)
    }

    fun signInWithCredential(credential: AuthCredential): Task<AuthResult> {
        if (credential !is PhoneAuthCredential) return signInWithProvider(credential.provider)
        val pending = pendingCodes[credential.verificationId]
        if (pending == null || pending.second != credential.smsCode) {
            return Tasks.forException(FirebaseAuthInvalidCredentialsException("The SMS verification code is invalid."))
        }
        pendingCodes.remove(credential.verificationId)
        return signIn(users.values.firstOrNull { it.phoneNumber == pending.first } ?: addUser("phone", null, null, pending.first))
    }

    // No browser is opened: the provider's account is signed in at once.
    fun startActivityForSignInWithProvider(activity: Activity, federatedAuthProvider: OAuthProvider): Task<AuthResult> =
        signInWithProvider(federatedAuthProvider.providerId)

    fun signOut() {
        currentUser = null
    }

    internal fun remove(user: FirebaseUser) {
        users.remove(user.uid)
        passwords.remove(user.uid)
        if (currentUser?.uid == user.uid) currentUser = null
    }

    private fun signInWithProvider(providerId: String): Task<AuthResult> {
        // Each provider gets one made-up account: "google.com" yields the name "google", the
        // display name "Google User" and an email built from that name.
        val name = providerId.substringBefore('.')
        return signIn(
            users.values.firstOrNull { it.signInProvider == providerId }
                ?: addUser(providerId, name.replaceFirstChar { it.uppercase() } + " User", "$name.user@example.com", null),
        )
    }

    private fun addUser(provider: String, displayName: String?, email: String?, phoneNumber: String?): FirebaseUser {
        val user = FirebaseUser(this, UUID.randomUUID().toString().replace("-", "").take(28), provider, displayName, email, phoneNumber)
        users[user.uid] = user
        return user
    }

    private fun signIn(user: FirebaseUser): Task<AuthResult> {
        currentUser = user
        return Tasks.forResult(AuthResult())
    }

    companion object {
        private val instance = FirebaseAuth()

        @JvmStatic
        fun getInstance(): FirebaseAuth = instance
    }
}

class FirebaseUser internal constructor(
    private val auth: FirebaseAuth,
    val uid: String,
    internal val signInProvider: String,
    val displayName: String?,
    val email: String?,
    val phoneNumber: String?,
) {
    /**
     * Always succeeds, unlike Firebase Auth, which can fail with
     * FirebaseAuthRecentLoginRequiredException when the last sign-in is not recent.
     */
    fun delete(): Task<Void> {
        auth.remove(this)
        return Tasks.forResult(null)
    }
}

class AuthResult internal constructor()

open class AuthCredential internal constructor(internal val provider: String)
