/*
 * Checks that the phone screen rejects an empty number and a nine-digit number. For each one it
 * shows a field error, signs no Firebase user in and leaves the screen open.
 */
package me.daldabex.parivaar.features.myfamily

import android.os.Looper
import android.view.View
import android.widget.EditText
import com.google.firebase.auth.FirebaseAuth
import me.daldabex.parivaar.R
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class PhoneAuthActivityTest {

    @Before
    fun signOut() = FirebaseAuth.getInstance().signOut()

    @Test
    fun emptyOrShortNumberShowsErrorAndSignsNobodyIn() {
        val activity = Robolectric.buildActivity(PhoneAuthActivity::class.java).setup().get()
        val number = activity.findViewById<EditText>(R.id.activity_phone_auth_phone_number)
        for (typed in listOf("", "900000000")) {
            // The error is cleared before each attempt, so the assertion below only sees an error
            // set by this attempt.
            number.error = null
            number.setText(typed)
            activity.findViewById<View>(R.id.activity_phone_auth_verify).performClick()
            // Work posted by verify runs before the checks, so a late sign-in or finish would
            // still be caught.
            shadowOf(Looper.getMainLooper()).idle()
            assertNotNull(number.error)
            assertNull(FirebaseAuth.getInstance().currentUser)
            assertFalse(activity.isFinishing)
        }
    }
}
