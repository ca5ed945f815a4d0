package com.zenmetor.bridge

import T.g_2
import android.app.Activity
import android.content.Context
import android.content.Intent
import android.os.Build
import android.os.Bundle
import android.os.CancellationSignal
import android.util.Log
import androidx.activity.ComponentActivity
import com.google.android.gms.common.api.Status
import com.google.android.gms.common.internal.F_2
import com.google.android.gms.internal.firebase_auth_api.zzadg
import com.google.android.gms.internal.firebase_auth_api.zzads
import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.TaskCompletionSource
import com.google.android.gms.tasks.Tasks
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.auth.internal.GenericIdpActivity
import com.google.firebase.firestore.FirebaseFirestore
import com.google.firebase.firestore.i
import h3.e_2
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.TimeoutCancellationException
import kotlinx.coroutines.launch
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlinx.coroutines.withTimeout
import java.util.concurrent.Executor
import java.util.concurrent.TimeUnit

/**
 * This class covers Google, phone OTP and email sign-in. It mirrors the signed-in uid and name
 * into "zenmetor_prefs", and each successful sign-in path then starts syncProfileToCloud.
 */
class AuthManager {

    private val auth: FirebaseAuth by lazy { FirebaseAuth.getInstance() }
    private val firestore: FirebaseFirestore by lazy { FirebaseFirestore.b() }
    private val uiScope = CoroutineScope(SupervisorJob() + Dispatchers.Main)

    fun currentState(context: Context): UserAccountState {
        val user = auth.f as e_2?
        val prefs = context.getSharedPreferences("zenmetor_prefs", Context.MODE_PRIVATE)
        // With no signed-in user, the mirrored uid and name are removed so that prefs never keep a
        // previous user's identity.
        if (user == null) {
            prefs.edit().remove("auth_uid").remove("auth_name").apply()
            return UserAccountState()
        }
        val resolvedName = (user.b.c ?: "").trim().ifEmpty {
            val email = user.b.e ?: ""
            email.substringBefore("@").ifEmpty { user.b.f ?: "ZenmeTor Driver" }
        }
        // This write happens on every call, so the prefs follow whichever sign-in path ran last.
        prefs.edit().putString("auth_uid", user.b.a).putString("auth_name", resolvedName).apply()
        return UserAccountState(
            true,
            user.b.a,
            resolvedName,
            user.b.e ?: "",
            user.b.f ?: "",
        )
    }

    fun signInWithGoogle(
        activity: ComponentActivity,
        onRestored: ((String, Int, String) -> Unit)? = null,
        onResult: (Result<UserAccountState>) -> Unit,
    ) {
        // A missing resource gives id 0. Both that case and a blank value end in the failure below
        // without launching anything.
        val webClientId = activity.resources.getIdentifier(
            "default_web_client_id",
            "string",
            activity.packageName,
        ).let { resId ->
            if (resId != 0) activity.getString(resId).trim() else ""
        }
        if (webClientId.isEmpty()) {
            onResult(Result.failure(IllegalStateException("Google Sign-In is not configured (missing default_web_client_id).")))
            return
        }

        // The SupervisorJob keeps one failed launch from cancelling other work in uiScope.
        uiScope.launch {
            try {
                val googleIdOption = r2.a_2(webClientId)
                val credentialOptions = ArrayList<r2.a_2>()
                credentialOptions.add(googleIdOption)

                val request = T.n_2(credentialOptions.toList())

                // Give Credential Manager 15 seconds before switching to the web OAuth flow.
                val result = try {
                    withTimeout(15_000L) {
                        suspendCancellableCoroutine<T.o_2> { cont ->
                            val cancellationSignal = CancellationSignal()
                            // Cancelling the coroutine, including through the 15-second timeout,
                            // cancels the signal so the pending credential request is dropped.
                            cont.invokeOnCancellation { cancellationSignal.cancel() }
                            val callback = F3.d_2(cont)

                            val executor: Executor = T.c_2(0)
                            val credentialManager = T.h_2(activity, 0)

                            val provider: g_2? =
                                if (Build.VERSION.SDK_INT >= 34) {
                                    val googleCredentialManager = T.l_2(activity)
                                    if (googleCredentialManager.isAvailableOnDevice()) googleCredentialManager
                                    else credentialManager.e()
                                } else if (Build.VERSION.SDK_INT <= 33) {
                                    credentialManager.e()
                                } else {
                                    null
                                }

                            if (provider == null) {
                                // No credential provider is available on this device.
                                callback.p(
                                    U.e_2(
                                        "androidx.credentials.TYPE_GET_CREDENTIAL_PROVIDER_CONFIGURATION_EXCEPTION",
                                        "getCredentialAsync no provider dependencies found - please ensure the desired provider dependencies are added",
                                    ),
                                )
                            } else {
                                provider.onGetCredential(activity, request, cancellationSignal, executor, callback)
                            }
                        }
                    }
                } catch (e: TimeoutCancellationException) {
                    Log.w("AuthManager", "Credential Manager timed out, using Google OAuth web flow")
                    // return@launch keeps the credential parsing below from running after the
                    // timeout has handed off to the web flow.
                    fallbackGoogleWebOAuth(activity, onRestored, onResult)
                    return@launch
                }

                val response = result.a.b as Bundle
                val credential = I3.G_2.i(response)
                val idToken = credential.c
                val authCredential = g3.u_2(idToken, null)

                // On success, the state is read from the now-current user and a profile sync is
                // started. The result is reported without waiting for that sync.
                auth.d(authCredential)
                    .addOnSuccessListener {
                        val state = currentState(activity)
                        syncProfileToCloud(activity, onRestored)
                        onResult(Result.success(state))
                    }
                    .addOnFailureListener { onResult(Result.failure(it)) }
            } catch (e: U.b_2) {
                // This handler comes ahead of the catch-all so that a cancelled sign-in is
                // reported to the caller and does not open the browser flow.
                onResult(Result.failure(IllegalStateException("Google Sign-In cancelled")))
            } catch (e: U.d_2) {
                // Credential Manager errors, and the unexpected exceptions handled below, fall
                // back to the browser flow rather than failing.
                Log.w("AuthManager", "Credential Manager error (${e.a()}), falling back to Google OAuth web flow: ${e.message}")
                fallbackGoogleWebOAuth(activity, onRestored, onResult)
            } catch (e: Exception) {
                Log.w("AuthManager", "Google Credential unexpected error: ${e.message}")
                fallbackGoogleWebOAuth(activity, onRestored, onResult)
            }
        }
    }

    // Browser-based sign-in with the "google.com" provider.
    private fun fallbackGoogleWebOAuth(
        activity: ComponentActivity,
        onRestored: ((String, Int, String) -> Unit)?,
        onResult: (Result<UserAccountState>) -> Unit,
    ) {
        // The extras cover the API key, the "google.com" provider, empty custom params, the client
        // version, the tenant id, the app name and a null custom auth domain.
        val providerAuth = FirebaseAuth.getInstance()
        F_2.e("google.com")
        F_2.i(providerAuth)
        val providerArgs = Bundle()
        val customParams = Bundle()
        val app = providerAuth.a
        app.a()
        providerArgs.putString("com.google.firebase.auth.KEY_API_KEY", app.c.a)
        providerArgs.putString("com.google.firebase.auth.KEY_PROVIDER_ID", "google.com")
        providerArgs.putBundle("com.google.firebase.auth.KEY_PROVIDER_CUSTOM_PARAMS", customParams)
        providerArgs.putString("com.google.firebase.auth.internal.CLIENT_VERSION", zzads.zza().zzb())
        providerArgs.putString("com.google.firebase.auth.KEY_TENANT_ID", providerAuth.c())
        app.a()
        providerArgs.putString("com.google.firebase.auth.KEY_FIREBASE_APP_NAME", app.b)
        providerArgs.putString("com.google.firebase.auth.KEY_CUSTOM_AUTH_DOMAIN", null)

        val auth = auth
        F_2.i(activity)
        val source = TaskCompletionSource<g3.d_2>()
        val lifecycle = auth.q.b
        // lifecycle.a works as an in-progress flag. It is set as soon as a sign-in activity is
        // launched, so a second call made while it is true takes the else branch and fails at once
        // instead of starting another activity.
        val task: Task<g3.d_2> = if (!lifecycle.a) {
            // Registration comes before startActivity so that the pending source is in place
            // before the sign-in activity can report back.
            lifecycle.f(activity, h3.l_2(lifecycle, activity, source, auth))
            lifecycle.a = true
            h3.p.b(activity.applicationContext, auth)
            val intent = Intent("com.google.firebase.auth.internal.NONGMSCORE_SIGN_IN")
            intent.setClass(activity, GenericIdpActivity::class.java)
            // setPackage limits the intent to this app's own package.
            intent.setPackage(activity.packageName)
            intent.putExtras(providerArgs)
            activity.startActivity(intent)
            source.task
        } else {
            // A web sign-in is already in progress.
            Tasks.forException(zzadg.zza(Status(17057, null, null, null)))
        }
        // Completion is handled the same way as in signInWithGoogle: state, then profile sync,
        // then onResult.
        task
            .addOnSuccessListener {
                val state = currentState(activity)
                syncProfileToCloud(activity, onRestored)
                onResult(Result.success(state))
            }
            .addOnFailureListener { onResult(Result.failure(it)) }
    }

    // ── Phone OTP ────

    fun sendPhoneOtp(
        activity: Activity,
        rawPhone: String,
        onCodeSent: (verificationId: String) -> Unit,
        onAutoVerified: (UserAccountState) -> Unit,
        onRestored: ((String, Int, String) -> Unit)? = null,
        onError: (String) -> Unit,
    ) {
        // Only spaces and hyphens are stripped. For example, "+91 98765-43210" becomes
        // "+919876543210". The result must start with "+" and be at least 8 characters long.
        val phone = rawPhone.trim().replace(" ", "").replace("-", "")
        if (!phone.startsWith("+") || phone.length < 8) {
            onError("Enter phone with country code, e.g. +919876543210")
            return
        }
        val callbacks = object : g3.A_2() {
            // The token is dropped. Only verificationId reaches the caller, which later passes it
            // to verifyPhoneOtp together with the typed code.
            override fun onCodeSent(verificationId: String, token: g3.z_2) {
                onCodeSent(verificationId)
            }

            // This path signs in without a typed code and reports through onAutoVerified instead
            // of onCodeSent.
            override fun onVerificationCompleted(credential: g3.x_2) {
                auth.d(credential)
                    .addOnSuccessListener {
                        val state = currentState(activity)
                        syncProfileToCloud(activity, onRestored)
                        onAutoVerified(state)
                    }
                    .addOnFailureListener { onError(it.message ?: "Phone verification failed") }
            }

            override fun onVerificationFailed(ex: d3.h_2) {
                var message = ex.message.orEmpty()
                // The error text is matched by substring and the first match wins. Unmatched
                // non-empty messages pass through unchanged.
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
        val auth = auth
        F_2.i(auth)
        val unit = TimeUnit.SECONDS
        // Converting seconds to seconds leaves 60, which lies inside the 0 to 120 range checked
        // below.
        val timeout = unit.convert(60L, unit)
        if (timeout < 0L || timeout > 120L) {
            throw IllegalArgumentException("We only support 0-120 seconds for sms-auto-retrieval timeout")
        }
        F_2.f(phone, "The given phoneNumber is empty. Please set a non-empty phone number with #setPhoneNumber()")
        val executor = auth.x
        val options = g3.y_2()
        options.c = auth
        options.g = phone
        options.d = timeout
        options.e = callbacks
        options.h = activity
        options.f = executor
        FirebaseAuth.g(options)
    }

    fun verifyPhoneOtp(
        context: Context,
        verificationId: String,
        smsCode: String,
        onRestored: ((String, Int, String) -> Unit)? = null,
        onResult: (Result<UserAccountState>) -> Unit,
    ) {
        val code = smsCode.trim()
        // An empty verificationId, or a code shorter than 4 characters after trimming, is rejected
        // before any credential is built.
        if (verificationId.isEmpty() || code.length < 4) {
            onResult(Result.failure(IllegalArgumentException("Enter the 6-digit SMS code.")))
            return
        }
        val credential = g3.x_2(true, verificationId, code, null, null)
        auth.d(credential)
            .addOnSuccessListener {
                val state = currentState(context)
                syncProfileToCloud(context, onRestored)
                onResult(Result.success(state))
            }
            .addOnFailureListener { onResult(Result.failure(it)) }
    }

    fun signOut(context: Context) {
        val auth = auth
        auth.j()
        auth.u?.let { state ->
            state.b.d.removeCallbacks(state.b.e)
        }
        // Only the mirrored uid and name are cleared. Settings such as sos_contact and
        // speed_limit_kmh stay on the device.
        context.getSharedPreferences("zenmetor_prefs", Context.MODE_PRIVATE).edit()
            .remove("auth_uid")
            .remove("auth_name")
            .apply()
    }

    fun deleteAccount(
        context: Context,
        onResult: (Result<Unit>) -> Unit,
    ) {
        val user = auth.f as e_2? ?: run {
            onResult(Result.failure(IllegalStateException("Not signed in")))
            return
        }
        // The profile document id is the user's uid, the same document that syncProfileToCloud
        // reads and writes.
        val docRef = firestore.a().a(user.b.a)
        val mutations = listOf(w3.e_2(docRef.a, w3.m_2.c))
        val client = docRef.b.i
        val deleteDocTask = synchronized(client) {
            client.m()
            (client.c as s3.u_2).b(mutations)
        }
        // The account is deleted whether or not the profile document could be removed.
        deleteDocTask.continueWith(z3.l_2.b, z3.s_2.a)
            .addOnCompleteListener { _ ->
                val userAuth = FirebaseAuth.getInstance(d3.f_2.d(user.c))
                userAuth.e.zza(user, g3.O_2(userAuth, user))
                    .addOnSuccessListener {
                        // The local uid and name are cleared only after deletion succeeds. On
                        // failure they stay in place.
                        context.getSharedPreferences("zenmetor_prefs", Context.MODE_PRIVATE)
                            .edit()
                            .remove("auth_uid")
                            .remove("auth_name")
                            .apply()
                        onResult(Result.success(Unit))
                    }
                    .addOnFailureListener { ex ->
                        val message = if (ex is g3.o_2) {
                            "Security check: please Sign Out and Sign In again before deleting your account."
                        } else {
                            ex.message ?: "Account deletion failed"
                        }
                        // The original exception is kept as the cause.
                        onResult(Result.failure(IllegalStateException(message, ex)))
                    }
            }
    }

    // ── Email / Password ─────────────────────────────────────────────────

    fun signInWithEmailOrRegister(
        context: Context,
        rawEmail: String,
        rawPassword: String,
        onRestored: ((String, Int, String) -> Unit)? = null,
        onResult: (Result<UserAccountState>) -> Unit,
    ) {
        val email = rawEmail.trim()
        // This is a loose check: any text containing both "@" and "." passes, for example "a.b@c".
        if (!email.contains("@") || !email.contains(".")) {
            onResult(Result.failure(IllegalArgumentException("Enter a valid email address")))
            return
        }
        if (rawPassword.length < 6) {
            onResult(Result.failure(IllegalArgumentException("Password must be at least 6 characters")))
            return
        }
        val auth = auth
        F_2.e(email)
        F_2.e(rawPassword)
        val tenantId = auth.j
        g3.Q_2(auth, email, false, null, rawPassword, tenantId).b0(auth, tenantId, auth.m)
            .addOnSuccessListener {
                val state = currentState(context)
                syncProfileToCloud(context, onRestored)
                onResult(Result.success(state))
            }
            .addOnFailureListener { signInFailure ->
                if (signInFailure is g3.l_2 || signInFailure is g3.k_2) {
                    // Sign-in failed: try registering a new account with these credentials.
                    val createAuth = this.auth
                    F_2.e(email)
                    F_2.e(rawPassword)
                    g3.N_2(createAuth, email, rawPassword, 0).b0(createAuth, createAuth.j, createAuth.n)
                        .addOnSuccessListener {
                            val state = currentState(context)
                            syncProfileToCloud(context, onRestored)
                            onResult(Result.success(state))
                        }
                        .addOnFailureListener { createFailure ->
                            val message = when (createFailure) {
                                is g3.p -> "Incorrect password for $email"
                                else -> createFailure.message ?: "Email sign-in failed"
                            }
                            // A g3.p failure becomes the incorrect-password message naming the
                            // email. In every case the original exception is kept as the cause.
                            onResult(Result.failure(IllegalStateException(message, createFailure)))
                        }
                } else {
                    // Only g3.l_2 or g3.k_2 failures lead to the registration attempt. Any other
                    // sign-in failure is passed through as is.
                    onResult(Result.failure(signInFailure))
                }
            }
    }

    fun syncProfileToCloud(
        context: Context,
        onRestored: ((String, Int, String) -> Unit)? = null,
    ) {
        // Without a signed-in user this returns with no read, no write and no onRestored call.
        val user = auth.f as e_2? ?: return
        val prefs = context.getSharedPreferences("zenmetor_prefs", Context.MODE_PRIVATE)
        val localContact = prefs.getString("sos_contact", "")?.trim().orEmpty()
        val localNote = prefs.getString("sos_medical_note", "")?.trim().orEmpty()
        // The value 60 is both the default here and the marker for "not set locally" in the merge
        // below.
        val localSpeed = prefs.getInt("speed_limit_kmh", 60)
        val deviceId = prefs.getString("zenmetor_device_id", "") ?: ""
        val resolvedName = (user.b.c ?: "").trim().ifEmpty {
            val email = user.b.e ?: ""
            email.substringBefore("@").ifEmpty { user.b.f ?: "ZenmeTor Driver" }
        }
        val docRef = firestore.a().a(user.b.a)
        val source = com.google.firebase.firestore.A_2.DEFAULT
        val snapshotTask: Task<i> = if (source == com.google.firebase.firestore.A_2.CACHE) {
            val client = docRef.b.i
            val cacheTask = synchronized(client) {
                client.m()
                val core = client.c as s3.u_2
                synchronized(core.d.a) {}
                val lookup = s3.r(core, docRef.a)
                core.d.a(lookup).continueWith(s3.s_2(0))
            }
            cacheTask.continueWith(z3.l_2.b, A3.b_2(docRef, 11))
        } else {
            val resultSource = TaskCompletionSource<i>()
            val registrationSource = TaskCompletionSource<com.google.firebase.firestore.f_2>()
            val listenOptions = s3.j()
            listenOptions.d = com.google.firebase.firestore.v_2.DEFAULT
            listenOptions.a = true
            listenOptions.b = true
            listenOptions.c = true
            val executor = z3.l_2.b
            val singleResult = com.google.firebase.firestore.d_2(resultSource, registrationSource, source)
            val snapshotListener = com.google.firebase.firestore.e_2(docRef, singleResult)
            val asyncListener = s3.b_2(executor, snapshotListener)
            val query = s3.E_2.a(docRef.a.a)
            val client = docRef.b.i
            val registration = synchronized(client) {
                client.m()
                val core = client.c as s3.u_2
                synchronized(core.d.a) {}
                val queryListener = s3.F_2(query, listenOptions, asyncListener)
                core.d.c(s3.t_2(core, queryListener, 1))
                com.google.firebase.firestore.f_2(asyncListener, core, queryListener)
            }
            registrationSource.setResult(registration)
            resultSource.task
        }
        // Sign-in callers have already received their result by this point. A failed read is only
        // logged and writes nothing.
        snapshotTask
            .addOnSuccessListener { snapshot ->
                var emergencyContact = localContact
                var medicalNote = localNote
                var speedLimit = localSpeed
                var pullCloud = false
                // Cloud values only fill in settings that are still empty or default locally.
                if (snapshot.c != null) {
                    val cloudContact = snapshot.a(String::class.java, "emergencyContact")
                        ?.trim().orEmpty()
                    val cloudNote = snapshot.a(String::class.java, "medicalNote")
                        ?.trim().orEmpty()
                    val cloudSpeed = snapshot.a(Number::class.java, "speedLimitKmh")
                        ?.toLong()?.toInt()
                    if (localContact.isEmpty() && cloudContact.isNotEmpty()) {
                        emergencyContact = cloudContact
                        pullCloud = true
                    }
                    if (localNote.isEmpty() && cloudNote.isNotEmpty()) {
                        medicalNote = cloudNote
                        pullCloud = true
                    }
                    // The cloud speed replaces the local one only when the local value is still 60
                    // and the cloud value is in 20..200 and is not 60. For example, local 60 and
                    // cloud 80 gives 80, while cloud 250 is ignored. A user who deliberately chose
                    // 60 cannot be told apart from the default.
                    if (localSpeed == 60 && cloudSpeed != null && cloudSpeed in 20..200 && cloudSpeed != 60) {
                        speedLimit = cloudSpeed
                        pullCloud = true
                    }
                    // All three values are written together, so values not taken from the cloud
                    // are rewritten with their local values. onRestored fires only when at least
                    // one value came from the cloud.
                    if (pullCloud) {
                        prefs.edit()
                            .putString("sos_contact", emergencyContact)
                            .putString("sos_medical_note", medicalNote)
                            .putInt("speed_limit_kmh", speedLimit)
                            .apply()
                        onRestored?.invoke(emergencyContact, speedLimit, medicalNote)
                    }
                }
                // The profile is built after the merge, so the document receives the merged
                // values. Local values that were already set overwrite whatever the cloud held.
                val profile = hashMapOf<String, Any?>(
                    "uid" to user.b.a,
                    "displayName" to resolvedName,
                    "email" to user.b.e.orEmpty(),
                    "phone" to user.b.f.orEmpty(),
                    "deviceId" to deviceId,
                    "appVersion" to "2.4.1",
                    "lastSeenAt" to com.google.firebase.firestore.o_2.a,
                    "emergencyContact" to emergencyContact,
                    "medicalNote" to medicalNote,
                    "speedLimitKmh" to speedLimit,
                )
                docRef.a(profile, com.google.firebase.firestore.y_2.b)
            }
            .addOnFailureListener { ex ->
                Log.w("AuthManager", "Firestore profile sync skipped: ${ex.message}")
            }
    }
}
