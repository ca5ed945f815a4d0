/*
 * Bundles nine values captured before a Firestore document read with that read's result, so
 * AuthManager.saveProfileSnapshot receives all ten in one call. The instance itself is the
 * one-argument Kotlin function that receives the result, and ResultCallback with kind 6 casts its
 * owner to this type and hands it, with the result, to AuthManager.forwardProfileSyncResult. The
 * fields are final and set once, so each read needs a new instance.
 */
package com.zenmetor.bridge;

import android.content.SharedPreferences;

import com.google.firebase.auth.FirebaseUser;
import com.google.firebase.firestore.DocumentReference;
import com.google.firebase.firestore.DocumentSnapshot;

import kotlin.jvm.functions.Function1;
import kotlin.jvm.functions.Function3;

/** Passes a Firestore result together with the captured sign-in data to AuthManager. */
public final class SignInFunction implements Function1<Object, Object> {
    public final String localContact;
    public final String localNote;
    /**
     * Stored as a primitive int, so unlike the other captured values it can never be null.
     */
    public final int localSpeed;
    public final SharedPreferences preferences;
    /**
     * Passed on without being called; any call happens inside saveProfileSnapshot.
     */
    public final Function3 onRestored;
    public final FirebaseUser user;
    public final String deviceId;
    public final String displayName;
    /**
     * The same reference that was read is passed on, so the handler can write back to the document
     * it read.
     */
    public final DocumentReference document;

    /**
     * No argument is checked, so a null user, document or preferences reaches saveProfileSnapshot
     * as is.
     */
    public SignInFunction(
            String localContact,
            String localNote,
            int localSpeed,
            SharedPreferences preferences,
            Function3 onRestored,
            FirebaseUser user,
            String deviceId,
            String displayName,
            DocumentReference document) {
        super();
        this.localContact = localContact;
        this.localNote = localNote;
        this.localSpeed = localSpeed;
        this.preferences = preferences;
        this.onRestored = onRestored;
        this.user = user;
        this.deviceId = deviceId;
        this.displayName = displayName;
        this.document = document;
    }

    /**
     * The result must be a DocumentSnapshot, or the cast throws ClassCastException. The nine captured values go
     * in constructor order, ahead of the result.
     */
    @Override
    public final Object invoke(Object result) {
        // Whatever saveProfileSnapshot returns becomes this function's result.
        return AuthManager.saveProfileSnapshot(
                localContact,
                localNote,
                localSpeed,
                preferences,
                onRestored,
                user,
                deviceId,
                displayName,
                document,
                (DocumentSnapshot) result);
    }
}
