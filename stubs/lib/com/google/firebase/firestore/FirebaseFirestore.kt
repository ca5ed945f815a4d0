// Stand-in for Cloud Firestore (com.google.firebase:firebase-firestore, not served here; it needs
// Google's backend). Documents are kept in memory for the life of the process, by "collection/id".
package com.google.firebase.firestore

import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.Tasks
import java.util.Date

class FirebaseFirestore private constructor() {
    internal val documents = HashMap<String, HashMap<String, Any?>>()

    fun collection(collectionPath: String): CollectionReference = CollectionReference(this, collectionPath)

    companion object {
        private val instance = FirebaseFirestore()

        @JvmStatic
        fun getInstance(): FirebaseFirestore = instance
    }
}

class CollectionReference internal constructor(private val firestore: FirebaseFirestore, private val path: String) {
    fun document(documentPath: String): DocumentReference = DocumentReference(firestore, "$path/$documentPath")
}

class DocumentReference internal constructor(private val firestore: FirebaseFirestore, private val path: String) {
    fun get(): Task<DocumentSnapshot> {
        val data = synchronized(firestore.documents) { firestore.documents[path]?.let { HashMap(it) } }
        return Tasks.forResult(DocumentSnapshot(data))
    }

    // Only merge writes are made here: the given fields replace those stored, the others stay.
    fun set(data: Any, options: SetOptions): Task<Void> {
        val fields = (data as Map<*, *>).entries.associate { (key, value) ->
            key as String to if (value is FieldValue) Date() else value
        }
        synchronized(firestore.documents) {
            firestore.documents.getOrPut(path) { HashMap() }.putAll(fields)
        }
        return Tasks.forResult(null)
    }

    fun delete(): Task<Void> {
        synchronized(firestore.documents) { firestore.documents.remove(path) }
        return Tasks.forResult(null)
    }
}

class DocumentSnapshot internal constructor(private val data: Map<String, Any?>?) {
    fun exists(): Boolean = data != null

    fun getString(field: String): String? = data?.get(field) as String?

    fun getLong(field: String): Long? = (data?.get(field) as Number?)?.toLong()
}

// serverTimestamp() is stored as the time of the write.
class FieldValue private constructor() {
    companion object {
        @JvmStatic
        fun serverTimestamp(): FieldValue = FieldValue()
    }
}

class SetOptions private constructor() {
    companion object {
        @JvmStatic
        fun merge(): SetOptions = SetOptions()
    }
}
