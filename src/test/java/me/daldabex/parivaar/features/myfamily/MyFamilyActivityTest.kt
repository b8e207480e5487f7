/*
 * Exercises My Family sign-in end to end against the live backend. signIn goes from home's account
 * menu item to My Family, runs PhoneAuthActivity as the sign-in result activity, feeds its result
 * back, and waits for whichever view the caller expects. Each test then checks a different
 * outcome: a new number that is signed up and shown its family, a seeded member who adds a person
 * and logs out, a seeded user whose password is reset after sign-in, and a number with no Person
 * row. Setup clears both the Firebase and the Parse sessions so each test starts signed out.
 */
package me.daldabex.parivaar.features.myfamily

import android.os.Looper
import android.view.View
import android.widget.EditText
import androidx.recyclerview.widget.RecyclerView
import com.google.firebase.auth.FirebaseAuth
import com.mikepenz.fastadapter.commons.adapters.FastItemAdapter
import com.parse.ParseUser
import java.io.ByteArrayOutputStream
import java.io.ObjectOutputStream
import me.daldabex.parivaar.Backend
import me.daldabex.parivaar.R
import me.daldabex.parivaar.features.home.HomeActivity
import me.daldabex.parivaar.features.person.Person
import me.daldabex.parivaar.features.person.edit.PersonEditActivity
import me.daldabex.parivaar.saveLanguage
import me.daldabex.parivaar.visibleTexts
import me.daldabex.parivaar.waitUntil
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController

@RunWith(RobolectricTestRunner::class)
class MyFamilyActivityTest {

    @Before
    fun signOut() {
        // Both sessions are cleared because the logout test later requires Firebase and Parse to
        // have no user.
        FirebaseAuth.getInstance().signOut()
        ParseUser.logOut()
        saveLanguage()
    }

    /** Opens My Family from home's account item, signs in with the phone there and waits for the view shown then. */
    private fun signIn(phone: String, shown: Int): ActivityController<MyFamilyActivity> {
        val home = Robolectric.buildActivity(HomeActivity::class.java).setup().get()
        // The account item is clicked only after the village list has at least one item, so home's
        // first load has finished.
        waitUntil { (home.findViewById<RecyclerView>(R.id.activity_home_village_recycler_view).adapter?.itemCount ?: 0) > 0 }
        shadowOf(home).clickMenuItem(R.id.home_account)
        val controller = Robolectric.buildActivity(MyFamilyActivity::class.java, shadowOf(home).nextStartedActivity).setup()
        val myFamily = controller.get()
        myFamily.findViewById<View>(R.id.content_sign_in_button).performClick()
        // Sign-in is started for a result. The request's intent is kept so the same intent can
        // later carry the result back to My Family.
        val request = shadowOf(myFamily).nextStartedActivityForResult
        assertEquals(PhoneAuthActivity::class.java.name, request.intent.component!!.className)
        val auth = Robolectric.buildActivity(PhoneAuthActivity::class.java, request.intent).setup().get()
        auth.findViewById<EditText>(R.id.activity_phone_auth_phone_number).setText(phone)
        auth.findViewById<View>(R.id.activity_phone_auth_verify).performClick()
        // Idling the main looper runs the work posted by verify before the test checks that the
        // auth screen is finishing.
        shadowOf(Looper.getMainLooper()).idle()
        assertTrue(auth.isFinishing)
        // The auth screen's result code and intent are delivered as the answer to the original
        // request, just as the system would on return.
        shadowOf(myFamily).receiveResult(request.intent, shadowOf(auth).resultCode, shadowOf(auth).resultIntent)
        // The expected view differs by case: the members list when a Person matches the phone, and
        // the admin contact view when none does.
        waitUntil { controller.get().findViewById<View>(shown)?.isShown == true }
        assertEquals(phone, ParseUser.getCurrentUser().username)
        return controller
    }

    private fun profileTexts(activity: MyFamilyActivity) =
        visibleTexts(activity.findViewById(R.id.activity_my_family_user_profile_card))

    /**
     * single() throws unless exactly one _User has this username, so a leftover duplicate fails
     * the test here.
     */
    private fun user(phone: String) = Backend.find("_User", JSONObject().put("username", phone)).single()

    @Test
    fun newNumberSignsUpAndShowsItsFamily() {
        // A ten-digit number that is unique per run. For example, a nanoTime of 123456789012 gives
        // 56789012 and the phone 9856789012, while 4567 is padded to 9800004567.
        val phone = "98" + (System.nanoTime() % 100000000).toString().padStart(8, '0')
        val person = JSONObject().put("firstName", "sunil").put("lastName", "testsix").put("gender", "male")
            .put("familyId", "t6$phone").put("relationToFamilyHead", "self").put("phone", phone)
        // The wife is a copy of the head with the same familyId but an empty phone, so only the
        // head can match the signed-in number.
        val ids = listOf(person, JSONObject(person.toString()).put("firstName", "meena").put("phone", "").put("relationToFamilyHead", "wife"))
            .map { Backend.request("POST", "classes/Person", it).getString("objectId") }
        try {
            val activity = signIn(phone, R.id.activity_my_family_members_recycler_view).get()
            assertTrue(profileTexts(activity).contains("Sunil Testsix"))
            val members = activity.findViewById<RecyclerView>(R.id.activity_my_family_members_recycler_view)
            // The signed-in head appears in the profile card, not in the members list, so the list
            // holds only Meena.
            assertEquals(listOf("Meena"), visibleTexts(members))
            // writeObject throws NotSerializableException if the list item cannot be serialized,
            // so this line alone checks that it can be.
            ObjectOutputStream(ByteArrayOutputStream()).writeObject((members.adapter as FastItemAdapter<*>).getAdapterItem(0))
            assertEquals("+91", user(phone).getString("phoneCountryCode"))
            val pointer = JSONObject().put("__type", "Pointer").put("className", "_User").put("objectId", user(phone).getString("objectId"))
            // The test waits until an _Installation row points at the new user through a Pointer
            // built from the user's objectId.
            waitUntil { Backend.find("_Installation", JSONObject().put("user", pointer)).isNotEmpty() }
        } finally {
            // Both Person rows and every _User with this username are deleted even after a
            // failure, so generated numbers leave nothing behind.
            ids.forEach { Backend.request("DELETE", "classes/Person/$it") }
            Backend.find("_User", JSONObject().put("username", phone)).forEach { Backend.request("DELETE", "classes/_User/${it.getString("objectId")}") }
        }
    }

    @Test
    fun existingUserLogsInAddsMemberAndLogsOut() {
        val controller = signIn("9000000002", R.id.activity_my_family_members_recycler_view)
        val head = Backend.find("Person", JSONObject().put("phone", "9000000002")).single()
        // The profile card must show the seeded head's first and last name, each capitalised from
        // the lowercase values stored on the server.
        assertTrue(profileTexts(controller.get()).contains("${head.getString("firstName").capitalize()} ${head.getString("lastName").capitalize()}"))

        // In My Family this id is the add-member button. It opens PersonEditActivity with a
        // prefilled Person extra.
        controller.get().findViewById<View>(R.id.activity_person_edit_fab_save).performClick()
        val edit = shadowOf(controller.get()).nextStartedActivity
        assertEquals(PersonEditActivity::class.java.name, edit.component!!.className)
        val member = edit.getSerializableExtra("PERSON") as Person
        // The new member must carry the head's branch, family id, both addresses and village
        // objectId, so it is created inside the same household.
        assertEquals(listOf("familyBranch", "familyId", "currentAddress", "permanentAddress").map { head.getString(it) },
            listOf(member.familyBranch, member.familyId, member.currentAddress, member.permanentAddress))
        assertEquals(head.getJSONObject("village").getString("objectId"), member.village)

        // Logout must return to the sign-in button and clear the current user in both Parse and
        // Firebase.
        controller.get().findViewById<View>(R.id.activity_my_family_logout).performClick()
        waitUntil { controller.get().findViewById<View>(R.id.content_sign_in_button)?.isShown == true }
        assertNull(ParseUser.getCurrentUser())
        assertNull(FirebaseAuth.getInstance().currentUser)
    }

    @Test
    fun legacyUserIsUpgradedThenLogsIn() {
        try {
            signIn("9000000003", R.id.activity_my_family_members_recycler_view)
        } finally {
            // The password goes back to legacy-password whether or not sign-in succeeded, so the
            // seeded user is in the same state for the next run.
            Backend.request("PUT", "classes/_User/${user("9000000003").getString("objectId")}", JSONObject().put("password", "legacy-password"))
        }
    }

    @Test
    fun numberWithoutPersonShowsNotInDatabaseAndContactOpensWhatsApp() {
        val activity = signIn("9000000004", R.id.content_not_present_in_database_call_now_admin).get()
        activity.findViewById<View>(R.id.content_not_present_in_database_call_now_admin).performClick()
        // Only the start of the link is checked, so the message text that follows the ampersand
        // may change freely.
        assertTrue(shadowOf(activity).nextStartedActivity.dataString!!.startsWith("https://api.whatsapp.com/send?phone=+919000000009&"))
    }
}
