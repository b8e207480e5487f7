// Stand-in for Firebase Authentication's FirebaseAuth, FirebaseUser and AuthResult (com.google.firebase:firebase-auth).
package com.google.firebase.auth

import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.Tasks
import java.security.MessageDigest

class FirebaseAuth private constructor() {
    var currentUser: FirebaseUser? = null
        private set

    /** Signs in the user of the credential's number; its uid is derived from the number, so it is the same every time. */
    fun signInWithCredential(credential: PhoneAuthCredential): Task<AuthResult> {
        val uid = MessageDigest.getInstance("SHA-256").digest(credential.phoneNumber.toByteArray())
            .joinToString("") { "%02x".format(it) }.take(28)
        val user = FirebaseUser(uid, credential.phoneNumber)
        currentUser = user
        return Tasks.forResult(AuthResult(user))
    }

    fun signOut() {
        currentUser = null
    }

    companion object {
        private val instance = FirebaseAuth()

        @JvmStatic
        fun getInstance(): FirebaseAuth = instance
    }
}

class FirebaseUser internal constructor(val uid: String, val phoneNumber: String?)

class AuthResult internal constructor(val user: FirebaseUser?)
