/*
 * Helpers shared by the person tests, followed by tests of the person view screen. OwnFamily
 * creates a village and a familyId unique to the run, adds Person rows tied to both, and deletes
 * them afterwards. date builds Parse's JSON date form, signInAdmin logs in as the admin user,
 * openPerson starts the view the way the family list does and waits for the details, and follow
 * clicks a view and builds whatever activity that started. The tests check field display, dial and
 * photo intents, the family list, reloading after an edit, destroying the screen before data
 * arrives, and admin deletion.
 */
package me.daldabex.parivaar.features.person.view

import android.app.Activity
import android.content.Intent
import android.view.View
import androidx.recyclerview.widget.RecyclerView
import com.afollestad.materialdialogs.DialogAction
import com.afollestad.materialdialogs.MaterialDialog
import com.mikepenz.fastadapter.commons.adapters.FastItemAdapter
import com.parse.ParseUser
import java.io.ByteArrayOutputStream
import java.io.ObjectOutputStream
import java.security.MessageDigest
import me.daldabex.parivaar.Backend
import me.daldabex.parivaar.R
import me.daldabex.parivaar.visibleTexts
import me.daldabex.parivaar.waitUntil
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog

/** A family and village of the test's own, so that shared sample data stays as it is. */
internal class OwnFamily {
    /**
     * nanoTime makes the id different on each run, so tests never touch each other's rows or the
     * seeded families.
     */
    val id = "t5-" + System.nanoTime()
    /**
     * The village name equals the family id, and the created row's objectId is kept for pointers
     * and for deletion.
     */
    private val village = Backend.request("POST", "classes/Village", JSONObject().put("name", id)).getString("objectId")

    /**
     * Given fields come first, and familyId and the village pointer are added after them, so a
     * field passed with either name is overwritten.
     */
    fun add(vararg fields: Pair<String, Any>): String = Backend.request("POST", "classes/Person", JSONObject(mapOf(*fields))
        .put("familyId", id).put("village", JSONObject().put("__type", "Pointer").put("className", "Village").put("objectId", village)))
        .getString("objectId")

    fun remove() {
        // Every Person with this familyId is deleted, including ones created by the screens under
        // test, and the village goes last.
        Backend.find("Person", JSONObject().put("familyId", id)).forEach { Backend.request("DELETE", "classes/Person/" + it.getString("objectId")) }
        Backend.request("DELETE", "classes/Village/$village")
    }
}

/**
 * Parse's REST form for a date value: an object with __type Date and an ISO string.
 */
internal fun date(iso: String) = JSONObject().put("__type", "Date").put("iso", iso)

internal fun signInAdmin() {
    // The password is the first 28 characters of the lowercase hex SHA-256 digest of the phone
    // with +91. That digest has 64 hex characters in all.
    val uid = MessageDigest.getInstance("SHA-256").digest("+919000000001".toByteArray()).joinToString("") { "%02x".format(it) }
    ParseUser.logIn("9000000001", uid.take(28))
}

/** Opens a person as FamilyActivity does and waits for the details. */
internal fun openPerson(id: String): PersonViewActivity {
    // These are the two extras the screen reads. The full name is only a placeholder title until
    // the details load.
    val intent = Intent().putExtra("PERSON_OBJECT_ID", id).putExtra("PERSON_FULL_NAME", "test person")
    val activity = Robolectric.buildActivity(PersonViewActivity::class.java, intent).setup().get()
    // The container becomes visible only after the person has loaded, so callers can read fields
    // right away.
    waitUntil { activity.findViewById<View>(R.id.activity_person_view_container).visibility == View.VISIBLE }
    return activity
}

internal fun <T : Activity> follow(from: Activity, click: Int, cls: Class<T>): T {
    from.findViewById<View>(click).performClick()
    // Whatever the click started is built and resumed, without checking which class it targets.
    return Robolectric.buildActivity(cls, shadowOf(from).nextStartedActivity).setup().get()
}

@RunWith(RobolectricTestRunner::class)
class PersonViewActivityTest {
    private lateinit var family: OwnFamily

    @Before
    fun createFamily() { family = OwnFamily() }

    @After
    fun cleanUp() {
        ParseUser.logOut()
        family.remove()
    }

    private fun shown(activity: Activity, id: Int) = activity.findViewById<View>(id).visibility == View.VISIBLE

    @Test
    fun showsSetFieldsDialsOpensPhotoAndListsFamily() {
        val id = family.add("firstName" to "kiran", "middleName" to "ravi", "lastName" to "testpatel", "gender" to "female", "phone" to "9123456780",
            "occupation" to "teacher", "dateOfBirth" to date("1990-08-15T12:00:00Z"))
        family.add("firstName" to "sita", "middleName" to "ravi", "lastName" to "testpatel", "gender" to "female")
        val activity = openPerson(id)
        val texts = visibleTexts(activity.window.decorView)
        // Names are shown capitalised, the phone gets a +91 prefix, and a full birth date is
        // written as day, month name and year. The list is printed if the check fails.
        assertTrue(texts.toString(), texts.containsAll(listOf("Kiran Ravi Testpatel", "+91 9123456780", "Teacher", "15 August, 1990")))
        // The fields left unset are hidden. Without a signed-in admin, the edit and delete buttons
        // are hidden too.
        listOf(R.id.activity_person_view_education_layout, R.id.activity_person_view_blood_group_layout, R.id.activity_person_view_status,
            R.id.activity_person_view_current_address_layout, R.id.activity_person_view_fab_edit, R.id.activity_person_view_fab_delete)
            .forEach { assertFalse(shown(activity, it)) }

        activity.findViewById<View>(R.id.activity_person_view_phone_button).performClick()
        val dial = shadowOf(activity).nextStartedActivity
        assertEquals(Intent.ACTION_DIAL, dial.action)
        // The dial intent uses the number with +91 and no space, unlike the displayed text.
        assertEquals("tel:+919123456780", dial.dataString)
        activity.findViewById<View>(R.id.activity_person_view_profile_image).performClick()
        assertEquals(ViewImageActivity::class.java.name, shadowOf(activity).nextStartedActivity.component!!.className)

        val list = activity.findViewById<RecyclerView>(R.id.activity_person_view_family_recycler_view)
        // The family list leaves out the person being viewed, so one member, Sita, is expected.
        waitUntil { list.adapter?.itemCount == 1 }
        assertEquals(listOf("Sita Ravi Testpatel"), visibleTexts(list).take(1))
        // writeObject throws if the list item cannot be serialized.
        ObjectOutputStream(ByteArrayOutputStream()).writeObject((list.adapter as FastItemAdapter<*>).getAdapterItem(0))
    }

    @Test
    fun reloadAfterAnEditHidesClearedFieldsAndRemovedMembers() {
        val id = family.add("firstName" to "kiran", "gender" to "male", "education" to "b.com")
        val other = family.add("firstName" to "sita", "gender" to "female")
        // Admin sign-in happens before opening, so the edit button is present to click.
        signInAdmin()
        val activity = openPerson(id)
        val list = activity.findViewById<RecyclerView>(R.id.activity_person_view_family_recycler_view)
        waitUntil { list.adapter?.itemCount == 1 }
        assertTrue(shown(activity, R.id.activity_person_view_education_layout))

        activity.findViewById<View>(R.id.activity_person_view_fab_edit).performClick()
        val edit = shadowOf(activity).nextStartedActivity
        // The server is changed while the edit screen is still open, so only a reload after the
        // result can show the change.
        Backend.request("PUT", "classes/Person/$id", JSONObject().put("education", ""))
        Backend.request("DELETE", "classes/Person/$other")
        // RESULT_OK returned for the edit request is what makes the view reload.
        shadowOf(activity).receiveResult(edit, Activity.RESULT_OK, Intent())
        // The test waits until both the details and the family list have finished reloading before
        // checking either.
        waitUntil { shown(activity, R.id.activity_person_view_container) &&
            !shown(activity, R.id.activity_person_view_family_recycler_view_progress_bar_shimmer_view) }
        assertFalse(shown(activity, R.id.activity_person_view_education_layout))
        assertEquals(0, list.adapter?.itemCount ?: 0)
    }

    @Test
    fun leavingBeforeThePersonArrivesDoesNotCrash() {
        val id = family.add("firstName" to "kiran", "gender" to "male")
        val intent = Intent().putExtra("PERSON_OBJECT_ID", id).putExtra("PERSON_FULL_NAME", "test person")
        // The screen is destroyed right after create, before its load has answered.
        Robolectric.buildActivity(PersonViewActivity::class.java, intent).create().destroy()
        // The test then waits 1.5 seconds, so a reply arriving after destroy is handled while the
        // test still runs.
        val answered = System.currentTimeMillis() + 1500
        waitUntil { System.currentTimeMillis() > answered }
    }

    @Test
    fun adminSeesEditAddDeleteAndDeleteRemovesThePerson() {
        val id = family.add("firstName" to "kiran", "lastName" to "testpatel")
        signInAdmin()
        val activity = openPerson(id)
        // The admin sees all three action buttons, including add, which stays hidden for other
        // users.
        listOf(R.id.activity_person_view_fab_edit, R.id.activity_person_view_fab_add, R.id.activity_person_view_fab_delete)
            .forEach { assertTrue(shown(activity, it)) }
        activity.findViewById<View>(R.id.activity_person_view_fab_delete).performClick()
        (ShadowDialog.getLatestDialog() as MaterialDialog).getActionButton(DialogAction.POSITIVE).performClick()
        // The screen finishes only after the confirmed delete, and the person's row must then be
        // gone from the server.
        waitUntil { activity.isFinishing }
        assertEquals(emptyList<JSONObject>(), Backend.find("Person", JSONObject().put("objectId", id)))
    }

    @Test
    fun birthDateOnFirstJanuaryShowsOnlyTheYear() {
        val activity = openPerson(family.add("firstName" to "kiran", "dateOfBirth" to date("1980-01-01T12:00:00Z")))
        // A 1 January birth date is shown as the year alone.
        assertTrue(visibleTexts(activity.window.decorView).contains("Year 1980"))
    }
}
