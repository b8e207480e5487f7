/*
 * Edits an existing family member or adds a new one, stored as a "Person" row in Parse. onCreate
 * binds the views and fills the four spinners from the search filters. It then reads the Person
 * from the intent, and showPersonDetails copies its values into the form. The save button runs
 * savePersonDetails, which calls validate, builds a ParseObject, saves it in the background and
 * finishes with RESULT_OK on success. The photo button opens a chooser; onActivityResult then
 * either crops, compresses and uploads a new image or removes the stored one. All of these share
 * the person, dobCalendar and isUpdated fields.
 */
package me.daldabex.parivaar.features.person.edit

import android.annotation.SuppressLint
import android.app.Activity
import android.app.DatePickerDialog
import android.app.ProgressDialog
import android.content.DialogInterface
import android.content.Intent
import android.graphics.drawable.Drawable
import android.os.AsyncTask
import android.os.Bundle
import android.util.Patterns
import android.view.View
import android.widget.AdapterView
import android.widget.ArrayAdapter
import android.widget.DatePicker
import android.widget.EditText
import android.widget.ImageView
import android.widget.ProgressBar
import android.widget.TextView
import android.widget.Toast

import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.AppCompatSpinner

import com.bumptech.glide.Glide
import com.bumptech.glide.RequestBuilder
import com.bumptech.glide.load.resource.drawable.DrawableTransitionOptions.withCrossFade
import com.bumptech.glide.request.RequestOptions
import com.google.android.material.floatingactionbutton.FloatingActionButton
import com.google.android.material.textfield.TextInputLayout
import com.parse.ParseException
import com.parse.ParseFile
import com.parse.ParseObject
import com.parse.SaveCallback
import com.theartofdev.edmodo.cropper.CropImage
import com.theartofdev.edmodo.cropper.CropImageView

import java.io.ByteArrayOutputStream
import java.io.IOException
import java.io.InputStream
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date

import me.daldabex.parivaar.R
import me.daldabex.parivaar.app.utils.AppUtils
import me.daldabex.parivaar.app.utils.Connectivity
import me.daldabex.parivaar.app.utils.ImageUtils
import me.daldabex.parivaar.features.person.Person
import me.daldabex.parivaar.features.person.edit.photo.DeleteProfileImageActivity
import me.daldabex.parivaar.features.person.edit.photo.PickProfileImageActivity

import org.json.JSONObject

/**
 * Needs a serializable Person under the intent extra "PERSON"; onCreate's cast throws if it is
 * absent. The optional boolean "IS_NEW" defaults to false and only picks the app bar title.
 */
class PersonEditActivity : AppCompatActivity() {

    companion object {
        /**
         * Request code passed with the photo chooser. onActivityResult does not compare against
         * it; it tells pick from remove by the result's extras.
         */
        val UPDATE_PHOTO_INTENT = 12312
    }

    /**
     * Set in onCreate from the intent. uploadPhoto and removePhoto change its objectId and
     * photoURL in place, so a later details save or avatar refresh uses the updated values.
     */
    private lateinit var person: Person
    private lateinit var saveFab: FloatingActionButton
    private lateinit var photoFab: FloatingActionButton
    private lateinit var profileIcon: ImageView
    private lateinit var progressBar: ProgressBar

    /**
     * Error slots for the text fields; validate sets a message on each failing field and clears it
     * with null once that field passes.
     */
    private lateinit var familyBranchIL: TextInputLayout
    private lateinit var firstNameIL: TextInputLayout
    private lateinit var middleNameIL: TextInputLayout
    private lateinit var lastNameIL: TextInputLayout
    private lateinit var dateOfBirthIL: TextInputLayout
    private lateinit var parentsAddressIL: TextInputLayout
    private lateinit var phoneIL: TextInputLayout
    private lateinit var educationIL: TextInputLayout
    private lateinit var occupationIL: TextInputLayout
    private lateinit var currentAddressIL: TextInputLayout
    private lateinit var permanentAddressIL: TextInputLayout

    /**
     * Input fields. Every read in this class trims both ends, dropping spaces and control
     * characters (anything at or below ' ').
     */
    private lateinit var familyBranch: EditText
    private lateinit var firstName: EditText
    private lateinit var middleName: EditText
    private lateinit var lastName: EditText
    private lateinit var dateOfBirth: EditText
    private lateinit var parentsAddress: EditText
    private lateinit var phone: EditText
    private lateinit var education: EditText
    private lateinit var occupation: EditText
    private lateinit var currentAddress: EditText
    private lateinit var permanentAddress: EditText

    /**
     * Each spinner's adapter wraps the matching array below, so getSelectedItem returns one of
     * those strings.
     */
    private lateinit var relationToFamilyHeadSpinner: AppCompatSpinner
    private lateinit var genderSpinner: AppCompatSpinner
    private lateinit var maritalStatusSpinner: AppCompatSpinner
    private lateinit var bloodGroupSpinner: AppCompatSpinner

    /**
     * Spinners have no error slot, so validate toggles these TextViews between VISIBLE and GONE
     * instead.
     */
    private lateinit var genderError: TextView
    private lateinit var relationToFamilyHeadError: TextView
    private lateinit var maritalStatusError: TextView
    private lateinit var bloodGroupError: TextView

    /**
     * Copies of the filter lists with entry 0 overwritten by "". The blank first entry means "not
     * chosen", which validate reports as missing. showPersonDetails finds stored values in these
     * arrays with indexOf, so stored text must match an entry exactly after its case adjustment.
     */
    internal var genderArray: Array<String> = arrayOf()
    internal var relationToFamilyHeadArray: Array<String> = arrayOf()
    internal var maritalStatusArray: Array<String> = arrayOf()
    internal var bloodGroupArray: Array<String> = arrayOf()

    /**
     * Created fresh by each showPD call. Only the save callback dismisses it, so showPD must run
     * before that callback can.
     */
    private lateinit var progressDialog: ProgressDialog

    /**
     * A pointer-only ParseObject that carries just the person's village objectId.
     * savePersonDetails stores it as a reference rather than copying village data.
     */
    private var village: ParseObject? = null
    /**
     * Only decides between the "add" and "edit" app bar titles.
     */
    private var isNewPerson: Boolean? = null
    /**
     * Set true after any successful save: details, photo upload or photo removal. finish turns it
     * into RESULT_OK, otherwise RESULT_CANCELED.
     */
    private var isUpdated = false

    /**
     * Source of the saved date of birth. It starts as "now", showPersonDetails replaces it with
     * the stored date, and the date picker overwrites only year, month and day, so the time fields
     * stay as they were.
     */
    private var dobCalendar = Calendar.getInstance()

    @SuppressLint("SimpleDateFormat")
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        setContentView(R.layout.activity_person_edit)

        // Returns before any view is bound or listener set, so the lateinit fields stay
        // uninitialised for the rest of this activity's life.
        if (!Connectivity.isConnected(this))
        {
            AppUtils.showConnectionError(this, "Edit Details", true)
            return
        }
        profileIcon = findViewById(R.id.activity_person_edit_profile_image)
        progressBar = findViewById(R.id.activity_person_edit_profile_image_progress_bar)

        familyBranchIL = findViewById(R.id.activity_person_edit_input_layout_family_branch)
        firstNameIL = findViewById(R.id.activity_person_edit_input_layout_first_name)
        middleNameIL = findViewById(R.id.activity_person_edit_input_layout_middle_name)
        lastNameIL = findViewById(R.id.activity_person_edit_input_layout_last_name)
        dateOfBirthIL = findViewById(R.id.activity_person_edit_input_layout_date_of_birth)
        parentsAddressIL = findViewById(R.id.activity_person_edit_input_layout_parents_village)
        phoneIL = findViewById(R.id.activity_person_edit_input_layout_phone)
        educationIL = findViewById(R.id.activity_person_edit_input_layout_education)
        occupationIL = findViewById(R.id.activity_person_edit_input_layout_occupation)
        currentAddressIL = findViewById(R.id.activity_person_edit_input_layout_current_address)
        permanentAddressIL = findViewById(R.id.activity_person_edit_input_layout_permanent_address)

        familyBranch = findViewById(R.id.activity_person_edit_edit_text_family_branch)
        firstName = findViewById(R.id.activity_person_edit_edit_text_first_name)
        middleName = findViewById(R.id.activity_person_edit_edit_text_middle_name)
        lastName = findViewById(R.id.activity_person_edit_edit_text_last_name)
        dateOfBirth = findViewById(R.id.activity_person_edit_edit_text_date_of_birth)
        parentsAddress = findViewById(R.id.activity_person_edit_edit_text_parents_address)
        phone = findViewById(R.id.activity_person_edit_edit_text_phone)
        education = findViewById(R.id.activity_person_edit_edit_text_education)
        occupation = findViewById(R.id.activity_person_edit_edit_text_occupation)
        currentAddress = findViewById(R.id.activity_person_edit_edit_text_current_address)
        permanentAddress = findViewById(R.id.activity_person_edit_edit_text_permanent_address)

        relationToFamilyHeadSpinner = findViewById(R.id.activity_person_edit_spinner_relation_to_family_head)
        genderSpinner = findViewById(R.id.activity_person_edit_spinner_gender)
        maritalStatusSpinner = findViewById(R.id.activity_person_edit_spinner_marital_status)
        bloodGroupSpinner = findViewById(R.id.activity_person_edit_spinner_blood_group)

        genderError = findViewById(R.id.activity_person_edit_gender_error)
        relationToFamilyHeadError = findViewById(R.id.activity_person_edit_relation_to_family_head_error)
        maritalStatusError = findViewById(R.id.activity_person_edit_spinner_marital_status_error)
        bloodGroupError = findViewById(R.id.activity_person_edit_spinner_blood_group_error)

        // The !! throws if no filters are available. Each list below must have at least one entry,
        // or the [0] write throws.
        val searchFilter = AppUtils.getFiltersForSearch()!!

        genderArray = searchFilter.genderList.toTypedArray()
        // toTypedArray builds a new array, so blanking entry 0 here leaves the filter list itself
        // unchanged.
        genderArray[0] = ""

        relationToFamilyHeadArray = searchFilter.relationToFamilyHeadList.toTypedArray()
        relationToFamilyHeadArray[0] = ""

        maritalStatusArray = searchFilter.maritalStatusList.toTypedArray()
        maritalStatusArray[0] = ""

        bloodGroupArray = searchFilter.bloodGroupList.toTypedArray()
        bloodGroupArray[0] = ""

        val genderAdapter = ArrayAdapter(this, android.R.layout.simple_spinner_item, genderArray)
        val relationToFamilyHeadAdapter = ArrayAdapter(this, android.R.layout.simple_spinner_item, relationToFamilyHeadArray)
        val maritalStatusAdapter = ArrayAdapter(this, android.R.layout.simple_spinner_item, maritalStatusArray)
        val bloodGroupAdapter = ArrayAdapter(this, android.R.layout.simple_spinner_item, bloodGroupArray)

        genderAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item)
        relationToFamilyHeadAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item)
        maritalStatusAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item)
        bloodGroupAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item)

        genderSpinner.setAdapter(genderAdapter)
        relationToFamilyHeadSpinner.setAdapter(relationToFamilyHeadAdapter)
        maritalStatusSpinner.setAdapter(maritalStatusAdapter)
        bloodGroupSpinner.setAdapter(bloodGroupAdapter)

        saveFab = findViewById(R.id.activity_person_edit_fab_save)
        // All checks and the upload happen in savePersonDetails; nothing is saved if validation
        // fails.
        saveFab.setOnClickListener {
            savePersonDetails()
        }

        photoFab = findViewById(R.id.activity_person_edit_fab_edit_image)
        // createChooser lists the delete activity as the main target and the pick activity through
        // EXTRA_INITIAL_INTENTS, so both options appear. The chosen activity's result comes back
        // to onActivityResult.
        photoFab.setOnClickListener {
            val pickProfileImageIntent = Intent(this@PersonEditActivity, PickProfileImageActivity::class.java)
            val deleteProfileImageIntent = Intent(this@PersonEditActivity, DeleteProfileImageActivity::class.java)

            // Create a chooser
            val pickTitle = getString(R.string.label_profile_photo)
            val chooserIntent = Intent.createChooser(deleteProfileImageIntent, pickTitle)

            chooserIntent.putExtra(Intent.EXTRA_INITIAL_INTENTS, arrayOf<Intent>(pickProfileImageIntent))
            startActivityForResult(chooserIntent, UPDATE_PHOTO_INTENT)
        }

        // Both listeners also fire when showPersonDetails changes the selection in code. The
        // avatar and the parents-address field therefore follow the loaded values as well as user
        // choices.
        genderSpinner.setOnItemSelectedListener(object : AdapterView.OnItemSelectedListener {
            override fun onItemSelected(parent: AdapterView<*>, view: View, position: Int, id: Long) {
                onGenderOrMaritalStatusChanged()
            }

            override fun onNothingSelected(parent: AdapterView<*>) {

            }
        })

        maritalStatusSpinner.setOnItemSelectedListener(object : AdapterView.OnItemSelectedListener {
            override fun onItemSelected(parent: AdapterView<*>, view: View, position: Int, id: Long) {
                onGenderOrMaritalStatusChanged()
            }

            override fun onNothingSelected(parent: AdapterView<*>) {

            }
        })

        // A missing extra counts as false, which gives the "edit details" title.
        isNewPerson = intent.getBooleanExtra("IS_NEW", false)
        if (isNewPerson!!)
            AppUtils.setAppBar(this, resources.getString(R.string.add_family_member), true)
        else
            AppUtils.setAppBar(this, resources.getString(R.string.edit_details), true)

        // Must come after the spinner arrays are filled, because showPersonDetails looks up stored
        // values in them by index.
        person = intent.getSerializableExtra("PERSON") as Person
        // Only the objectId is set. If person.village is null, the pointer carries no id.
        village = ParseObject("Village")
        village!!.objectId = person.village
        showPersonDetails(person)
    }

    /**
     * Refreshes the avatar and the parents-address field from the current spinner values. A
     * non-empty stored photoURL always wins. Without one, "male" and "female" (any case) load
     * their drawables, and any other non-blank gender loads the empty-profile icon. A blank gender
     * loads nothing and keeps whatever is shown. Every load uses the same placeholder, circle crop
     * and cross-fade.
     */
    fun onGenderOrMaritalStatusChanged() {
        val gender = genderSpinner.getSelectedItem().toString().trim { it <= ' ' }
        val maritalStatus = maritalStatusSpinner.getSelectedItem().toString().trim { it <= ' ' }
        var photoURL: String? = person.photoURL

        // Null and empty both mean "no photo", so the gender-based fallback applies.
        if (photoURL == null || photoURL.isEmpty())
        {
            val requestBuilder: RequestBuilder<Drawable>

            // Index 0 is "", so an unchosen gender leaves the current image in place.
            if (gender.isNotEmpty())
            {
                if (gender.toLowerCase() == "male")
                {
                    requestBuilder = Glide.with(this)
                        .load(R.drawable.male)
                        .apply(RequestOptions()
                            .placeholder(R.drawable.placeholder))
                        .apply(RequestOptions.circleCropTransform())
                        .transition(withCrossFade())
                }
                else if (gender.toLowerCase() == "female")
                {
                    requestBuilder = Glide.with(this)
                        .load(R.drawable.female)
                        .apply(RequestOptions()
                            .placeholder(R.drawable.placeholder))
                        .apply(RequestOptions.circleCropTransform())
                        .transition(withCrossFade())
                }
                else
                {
                    requestBuilder = Glide.with(this)
                        .load(R.drawable.icon_profile_empty)
                        .apply(RequestOptions()
                            .placeholder(R.drawable.placeholder))
                        .apply(RequestOptions.circleCropTransform())
                        .transition(withCrossFade())
                }
                requestBuilder.into(profileIcon)
            }
        }
        else
        {
            val requestBuilder = Glide.with(this)
                .load(photoURL)
                .apply(RequestOptions()
                    .placeholder(R.drawable.placeholder))
                .apply(RequestOptions.circleCropTransform())
                .transition(withCrossFade())
            requestBuilder.into(profileIcon)
        }

        // The same rule appears in savePersonDetails and validate; all three must change together.
        // For example, ("Female", "Married") shows the field, and so does ("Male", "Widow"),
        // because "widow" alone is enough. ("Female", "Single") hides it.
        if ((gender.toLowerCase() == "female" && maritalStatus.toLowerCase() == "married") || maritalStatus.toLowerCase() == "widow")
            parentsAddressIL.setVisibility(View.VISIBLE)
        else
            parentsAddressIL.setVisibility(View.GONE)
    }

    /**
     * Collects the form into a Person row and saves it in the background. Non-digits are stripped
     * from the phone field and written back first, so validate and the stored value see digits
     * only. For example, "(012) 345-6789" becomes "0123456789", 10 digits, which passes. A number
     * with a country prefix ends up longer than 10 and fails.
     */
    fun savePersonDetails() {
        phone.setText(phone.getText().toString()
                .replace("[^0-9]".toRegex(), ""))

        // validate has already marked each failing field; this toast is the only summary.
        if (!validate()) {
            Toast.makeText(this, R.string.invalid_details, Toast.LENGTH_SHORT).show()
        } else {

            val setDOB: Date
            val familyBranch: String
            val firstName: String
            val middleName: String
            val lastName: String
            val gender: String
            val relationToFamilyHead: String
            val maritalStatus: String
            val bloodGroup: String
            val parentsAddress: String
            val education: String
            val occupation: String
            val currentAddress: String
            val permanentAddress: String
            val phone: String

            // Shown before the async save and dismissed in its callback on both outcomes. Passing
            // true lets the user dismiss it early.
            this@PersonEditActivity.showPD("Saving Details...", true)

            // The date comes from dobCalendar, not from parsing the date field's text.
            setDOB = dobCalendar.time
            familyBranch = this@PersonEditActivity.familyBranch.getText().toString().trim { it <= ' ' }
            firstName = this@PersonEditActivity.firstName.getText().toString().trim { it <= ' ' }
            middleName = this@PersonEditActivity.middleName.getText().toString().trim { it <= ' ' }
            lastName = this@PersonEditActivity.lastName.getText().toString().trim { it <= ' ' }
            parentsAddress = this@PersonEditActivity.parentsAddress.getText().toString().trim { it <= ' ' }
            gender = this@PersonEditActivity.genderSpinner.getSelectedItem().toString().trim { it <= ' ' }
            relationToFamilyHead = this@PersonEditActivity.relationToFamilyHeadSpinner.getSelectedItem().toString().trim { it <= ' ' }
            maritalStatus = this@PersonEditActivity.maritalStatusSpinner.getSelectedItem().toString().trim { it <= ' ' }

            bloodGroup = this@PersonEditActivity.bloodGroupSpinner.getSelectedItem().toString().trim { it <= ' ' }
            education = this@PersonEditActivity.education.getText().toString().trim { it <= ' ' }
            occupation = this@PersonEditActivity.occupation.getText().toString().trim { it <= ' ' }
            currentAddress = this@PersonEditActivity.currentAddress.getText().toString().trim { it <= ' ' }
            permanentAddress = this@PersonEditActivity.permanentAddress.getText().toString().trim { it <= ' ' }
            phone = this@PersonEditActivity.phone.getText().toString().trim { it <= ' ' }

            // A row with no objectId is created as new. Setting the id makes the save update that
            // existing row. Only the fields put below are sent.
            val personObject = ParseObject("Person")

            if (person.objectId != null) {
                personObject.setObjectId(person.objectId)
            }


            personObject.put("familyBranch", familyBranch)

            // A null familyId is left out, so an update keeps whatever value the row already has.
            person.familyId?.let {
                personObject.put("familyId", it)
            }

            if (village != null) {
                personObject.put("village", village!!)
            }

            personObject.put("familyBranch", familyBranch)
            personObject.put("firstName", firstName)
            personObject.put("middleName", middleName)
            personObject.put("lastName", lastName)
            personObject.put("gender", gender)
            personObject.put("dateOfBirth", setDOB)
            personObject.put("relationToFamilyHead", relationToFamilyHead)
            personObject.put("maritalStatus", maritalStatus)
            // When the rule does not hold, "" is stored. The hidden field's leftover text never
            // reaches the row.
            if ((gender.toLowerCase() == "female" && maritalStatus.toLowerCase() == "married") || maritalStatus.toLowerCase() == "widow") {
                personObject.put("parentsAddress", parentsAddress)
            } else {
                personObject.put("parentsAddress", "")
            }
            personObject.put("bloodGroup", bloodGroup)
            personObject.put("education", education)
            personObject.put("occupation", occupation)
            personObject.put("currentAddress", currentAddress)
            personObject.put("permanentAddress", permanentAddress)
            // A blank phone clears the stored one with an explicit null.
            if (phone != "") {
                personObject.put("phone", phone)
            } else {
                personObject.put("phone", JSONObject.NULL)
            }

            // On success, isUpdated is set before finish so the caller receives RESULT_OK. On
            // failure the activity stays open with the form intact so the user can retry.
            personObject.saveInBackground(object : SaveCallback {
                override fun done(e: ParseException?) {
                    if (e == null) {
                        Toast.makeText(this@PersonEditActivity, R.string.details_saved_success, Toast.LENGTH_SHORT).show()
                        isUpdated = true
                        finish()
                    } else {
                        Toast.makeText(this@PersonEditActivity, "Error - can't update details" + e.message, Toast.LENGTH_SHORT).show()
                    }
                    progressDialog.dismiss()
                }
            })

        }
    }

    /**
     * Writes an explicit JSON null to "photo" on the person's row. On success it clears
     * person.photoURL and reruns onGenderOrMaritalStatusChanged, so the avatar falls back to the
     * gender drawable. The progress bar, shown by onActivityResult, is hidden on both outcomes.
     */
    private fun removePhoto() {
        val personObject = ParseObject("Person")
        personObject.setObjectId(person.objectId)
        personObject.put("photo", JSONObject.NULL)

        personObject.saveInBackground(object : SaveCallback {
            override fun done(e: ParseException?) {
                if (e == null) {
                    isUpdated = true
                    person.photoURL = null
                    onGenderOrMaritalStatusChanged()
                    progressBar.setVisibility(View.GONE)
                    Toast.makeText(this@PersonEditActivity, R.string.label_photo_removed, Toast.LENGTH_SHORT).show()
                } else {
                    Toast.makeText(this@PersonEditActivity, R.string.label_photo_removed_failed, Toast.LENGTH_SHORT).show()
                    progressBar.setVisibility(View.GONE)
                }
            }
        })
    }

    /**
     * Saves the compressed bytes as a ParseFile on the person's row, for example
     * "abc_profile_photo.jpg" for objectId "abc". On success, the row's id and the file's url are
     * written back into person. The on-screen preview was already set by onActivityResult. On
     * failure that preview stays, but person.photoURL keeps its old value.
     */
    private fun uploadPhoto(photoBytes: ByteArray) {
        val personObject = ParseObject("Person")
        personObject.setObjectId(person.objectId)

        val photoFile = ParseFile("${person.objectId}_profile_photo.jpg", photoBytes)

        personObject.put("photo", photoFile)

        personObject.saveInBackground(object : SaveCallback {
            override fun done(e: ParseException?) {
                if (e == null) {
                    isUpdated = true
                    // A new person's row is the one this save created, so the details save
                    // updates it rather than adding another.
                    person.objectId = personObject.objectId
                    person.photoURL = photoFile.url
                    Toast.makeText(this@PersonEditActivity, R.string.label_photo_updated, Toast.LENGTH_SHORT).show()
                } else {
                    Toast.makeText(this@PersonEditActivity, R.string.label_photo_upload_failed, Toast.LENGTH_SHORT).show()
                }
                progressBar.setVisibility(View.GONE)
            }
        })
    }

    /**
     * Every exit path, including back navigation, reports RESULT_OK or RESULT_CANCELED from
     * isUpdated. The result intent carries no extras.
     */
    override fun finish() {
        val resultIntent = Intent()
        setResult(if (isUpdated) Activity.RESULT_OK else Activity.RESULT_CANCELED, resultIntent)

        super.finish()
    }

    /**
     * Copies a stream into a byte array 1024 bytes at a time until read returns -1. It does not
     * close the stream, so the caller must. An empty stream yields an empty array.
     */
    @Throws(IOException::class)
    fun getBytes(inputStream: InputStream): ByteArray {
        val byteBuffer = ByteArrayOutputStream()
        val buffer = ByteArray(1024)

        var len = 0
        while (len != -1) {
            len = inputStream.read(buffer)
            if (len != -1) {
                byteBuffer.write(buffer, 0, len)
            }
        }
        return byteBuffer.toByteArray()
    }

    /**
     * Works in two stages. First, any result with data is checked for the chooser's extras:
     * "pick_image" launches an oval 1:1 crop with rotation allowed, and "remove_image" shows the
     * progress bar and calls removePhoto. Second, the crop activity's own result is handled. A
     * cancelled crop, or any other result code, does nothing.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        if (data != null) {
            if (data.hasExtra("pick_image")) {
                CropImage.activity()
                    .setGuidelines(CropImageView.Guidelines.ON_TOUCH)
                    .setCropShape(CropImageView.CropShape.OVAL)
                    .setAspectRatio(1, 1)
                    .setAllowRotation(true)
                    .start(this)
            } else if (data.hasExtra("remove_image")) {
                progressBar.setVisibility(View.VISIBLE)
                removePhoto()
            }
        }
        if (requestCode == CropImage.CROP_IMAGE_ACTIVITY_REQUEST_CODE) {
            val activityResult = CropImage.getActivityResult(data)
            if (resultCode == Activity.RESULT_OK) {
                // The cropped image is a local file; its URI feeds both the instant preview and
                // the compression task.
                val resultUri = activityResult.getUri()

                val requestBuilder = Glide.with(this)
                    .load(resultUri)
                    .apply(RequestOptions()
                        .placeholder(R.drawable.placeholder))
                    .apply(RequestOptions.circleCropTransform())
                    .transition(withCrossFade())
                requestBuilder.into(profileIcon)

                progressBar.setVisibility(View.VISIBLE)

                // onPostExecute runs on the main thread, so uploadPhoto and its view updates run
                // there, after compression finishes off the main thread.
                val task = object : ImageCompressionAsyncTask() {
                    override fun onPostExecute(imageBytes: ByteArray) {
                        uploadPhoto(imageBytes)
                    }
                }
                // Passes the file path of the cropped URI as the single parameter doInBackground
                // reads.
                task.execute(resultUri.path)

            } else if (resultCode == CropImage.CROP_IMAGE_ACTIVITY_RESULT_ERROR_CODE) {
                val error = activityResult.error
                Toast.makeText(this, "Error - can't crop image " + error?.message, Toast.LENGTH_SHORT).show()
            }
        }
        super.onActivityResult(requestCode, resultCode, data)
    }

    /**
     * Builds an indeterminate dialog and replaces the field's reference with it. `cancelable`
     * controls whether the user can dismiss it.
     */
    fun showPD(message: String, cancelable: Boolean) {
        progressDialog = ProgressDialog(this, R.style.AppTheme_Dark_Dialog)
        progressDialog.setIndeterminate(true)
        progressDialog.setCancelable(cancelable)
        progressDialog.setMessage(message)
        progressDialog.show()
    }

    /**
     * Copies the person into the form. Null strings become "", and only non-empty values are
     * written, so an empty field keeps its layout default. Text values go through
     * AppUtils.capitalize, except education, phone and blood group. The early
     * onGenderOrMaritalStatusChanged call runs while the spinners are still at the blank entry, so
     * only a stored photo loads then. The later setSelection calls fire the listeners with the
     * real values.
     */
    @SuppressLint("SimpleDateFormat")
    fun showPersonDetails(person: Person) {
        var familyBranch = person.familyBranch
        var firstName = person.firstName
        var middleName = person.middleName
        var lastName = person.lastName
        var gender = person.gender
        var relationToFamilyHead = person.relationToFamilyHead
        val setDOB: Date? = person.dateOfBirth
        var maritalStatus = person.maritalStatus
        var bloodGroup = person.bloodGroup
        var parentsAddress = person.parentsAddress
        var education = person.education
        var occupation = person.occupation
        var currentAddress = person.currentAddress
        var permanentAddress = person.permanentAddress
        var phone = person.phone

        familyBranch = if (familyBranch == null) "" else familyBranch
        firstName = if (firstName == null) "" else firstName
        middleName = if (middleName == null) "" else middleName
        lastName = if (lastName == null) "" else lastName
        gender = if (gender == null) "" else gender
        relationToFamilyHead = if (relationToFamilyHead == null) "" else relationToFamilyHead
        maritalStatus = if (maritalStatus == null) "" else maritalStatus
        bloodGroup = if (bloodGroup == null) "" else bloodGroup
        parentsAddress = if (parentsAddress == null) "" else parentsAddress
        education = if (education == null) "" else education
        occupation = if (occupation == null) "" else occupation
        currentAddress = if (currentAddress == null) "" else currentAddress
        permanentAddress = if (permanentAddress == null) "" else permanentAddress
        phone = if (phone == null) "" else phone

        onGenderOrMaritalStatusChanged()

        if (familyBranch.length != 0) {
            this.familyBranch.setText(AppUtils.capitalize(familyBranch))
        }
        if (firstName.length != 0) {
            this.firstName.setText(AppUtils.capitalize(firstName))
        }
        if (middleName.length != 0) {
            this.middleName.setText(AppUtils.capitalize(middleName))
        }
        if (lastName.length != 0) {
            this.lastName.setText(AppUtils.capitalize(lastName))
        }
        if (gender.length != 0) {
            // indexOf returns -1 when the capitalized value is not in genderArray, and that index
            // is passed straight to setSelection.
            this.genderSpinner.setSelection(genderArray.indexOf(AppUtils.capitalize(gender)), true)
        }
        if (relationToFamilyHead.length != 0) {

            var relationToFamilyHeadCapitalized: String = AppUtils.capitalize(relationToFamilyHead)

            // Maps these four capitalized values to a capital "L" form, for example "Son-in-law"
            // to "Son-in-Law", so indexOf can find them in relationToFamilyHeadArray.
            when (relationToFamilyHeadCapitalized) {
                "Daughter-in-law" -> relationToFamilyHeadCapitalized = "Daughter-in-Law"
                "Son-in-law" -> relationToFamilyHeadCapitalized = "Son-in-Law"
                "Brother-in-law" -> relationToFamilyHeadCapitalized = "Brother-in-Law"
                "Sister-in-law" -> relationToFamilyHeadCapitalized = "Sister-in-Law"
            }
            this.relationToFamilyHeadSpinner.setSelection(relationToFamilyHeadArray.indexOf(relationToFamilyHeadCapitalized), true)
        }

        if (maritalStatus.length != 0) {
            maritalStatusSpinner.setSelection(maritalStatusArray.indexOf(AppUtils.capitalize(maritalStatus)), true)
        }
        if (bloodGroup.length != 0) {
            // Blood groups are matched in upper case, so a stored "b+" selects "B+".
            this.bloodGroupSpinner.setSelection(bloodGroupArray.indexOf(bloodGroup.uppercase()), true)
        }
        if (parentsAddress.length != 0) {
            this.parentsAddress.setText(AppUtils.capitalize(parentsAddress))
        }
        if (phone.length != 0) {
            this.phone.setText(phone)
        }
        // The date is shown, and dobCalendar replaced, only when a date exists and familyBranch is
        // non-empty. Otherwise dobCalendar stays at "now" while the field stays blank. Loaded
        // dates are zero-padded: 5 March 1990 shows as "05/03/1990".
        if (setDOB != null && familyBranch.length != 0) {
            dobCalendar = AppUtils.toCalendar(setDOB)
            dateOfBirth.setText(SimpleDateFormat("dd/MM/yyyy").format(setDOB))
        }

        // The picker opens at the loaded date of birth, or today if there is none. Date.month is
        // 0-based, which matches what DatePickerDialog expects. Date.date is the day of the month.
        dateOfBirth.setOnClickListener {
            val dob = setDOB ?: Date()

            val cYear = Integer.parseInt(SimpleDateFormat("yyyy").format(dob))
            val cMonth = dob.month
            val cDay = dob.date

            val dobDialog = DatePickerDialog(this@PersonEditActivity, R.style.DatePickerDialog, object : DatePickerDialog.OnDateSetListener {

                // monthOfYear is 0-based, hence the +1 for display. Picking 9 January 2001 writes
                // "9/1/2001", without padding, unlike the loaded "dd/MM/yyyy" form.
                override fun onDateSet(view: DatePicker?, year: Int, monthOfYear: Int, dayOfMonth: Int) {
                    dobCalendar.set(Calendar.YEAR, year)
                    dobCalendar.set(Calendar.MONTH, monthOfYear)
                    dobCalendar.set(Calendar.DAY_OF_MONTH, dayOfMonth)

                    val date = "" + dayOfMonth.toString() + "/" + (monthOfYear + 1).toString() + "/" + year.toString()
                    dateOfBirth.setText(date)
                }
            }, cYear, cMonth, cDay)

            val datePicker = dobDialog.datePicker
            // Limits the picker to today and earlier.
            datePicker.maxDate = System.currentTimeMillis()

            // DatePickerDialog is its own click listener, so these calls only swap in the app's
            // labels. The positive button still delivers onDateSet.
            dobDialog.setButton(DialogInterface.BUTTON_POSITIVE, resources.getString(R.string.ok), dobDialog)
            dobDialog.setButton(DialogInterface.BUTTON_NEGATIVE, resources.getString(R.string.cancel), dobDialog)
            dobDialog.show()
        }
        if (education.length != 0) {
            this.education.setText(education)
        }
        if (occupation.length != 0) {
            this.occupation.setText(AppUtils.capitalize(occupation))
        }
        if (currentAddress.length != 0) {
            this.currentAddress.setText(AppUtils.capitalize(currentAddress))
        }
        if (permanentAddress.length != 0) {
            this.permanentAddress.setText(AppUtils.capitalize(permanentAddress))
        }
        if (bloodGroup.length != 0) {
            bloodGroupSpinner.setSelection(bloodGroupArray.indexOf(bloodGroup.uppercase()), true)
        }
    }

    /**
     * Runs every check without stopping at the first failure. Each field gets its error set or
     * cleared, so errors from an earlier attempt disappear once fixed. Each failing field asks its
     * parent to focus it, in the order below. Returns true only if every check passed.
     */
    fun validate(): Boolean {
        var valid = true

        val familyBranch = familyBranch.text.toString().trim { it <= ' ' }
        val firstName = firstName.text.toString().trim { it <= ' ' }
        val middleName = middleName.text.toString().trim { it <= ' ' }
        val lastName = lastName.text.toString().trim { it <= ' ' }
        val parentsAddress = parentsAddress.text.toString().trim { it <= ' ' }
        val gender = genderSpinner.selectedItem.toString().trim { it <= ' ' }
        val relationToFamilyHead = relationToFamilyHeadSpinner.selectedItem.toString().trim { it <= ' ' }
        val maritalStatus = maritalStatusSpinner.selectedItem.toString().trim { it <= ' ' }
        val dateOfBirth = dateOfBirth.text.toString().trim { it <= ' ' }
        val education = education.text.toString().trim { it <= ' ' }
        val occupation = occupation.text.toString().trim { it <= ' ' }
        val currentAddress = currentAddress.text.toString().trim { it <= ' ' }
        val permanentAddress = permanentAddress.text.toString().trim { it <= ' ' }
        val phone = phone.text.toString().trim { it <= ' ' }

        // The length check covers empty too: at least 2 characters after trimming. "Al" passes and
        // "A" fails. Names, education and occupation use 2; the addresses use 3.
        if (familyBranch.isEmpty() || familyBranch.length < 2) {
            familyBranchIL.setError(getString(R.string.invalid_family_branch_error))
            familyBranchIL.getParent().requestChildFocus(familyBranchIL, familyBranchIL)
            valid = false
        } else {
            familyBranchIL.setError(null)
        }

        if (firstName.isEmpty() || firstName.length < 2) {
            firstNameIL.setError(getString(R.string.invalid_name_error))
            firstNameIL.getParent().requestChildFocus(firstNameIL, firstNameIL)
            valid = false
        } else {
            firstNameIL.setError(null)
        }

        if (middleName.isEmpty() || middleName.length < 2) {
            middleNameIL.setError(getString(R.string.invalid_name_error))
            middleNameIL.getParent().requestChildFocus(middleNameIL, middleNameIL)
            valid = false
        } else {
            middleNameIL.setError(null)
        }

        if (lastName.isEmpty() || lastName.length < 2) {
            lastNameIL.setError(getString(R.string.invalid_name_error))
            lastNameIL.getParent().requestChildFocus(lastNameIL, lastNameIL)
            valid = false
        } else {
            lastNameIL.setError(null)
        }

        // Only the text is checked; its format is not. The saved date itself comes from
        // dobCalendar.
        if (dateOfBirth.isEmpty()) {
            dateOfBirthIL.setError(getString(R.string.select_date_error))
            dateOfBirthIL.getParent().requestChildFocus(dateOfBirthIL, dateOfBirthIL)
            valid = false
        } else {
            dateOfBirthIL.setError(null)
        }

        // A blank selection means the spinner is still on index 0.
        if (gender.isEmpty()) {
            genderError.setVisibility(View.VISIBLE)
            genderSpinner.getParent().requestChildFocus(genderSpinner, genderSpinner)
            valid = false
        } else {
            genderError.setVisibility(View.GONE)
        }

        if (relationToFamilyHead.isEmpty()) {
            relationToFamilyHeadError.setVisibility(View.VISIBLE)
            relationToFamilyHeadSpinner.getParent().requestChildFocus(relationToFamilyHeadSpinner, relationToFamilyHeadSpinner)
            valid = false
        } else {
            relationToFamilyHeadError.setVisibility(View.GONE)
        }

        if (maritalStatus.isEmpty()) {
            maritalStatusError.setVisibility(View.VISIBLE)
            maritalStatusSpinner.getParent().requestChildFocus(maritalStatusSpinner, maritalStatusSpinner)
            valid = false
        } else {
            maritalStatusError.setVisibility(View.GONE)
        }

        // Checked only when the field is visible under the shared rule; otherwise its error state
        // is left untouched. The minimum is 3 characters.
        if ((gender.toLowerCase() == "female" && maritalStatus.toLowerCase() == "married") || maritalStatus.toLowerCase() == "widow") {
            if (parentsAddress.isEmpty() || parentsAddress.length < 3) {
                parentsAddressIL.setError(getString(R.string.invalid_name_error))
                parentsAddressIL.getParent().requestChildFocus(parentsAddressIL, parentsAddressIL)
                valid = false
            } else {
                parentsAddressIL.setError(null)
            }
        }

        if (education.isEmpty() || education.length < 2) {
            educationIL.setError(getString(R.string.invalid_education_error))
            educationIL.getParent().requestChildFocus(educationIL, educationIL)
            valid = false
        } else {
            educationIL.setError(null)
        }

        if (occupation.isEmpty() || occupation.length < 2) {
            occupationIL.setError(getString(R.string.invalid_occupation_error))
            occupationIL.getParent().requestChildFocus(occupationIL, occupationIL)
            valid = false
        } else {
            occupationIL.setError(null)
        }

        if (currentAddress.isEmpty() || currentAddress.length < 3) {
            currentAddressIL.setError(getString(R.string.invalid_address_error))
            currentAddressIL.getParent().requestChildFocus(currentAddressIL, currentAddressIL)
            valid = false
        } else {
            currentAddressIL.setError(null)
        }

        if (permanentAddress.isEmpty() || permanentAddress.length < 3) {
            permanentAddressIL.setError(getString(R.string.invalid_address_error))
            permanentAddressIL.getParent().requestChildFocus(permanentAddressIL, permanentAddressIL)
            valid = false
        } else {
            permanentAddressIL.setError(null)
        }

        // Phone is optional. A non-empty value must be exactly 10 characters and match
        // Patterns.PHONE. Since savePersonDetails strips non-digits first, this means 10 digits.
        if (phone != "" && (phone.length != 10 || !Patterns.PHONE.matcher(phone).matches())) {
            phoneIL.setError(getString(R.string.invalid_phone_number_error))
            phoneIL.getParent().requestChildFocus(phoneIL, phoneIL)
            valid = false
        } else {
            phoneIL.setError(null)
        }

        return valid
    }

    /**
     * Compresses the image at a file path on a background thread through ImageUtils.compressImage.
     * It returns null when no path is given. It is an inner class so the subclass built in
     * onActivityResult can call the activity's uploadPhoto.
     */
    internal abstract inner class ImageCompressionAsyncTask : AsyncTask<String, Void, ByteArray>() {

        override fun doInBackground(vararg params: String): ByteArray? {
            if (params.isNotEmpty() && params[0] != null) {
                val filePath = params[0]
                return ImageUtils.compressImage(filePath)
            }
            return null
        }

        // onPostExecute is overridden where the task is created.
    }
}
