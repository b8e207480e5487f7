/*
 * Tests editing and adding people against the live backend. setUp seeds one person in a fresh
 * OwnFamily and signs in as admin, and cleanUp logs out and deletes every Person in that family.
 * That includes members created through the add screen, because they share its familyId. The
 * helpers open the edit screen from the person view, set text fields and spinners, and drive the
 * photo chooser and cropper, with results delivered back to the edit activity by hand. Assertions
 * read the saved Person straight from the server rather than from the UI.
 */
package me.daldabex.parivaar.features.person.edit

import android.app.Activity
import android.app.DatePickerDialog
import android.content.DialogInterface
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.net.Uri
import android.view.View
import android.widget.EditText
import android.widget.Spinner
import com.google.android.material.textfield.TextInputLayout
import com.parse.ParseConfig
import com.parse.ParseUser
import com.theartofdev.edmodo.cropper.CropImageActivity
import java.io.File
import java.net.URL
import me.daldabex.parivaar.Backend
import me.daldabex.parivaar.R
import me.daldabex.parivaar.features.person.edit.photo.DeleteProfileImageActivity
import me.daldabex.parivaar.features.person.edit.photo.PickProfileImageActivity
import me.daldabex.parivaar.features.person.view.OwnFamily
import me.daldabex.parivaar.features.person.view.date
import me.daldabex.parivaar.features.person.view.follow
import me.daldabex.parivaar.features.person.view.openPerson
import me.daldabex.parivaar.features.person.view.signInAdmin
import me.daldabex.parivaar.waitUntil
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowDialog

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class PersonEditActivityTest {
    private lateinit var family: OwnFamily
    private lateinit var id: String

    @Before
    fun setUp() {
        family = OwnFamily()
        // The seeded person has every field set, so the tests can clear or change a value and see
        // the effect on the server.
        id = family.add("familyBranch" to "mota", "firstName" to "kiran", "middleName" to "ravi", "lastName" to "testpatel",
            "gender" to "male", "relationToFamilyHead" to "son", "maritalStatus" to "unmarried", "education" to "b.com",
            "occupation" to "farmer", "currentAddress" to "1 main road", "permanentAddress" to "2 old street", "bloodGroup" to "o+",
            "dateOfBirth" to date("1990-08-15T12:00:00Z"))
        // The edit and add buttons on the person view are shown only to the admin.
        signInAdmin()
        // ParseConfig.get fetches the config from the server synchronously, so it is loaded before
        // any screen opens.
        ParseConfig.get()
    }

    @After
    fun cleanUp() {
        ParseUser.logOut()
        family.remove()
    }

    /**
     * Each call does a fresh GET, so it reflects writes made by the activity after an earlier
     * read.
     */
    private fun server() = Backend.request("GET", "classes/Person/$id")
    private fun edit() = follow(openPerson(id), R.id.activity_person_view_fab_edit, PersonEditActivity::class.java)
    private fun Activity.text(id: Int) = findViewById<EditText>(id)
    private fun Activity.error(id: Int) = findViewById<TextInputLayout>(id).error?.toString()
    private fun Activity.choose(id: Int, value: String) {
        val spinner = findViewById<Spinner>(id)
        // The spinner is set to the position whose item equals the label. first throws if no item
        // has that label, and false asks for no animation.
        spinner.setSelection((0 until spinner.count).first { spinner.getItemAtPosition(it) == value }, false)
        waitUntil { true }
    }
    private fun Activity.save() = findViewById<View>(R.id.activity_person_edit_fab_save).performClick()

    /** Picks a 60 x 30 image through the chooser and the cropper, and waits for its upload. */
    private fun pickPhoto(edit: PersonEditActivity) {
        // The edit-image button starts a chooser. For picking, the real pick intent is the first
        // of the chooser's initial intents.
        edit.findViewById<View>(R.id.activity_person_edit_fab_edit_image).performClick()
        val chooser = shadowOf(edit).nextStartedActivity
        val pickIntent = chooser.getParcelableArrayExtra(Intent.EXTRA_INITIAL_INTENTS)!![0] as Intent
        val pick = Robolectric.buildActivity(PickProfileImageActivity::class.java, pickIntent).setup().get()
        // The pick result is delivered against the chooser intent, which is what the edit screen
        // started. The edit screen then starts the cropper.
        shadowOf(edit).receiveResult(chooser, shadowOf(pick).resultCode, shadowOf(pick).resultIntent)
        val cropIntent = shadowOf(edit).nextStartedActivity
        val crop = Robolectric.buildActivity(CropImageActivity::class.java, cropIntent).setup().get()
        val image = File(edit.cacheDir, "picked.png")
        // A 60 x 30 PNG written to the cache dir stands in for the cropped output.
        image.outputStream().use { Bitmap.createBitmap(60, 30, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, it) }
        // The cropper's own sub-activity is answered with the file URI, so the cropper can finish
        // with a result that points at the image.
        shadowOf(crop).receiveResult(shadowOf(crop).nextStartedActivity, Activity.RESULT_OK, Intent().setData(Uri.fromFile(image)))
        shadowOf(edit).receiveResult(cropIntent, shadowOf(crop).resultCode, shadowOf(crop).resultIntent)
        // The edit screen hides its progress bar once the upload ends, so the test waits on that
        // instead of a fixed delay.
        waitUntil { edit.findViewById<View>(R.id.activity_person_edit_profile_image_progress_bar).visibility == View.GONE }
    }

    @Test
    fun editSavesThePersonAndReturnsOk() {
        // A phone is put on the server first, so that clearing it in the form has a visible
        // effect.
        Backend.request("PUT", "classes/Person/$id", JSONObject().put("phone", "9123456780"))
        val edit = edit()
        // The stored dateOfBirth appears as zero-padded day/month/year.
        assertEquals("15/08/1990", edit.text(R.id.activity_person_edit_edit_text_date_of_birth).text.toString())
        edit.text(R.id.activity_person_edit_edit_text_first_name).setText("Mohan")
        edit.text(R.id.activity_person_edit_edit_text_phone).setText("")
        edit.save()
        waitUntil { edit.isFinishing }
        assertEquals(Activity.RESULT_OK, shadowOf(edit).resultCode)
        // Typed Mohan is stored as mohan, so names are saved in lowercase.
        assertEquals("mohan", server().getString("firstName"))
        // An emptied phone field removes the value on the server rather than saving an empty
        // string.
        assertTrue(server().isNull("phone"))
    }

    @Test
    fun savingUnchangedKeepsBloodGroupAbPositive() {
        // ab+ is written straight to the server, so the test checks that the blood-group control
        // keeps that value through an unchanged save.
        Backend.request("PUT", "classes/Person/$id", JSONObject().put("bloodGroup", "ab+"))
        val edit = edit()
        edit.save()
        waitUntil { edit.isFinishing }
        assertEquals("ab+", server().getString("bloodGroup"))
    }

    @Test
    fun shortNameMissingDateAndNinePhoneDigitsEachShowTheirErrorAndSaveNothing() {
        val edit = edit()
        // Each row pairs a field and an invalid value with the layout that must show the error.
        // The cases are a one-letter first name, an empty birth date and a nine-digit phone.
        listOf(Triple(R.id.activity_person_edit_edit_text_first_name, "K", R.id.activity_person_edit_input_layout_first_name),
            Triple(R.id.activity_person_edit_edit_text_date_of_birth, "", R.id.activity_person_edit_input_layout_date_of_birth),
            Triple(R.id.activity_person_edit_edit_text_phone, "912345678", R.id.activity_person_edit_input_layout_phone)
        ).forEach { (field, bad, layout) ->
            val good = edit.text(field).text.toString()
            edit.text(field).setText(bad)
            edit.save()
            assertTrue(edit.error(layout) != null)
            // The valid value is restored after each case, so only one field is invalid at a time.
            edit.text(field).setText(good)
        }
        // No dialog appears and the server keeps kiran, so no invalid attempt got as far as
        // saving.
        assertEquals(null, ShadowDialog.getLatestDialog())
        assertEquals("kiran", server().getString("firstName"))
    }

    @Test
    fun addingAMemberCreatesAPersonInThatFamily() {
        val add = follow(openPerson(id), R.id.activity_person_view_fab_add, PersonEditActivity::class.java)
        add.text(R.id.activity_person_edit_edit_text_first_name).setText("Gita")
        add.text(R.id.activity_person_edit_edit_text_middle_name).setText("Kiran")
        add.text(R.id.activity_person_edit_edit_text_education).setText("B.Sc")
        add.text(R.id.activity_person_edit_edit_text_occupation).setText("Teacher")
        add.choose(R.id.activity_person_edit_spinner_gender, "Female")
        add.choose(R.id.activity_person_edit_spinner_relation_to_family_head, "Daughter")
        add.choose(R.id.activity_person_edit_spinner_marital_status, "Unmarried")
        add.text(R.id.activity_person_edit_edit_text_date_of_birth).performClick()
        val picker = ShadowDialog.getLatestDialog() as DatePickerDialog
        // DatePicker months start at zero, so 2 is March and the date is 5 March 2010.
        picker.updateDate(2010, 2, 5)
        picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        waitUntil { true }
        // A freshly picked date appears without padding as day/month/year, here 5/3/2010.
        assertEquals("5/3/2010", add.text(R.id.activity_person_edit_edit_text_date_of_birth).text.toString())
        pickPhoto(add)
        add.save()
        waitUntil { add.isFinishing }
        // The new person is found by the family's id and the lowercase first name. single() also
        // fails if the save ran twice.
        val added = Backend.find("Person", JSONObject().put("familyId", family.id).put("firstName", "gita")).single()
        // Last name, branch and current address were not typed, so they must be copied from the
        // person the add screen was opened from.
        assertEquals(listOf("testpatel", "mota", "1 main road"), listOf("lastName", "familyBranch", "currentAddress").map { added.getString(it) })
        assertTrue(added.has("photo"))
        // Only the prefix is matched, so any day from 01 to 09 passes and a shift between local
        // and UTC time does not fail the test.
        assertTrue(added.getJSONObject("dateOfBirth").getString("iso").startsWith("2010-03-0"))
    }

    @Test
    fun removeClearsThePhotoOnTheServer() {
        // The photo file is borrowed from the seeded head of family rmp02, so the test person has
        // a real photo to remove.
        val seeded = Backend.find("Person", JSONObject().put("familyId", "rmp02").put("relationToFamilyHead", "self")).single()
        Backend.request("PUT", "classes/Person/$id", JSONObject().put("photo", seeded.getJSONObject("photo")))
        val edit = edit()
        edit.findViewById<View>(R.id.activity_person_edit_fab_edit_image).performClick()
        val chooser = shadowOf(edit).nextStartedActivity
        // For removal, the remove activity is the chooser's main EXTRA_INTENT, not one of its
        // initial intents as for picking.
        val remove = Robolectric.buildActivity(DeleteProfileImageActivity::class.java, chooser.getParcelableExtra(Intent.EXTRA_INTENT)).setup().get()
        shadowOf(edit).receiveResult(chooser, shadowOf(remove).resultCode, shadowOf(remove).resultIntent)
        waitUntil { edit.findViewById<View>(R.id.activity_person_edit_profile_image_progress_bar).visibility == View.GONE }
        assertTrue(server().isNull("photo"))
    }

    @Test
    fun pickedAndCroppedImageIsUploadedAsThePersonsPhoto() {
        val edit = edit()
        pickPhoto(edit)
        val photo = server().getJSONObject("photo")
        // The stored file name ends with the person's objectId followed by _profile_photo.jpg.
        assertTrue(photo.getString("name").endsWith("${id}_profile_photo.jpg"))
        val bytes = URL(photo.getString("url")).readBytes()
        val uploaded = BitmapFactory.decodeByteArray(bytes, 0, bytes.size)
        // The test expects the 60 x 30 source to be stored as a 30 x 30 image.
        assertEquals(listOf(30, 30), listOf(uploaded.width, uploaded.height))
    }

    @Test
    fun parentsAddressIsRequiredOnlyForMarriedWomenAndWidows() {
        val edit = edit()
        // The parents address is emptied, so validate() fails exactly when the field is required.
        edit.text(R.id.activity_person_edit_edit_text_parents_address).setText("")
        // Each row gives gender, marital status and whether parents' details are required. A
        // married woman and a widow require them, while a married man and an unmarried woman do
        // not.
        listOf(Triple("Male", "Married", false), Triple("Female", "Unmarried", false),
            Triple("Female", "Married", true), Triple("Male", "Widow", true)
        ).forEach { (gender, status, required) ->
            edit.choose(R.id.activity_person_edit_spinner_gender, gender)
            edit.choose(R.id.activity_person_edit_spinner_marital_status, status)
            val shown = edit.findViewById<View>(R.id.activity_person_edit_input_layout_parents_village).visibility == View.VISIBLE
            // Visibility of the parents-village layout and the result of validate() must agree
            // with the row, and the message names the failing case.
            assertEquals("$gender $status", listOf(required, !required), listOf(shown, edit.validate()))
        }
        edit.choose(R.id.activity_person_edit_spinner_gender, "Female")
        edit.choose(R.id.activity_person_edit_spinner_marital_status, "Unmarried")
        edit.text(R.id.activity_person_edit_edit_text_parents_address).setText("Old village")
        edit.save()
        waitUntil { edit.isFinishing }
        // Text typed into the hidden parents-address field is saved as an empty string, so hidden
        // details are not stored.
        assertEquals("", server().getString("parentsAddress"))
    }
}
