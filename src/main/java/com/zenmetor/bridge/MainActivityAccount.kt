package com.zenmetor.bridge

import android.app.AlertDialog
import android.content.Intent
import android.net.Uri
import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.TextView

private const val PRIVACY_URL = "https://zenmetor.example/privacy"

/** Shows the progress text on a button that waits for a result; the label it had is kept in its tag. */
private fun Button.startProgress(progressText: String): String {
    val label = text.toString()
    tag = label
    isEnabled = false
    text = progressText
    return label
}

private fun Button.endProgress(label: CharSequence? = null) {
    isEnabled = true
    text = label ?: tag as? CharSequence ?: text
}

/** Errors of the gate's buttons go to gateStatusText, those of the settings block to accountStatusText. */
private fun MainActivity.statusTextFor(view: View): TextView {
    var parent = view.parent
    while (parent is View) {
        if (parent.id == R.id.authGateOverlay) return findViewById(R.id.gateStatusText)
        parent = parent.parent
    }
    return findViewById(R.id.accountStatusText)
}

internal fun MainActivity.signInWithGoogleClicked(onRestored: TripleFunctionAdapter, v: View) {
    val button = v as Button
    authManager.signInWithGoogle(this, onRestored, FunctionDispatcher(button, button.startProgress("Signing in…"), this, 2))
}

internal fun MainActivity.signInWithEmailClicked(onRestored: TripleFunctionAdapter, v: View, emailId: Int, passwordId: Int) {
    val button = v as Button
    val passwordInput = findViewById<EditText>(passwordId)
    val label = button.startProgress("Signing in…")
    authManager.signInWithEmailOrRegister(
        this,
        findViewById<EditText>(emailId).text.toString(),
        passwordInput.text.toString(),
        onRestored,
        SignInStepFunction(button, label, passwordInput, this, 2),
    )
}

internal fun MainActivity.sendOtpClicked(onRestored: TripleFunctionAdapter, v: View, phoneId: Int, otpRowId: Int) {
    val button = v as Button
    val label = button.startProgress("Sending…")
    authManager.sendPhoneOtp(
        this,
        findViewById<EditText>(phoneId).text.toString(),
        SignInStepFunction(this, button, findViewById(otpRowId), label, 1),
        FunctionDispatcher(button, label, this, 0),
        onRestored,
        FunctionDispatcher(button, label, this, 1),
    )
}

/** The verification id of the last code sent is kept in the tag of the row that shows the code input. */
internal fun MainActivity.verifyOtpClicked(onRestored: TripleFunctionAdapter, v: View, otpInputId: Int, otpRowId: Int) {
    val button = v as Button
    val otpInput = findViewById<EditText>(otpInputId)
    button.startProgress("Verifying…")
    authManager.verifyPhoneOtp(
        this,
        findViewById<View>(otpRowId).tag as? String ?: "",
        otpInput.text.toString(),
        onRestored,
        FunctionDispatcher(button, this, otpInput),
    )
}

internal fun MainActivity.onOtpCodeSent(button: Button, otpRow: View, label: String, verificationId: String) {
    button.endProgress(label)
    otpRow.tag = verificationId
    otpRow.visibility = View.VISIBLE
    statusTextFor(button).text = "Code sent. Enter the 6-digit code."
}

/** Ends a sign-in attempt: the error goes under the button, a success shows the account and closes the gate. */
internal fun MainActivity.finishSignIn(button: Button, label: CharSequence?, result: Result<*>): Boolean {
    button.endProgress(label)
    val error = result.exceptionOrNull()
    if (error != null) {
        statusTextFor(button).text = error.message ?: "Sign-in failed"
        return false
    }
    findViewById<TextView>(R.id.gateStatusText).text = ""
    refreshAuthGate()
    updateSafetyForAccount()
    return true
}

internal fun MainActivity.onOtpVerified(button: Button, otpInput: EditText, result: Result<*>) {
    if (finishSignIn(button, null, result)) {
        otpInput.text.clear()
        (otpInput.parent as View).visibility = View.GONE
    }
}

/** The service applies the signed-in rule to crash detection and nearby alerts only on ACTION_UPDATE_SAFETY. */
private fun MainActivity.updateSafetyForAccount() {
    sendSafetyAction(Intent(ZenmeTorForegroundService.ACTION_UPDATE_SAFETY))
    refreshSafetyCard()
}

/** Fills the safety settings with the values restored from the cloud profile and hands them to the service. */
internal fun MainActivity.restoreSafetyProfile(contact: String, speedLimitKmh: Int, medicalNote: String) {
    findViewById<EditText>(R.id.sosContactInput).setText(contact)
    findViewById<EditText>(R.id.speedLimitInput).setText(speedLimitKmh.toString())
    findViewById<EditText>(R.id.medicalNoteInput).setText(medicalNote)
    findViewById<TextView>(R.id.homeSpeedLimitBadge).text = "Limit $speedLimitKmh"
    updateSafetyForAccount()
}

/** The settings account block, the account pill and the home greeting; returns whether a user is signed in. */
internal fun MainActivity.renderAccount(): Boolean {
    val state = authManager.currentState(this)
    findViewById<TextView>(R.id.accountStatusText).text =
        if (state.isSignedIn) "Signed in as ${state.displayName}" else "Signed out"
    findViewById<TextView>(R.id.accountUidText).text = state.uid.ifEmpty { "—" }
    findViewById<View>(R.id.signedOutAuthContainer).visibility = if (state.isSignedIn) View.GONE else View.VISIBLE
    findViewById<View>(R.id.signedInActionsRow).visibility = if (state.isSignedIn) View.VISIBLE else View.GONE
    renderHomeGreeting(state)
    return state.isSignedIn
}

internal fun MainActivity.renderHomeGreeting(state: UserAccountState) {
    findViewById<TextView>(R.id.homeAccountPill).text = if (state.isSignedIn) state.displayName else "Sign in"
    findViewById<TextView>(R.id.homeGreetingText).text =
        if (state.isSignedIn) "Hello, ${state.displayName}" else "Hello"
    findViewById<TextView>(R.id.homeSubGreetingText).text =
        if (state.isSignedIn) state.email.ifEmpty { state.phone } else getString(R.string.subtitle)
}

/** Signed out: the gate; signed in: the account block in the settings. */
internal fun MainActivity.onAccountPillTapped() {
    if (!authManager.currentState(this).isSignedIn) {
        refreshAuthGate(true)
        return
    }
    setSettingsOpen(true)
    val settings = findViewById<View>(R.id.tabSettings)
    settings.post { settings.scrollTo(0, (findViewById<View>(R.id.accountStatusText).parent as View).top) }
}

internal fun MainActivity.signOutClicked() {
    authManager.signOut(this)
    renderAccount()
    updateSafetyForAccount()
}

internal fun MainActivity.confirmDeleteAccount(v: View) {
    val button = v as Button
    AlertDialog.Builder(this)
        .setTitle("Delete account?")
        .setMessage("Your account and its cloud profile are removed. Settings on this phone stay.")
        .setNegativeButton("Cancel", null)
        .setPositiveButton("Delete") { _, _ ->
            button.startProgress("Deleting…")
            authManager.deleteAccount(this, MainActivityFunction(this, 3))
        }
        .show()
}

internal fun MainActivity.onAccountDeleted(result: Result<*>) {
    findViewById<Button>(R.id.deleteAccountButton).endProgress()
    renderAccount()
    updateSafetyForAccount()
    findViewById<TextView>(R.id.accountStatusText).text = result.exceptionOrNull()?.message ?: "Account deleted"
}

internal fun MainActivity.openPrivacyPolicy() {
    startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(PRIVACY_URL)))
}
