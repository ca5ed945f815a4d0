/*
 * Robolectric tests of AuthManager and MainActivity's account flow: email sign-in or registration,
 * phone OTP, profile restore, sign-out and account deletion. Callback-based AuthManager calls are
 * turned into blocking results by await, which waits on waitFor. Each test builds its own email
 * from System.nanoTime, so every run registers a fresh address. Sign-out runs before and after
 * every test, so no signed-in user carries over between tests. Assertions read the
 * "zenmetor_prefs" file, the activity's views and the services started on the application.
 */
package com.zenmetor.bridge

import android.app.Activity
import android.content.Context
import android.os.Looper
import android.view.View
import android.widget.EditText
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.firestore.FirebaseFirestore
import com.google.firebase.firestore.SetOptions
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLog

@RunWith(RobolectricTestRunner::class)
class AccountTest {
    private val app = RuntimeEnvironment.getApplication()
    /**
     * A getter, so each access fetches the prefs file again; tests read auth_uid from it and set
     * auth_gate_skipped in it.
     */
    private val prefs get() = app.getSharedPreferences("zenmetor_prefs", Context.MODE_PRIVATE)
    private val auth = AuthManager()

    @Before
    @After
    fun signedOut() = FirebaseAuth.getInstance().signOut()


    /**
     * The callback handed to start stores its value in box and sets done; waitFor then blocks
     * until done is true, and the stored value is cast to T unchecked.
     */
    private fun <T> await(start: ((T) -> Any?) -> Unit): T {
        val box = arrayOfNulls<Any>(1)
        var done = false
        start { box[0] = it; done = true }
        waitFor { done }
        @Suppress("UNCHECKED_CAST")
        return box[0] as T
    }

    /**
     * An unknown address is registered and a known one is signed in, as the registration test
     * shows.
     */
    private fun signIn(email: String, password: String) =
        await<Result<UserAccountState>> { auth.signInWithEmailOrRegister(app, email, password, null, it) }

    private fun profile(uid: String) = FirebaseFirestore.getInstance().collection("users").document(uid).get().result

    @Test
    fun gateEmailSignInRestoresTheCloudProfileAndSignOutClearsTheUid() {
        val email = "restore${System.nanoTime()}@example.com"
        val uid = signIn(email, "secret1").getOrThrow().uid
        // The profile fields are merged into the cloud document, and the user is then signed out,
        // so the activity has to restore them on its own sign-in.
        FirebaseFirestore.getInstance().collection("users").document(uid).set(
            mapOf("emergencyContact" to "+15550100", "speedLimitKmh" to 80, "medicalNote" to "Diabetic"),
            SetOptions.merge(),
        )
        auth.signOut(app)

        // No one is signed in and no skip flag is set, so the activity opens with the auth gate
        // visible.
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        val gate = activity.findViewById<View>(R.id.authGateOverlay)
        assertEquals(View.VISIBLE, gate.visibility)
        activity.findViewById<EditText>(R.id.gateEmailInput).setText(email)
        activity.findViewById<EditText>(R.id.gatePasswordInput).setText("secret1")
        activity.findViewById<View>(R.id.gateEmailSignInButton).performClick()
        // The profile arrives asynchronously, so the test waits until the SOS contact field is
        // filled.
        waitFor { activity.findViewById<EditText>(R.id.sosContactInput).text.isNotEmpty() }

        assertEquals(View.GONE, gate.visibility)
        assertEquals("+15550100", activity.findViewById<EditText>(R.id.sosContactInput).text.toString())
        assertEquals("80", activity.findViewById<EditText>(R.id.speedLimitInput).text.toString())
        assertEquals("Diabetic", activity.findViewById<EditText>(R.id.medicalNoteInput).text.toString())
        // The restored speedLimitKmh of 80 appears on the home badge as "Limit 80".
        assertEquals("Limit 80", activity.text(R.id.homeSpeedLimitBadge))
        assertEquals(ZenmeTorForegroundService.ACTION_UPDATE_SAFETY, shadowOf(app).nextStartedService.action)
        assertEquals(uid, prefs.getString("auth_uid", null))
        assertEquals(View.VISIBLE, activity.findViewById<View>(R.id.signedInActionsRow).visibility)

        activity.findViewById<View>(R.id.signOutButton).performClick()
        // Idles the main looper so that sign-out work posted to it runs before auth_uid is
        // checked.
        shadowOf(Looper.getMainLooper()).idle()
        assertNull(prefs.getString("auth_uid", null))
        assertEquals(View.VISIBLE, activity.findViewById<View>(R.id.signedOutAuthContainer).visibility)
    }

    @Test
    fun signInAndSignOutReachTheServiceAndTheHomeSafetyCard() {
        // Skipping the gate makes the test use the signed-out container's email fields rather than
        // the overlay.
        prefs.edit().putBoolean("auth_gate_skipped", true).apply()
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        // Drains the services started during setup, so the later checks see only those started by
        // sign-in and sign-out.
        while (shadowOf(app).nextStartedService != null) Unit
        activity.findViewById<EditText>(R.id.emailInput).setText("card${System.nanoTime()}@example.com")
        activity.findViewById<EditText>(R.id.passwordInput).setText("secret1")
        activity.findViewById<View>(R.id.emailSignInButton).performClick()
        // Once signed in, the home safety button reads "SOS contact" instead of "Sign in to
        // unlock".
        waitFor { activity.text(R.id.homeUnlockSafetyButton) == "SOS contact" }
        assertEquals(ZenmeTorForegroundService.ACTION_UPDATE_SAFETY, shadowOf(app).nextStartedService.action)

        activity.click(R.id.signOutButton)
        assertEquals(ZenmeTorForegroundService.ACTION_UPDATE_SAFETY, shadowOf(app).nextStartedService.action)
        assertEquals("Sign in to unlock", activity.text(R.id.homeUnlockSafetyButton))
    }

    @Test
    fun emailSignInOfANewAddressRegistersItAndAWrongPasswordFails() {
        val email = "new${System.nanoTime()}@example.com"
        val registered = signIn(email, "secret1").getOrThrow()
        assertTrue(registered.isSignedIn)
        assertEquals(email, registered.email)
        auth.signOut(app)

        // A second sign-in to the same address with another password fails with this message and
        // does not register the address again.
        assertEquals("Incorrect password for $email", signIn(email, "secret2").exceptionOrNull()?.message)
        assertFalse(auth.currentState(app).isSignedIn)
    }

    @Test
    fun phoneOtpSignsInOnlyWithTheCodeSent() {
        // The verification id comes from the sent callback; the auto-verify and error callbacks
        // throw, so either of those paths fails the test.
        val verificationId = await<String> { sent ->
            auth.sendPhoneOtp(Activity(), "+1 555-0100-99", sent, { error("auto-verified") }, null, { error(it) })
        }
        // The code is the last six characters of the newest log message under the PhoneAuthStandIn
        // tag.
        val code = ShadowLog.getLogsForTag("PhoneAuthStandIn").last().msg.takeLast(6)
        // Picks a six-digit code that always differs from the one sent.
        val wrongCode = if (code == "000000") "111111" else "000000"

        val rejected = await<Result<UserAccountState>> { auth.verifyPhoneOtp(app, verificationId, wrongCode, null, it) }
        assertTrue(rejected.isFailure)
        assertFalse(auth.currentState(app).isSignedIn)

        val state = await<Result<UserAccountState>> { auth.verifyPhoneOtp(app, verificationId, code, null, it) }.getOrThrow()
        // The stored phone has its spaces and hyphens removed: "+1 555-0100-99" becomes
        // "+1555010099".
        assertEquals("+1555010099", state.phone)
        assertEquals(state.uid, prefs.getString("auth_uid", null))
    }

    @Test
    fun deleteAccountRemovesTheUserAndTheProfileDocument() {
        val email = "delete${System.nanoTime()}@example.com"
        val uid = signIn(email, "secret1").getOrThrow().uid
        // Sign-in creates the profile document, so there is one for deletion to remove.
        assertTrue(profile(uid).exists())

        assertTrue(await<Result<Unit>> { auth.deleteAccount(app, it) }.isSuccess)
        assertFalse(profile(uid).exists())
        assertNull(prefs.getString("auth_uid", null))
        // Signing in again with the same email registers a new account with a different uid.
        assertNotEquals(uid, signIn(email, "secret1").getOrThrow().uid)
    }
}
