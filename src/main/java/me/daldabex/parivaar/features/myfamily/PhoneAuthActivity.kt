package me.daldabex.parivaar.features.myfamily

import android.os.Bundle
import android.view.View
import android.widget.EditText

import androidx.appcompat.app.AppCompatActivity

import com.google.firebase.FirebaseException
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.auth.PhoneAuthCredential
import com.google.firebase.auth.PhoneAuthProvider

import java.util.concurrent.TimeUnit

import me.daldabex.parivaar.R
import me.daldabex.parivaar.app.utils.AppUtils

/**
 * Signs in to Firebase with a 10-digit Indian mobile number. It finishes with RESULT_OK once
 * FirebaseAuth's currentUser is set, which MyFamilyActivity then reads; on a failure it shows the
 * error and stays.
 */
class PhoneAuthActivity : AppCompatActivity() {

    private lateinit var phoneNumber: EditText

    private val callbacks = object : PhoneAuthProvider.OnVerificationStateChangedCallbacks() {
        override fun onVerificationCompleted(credential: PhoneAuthCredential) {
            FirebaseAuth.getInstance().signInWithCredential(credential).addOnCompleteListener(this@PhoneAuthActivity) { task ->
                if (task.isSuccessful) {
                    setResult(RESULT_OK)
                    finish()
                } else {
                    phoneNumber.error = task.exception?.message
                }
            }
        }

        override fun onVerificationFailed(e: FirebaseException) {
            phoneNumber.error = e.message
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_phone_auth)
        AppUtils.setAppBar(this, getString(R.string.label_sign_in), true)
        phoneNumber = findViewById(R.id.activity_phone_auth_phone_number)
        findViewById<View>(R.id.activity_phone_auth_verify).setOnClickListener { verifyPhoneNumber() }
    }

    private fun verifyPhoneNumber() {
        val number = phoneNumber.text.toString().trim()
        if (!number.matches("[0-9]{10}".toRegex())) {
            phoneNumber.error = getString(R.string.invalid_phone_number_error)
            return
        }
        // The number goes out with the +91 prefix, which MyFamilyActivity strips again with
        // takeLast(10).
        PhoneAuthProvider.getInstance().verifyPhoneNumber(getString(R.string.phone_number_prefix_india) + number,
                60, TimeUnit.SECONDS, this, callbacks)
    }
}
