// Stand-in for Firebase Auth (com.google.firebase:firebase-auth, not served here): Google, OAuth and
// phone providers. No SMS is sent: verifyPhoneNumber writes the 6-digit code to the log (tag
// PhoneAuthStandIn) for the person running the app, and only that code signs in.
package com.google.firebase.auth

import android.app.Activity
import android.os.Handler
import android.os.Looper
import android.util.Log
import com.google.firebase.FirebaseException
import java.util.UUID
import java.util.concurrent.TimeUnit
import kotlin.random.Random

/**
 * getCredential ignores both tokens, so any pair, even two nulls, gives the same google.com
 * credential, unlike Firebase Auth, which checks the ID token when signing in.
 */
class GoogleAuthProvider private constructor() {
    companion object {
        @JvmStatic
        fun getCredential(idToken: String?, accessToken: String?): AuthCredential = AuthCredential("google.com")
    }
}

class OAuthProvider private constructor(internal val providerId: String) {
    class Builder internal constructor(private val providerId: String) {
        fun build(): OAuthProvider = OAuthProvider(providerId)
    }

    companion object {
        @JvmStatic
        fun newBuilder(providerId: String): Builder = Builder(providerId)
    }
}

class PhoneAuthCredential internal constructor(
    internal val verificationId: String,
    internal val smsCode: String,
) : AuthCredential("phone")

class PhoneAuthProvider private constructor() {
    abstract class OnVerificationStateChangedCallbacks {
        open fun onCodeSent(verificationId: String, token: ForceResendingToken) {}
        abstract fun onVerificationCompleted(credential: PhoneAuthCredential)
        abstract fun onVerificationFailed(ex: FirebaseException)
    }

    class ForceResendingToken internal constructor()

    companion object {
        @JvmStatic
        fun verifyPhoneNumber(options: PhoneAuthOptions) {
            val main = Handler(Looper.getMainLooper())
            val phone = options.phoneNumber
            // This local check stands in for Firebase's own number check: a plus, a non-zero
            // digit, then 6 to 14 digits, so +15551234567 passes and 5551234567 fails.
            if (!phone.matches(Regex("\\+[1-9][0-9]{6,14}"))) {
                main.post {
                    options.callbacks.onVerificationFailed(
                        FirebaseAuthInvalidCredentialsException("The format of the phone number provided is incorrect."),
                    )
                }
                return
            }
            val verificationId = UUID.randomUUID().toString()
            // nextInt gives 0 to 999999, padded to six digits, so 4217 becomes "004217";
            // onVerificationCompleted is never called, because there is no auto-retrieval.
            val code = Random.nextInt(1_000_000).toString().padStart(6, '0')
            options.auth.pendingCodes[verificationId] = phone to code
            Log.i("PhoneAuthStandIn", "Verification code for $phone: $code")
            main.post { options.callbacks.onCodeSent(verificationId, ForceResendingToken()) }
        }

        @JvmStatic
        fun getCredential(verificationId: String, smsCode: String): PhoneAuthCredential =
            PhoneAuthCredential(verificationId, smsCode)
    }
}

class PhoneAuthOptions private constructor(
    internal val auth: FirebaseAuth,
    internal val phoneNumber: String,
    internal val callbacks: PhoneAuthProvider.OnVerificationStateChangedCallbacks,
) {
    class Builder internal constructor(private val auth: FirebaseAuth) {
        private var phoneNumber: String? = null
        private var callbacks: PhoneAuthProvider.OnVerificationStateChangedCallbacks? = null

        fun setPhoneNumber(phoneNumber: String): Builder = apply { this.phoneNumber = phoneNumber }

        // The stand-in sends no SMS, so it has no auto-retrieval to time and no activity to return to.
        fun setTimeout(timeout: Long, unit: TimeUnit): Builder = this

        fun setActivity(activity: Activity): Builder = this

        fun setCallbacks(callbacks: PhoneAuthProvider.OnVerificationStateChangedCallbacks): Builder =
            apply { this.callbacks = callbacks }

        fun build(): PhoneAuthOptions = PhoneAuthOptions(
            auth,
            requireNotNull(phoneNumber) { "phone number not set" },
            requireNotNull(callbacks) { "callbacks not set" },
        )
    }

    companion object {
        @JvmStatic
        fun newBuilder(auth: FirebaseAuth): Builder = Builder(auth)
    }
}
