// Stand-in for Firebase Authentication's PhoneAuthProvider and PhoneAuthCredential: verification completes at once, without an SMS.
package com.google.firebase.auth

import android.app.Activity
import android.os.Handler
import android.os.Looper
import com.google.firebase.FirebaseException
import java.util.concurrent.TimeUnit

class PhoneAuthProvider private constructor() {
    /**
     * This stub ignores timeout and activity, unlike Firebase, which uses the timeout for SMS
     * auto-retrieval.
     */
    fun verifyPhoneNumber(phoneNumber: String, timeout: Long, unit: TimeUnit, activity: Activity,
                          callbacks: OnVerificationStateChangedCallbacks) {
        Handler(Looper.getMainLooper()).post {
            if (phoneNumber.matches(Regex("\\+\\d{10,}"))) {
                callbacks.onVerificationCompleted(PhoneAuthCredential(phoneNumber))
            } else {
                callbacks.onVerificationFailed(FirebaseException("The format of the phone number provided is incorrect."))
            }
        }
    }

    abstract class OnVerificationStateChangedCallbacks {
        abstract fun onVerificationCompleted(credential: PhoneAuthCredential)

        abstract fun onVerificationFailed(e: FirebaseException)
    }

    companion object {
        private val instance = PhoneAuthProvider()

        @JvmStatic
        fun getInstance(): PhoneAuthProvider = instance
    }
}

class PhoneAuthCredential internal constructor(internal val phoneNumber: String)
