/*
 * Shows one person record from the Parse "Person" class and, depending on the signed-in user and
 * an intent flag, lets the viewer edit it, add a relative or delete it. onCreate reads the object
 * id, display name and editable flag from the launching intent, binds the views, hides every row
 * and calls showPersonDetails. That method fetches the record in the background and reveals only
 * the rows whose values are present. On success, allowEdit picks the visible buttons and may call
 * showFamilyMembers, which lists others with the same familyId. A successful edit comes back
 * through onActivityResult, which reloads the record and marks the screen updated so that finish
 * reports RESULT_OK.
 */
package me.daldabex.parivaar.features.person.view

import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.view.View
import android.widget.ImageView
import android.widget.RelativeLayout
import android.widget.ScrollView
import android.widget.TextView
import android.widget.Toast

import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.AppCompatButton
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.afollestad.materialdialogs.MaterialDialog
import com.bumptech.glide.Glide
import com.bumptech.glide.load.resource.drawable.DrawableTransitionOptions
import com.bumptech.glide.request.RequestOptions
import com.facebook.shimmer.ShimmerFrameLayout
import com.google.android.material.floatingactionbutton.FloatingActionButton
import com.mikepenz.fastadapter.commons.adapters.FastItemAdapter
import com.parse.ParseObject
import com.parse.ParseQuery
import com.parse.ParseUser

import java.text.SimpleDateFormat
import java.util.Locale

import me.daldabex.parivaar.R
import me.daldabex.parivaar.app.utils.AppUtils
import me.daldabex.parivaar.app.utils.AppUtils.capitalize
import me.daldabex.parivaar.app.utils.AppUtils.getAgeFromDOB
import me.daldabex.parivaar.app.utils.AppUtils.setAppBar
import me.daldabex.parivaar.app.utils.AppUtils.showConnectionError
import me.daldabex.parivaar.app.utils.Connectivity
import me.daldabex.parivaar.features.person.Person
import me.daldabex.parivaar.features.person.edit.PersonEditActivity

/**
 * Each instance shows a single person; the view fields below are bound once in onCreate and reused
 * by every reload.
 */
class PersonViewActivity : AppCompatActivity() {

    private lateinit var familyBranch: TextView

    private lateinit var village: TextView

    private lateinit var status: TextView

    private lateinit var parentsAddress: TextView

    private lateinit var age: TextView

    private lateinit var dob: TextView

    private lateinit var education: TextView

    private lateinit var occupation: TextView

    private lateinit var currentAddress: TextView

    private lateinit var permanentAddress: TextView

    private lateinit var bloodGroup: TextView

    private lateinit var fullName: TextView

    private lateinit var phone: TextView

    /**
     * Its click listener is set only when a phone number exists; otherwise the whole phone row
     * stays hidden, so the button cannot be reached.
     */
    private lateinit var phoneButton: AppCompatButton

    private lateinit var profileIcon: ImageView

    private lateinit var editFab: FloatingActionButton

    private lateinit var addFab: FloatingActionButton

    private lateinit var deleteFab: FloatingActionButton

    private lateinit var familyRecyclerView: RecyclerView

    /**
     * Set from the loaded record on each successful load; showFamilyMembers filters on it, so it
     * holds null until the first load returns.
     */
    private var familyId: String? = null

    /**
     * Object id from the PERSON_OBJECT_ID extra; it is both the record fetched and the id left out
     * of the family list.
     */
    private var personObjectId: String? = null

    /**
     * Display name from the PERSON_FULL_NAME extra, used for the app bar title and as the caption
     * of the enlarged profile image; the image taps assert it is non-null.
     */
    private var personName: String? = null

    /**
     * Row containers whose visibility, rather than that of the text views inside them, decides
     * whether a field is shown.
     */
    private lateinit var phoneLayout: RelativeLayout
    private lateinit var ageLayout: RelativeLayout
    private lateinit var occupationLayout: RelativeLayout
    private lateinit var educationLayout: RelativeLayout
    private lateinit var currentAddressLayout: RelativeLayout
    private lateinit var permanentAddressLayout: RelativeLayout
    private lateinit var bloodGroupLayout: RelativeLayout
    private lateinit var familyLayout: RelativeLayout

    /**
     * Placeholder animation shown while the person record loads; familyShimmerView plays the same
     * role for the family list.
     */
    private lateinit var shimmerView: ShimmerFrameLayout
    private lateinit var familyShimmerView: ShimmerFrameLayout

    /**
     * Scroll view holding all the details; it stays hidden while loading so a half-filled screen
     * is never seen.
     */
    private lateinit var container: ScrollView

    /**
     * Assigned only after a successful fetch; addFamilyMember and deleteFamilyMember read it, and
     * in Kotlin reading a lateinit property before assignment throws
     * UninitializedPropertyAccessException.
     */
    private lateinit var personObject: ParseObject

    /**
     * Backing list for the family adapter; the click listener indexes into it by adapter position,
     * so it must hold the same items in the same order as the adapter.
     */
    private val familyMembers: MutableList<PersonViewFamilyMember> = mutableListOf()


    /**
     * Becomes true once an edit screen returns RESULT_OK and is never reset; finish turns it into
     * the result code sent back to the caller.
     */
    private var isUpdated: Boolean = false
    /**
     * From the IS_EDITABLE extra, defaulting to false; allowEdit consults it only when the current
     * user is not an admin.
     */
    private var isEditable: Boolean = false


    /**
     * Request code that onActivityResult matches to tell an edit result apart from other results.
     */
    companion object {
        private var RC_EDIT = 1243
    }

    /**
     * Reads the three launch extras and sets up the app bar, then either shows a connection error
     * or binds the views and starts the first load.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_person_view)
        personObjectId = intent.getStringExtra("PERSON_OBJECT_ID")
        personName = intent.getStringExtra("PERSON_FULL_NAME")
        isEditable = intent.getBooleanExtra("IS_EDITABLE", false)
        // The app bar is set before the connectivity check, so the title appears on the error
        // screen too.
        setAppBar(this, capitalize(personName), true)

        // Without a connection the method returns before any view is looked up, so the lateinit
        // view fields stay unset and no load starts.
        if (!Connectivity.isConnected(this)) {
            showConnectionError(this, capitalize(personName), true)
            return
        }

        /**
         * Initialized Progress Bar
         */

        container = findViewById(R.id.activity_person_view_container)
        shimmerView = findViewById(R.id.activity_person_view_progress_bar_shimmer_view)
        familyShimmerView =
            findViewById(R.id.activity_person_view_family_recycler_view_progress_bar_shimmer_view)
        /**
         * Initialized Views
         */

        phoneLayout = findViewById(R.id.activity_person_view_phone_layout)
        ageLayout = findViewById(R.id.activity_person_view_age_layout)
        occupationLayout = findViewById(R.id.activity_person_view_occupation_layout)
        educationLayout = findViewById(R.id.activity_person_view_education_layout)
        currentAddressLayout = findViewById(R.id.activity_person_view_current_address_layout)
        permanentAddressLayout = findViewById(R.id.activity_person_view_permanent_address_layout)
        bloodGroupLayout = findViewById(R.id.activity_person_view_blood_group_layout)
        familyLayout = findViewById(R.id.activity_person_view_family_layout)
        profileIcon = findViewById(R.id.activity_person_view_profile_image)
        familyBranch = findViewById(R.id.activity_person_view_family_branch)
        village = findViewById(R.id.activity_person_view_village)
        fullName = findViewById(R.id.activity_person_view_full_name)
        currentAddress = findViewById(R.id.activity_person_current_address_text)
        permanentAddress = findViewById(R.id.activity_person_permanent_address_text)
        status = findViewById(R.id.activity_person_view_status)
        parentsAddress = findViewById(R.id.activity_person_view_parents_address)
        phone = findViewById(R.id.activity_person_view_phone_text)
        age = findViewById(R.id.activity_person_view_age_text)
        dob = findViewById(R.id.activity_person_view_dob_text)
        education = findViewById(R.id.activity_person_education_text)
        occupation = findViewById(R.id.activity_person_occupation_text)
        bloodGroup = findViewById(R.id.activity_person_blood_group_text)
        phoneButton = findViewById(R.id.activity_person_view_phone_button)
        editFab = findViewById(R.id.activity_person_view_fab_edit)
        addFab = findViewById(R.id.activity_person_view_fab_add)
        deleteFab = findViewById(R.id.activity_person_view_fab_delete)

        familyRecyclerView = findViewById(R.id.activity_person_view_family_recycler_view)

        // Each row is made visible only when its value is present. Rows start hidden here, and
        // every load hides them again, so that empty fields stay out of view.
        hideAll()
        // Starts the asynchronous fetch; onCreate returns right after, so the screen first shows
        // only the shimmer.
        showPersonDetails()


    }

    /**
     * Routes back navigation through finish, so the result code built from isUpdated is set here
     * too.
     */
    override fun onBackPressed() {
        finish()
    }

    /**
     * Hides every detail row and all three buttons. It leaves the profile image, the container and
     * both shimmers alone, since showPersonDetails sets those itself.
     */
    fun hideAll() {
        familyBranch.visibility = View.GONE
        village.visibility = View.GONE
        fullName.visibility = View.GONE
        status.visibility = View.GONE
        parentsAddress.visibility = View.GONE
        phoneLayout.visibility = View.GONE
        ageLayout.visibility = View.GONE
        occupationLayout.visibility = View.GONE
        educationLayout.visibility = View.GONE
        currentAddressLayout.visibility = View.GONE
        permanentAddressLayout.visibility = View.GONE
        bloodGroupLayout.visibility = View.GONE
        editFab.visibility = View.GONE
        addFab.visibility = View.GONE
        deleteFab.visibility = View.GONE
    }

    /**
     * Runs for the first load and again after a successful edit. It hides the content behind the
     * shimmer and fetches the Person object with its village pointer. It then fills each row whose
     * value is non-empty, shows the content and hands a Person snapshot to allowEdit.
     */
    fun showPersonDetails() {
        // A reload hides every row again, so a field cleared since the last load is not shown.
        hideAll()
        // Hiding the container keeps values from the previous load out of sight until the new
        // answer arrives.
        container.visibility = View.GONE
        phoneLayout.visibility = View.GONE
        ageLayout.visibility = View.GONE
        editFab.visibility = View.GONE
        addFab.visibility = View.GONE
        deleteFab.visibility = View.GONE
        // The family shimmer stays off here; showFamilyMembers turns it on when allowEdit decides
        // to load relatives.
        familyShimmerView.visibility = View.GONE
        shimmerView.visibility = View.VISIBLE
        shimmerView.startShimmer()

        val query = ParseQuery<ParseObject>("Person")
        // Including the village pointer fetches its fields in the same request, so the village
        // name can be read below without a second fetch.
        query.include("village")
        query.getInBackground(personObjectId) { person, parseException ->
            // A screen left before the answer came back has nothing to show it on.
            if (isDestroyed) return@getInBackground
            if (parseException == null) {

                //add person properties into person class
                personObject = person

                val familyBranchText = person.getString("familyBranch")
                // A missing village pointer becomes an empty string, which the isNullOrEmpty check
                // below treats the same as a missing name.
                val villageText: String? =
                    if (personObject.getParseObject("village") == null) {
                        ""
                    } else {
                        person.getParseObject("village")!!.getString("name")
                    }
                // Name parts and gender fall back to empty strings, so the joined full name never
                // contains the text "null". For example, first "A", no middle and last "B" join to
                // "A  B", with two spaces, before capitalize.
                val firstName = if (person.getString("firstName") == null) {
                    ""
                } else {
                    person.getString("firstName")
                }
                val middleName = if (person.getString("middleName") == null) {
                    ""
                } else {
                    person.getString("middleName")
                }
                val lastName = if (person.getString("lastName") == null) {
                    ""
                } else {
                    person.getString("lastName")
                }
                val gender = if (person.getString("gender") == null) {
                    ""
                } else {
                    person.getString("gender")
                }
                val relation = person.getString("relationToFamilyHead")
                val dobDate = person.getDate("dateOfBirth")
                val maritalStatusText = person.getString("maritalStatus")
                val parentsAddressText = person.getString("parentsAddress")
                val educationText = person.getString("education")
                val occupationText = person.getString("occupation")
                val currentAddressText = person.getString("currentAddress")
                val permanentAddressText = person.getString("permanentAddress")
                val bloodGroupText = person.getString("bloodGroup")
                val profileImage = person.getParseFile("photo")
                // Kept in a field because showFamilyMembers, reached later through allowEdit,
                // queries relatives with it.
                familyId = person.getString("familyId")
                val phoneNumber: String? =
                    if (person.getString("phone") == null) {
                        null
                    } else {
                        person.getString("phone")
                    }



                // A stored photo takes precedence. Without one, the gender string picks a bundled
                // drawable, and any value other than "male" or "female" leaves the image view and
                // its click listener as they were.
                if (profileImage != null) {
                    // Glide shows the placeholder while the remote file loads and crops the result
                    // to a circle.
                    Glide.with(this)
                        .load(profileImage.url)
                        .apply(RequestOptions().placeholder(R.drawable.placeholder))
                        .apply(RequestOptions.circleCropTransform())
                        .transition(DrawableTransitionOptions.withCrossFade())
                        .into(profileIcon)
                    // Tapping opens the same image enlarged, passing the file URL and personName
                    // as its caption.
                    profileIcon.setOnClickListener {
                        AppUtils.showExpandableImage(
                            this,
                            Uri.parse(profileImage.url).toString(),
                            personName!!,
                            profileIcon
                        )
                    }
                } else {
                    if (gender != null && gender.isNotEmpty()) {
                        if (gender == "male") {
                            Glide.with(this)
                                .load(R.drawable.male)
                                .apply(RequestOptions.circleCropTransform())
                                .transition(DrawableTransitionOptions.withCrossFade())
                                .into(profileIcon)
                            // The android.resource URI lets showExpandableImage open a bundled
                            // drawable the same way it opens a remote URL.
                            profileIcon.setOnClickListener {
                                AppUtils.showExpandableImage(
                                    this,
                                    Uri.parse("android.resource://" + applicationContext.packageName + "/" + R.drawable.male)
                                        .toString(), personName!!,
                                    profileIcon
                                )
                            }

                        } else if (gender == "female") {
                            Glide.with(this)
                                .load(R.drawable.female)
                                .apply(RequestOptions.circleCropTransform())
                                .transition(DrawableTransitionOptions.withCrossFade())
                                .into(profileIcon)
                            profileIcon.setOnClickListener {
                                AppUtils.showExpandableImage(
                                    this,
                                    Uri.parse("android.resource://" + applicationContext.packageName + "/" + R.drawable.female)
                                        .toString(), personName!!,
                                    profileIcon
                                )
                            }
                        }
                    }
                }

                if (!familyBranchText.isNullOrEmpty()) {
                    familyBranch.text = capitalize(familyBranchText)
                    familyBranch.visibility = View.VISIBLE
                }

                if (!villageText.isNullOrEmpty()) {
                    village.text = capitalize(villageText)
                    village.visibility = View.VISIBLE
                }

                // After the fallbacks above none of the three parts is null, so on every
                // successful load this row is shown, even when all three parts were missing.
                if (firstName != null && middleName != null && lastName != null) {
                    fullName.text = capitalize("$firstName $middleName $lastName")
                    fullName.visibility = View.VISIBLE
                }

                if (!maritalStatusText.isNullOrEmpty()) {
                    // Marital status and blood group are upper-cased with the default locale; for
                    // example "married" becomes "MARRIED" and "b+" becomes "B+".
                    status.text = maritalStatusText.uppercase(Locale.getDefault())
                    status.visibility = View.VISIBLE
                }

                if (!parentsAddressText.isNullOrEmpty()) {
                    // The label is joined to the address before capitalize, so capitalize works on
                    // the combined text.
                    parentsAddress.text = capitalize("Parents Village: $parentsAddressText")
                    parentsAddress.visibility = View.VISIBLE
                }

                if (!phoneNumber.isNullOrEmpty()) {
                    // The number is shown and dialled with a "+91" prefix; ACTION_DIAL only opens
                    // the dialer with the number filled in and places no call.
                    phone.text = String.format("+91 %s", phoneNumber)
                    phoneButton.setOnClickListener {
                        startActivity(Intent(Intent.ACTION_DIAL, Uri.parse("tel:+91$phoneNumber")))
                    }
                    phoneLayout.visibility = View.VISIBLE
                }

                if (dobDate != null) {
                    age.text = "${getAgeFromDOB(dobDate)} ${getString(R.string.years)}"

                    // These formatters use the default locale and time zone, so the day and month
                    // checks below depend on the device's zone.
                    val monthFormatter = SimpleDateFormat("M")
                    val dayFormatter = SimpleDateFormat("d")
                    val yearFormatter = SimpleDateFormat("yyyy")
                    val dateFormatter = SimpleDateFormat("dd MMMM, yyyy")

                    // A 1 January date is shown as a year only, through the year_of_string_format
                    // resource. For example, 1 Jan 1980 fills the format with "1980", while 15 Aug
                    // 1980 gives "15 August, 1980". The "d" and "M" patterns are unpadded, so they
                    // are compared with "1" rather than "01".
                    if (dayFormatter.format(dobDate) == "1" && monthFormatter.format(dobDate) == "1") {
                        dob.text = String.format(
                            getString(R.string.year_of_string_format),
                            yearFormatter.format(dobDate)
                        )
                    } else {
                        dob.text = dateFormatter.format(dobDate)
                    }
                    ageLayout.visibility = View.VISIBLE
                }

                if (!educationText.isNullOrEmpty()) {
                    // Education is shown exactly as stored, unlike the neighbouring fields, which
                    // pass through capitalize.
                    education.text = educationText
                    educationLayout.visibility = View.VISIBLE
                }

                if (!occupationText.isNullOrEmpty()) {
                    occupation.text = capitalize(occupationText)
                    occupationLayout.visibility = View.VISIBLE
                }

                if (!currentAddressText.isNullOrEmpty()) {
                    currentAddress.text = capitalize(currentAddressText)
                    currentAddressLayout.visibility = View.VISIBLE
                }

                if (!permanentAddressText.isNullOrEmpty()) {
                    permanentAddress.text = capitalize(permanentAddressText)
                    permanentAddressLayout.visibility = View.VISIBLE
                }

                if (!bloodGroupText.isNullOrEmpty()) {
                    bloodGroup.text = bloodGroupText.uppercase(Locale.getDefault())
                    bloodGroupLayout.visibility = View.VISIBLE
                }

                shimmerView.visibility = View.GONE
                container.visibility = View.VISIBLE

                // The snapshot is what the edit button later sends. A missing familyId or village
                // id becomes an empty string, while gender is passed raw and may be null.
                allowEdit(
                    Person(
                        person.objectId,
                        familyBranchText,
                        if (person.getString("familyId") == null) "" else person.getString("familyId"),
                        if (person.getParseObject("village") == null) "" else person.getParseObject(
                            "village"
                        )!!.objectId,
                        firstName,
                        middleName,
                        lastName,
                        person.getString("gender"),
                        relation,
                        maritalStatusText,
                        parentsAddressText,
                        phoneNumber,
                        educationText,
                        occupationText,
                        currentAddressText,
                        permanentAddressText,
                        bloodGroupText,
                        dobDate,
                        if (profileImage != null) profileImage.url else null
                    )
                )


            } else {
                // On failure the family shimmer is hidden, the shared connection-error view takes
                // over the screen and a toast explains what happened.
                familyShimmerView.visibility = View.GONE
                showConnectionError(this, capitalize(personName), true)
                Toast.makeText(this, "can't fetch person details.", Toast.LENGTH_SHORT).show()
            }
        }

    }


    /**
     * Opens the edit screen in create mode with a pre-filled Person. It has no object id and
     * copies the family branch, familyId, village, last name and both addresses from the loaded
     * record, leaving the other fields blank or null.
     */
    fun addFamilyMember() {
        val intent = Intent(this, PersonEditActivity::class.java)
        intent.putExtra("IS_NEW", true)

        intent.putExtra(
            "PERSON",
            Person(
                null,
                personObject.getString("familyBranch"),
                personObject.getString("familyId"),
                if (personObject.getParseObject("village") == null) null else personObject.getParseObject(
                    "village"
                )?.objectId,
                "", "",
                personObject.getString("lastName"), "", "", "", "", "",
                "", "",
                personObject.getString("currentAddress"),
                personObject.getString("permanentAddress"), "", null, null
            )
        )

        // This request code is not RC_EDIT, so onActivityResult neither reloads the screen nor
        // sets isUpdated when the create screen returns.
        startActivityForResult(intent, 123)
    }

    /**
     * Deletes the loaded record on the server only after the positive button is pressed. On
     * success the screen closes through finish, reporting the result held in isUpdated; on failure
     * it stays open and shows a toast.
     */
    fun deleteFamilyMember() {
        MaterialDialog.Builder(this).title("Delete Family member")
            .content("Are you sure you want to delete this member?")
            .negativeText("Cancel")
            .positiveText("Delete")
            .onNegative { dialog, _ ->
                dialog.dismiss()
            }
            .onPositive { _, _ ->
                personObject.deleteInBackground { parseException ->
                    if (parseException == null) {
                        Toast.makeText(this, "Family Member Deleted!", Toast.LENGTH_SHORT).show()
                        finish()
                    } else {
                        Toast.makeText(
                            this,
                            "can't delete this member. Please Contact Admin.",
                            Toast.LENGTH_SHORT
                        )
                            .show()
                    }
                }
            }
            .show()
    }

    /**
     * Lists the other people who share this person's familyId, fetching only the keys a row needs.
     * Tapping a row opens this same activity for that member without the IS_EDITABLE extra, so the
     * new screen treats it as false.
     */
    fun showFamilyMembers() {
        familyShimmerView.visibility = View.VISIBLE
        familyShimmerView.startShimmer()

        val keys = ArrayList<String>()
        keys.add("lastName")
        keys.add("firstName")
        keys.add("middleName")
        keys.add("gender")
        keys.add("relationToFamilyHead")
        keys.add("dateOfBirth")
        keys.add("photo")

        val query = ParseQuery<ParseObject>("Person")
        query.whereEqualTo("familyId", familyId)
        // Excluding this person's own id keeps them out of their own family list.
        query.whereNotEqualTo("objectId", personObjectId)
        // Limits the fetched fields to what a row displays; Parse returns each object's objectId
        // regardless of the selected keys.
        query.selectKeys(keys)
        query.findInBackground { objects, parseException ->
            if (parseException == null) {
                // Drop members from an earlier load, and the adapter that shows them, before adding
                // the fresh ones
                familyMembers.clear()
                familyRecyclerView.adapter = null
                // Missing name parts become empty strings before joining, matching how
                // showPersonDetails builds the full name.
                objects.forEach {
                    familyMembers.add(
                        PersonViewFamilyMember(
                            baseContext,
                            it.objectId,
                            capitalize("${if (it.getString("firstName") == null) "" else it.getString(
                                "firstName"
                            )} ${if (it.getString("middleName") == null) "" else it.getString(
                                "middleName"
                            )} ${if (it.getString("lastName") == null) "" else it.getString("lastName")}"),
                            it.getString("gender"),
                            it.getString("relationToFamilyHead"),
                            it.getDate("dateOfBirth"),
                            it.getParseFile("photo")
                        )
                    )

                    // This setup sits inside forEach, so it runs once per member and each pass
                    // installs a new adapter. The last pass leaves one adapter holding every
                    // member. When the query returns no members it never runs, and the list stays
                    // empty.
                    val mLayoutManager = LinearLayoutManager(this)
                    familyRecyclerView.setHasFixedSize(true)
                    familyRecyclerView.layoutManager = mLayoutManager
                    // Item Adapter
                    val itemAdapter = FastItemAdapter<PersonViewFamilyMember>()

                    // Add list of items
                    itemAdapter.add(familyMembers)

                    // Setup RecyclerView
                    familyRecyclerView.adapter = itemAdapter

                    itemAdapter.withSelectable(true)

                    // Click on item
                    itemAdapter.withOnClickListener { _, _, _, position ->
                        val intent = Intent(this, PersonViewActivity::class.java)
                        // The position indexes familyMembers directly, which lines up because the
                        // adapter was filled from that list in the same order.
                        intent.putExtra(
                            "PERSON_OBJECT_ID",
                            familyMembers[position].objectId
                        )
                        intent.putExtra("PERSON_FULL_NAME", familyMembers[position].name)
                        startActivity(intent)
                        // Returning true marks the click as handled.
                        return@withOnClickListener true
                    }
                }
            } else {
                Toast.makeText(this, "can't fetch family members details.", Toast.LENGTH_SHORT)
                    .show()
            }
            // Runs after success and failure alike, so the family placeholder stops whenever the
            // query answers.
            familyShimmerView.visibility = View.GONE
        }
    }


    /**
     * Chooses controls by role. A current user whose isAdmin flag is true gets edit, add and
     * delete plus the family list. Otherwise isEditable shows only edit and hides the family
     * section, and anyone else sees only the family list. All three listeners are set in every
     * case, but hidden buttons cannot be tapped.
     */
    fun allowEdit(person: Person) {
        when {
            ParseUser.getCurrentUser() != null && ParseUser.getCurrentUser()
                .getBoolean("isAdmin") -> {
                editFab.visibility = View.VISIBLE
                addFab.visibility = View.VISIBLE
                deleteFab.visibility = View.VISIBLE
                familyLayout.visibility = View.VISIBLE
                showFamilyMembers()
            }
            isEditable -> {
                familyLayout.visibility = View.GONE
                editFab.visibility = View.VISIBLE
                addFab.visibility = View.GONE
            }
            else -> {
                editFab.visibility = View.GONE
                addFab.visibility = View.GONE
                familyLayout.visibility = View.VISIBLE
                showFamilyMembers()
            }
        }
        // Each reload calls allowEdit again and replaces this listener, so the edit screen
        // receives the snapshot from the latest load.
        editFab.setOnClickListener {
            val intent = Intent(this, PersonEditActivity::class.java)
            intent.putExtra("PERSON", person)
            startActivityForResult(intent, RC_EDIT)
        }

        addFab.setOnClickListener {
            addFamilyMember()
        }

        deleteFab.setOnClickListener {
            deleteFamilyMember()
        }

    }

    /**
     * Back presses and a successful delete both close the screen through here, so the caller
     * learns whether an edit was saved.
     */
    override fun finish() {
        val intent = Intent()
        // RESULT_OK is sent only after a successful edit; an empty intent is attached either way.
        setResult(if (isUpdated) RESULT_OK else RESULT_CANCELED, intent)
        super.finish()
    }

    /**
     * Only a successful return from the edit request reloads the screen. That reload calls
     * allowEdit again, which refetches the family members whenever that section is shown.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        if (requestCode == RC_EDIT && resultCode == RESULT_OK) {
            isUpdated = true
            showPersonDetails()
        }
    }
}
