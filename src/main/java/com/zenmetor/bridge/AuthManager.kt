/*
 * Signs users in to Firebase Authentication with Google, SMS codes, or email and password, and
 * also signs out and deletes accounts. Google sign-in tries Credential Manager first and falls
 * back to a browser OAuth flow. The companion functions that finish a sign-in all call
 * currentState, start syncProfileToCloud and then call the caller's callback. currentState and
 * signOut keep the cached uid and name in "zenmetor_prefs" in step with the Firebase user. The
 * profile sync reads the users/{uid} Firestore document, lets cloud values fill unset local safety
 * settings, and merges the combined profile back.
 */
package com.zenmetor.bridge

import android.app.Activity
import android.content.Context
import android.content.SharedPreferences
import android.util.Log
import androidx.activity.ComponentActivity
import androidx.credentials.CredentialManager
import androidx.credentials.GetCredentialRequest
import androidx.credentials.exceptions.GetCredentialCancellationException
import androidx.credentials.exceptions.GetCredentialException
import com.google.android.libraries.identity.googleid.GetGoogleIdOption
import com.google.android.libraries.identity.googleid.GoogleIdTokenCredential
import com.google.firebase.FirebaseException
import com.google.firebase.auth.AuthResult
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.auth.FirebaseAuthInvalidCredentialsException
import com.google.firebase.auth.FirebaseAuthInvalidUserException
import com.google.firebase.auth.FirebaseAuthRecentLoginRequiredException
import com.google.firebase.auth.FirebaseAuthUserCollisionException
import com.google.firebase.auth.FirebaseUser
import com.google.firebase.auth.GoogleAuthProvider
import com.google.firebase.auth.OAuthProvider
import com.google.firebase.auth.PhoneAuthCredential
import com.google.firebase.auth.PhoneAuthOptions
import com.google.firebase.auth.PhoneAuthProvider
import com.google.firebase.firestore.DocumentReference
import com.google.firebase.firestore.DocumentSnapshot
import com.google.firebase.firestore.FieldValue
import com.google.firebase.firestore.FirebaseFirestore
import com.google.firebase.firestore.SetOptions
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.TimeoutCancellationException
import kotlinx.coroutines.launch
import kotlinx.coroutines.withTimeout
import java.util.concurrent.TimeUnit

/**
 * This class covers Google, phone OTP and email sign-in. It mirrors the signed-in uid and name
 * into "zenmetor_prefs", and each successful sign-in path then starts syncProfileToCloud.
 */
class AuthManager {

    /**
     * Resolved lazily on first access through the AuthSupplier object used as the initializer
     * function; every later access returns the same instance.
     */
    @Suppress("UNCHECKED_CAST")
    private val auth: FirebaseAuth by lazy(AuthSupplier(0) as () -> FirebaseAuth)
    /**
     * Same lazy pattern for Firestore, which only deleteAccount and syncProfileToCloud use.
     */
    @Suppress("UNCHECKED_CAST")
    private val firestore: FirebaseFirestore by lazy(AuthSupplier(1) as () -> FirebaseFirestore)
    /**
     * Main-dispatcher scope for the Credential Manager call; with SupervisorJob, one failed launch
     * does not cancel other launches in the scope.
     */
    private val uiScope = CoroutineScope(SupervisorJob() + Dispatchers.Main)

    /**
     * Reads the Firebase current user and returns it as a UserAccountState. It also writes or
     * clears the cached uid and name, so later readers of the prefs see the same identity.
     */
    fun currentState(context: Context): UserAccountState {
        val user = auth.currentUser
        val prefs = context.getSharedPreferences("zenmetor_prefs", Context.MODE_PRIVATE)
        if (user == null) {
            // With no user, the cached identity is dropped and the no-argument UserAccountState is
            // returned.
            prefs.edit().remove("auth_uid").remove("auth_name").apply()
            return UserAccountState()
        }
        val resolvedName = (user.displayName ?: "").trim().ifEmpty {
            val email = user.email ?: ""
            email.substringBefore("@").ifEmpty { user.phoneNumber ?: "ZenmeTor Driver" }
        }
        // apply() writes asynchronously, but in-process reads of these prefs see the new values at
        // once.
        prefs.edit().putString("auth_uid", user.uid).putString("auth_name", resolvedName).apply()
        // Positional arguments: signed-in flag, uid, name, email and phone, with a missing email
        // or phone as an empty string.
        return UserAccountState(
            true,
            user.uid,
            resolvedName,
            user.email ?: "",
            user.phoneNumber ?: "",
        )
    }

    /**
     * Falls back to browser OAuth on a timeout, on any GetCredentialException except cancellation,
     * or on any other exception. A user cancellation fails without a fallback. onRestored is
     * passed along for the profile sync that follows sign-in.
     */
    fun signInWithGoogle(
        activity: ComponentActivity,
        onRestored: ((String, Int, String) -> Any?)? = null,
        onResult: (Result<UserAccountState>) -> Any?,
    ) {
        // The client id is looked up by resource name at runtime. When the string resource is
        // absent, getIdentifier returns 0 and the id becomes empty.
        val webClientId = activity.resources.getIdentifier(
            "default_web_client_id",
            "string",
            activity.packageName,
        ).let { resId ->
            if (resId != 0) activity.getString(resId).trim() else ""
        }
        // Without a server client id no Google ID token can be requested, so the call fails before
        // anything is launched.
        if (webClientId.isEmpty()) {
            onResult(Result.failure(IllegalStateException("Google Sign-In is not configured (missing default_web_client_id).")))
            return
        }

        uiScope.launch {
            try {
                val googleIdOption = GetGoogleIdOption.Builder().setServerClientId(webClientId).build()
                val request = GetCredentialRequest(listOf(googleIdOption))

                // Give Credential Manager 15 seconds before switching to the web OAuth flow.
                val result = try {
                    withTimeout(15_000L) {
                        // Cancelling the coroutine, including through the 15-second timeout,
                        // drops the pending credential request.
                        CredentialManager.create(activity).getCredential(activity, request)
                    }
                } catch (e: TimeoutCancellationException) {
                    // return@launch stops the code below from running, because no credential
                    // result exists after a timeout.
                    Log.w("AuthManager", "Credential Manager timed out, using Google OAuth web flow")
                    fallbackGoogleWebOAuth(activity, onRestored, onResult)
                    return@launch
                }

                // The credential data bundle is parsed as a Google ID token. createFrom throws on
                // data of another type, and the generic catch below turns that into the web
                // fallback.
                val response = result.credential.data
                val credential = GoogleIdTokenCredential.createFrom(response)
                val idToken = credential.idToken
                // The null second argument means only the ID token, with no access token, is
                // exchanged.
                val authCredential = GoogleAuthProvider.getCredential(idToken, null)

                // Sign-in completes later in the listener objects, not in this coroutine. Errors
                // raised there are therefore not caught by the surrounding try.
                auth.signInWithCredential(authCredential)
                    .addOnSuccessListener(ResultCallback(GoogleSignInFunction(this@AuthManager, activity, onRestored, onResult, 0), 0))
                    .addOnFailureListener(AuthFailureListener(0, onResult))
            } catch (e: GetCredentialCancellationException) {
                // This catch must come before the GetCredentialException one, because the
                // cancellation exception is a subclass and would otherwise trigger the fallback.
                onResult(Result.failure(IllegalStateException("Google Sign-In cancelled")))
            } catch (e: GetCredentialException) {
                Log.w("AuthManager", "Credential Manager error (${e.type}), falling back to Google OAuth web flow: ${e.message}")
                fallbackGoogleWebOAuth(activity, onRestored, onResult)
            } catch (e: Exception) {
                // Any other exception, such as a failure to parse the credential, also falls back
                // to the web flow.
                Log.w("AuthManager", "Google Credential unexpected error: ${e.message}")
                fallbackGoogleWebOAuth(activity, onRestored, onResult)
            }
        }
    }

    // Browser-based sign-in with the "google.com" provider.
    private fun fallbackGoogleWebOAuth(
        activity: ComponentActivity,
        onRestored: ((String, Int, String) -> Any?)?,
        onResult: (Result<UserAccountState>) -> Any?,
    ) {
        // The browser flow reports to the same onRestored and onResult as the Credential Manager
        // path, through its own tagged listeners.
        auth.startActivityForSignInWithProvider(activity, OAuthProvider.newBuilder("google.com").build())
            .addOnSuccessListener(ResultCallback(GoogleSignInFunction(this, activity, onRestored, onResult, 1), 4))
            .addOnFailureListener(AuthFailureListener(3, onResult))
    }

    // ── Phone OTP ────

    fun sendPhoneOtp(
        activity: Activity,
        rawPhone: String,
        onCodeSent: (verificationId: String) -> Any?,
        onAutoVerified: (UserAccountState) -> Any?,
        onRestored: ((String, Int, String) -> Any?)? = null,
        onError: (String) -> Any?,
    ) {
        // Only outer whitespace, inner spaces and hyphens are removed. Example: "+91 98765-43210"
        // becomes "+919876543210", while parentheses are kept.
        val phone = rawPhone.trim().replace(" ", "").replace("-", "")
        // A leading plus is required, and at least 8 characters counting the plus.
        if (!phone.startsWith("+") || phone.length < 8) {
            onError("Enter phone with country code, e.g. +919876543210")
            return
        }
        val callbacks = object : PhoneAuthProvider.OnVerificationStateChangedCallbacks() {
            // Only the verification id reaches the caller, who must pass it to verifyPhoneOtp with
            // the typed code; the resend token is not kept.
            override fun onCodeSent(verificationId: String, token: PhoneAuthProvider.ForceResendingToken) {
                onCodeSent(verificationId)
            }

            // This runs when the code is verified without the user typing it. Sign-in then happens
            // here, and the state goes to onAutoVerified rather than through verifyPhoneOtp.
            override fun onVerificationCompleted(credential: PhoneAuthCredential) {
                auth.signInWithCredential(credential)
                    .addOnSuccessListener(ResultCallback(SignInStepFunction(this@AuthManager, activity, onRestored, onAutoVerified, 0), 1))
                    .addOnFailureListener(AuthFailureListener(4, onError))
            }

            override fun onVerificationFailed(ex: FirebaseException) {
                var message = ex.message.orEmpty()
                // The checks run in order and the first match wins. Example: a message containing
                // "TOO_SHORT" gets the invalid-number text, an empty message gets the generic one,
                // and any other message passes through unchanged.
                if (message.contains("17006") || message.contains("region", ignoreCase = true)) {
                    message =
                        "SMS OTP blocked for this region/quota. Try +91 again or use Continue with Google / Email."
                } else if (message.contains("TOO_SHORT", ignoreCase = true)) {
                    message = "Invalid phone number. Include country code, e.g. +919876543210."
                } else if (message.isEmpty()) {
                    message = "SMS OTP failed. Try Google or Email Sign-In."
                }
                onError(message)
            }
        }
        // The 60-second timeout limits how long automatic code retrieval waits.
        val options = PhoneAuthOptions.newBuilder(auth)
            .setPhoneNumber(phone)
            .setTimeout(60L, TimeUnit.SECONDS)
            .setActivity(activity)
            .setCallbacks(callbacks)
            .build()
        // This returns at once, and every outcome arrives through the callbacks above.
        PhoneAuthProvider.verifyPhoneNumber(options)
    }

    /**
     * Second step of the phone flow: the id from onCodeSent plus the code the user typed become a
     * credential.
     */
    fun verifyPhoneOtp(
        context: Context,
        verificationId: String,
        smsCode: String,
        onRestored: ((String, Int, String) -> Any?)? = null,
        onResult: (Result<UserAccountState>) -> Any?,
    ) {
        val code = smsCode.trim()
        // Any trimmed code of 4 or more characters is sent, and Firebase decides whether it is
        // valid. Example: "12 " trims to "12" and is rejected here.
        if (verificationId.isEmpty() || code.length < 4) {
            onResult(Result.failure(IllegalArgumentException("Enter the 6-digit SMS code.")))
            return
        }
        val credential = PhoneAuthProvider.getCredential(verificationId, code)
        auth.signInWithCredential(credential)
            .addOnSuccessListener(ResultCallback(AuthFlowFunction(this, context, onRestored, onResult, 2), 2))
            .addOnFailureListener(AuthFailureListener(1, onResult))
    }

    /**
     * Only the identity keys are cleared; the SOS contact, medical note and speed limit in the
     * same prefs stay.
     */
    fun signOut(context: Context) {
        auth.signOut()
        context.getSharedPreferences("zenmetor_prefs", Context.MODE_PRIVATE).edit()
            .remove("auth_uid")
            .remove("auth_name")
            .apply()
    }

    /**
     * Order of deletion: the users/{uid} profile document, then the Firebase user. Failures of the
     * user delete reach onResult through the failure listener.
     */
    fun deleteAccount(
        context: Context,
        onResult: (Result<Unit>) -> Any?,
    ) {
        // When nobody is signed in, the call fails at once and touches neither Firestore nor Auth.
        val user = auth.currentUser ?: run {
            onResult(Result.failure(IllegalStateException("Not signed in")))
            return
        }
        // This is the same document path that syncProfileToCloud reads and writes.
        val docRef = firestore.collection("users").document(user.uid)
        // The account is deleted whether or not the profile document could be removed.
        docRef.delete()
            .addOnCompleteListener { _ ->
                user.delete()
                    .addOnSuccessListener(ResultCallback(AuthResultFunction(0, context, onResult), 3))
                    .addOnFailureListener(AuthFailureListener(2, onResult))
            }
    }

    // ── Email / Password ─────────────────────────────────────────────────

    fun signInWithEmailOrRegister(
        context: Context,
        rawEmail: String,
        rawPassword: String,
        onRestored: ((String, Int, String) -> Any?)? = null,
        onResult: (Result<UserAccountState>) -> Any?,
    ) {
        val email = rawEmail.trim()
        if (!email.contains("@") || !email.contains(".")) {
            onResult(Result.failure(IllegalArgumentException("Enter a valid email address")))
            return
        }
        // The password is checked untrimmed, so spaces count toward the 6 characters.
        if (rawPassword.length < 6) {
            onResult(Result.failure(IllegalArgumentException("Password must be at least 6 characters")))
            return
        }
        // Sign-in runs first, and registration starts only from its failure listener, so the two
        // calls run in sequence. Example: an existing email with a wrong password fails with
        // invalid credentials, then the create fails with a collision, and the caller sees
        // "Incorrect password for" that email.
        auth.signInWithEmailAndPassword(email, rawPassword)
            .addOnSuccessListener(ResultCallback(AuthFlowFunction(this, context, onRestored, onResult, 1), 7))
            .addOnFailureListener { signInFailure ->
                if (signInFailure is FirebaseAuthInvalidUserException || signInFailure is FirebaseAuthInvalidCredentialsException) {
                    // Sign-in failed: try registering a new account with these credentials.
                    auth.createUserWithEmailAndPassword(email, rawPassword)
                        .addOnSuccessListener(ResultCallback(AuthFlowFunction(this, context, onRestored, onResult, 0), 5))
                        .addOnFailureListener { createFailure ->
                            val message = when (createFailure) {
                                is FirebaseAuthUserCollisionException -> "Incorrect password for $email"
                                else -> createFailure.message ?: "Email sign-in failed"
                            }
                            // A user-collision failure becomes the incorrect-password message naming
                            // the email. In every case the original exception is kept as the cause.
                            onResult(Result.failure(IllegalStateException(message, createFailure)))
                        }
                } else {
                    // Only invalid-user or invalid-credentials failures lead to the registration
                    // attempt. Any other sign-in failure is passed through as is.
                    onResult(Result.failure(signInFailure))
                }
            }
    }

    /**
     * Does nothing when signed out. Otherwise it captures the local settings and name, fetches the
     * profile document, and hands them to a listener. That listener's values match the parameters
     * of saveProfileSnapshot.
     */
    fun syncProfileToCloud(
        context: Context,
        onRestored: ((String, Int, String) -> Any?)? = null,
    ) {
        val user = auth.currentUser ?: return
        val prefs = context.getSharedPreferences("zenmetor_prefs", Context.MODE_PRIVATE)
        // ?.trim().orEmpty() turns a missing or null value into an empty string.
        val localContact = prefs.getString("sos_contact", "")?.trim().orEmpty()
        val localNote = prefs.getString("sos_medical_note", "")?.trim().orEmpty()
        // 60 is the default here and also the value that saveProfileSnapshot treats as never
        // changed by the user.
        val localSpeed = prefs.getInt("speed_limit_kmh", 60)
        val deviceId = prefs.getString("zenmetor_device_id", "") ?: ""
        val resolvedName = (user.displayName ?: "").trim().ifEmpty {
            val email = user.email ?: ""
            email.substringBefore("@").ifEmpty { user.phoneNumber ?: "ZenmeTor Driver" }
        }
        val docRef = firestore.collection("users").document(user.uid)
        // A failed read is only logged. The caller's sign-in result has already been reported, so
        // no error reaches it.
        docRef.get()
            .addOnSuccessListener(ResultCallback(SignInFunction(localContact, localNote, localSpeed, prefs, onRestored, user, deviceId, resolvedName, docRef), 6))
            .addOnFailureListener { ex ->
                Log.w("AuthManager", "Firestore profile sync skipped: ${ex.message}")
            }
    }

    companion object {
        @JvmStatic
        fun getAuthInstance(): FirebaseAuth = FirebaseAuth.getInstance()

        @JvmStatic
        fun getFirestoreInstance(): FirebaseFirestore = FirebaseFirestore.getInstance()

        /**
         * Finishes the Credential Manager path, with the activity serving as the Context for
         * prefs.
         */
        @JvmStatic
        fun completeCredentialSignIn(
            manager: AuthManager,
            activity: ComponentActivity,
            onRestored: ((String, Int, String) -> Any?)?,
            onResult: (Result<UserAccountState>) -> Any?,
            result: AuthResult,
        ): Any = reportSignedIn(manager, activity, onRestored, onResult)

        /**
         * Finishes the browser OAuth path the same way as the Credential Manager path.
         */
        @JvmStatic
        fun fallbackGoogleWebOAuthCompleted(
            manager: AuthManager,
            activity: ComponentActivity,
            onRestored: ((String, Int, String) -> Any?)?,
            onResult: (Result<UserAccountState>) -> Any?,
            result: AuthResult,
        ): Any = reportSignedIn(manager, activity, onRestored, onResult)

        // Each sign-in path ends the same way: the state is read from the now-current user, a
        // profile sync is started, and the result is reported without waiting for that sync.
        private fun reportSignedIn(
            manager: AuthManager,
            context: Context,
            onRestored: ((String, Int, String) -> Any?)?,
            onResult: (Result<UserAccountState>) -> Any?,
        ): Any {
            // currentState runs first so the cached uid is written before the sync starts.
            // onResult runs right after the sync is launched, so onRestored, if it fires, comes
            // after onResult.
            val state = manager.currentState(context)
            manager.syncProfileToCloud(context, onRestored)
            onResult(Result.success(state))
            // Unit is returned explicitly because the declared return type is Any.
            return Unit
        }

        // Auto-verification reports through onAutoVerified instead of a Result.
        @JvmStatic
        fun completeAutoVerification(
            manager: AuthManager,
            activity: Activity,
            onRestored: ((String, Int, String) -> Any?)?,
            onAutoVerified: (UserAccountState) -> Any?,
            result: AuthResult,
        ): Any {
            // Same order as reportSignedIn, but the caller receives a bare state instead of a
            // Result.
            val state = manager.currentState(activity)
            manager.syncProfileToCloud(activity, onRestored)
            onAutoVerified(state)
            return Unit
        }

        @JvmStatic
        fun verifyPhoneOtpCompleted(
            manager: AuthManager,
            context: Context,
            onRestored: ((String, Int, String) -> Any?)?,
            onResult: (Result<UserAccountState>) -> Any?,
            result: AuthResult,
        ): Any = reportSignedIn(manager, context, onRestored, onResult)

        @JvmStatic
        fun completeEmailSignIn(
            manager: AuthManager,
            context: Context,
            onRestored: ((String, Int, String) -> Any?)?,
            onResult: (Result<UserAccountState>) -> Any?,
            result: AuthResult,
        ): Any = reportSignedIn(manager, context, onRestored, onResult)

        // Completes the registration that follows a failed email sign-in.
        @JvmStatic
        fun signInWithEmailOrRegisterCompleted(
            manager: AuthManager,
            context: Context,
            onRestored: ((String, Int, String) -> Any?)?,
            onResult: (Result<UserAccountState>) -> Any?,
            result: AuthResult,
        ): Any = reportSignedIn(manager, context, onRestored, onResult)

        /**
         * After deletion, only the cached identity keys are removed; the safety settings stay on
         * the device.
         */
        @JvmStatic
        fun clearLocalAccountData(context: Context, onResult: (Result<Unit>) -> Any?, result: Void?): Any {
            context.getSharedPreferences("zenmetor_prefs", Context.MODE_PRIVATE)
                .edit()
                .remove("auth_uid")
                .remove("auth_name")
                .apply()
            onResult(Result.success(Unit))
            return Unit
        }

        @JvmStatic
        fun reportCredentialSignInFailure(onResult: (Result<UserAccountState>) -> Any?, exception: Exception) {
            // The Firebase exception is passed on unchanged, so callers can check its type.
            onResult(Result.failure(exception))
        }

        @JvmStatic
        fun reportFallbackFailure(onResult: (Result<UserAccountState>) -> Any?, exception: Exception) {
            onResult(Result.failure(exception))
        }

        @JvmStatic
        fun verifyPhoneOtpFailed(onResult: (Result<UserAccountState>) -> Any?, exception: Exception) {
            onResult(Result.failure(exception))
        }

        @JvmStatic
        fun reportAutoVerifyFailure(onError: (String) -> Any?, exception: Exception) {
            // Phone errors travel as plain strings, and a null message becomes a generic one.
            onError(exception.message ?: "Phone verification failed")
        }

        @JvmStatic
        fun reportDeleteAccountFailure(onResult: (Result<Unit>) -> Any?, ex: Exception) {
            // A deletion that needs a recent login gets a sign-out/sign-in instruction. Other
            // failures keep their own message, and the original exception is kept as the cause.
            val message = if (ex is FirebaseAuthRecentLoginRequiredException) {
                "Security check: please Sign Out and Sign In again before deleting your account."
            } else {
                ex.message ?: "Account deletion failed"
            }
            onResult(Result.failure(IllegalStateException(message, ex)))
        }

        // The success listeners hand the task result to the completion function they carry.
        @JvmStatic
        fun forwardCredentialResult(function: GoogleSignInFunction, result: Any?) {
            function.invoke(result)
        }

        @JvmStatic
        fun forwardFallbackResult(function: GoogleSignInFunction, result: Any?) {
            function.invoke(result)
        }

        @JvmStatic
        fun forwardAutoVerifyResult(function: SignInStepFunction, result: Any?) {
            function.invoke(result)
        }

        @JvmStatic
        fun forwardVerifyPhoneResult(function: AuthFlowFunction, result: Any?) {
            function.invoke(result)
        }

        @JvmStatic
        fun forwardSignInResult(function: AuthFlowFunction, result: Any?) {
            function.invoke(result)
        }

        @JvmStatic
        fun forwardEmailSignInResult(function: AuthFlowFunction, result: Any?) {
            function.invoke(result)
        }

        @JvmStatic
        fun forwardDeleteAccountResult(function: AuthResultFunction, result: Any?) {
            function.invoke(result)
        }

        @JvmStatic
        fun forwardProfileSyncResult(function: SignInFunction, result: Any?) {
            function.invoke(result)
        }

        @JvmStatic
        fun saveProfileSnapshot(
            localContact: String,
            localNote: String,
            localSpeed: Int,
            prefs: SharedPreferences,
            onRestored: ((String, Int, String) -> Any?)?,
            user: FirebaseUser,
            deviceId: String,
            resolvedName: String,
            docRef: DocumentReference,
            snapshot: DocumentSnapshot,
        ): Any {
            // Each value starts from the local setting and changes only when the rules below pull
            // a cloud value.
            var emergencyContact = localContact
            var medicalNote = localNote
            var speedLimit = localSpeed
            var pullCloud = false
            // Cloud values only fill in settings that are still empty or default locally.
            if (snapshot.exists()) {
                val cloudContact = snapshot.getString("emergencyContact")
                    ?.trim().orEmpty()
                val cloudNote = snapshot.getString("medicalNote")
                    ?.trim().orEmpty()
                val cloudSpeed = snapshot.getLong("speedLimitKmh")?.toInt()
                // The contact comes from the cloud only when the local one is empty and the cloud
                // one is not.
                if (localContact.isEmpty() && cloudContact.isNotEmpty()) {
                    emergencyContact = cloudContact
                    pullCloud = true
                }
                if (localNote.isEmpty() && cloudNote.isNotEmpty()) {
                    medicalNote = cloudNote
                    pullCloud = true
                }
                // Examples: local 60 and cloud 80 give 80. Local 60 and cloud 250 keep 60, because
                // 250 is outside 20..200. Local 90 and cloud 80 keep 90, and a cloud value of 60
                // changes nothing.
                if (localSpeed == 60 && cloudSpeed != null && cloudSpeed in 20..200 && cloudSpeed != 60) {
                    speedLimit = cloudSpeed
                    pullCloud = true
                }
                // All three keys are rewritten together, even when only one came from the cloud,
                // and onRestored is told only in that case.
                if (pullCloud) {
                    prefs.edit()
                        .putString("sos_contact", emergencyContact)
                        .putString("sos_medical_note", medicalNote)
                        .putInt("speed_limit_kmh", speedLimit)
                        .apply()
                    onRestored?.invoke(emergencyContact, speedLimit, medicalNote)
                }
            }
            // The profile is written whether or not the document existed, so the first sync
            // creates it. lastSeenAt is set by the server clock.
            val profile = hashMapOf<String, Any?>(
                "uid" to user.uid,
                "displayName" to resolvedName,
                "email" to user.email.orEmpty(),
                "phone" to user.phoneNumber.orEmpty(),
                "deviceId" to deviceId,
                "appVersion" to "2.4.1",
                "lastSeenAt" to FieldValue.serverTimestamp(),
                "emergencyContact" to emergencyContact,
                "medicalNote" to medicalNote,
                "speedLimitKmh" to speedLimit,
            )
            // merge updates the keys in this map and leaves other fields of the document
            // untouched.
            docRef.set(profile, SetOptions.merge())
            return Unit
        }
    }
}
