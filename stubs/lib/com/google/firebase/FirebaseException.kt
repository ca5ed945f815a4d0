// Stand-in for Firebase Auth/Firestore (com.google.firebase, not served here): the base exception of
// the Firebase libraries.
package com.google.firebase

open class FirebaseException(message: String) : Exception(message)
