/*
 * Shows the signed-in user's own Person record and the other Person records that share its
 * familyId, and bridges a Firebase phone login into a Parse user. onCreate checks connectivity and
 * the current Parse user, binds the views and calls showUserProfile. showUserProfile loads the
 * user's Person by phone, fills the profile card, stores the record in person and then calls
 * showFamilyMembers, which builds a two-column grid. Login runs from gotoLoginScreen through
 * onActivityResult to parseRegister, which picks parseLogin or parseSignup; parseLogin can fall
 * back to setLegacyUserPassword and then retry. Every async step shares the single progressDialog
 * that showPD creates.
 */
package me.daldabex.parivaar.features.myfamily

import android.app.Activity
import android.app.ProgressDialog
import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import android.widget.Toast

import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.AppCompatButton
import androidx.cardview.widget.CardView
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout

import com.bumptech.glide.Glide
import com.bumptech.glide.load.resource.drawable.DrawableTransitionOptions
import com.bumptech.glide.request.RequestOptions
import com.google.android.material.floatingactionbutton.FloatingActionButton
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.auth.FirebaseUser
import com.mikepenz.fastadapter.commons.adapters.FastItemAdapter
import com.parse.CountCallback
import com.parse.FunctionCallback
import com.parse.LogInCallback
import com.parse.LogOutCallback
import com.parse.ParseCloud
import com.parse.ParseConfig
import com.parse.ParseException
import com.parse.ParseObject
import com.parse.ParseQuery
import com.parse.ParseUser
import com.parse.SignUpCallback

import me.daldabex.parivaar.R
import me.daldabex.parivaar.app.utils.AppUtils
import me.daldabex.parivaar.app.utils.Connectivity
import me.daldabex.parivaar.app.utils.ParseUtils
import me.daldabex.parivaar.features.person.Person
import me.daldabex.parivaar.features.person.edit.PersonEditActivity
import me.daldabex.parivaar.features.person.view.PersonViewActivity

class MyFamilyActivity : AppCompatActivity() {
    private var familyMembersRecyclerView: RecyclerView? = null
    private var addFab: FloatingActionButton? = null
    private var swipeRefreshLayout: SwipeRefreshLayout? = null
    private var profileIcon: ImageView? = null
    private var userName: TextView? = null
    private var userOccupation: TextView? = null
    private var userAge: TextView? = null
    /**
     * The user's own Person record, set only after showUserProfile loads it. The add button stays
     * hidden until then, so addFamilyMember can dereference this with !!.
     */
    private var person: ParseObject? = null
    private var logoutButton: AppCompatButton? = null
    /**
     * Holds the dialog that showPD created most recently. A later showPD call replaces the
     * reference, so each callback dismisses whichever dialog is current.
     */
    private var progressDialog: ProgressDialog? = null

    /**
     * Cleared and refilled on each load. The grid's click handler indexes this list by adapter
     * position, so it must keep the same order as the adapter's items.
     */
    private val familyMembers: ArrayList<MyFamilyMember> = ArrayList<MyFamilyMember>()
    private var userProfileCard: CardView? = null
    /**
     * The two request codes let onActivityResult tell a return from the login screen apart from a
     * return from a person screen.
     */
    private var loginRequestCode = 99
    private var updateFamilyMemberRequestCode = 123

    /**
     * Opens a new-person editor prefilled from the current user's record: familyBranch, familyId,
     * the village objectId, lastName and both addresses. All other positional slots of Person are
     * blank strings or null, so the new member joins the same family.
     */
    private fun addFamilyMember() {
        val intent = Intent(this, PersonEditActivity::class.java)
        intent.putExtra("IS_NEW", true)
        intent.putExtra("PERSON", person!!.run {
            Person(
                    null,
                    getString("familyBranch"),
                    getString("familyId"),
                    getParseObject("village")?.objectId,
                    "",
                    "",
                    getString("lastName"),
                    "",
                    "",
                    "",
                    "",
                    "",
                    "",
                    "",
                    getString("currentAddress"),
                    getString("permanentAddress"),
                    "",
                    null,
                    null
            )
        })
        // A RESULT_OK result under this code reloads the profile and the member list in
        // onActivityResult.
        startActivityForResult(intent, updateFamilyMemberRequestCode)
    }
    private fun onContactNow() {
        // Puts the India prefix in front of the WhatsApp number read from the current ParseConfig.
        // If that key is missing, it uses the query_phone_number string resource instead.
        val phoneNumberWithCountryCode =  String.format("%s%s",getString(R.string.phone_number_prefix_india),
                ParseConfig.getCurrentConfig().getString(getString(R.string.key_contact_us_whatsapp_number)) ?: getString(R.string.query_phone_number))
        AppUtils.sendToWhatsapp(this,
                phoneNumberWithCountryCode, getString(R.string.query_from_app_string))
    }
    fun gotoLoginScreen(v: View) {
        // Starts the phone auth screen. Its result is handled under loginRequestCode whatever the
        // result code is.
        val phoneAuthActivityIntent = Intent(this, PhoneAuthActivity::class.java)
        startActivityForResult(phoneAuthActivityIntent, loginRequestCode)
    }

    private fun onLoggedIn() {
        // recreate runs onCreate again. Now that a Parse user exists, the full family layout loads
        // instead of the sign-in layout.
        recreate()
        ParseUtils.saveInstallation()
    }

    private fun onLogout() {
        showPD("Logging out...", false)
        // Firebase is signed out before the Parse logout starts, so it is signed out even when the
        // Parse call fails. The dialog is dismissed on both paths.
        FirebaseAuth.getInstance().signOut()
        ParseUser.logOutInBackground(LogOutCallback { e ->
            if (e == null) {
                recreate()
            } else {
                Toast.makeText(this@MyFamilyActivity,
                        "can't log you out. Check your network connection.",
                        Toast.LENGTH_SHORT).show()
            }
            progressDialog!!.dismiss()
        })
    }

    /**
     * The login branch ignores resultCode and checks the Firebase current user instead. The update
     * branch reloads only on RESULT_OK.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, intent: Intent?) {
        super.onActivityResult(requestCode, resultCode, intent)
        if (requestCode == loginRequestCode) {
            val firebaseUser: FirebaseUser? = FirebaseAuth.getInstance().currentUser
            if (firebaseUser != null && firebaseUser.uid != null) {
                parseRegister(firebaseUser)
            } else {
                Toast.makeText(this, "can't Login. Please try again.", Toast.LENGTH_SHORT).show()
            }
        } else if (requestCode == updateFamilyMemberRequestCode && resultCode == Activity.RESULT_OK) {
            showUserProfile()
        }
    }

    /**
     * Counts the _User rows whose username equals the last 10 characters of the Firebase phone
     * number. A count of exactly 1 leads to a login. A count of 0, or of more than 1, leads to a
     * signup. For example, +911234567890 gives the username 1234567890.
     */
    private fun parseRegister(firebaseUser: FirebaseUser) {
        showPD("Logging in...", false)
        val query = ParseQuery.getQuery<ParseObject>("_User")
        query.whereEqualTo("username", firebaseUser.phoneNumber!!.takeLast(10))
        query.countInBackground(CountCallback { count, e ->
            if (e == null) {
                if (count == 1) {
                    parseLogin(firebaseUser)
                } else {
                    parseSignup(firebaseUser)
                }
            } else {
                // The dialog is dismissed only on this failure path. On success, parseLogin or
                // parseSignup dismisses it later.
                progressDialog!!.dismiss()
                Toast.makeText(this@MyFamilyActivity, "can't Login. Check your network connection.", Toast.LENGTH_SHORT).show()
            }
        })
    }

    private fun parseSignup(firebaseUser: FirebaseUser) {
        val user = ParseUser()
        // For +911234567890, the username becomes 1234567890 and phoneCountryCode becomes +91, the
        // part before the last occurrence of the username.
        user.username = firebaseUser.phoneNumber!!.takeLast(10)
        user.put("phoneCountryCode", firebaseUser.phoneNumber.substringBeforeLast(user.username))
        // The Firebase uid acts as the Parse password, so parseLogin can later log in with the
        // same pair.
        user.setPassword(firebaseUser.uid)
        user.signUpInBackground(SignUpCallback { e ->
            if (e == null) {
                onLoggedIn()
            } else {
                // Signing out of Firebase on failure keeps Firebase and Parse in step: neither one
                // stays logged in alone.
                FirebaseAuth.getInstance().signOut()
                Toast.makeText(this, "Sorry. We are unable to log you in.", Toast.LENGTH_SHORT).show()
            }
            progressDialog!!.dismiss()
        })
    }

    private fun parseLogin(firebaseUser: FirebaseUser) {
        ParseUser.logInInBackground(firebaseUser.phoneNumber!!.takeLast(10), firebaseUser.uid, LogInCallback { user, e ->
            if (e != null) {
                // Uses the legacy upgrade path when the error code is OBJECT_NOT_FOUND or the
                // message is exactly "Invalid username/password.", meaning the account exists but
                // its password is not the uid. Any other error signs out of Firebase.
                if (e.code != ParseException.OBJECT_NOT_FOUND && e.message != "Invalid username/password.") {
                    FirebaseAuth.getInstance().signOut()
                    Toast.makeText(this, "Sorry. We are unable to log you in.", Toast.LENGTH_SHORT).show()
                } else {
                    progressDialog!!.dismiss()
                    // The callback returns here, so the dismiss at the bottom does not run on this
                    // path.
                    setLegacyUserPassword(firebaseUser)
                    // The upgrade's own dialog now stays up until its call returns.
                    return@LogInCallback
                }
            } else {
                onLoggedIn()
            }

            // Runs after a successful login and after a hard failure. It closes the dialog that
            // parseRegister opened.
            progressDialog!!.dismiss()
        })
    }

    /**
     * Calls the setUserPassword cloud function with the same username, uid password and country
     * code that a signup would use. On success it retries parseLogin, which should now find a
     * matching password.
     */
    private fun setLegacyUserPassword(firebaseUser: FirebaseUser) {
        showPD("Upgrading you to new authentication", false)
        val params = HashMap<String, String>()
        params["username"] = firebaseUser.phoneNumber!!.takeLast(10)
        params["password"] = firebaseUser.uid
        params["phoneCountryCode"] = firebaseUser.phoneNumber.substringBeforeLast(params["username"]!!)

        // The callback's String result is ignored. Only the presence of an error decides between a
        // retry and a sign-out.
        ParseCloud.callFunctionInBackground<String>("setUserPassword", params,
                FunctionCallback<String> { _, er ->
                    progressDialog!!.dismiss()
                    if (er == null) {
                        parseLogin(firebaseUser)
                    } else {
                        FirebaseAuth.getInstance().signOut()
                        Toast.makeText(this@MyFamilyActivity,
                                "Sorry. We are unable to log you in.",
                                Toast.LENGTH_SHORT).show()
                    }
                })
    }

    /**
     * Loads only the four keys the grid cells need, for every Person with the same familyId except
     * the user's own record.
     */
    private fun showFamilyMembers(familyId: String, userObjectId: String) {
        val columnsToLoad = ArrayList<String>()
        columnsToLoad.add("firstName")
        columnsToLoad.add("gender")
        columnsToLoad.add("dateOfBirth")
        columnsToLoad.add("photo")

        val query = ParseQuery.getQuery<ParseObject>("Person")
        query.whereEqualTo("familyId", familyId)
        // Excluding the user's own objectId keeps the head out of the grid, because the profile
        // card already shows that record.
        query.whereNotEqualTo("objectId", userObjectId)
        query.selectKeys(columnsToLoad)
        query.findInBackground { objects, e ->
            if (e == null) {
                familyMembers.clear()
                for (member in objects) {
                    familyMembers.add(MyFamilyMember(baseContext,
                            member.objectId,
                            AppUtils.capitalize(member.getString("firstName") ?: ""),
                            member.getString("gender") ?: "",
                            member.getDate("dateOfBirth"),
                            member.getParseFile("photo")
                    ))
                }
                // A new layout manager and a new adapter are built on every load, so a refresh
                // replaces the grid instead of adding to it.
                val layoutManager = GridLayoutManager(this, 2)

                familyMembersRecyclerView!!.setHasFixedSize(true)
                familyMembersRecyclerView!!.layoutManager = layoutManager
                val itemAdapter = FastItemAdapter<MyFamilyMember>()
                itemAdapter.add(familyMembers)
                familyMembersRecyclerView!!.adapter = itemAdapter
                itemAdapter.withSelectable(true)
                itemAdapter.withOnClickListener { view, adapter, item, position ->
                    val viewPersonIntent = Intent(this@MyFamilyActivity, PersonViewActivity::class.java)
                    // The position comes from the adapter. Because the adapter was filled from
                    // familyMembers in the same order, it indexes the matching entry.
                    viewPersonIntent.putExtra("PERSON_OBJECT_ID", familyMembers[position].objectId)
                    viewPersonIntent.putExtra("PERSON_FULL_NAME", familyMembers[position].name)
                    viewPersonIntent.putExtra("FAMILY_HEAD_NAME", "loading...")
                    viewPersonIntent.putExtra("IS_EDITABLE", true)
                    startActivityForResult(viewPersonIntent, updateFamilyMemberRequestCode)
                    // Returning true marks the click as handled.
                    true
                }
            } else {
                Toast.makeText(this@MyFamilyActivity,
                        "can't load family members",
                        Toast.LENGTH_SHORT).show()
            }

            // Runs on success and on failure. It stops the refresh spinner and shows the controls
            // that showUserProfile hid.
            swipeRefreshLayout!!.isRefreshing = false
            addFab!!.visibility = View.VISIBLE
            familyMembersRecyclerView!!.visibility = View.VISIBLE
            logoutButton!!.visibility = View.VISIBLE
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_my_family)
        AppUtils.setAppBar(this, resources.getString(R.string.my_family_label), true)

        // Each early return leaves the view fields null and skips showUserProfile, so nothing
        // below runs for an offline or logged-out user.
        if (!Connectivity.isConnected(this)) {
            AppUtils.showConnectionError(this, "My Family", true)
            return
        }

        if (ParseUser.getCurrentUser() == null) {
            // if user is not logged in
            setContentView(R.layout.content_sign_in)
            AppUtils.setAppBar(this, "My Family", true)
            return
        }

        userProfileCard = findViewById(R.id.activity_my_family_user_profile_card)
        swipeRefreshLayout = findViewById(R.id.activity_my_family_swipe_refresh_layout)
        swipeRefreshLayout!!.setColorSchemeColors(ContextCompat.getColor(this, R.color.colorAccent))
        profileIcon = findViewById(R.id.activity_my_family_user_icon)
        userName = findViewById(R.id.activity_my_family_user_name)
        userOccupation = findViewById(R.id.activity_my_family_user_occupation)
        userAge = findViewById(R.id.activity_my_family_user_age)

        addFab = findViewById(R.id.activity_person_edit_fab_save)
        familyMembersRecyclerView = findViewById(R.id.activity_my_family_members_recycler_view)
        logoutButton = findViewById(R.id.activity_my_family_logout)

        showUserProfile()

        // A pull to refresh repeats the whole chain: first the profile, then the members.
        swipeRefreshLayout!!.setOnRefreshListener { showUserProfile() }

        logoutButton!!.setOnClickListener { onLogout() }

        addFab!!.setOnClickListener { addFamilyMember() }
    }

    /**
     * Hides the card, the add button, the grid and the logout button while the load runs. The card
     * is shown again on success, and the other three are shown in showFamilyMembers.
     */
    private fun showUserProfile() {
        swipeRefreshLayout!!.isRefreshing = true
        userProfileCard!!.visibility = View.GONE
        addFab!!.visibility = View.GONE
        familyMembersRecyclerView!!.visibility = View.GONE
        logoutButton!!.visibility = View.GONE

        val columnsToLoad = ArrayList<String>()
        columnsToLoad.add("firstName")
        columnsToLoad.add("lastName")
        columnsToLoad.add("gender")
        columnsToLoad.add("occupation")
        columnsToLoad.add("dateOfBirth")
        columnsToLoad.add("village")
        columnsToLoad.add("familyBranch")
        columnsToLoad.add("familyId")
        columnsToLoad.add("currentAddress")
        columnsToLoad.add("permanentAddress")
        columnsToLoad.add("photo")

        val query = ParseQuery.getQuery<ParseObject>("Person")
        // The Parse username holds the 10-digit phone number, so this matches the Person whose
        // phone field holds the same number. Only the first match is used.
        query.whereEqualTo("phone", ParseUser.getCurrentUser().username)
        query.selectKeys(columnsToLoad)

        query.getFirstInBackground { personObject, e ->
            if (isDestroyed) return@getFirstInBackground
            if (e == null) { // no error, family head found with phone number given by user
                val gender = personObject.getString("gender")
                val userPhoto = personObject.getParseFile("photo")

                // A stored photo takes priority. Without one, the gender values male or female
                // pick a bundled icon. Any other value leaves the icon unchanged.
                if (userPhoto != null) {
                    Glide.with(this@MyFamilyActivity).load(userPhoto.url)
                            .apply(RequestOptions().placeholder(R.drawable.placeholder))
                            .apply(RequestOptions.circleCropTransform())
                            .transition(DrawableTransitionOptions.withCrossFade())
                            .into(profileIcon!!)
                } else if (gender != null && gender.isNotEmpty()) {
                    when (gender) {
                        "male" -> Glide.with(this@MyFamilyActivity).load(R.drawable.male)
                                .apply(RequestOptions.circleCropTransform())
                                .transition(DrawableTransitionOptions.withCrossFade())
                                .into(profileIcon!!)
                        "female" -> Glide.with(this@MyFamilyActivity).load(R.drawable.female)
                                .apply(RequestOptions.circleCropTransform())
                                .transition(DrawableTransitionOptions.withCrossFade())
                                .into(profileIcon!!)
                    }
                }

                // Missing name parts become empty strings. For example, firstName "ram" with no
                // lastName gives "ram " before capitalize runs.
                userName!!.text = AppUtils.capitalize(
                        (if (personObject.getString("firstName") == null) "" else personObject.getString("firstName")) + " " +
                                if (personObject.getString("lastName") == null) "" else personObject.getString("lastName"))

                userOccupation!!.text = AppUtils.capitalize(
                        if (personObject.getString("occupation") == null) "" else personObject.getString("occupation"))

                if (userAge != null) {
                    // Shows the age from AppUtils.getAgeFromDOB formatted with
                    // years_string_format. A missing dateOfBirth leaves the field blank.
                    userAge!!.text = if (personObject.getDate("dateOfBirth") != null) java.lang.String.format(getString(R.string.years_string_format), AppUtils.getAgeFromDOB(personObject.getDate("dateOfBirth")!!)) else ""
                }

                // Tapping the card opens the user's own record as editable. A RESULT_OK return
                // reloads this screen through updateFamilyMemberRequestCode.
                userProfileCard!!.setOnClickListener {
                    val viewPersonIntent = Intent(this@MyFamilyActivity, PersonViewActivity::class.java)
                    viewPersonIntent.putExtra("PERSON_OBJECT_ID", personObject.objectId)
                    viewPersonIntent.putExtra("PERSON_FULL_NAME", AppUtils.capitalize((if (personObject.getString("firstName") == null) "" else personObject.getString("firstName")) + " " +
                            if (personObject.getString("lastName") == null) "" else personObject.getString("lastName")))
                    viewPersonIntent.putExtra("FAMILY_HEAD_NAME", "loading...")
                    viewPersonIntent.putExtra("IS_EDITABLE", true)
                    startActivityForResult(viewPersonIntent, updateFamilyMemberRequestCode)
                }

                userProfileCard!!.visibility = View.VISIBLE

                // for fab click
                person = personObject

                // The !! requires every user's Person record to have a familyId. The member query
                // runs only after the head record is known.
                showFamilyMembers(personObject.getString("familyId")!!, personObject.objectId)

            } else if (e.code == ParseException.OBJECT_NOT_FOUND) {
                // OBJECT_NOT_FOUND means the user is logged in but no Person has that phone. The
                // screen swaps to a layout that offers a WhatsApp contact and a logout.
                setContentView(R.layout.content_not_present_in_database)
                findViewById<View>(R.id.content_not_present_in_database_call_now_admin)
                        .setOnClickListener{onContactNow()}
                findViewById<View>(R.id.content_not_present_in_database_logout)
                        .setOnClickListener{onLogout()}
                AppUtils.setAppBar(this@MyFamilyActivity,
                        "My Family", true)
            } else if (e.code == ParseException.INVALID_SESSION_TOKEN) {
                // An invalid session shows the server's message and then logs out, which recreates
                // the activity in its signed-out state.
                Toast.makeText(this, e.message, Toast.LENGTH_SHORT).show()
                onLogout()
            } else {
                // Any other error shows the connection error screen and a toast.
                AppUtils.showConnectionError(this,
                        "My Family", true)
                Toast.makeText(this@MyFamilyActivity, R.string.load_user_profile_error, Toast.LENGTH_SHORT).show()
            }
        }
    }

    /**
     * Each call builds a new indeterminate dialog and overwrites progressDialog. Every caller in
     * this class passes false, so the user cannot dismiss it.
     */
    private fun showPD(msg: String, cancelable: Boolean) {
        progressDialog = ProgressDialog(this, R.style.AppTheme_Dark_Dialog)
        progressDialog!!.isIndeterminate = true
        progressDialog!!.setCancelable(cancelable)
        progressDialog!!.setMessage(msg)
        progressDialog!!.show()
    }
}
