// Stand-in for Firebase Auth (com.google.firebase:firebase-auth, not served here): the exceptions the
// app tells apart.
package com.google.firebase.auth

import com.google.firebase.FirebaseException

open class FirebaseAuthInvalidUserException(message: String) : FirebaseException(message)

class FirebaseAuthInvalidCredentialsException(message: String) : FirebaseException(message)

class FirebaseAuthUserCollisionException(message: String) : FirebaseException(message)

class FirebaseAuthRecentLoginRequiredException(message: String) : FirebaseAuthInvalidUserException(message)
