/*
 * Shows the members of one family in a list and opens a person's detail screen when a row is
 * tapped. onCreate reads the family id and head's name from the launching intent, titles the app
 * bar, and stops at an error screen if there is no connection. Otherwise it finds the shimmer and
 * list views and calls showFamilyMembers, which queries Parse "Person" objects whose familyId
 * matches in the background. Each result becomes a FamilyMember row in a FastItemAdapter. The
 * views must be found before showFamilyMembers runs, because it dereferences them with !!.
 */
package me.daldabex.parivaar.features.family

import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.facebook.shimmer.ShimmerFrameLayout
import com.mikepenz.fastadapter.listeners.OnClickListener
import com.mikepenz.fastadapter.IAdapter
import com.mikepenz.fastadapter.commons.adapters.FastItemAdapter
import com.parse.FindCallback
import com.parse.ParseException
import com.parse.ParseObject
import com.parse.ParseQuery
import me.daldabex.parivaar.R
import me.daldabex.parivaar.app.utils.AppUtils
import me.daldabex.parivaar.app.utils.Connectivity
import me.daldabex.parivaar.features.person.view.PersonViewActivity

class FamilyActivity : AppCompatActivity() {
    /**
     * Taken from the FAMILY_ID intent extra and used as the only filter on the Person query.
     */
    private var familyId: String? = null
    /**
     * Used for the app bar title and the error screen, and forwarded unchanged to
     * PersonViewActivity.
     */
    private var familyHeadName: String? = null
    /**
     * Filled from the query results in order; the click handler indexes it by adapter position, so
     * its order has to match the adapter's.
     */
    private val familyMembers = ArrayList<FamilyMember>()
    private var familyRecyclerView: RecyclerView? = null
    /**
     * Placeholder shown while the query is pending and hidden once the callback finishes.
     */
    private var shimmerView: ShimmerFrameLayout? = null


    /**
     * Precondition: onCreate has assigned shimmerView and familyRecyclerView, otherwise the !!
     * calls throw.
     */
    private fun showFamilyMembers() {
        shimmerView!!.visibility = View.VISIBLE
        shimmerView!!.startShimmer()

        // Only these fields are fetched, so FamilyMember must not read any other Person field.
        val keys = ArrayList<String>()
        keys.add("firstName")
        keys.add("middleName")
        keys.add("lastName")
        keys.add("gender")
        keys.add("relationToFamilyHead")
        keys.add("dateOfBirth")
        keys.add("photo")

        val query = ParseQuery.getQuery<ParseObject>("Person")
        query.whereEqualTo("familyId", familyId)
        query.selectKeys(keys)
        query.findInBackground(object : FindCallback<ParseObject> {
            override fun done(people: List<ParseObject>?, e: ParseException?) {
                // With no error, people is assumed non-null via !!.
                if (e == null) {
                    for (person in people!!) {
                        // Missing name parts become empty strings but keep their separating
                        // spaces, e.g. "Ram", null, "Das" gives "Ram  Das".
                        familyMembers.add(
                            FamilyMember(
                                baseContext,
                                person.objectId,
                                "${if(person.getString("firstName") == null) "" else person.getString("firstName")} " +
                                    "${if(person.getString("middleName") == null) "" else person.getString("middleName")} " +
                                    "${if(person.getString("lastName") == null) "" else person.getString("lastName")}",
                                if(person.getString("gender") == null) "" else person.getString("gender"),
                                if(person.getString("relationToFamilyHead") == null) "" else person.getString("relationToFamilyHead")!!,
                                if(person.getDate("dateOfBirth") == null) null else person.getDate("dateOfBirth"),
                                person.getParseFile("photo")
                            )
                        )

                        familyRecyclerView!!.setHasFixedSize(true)

                        //layout manager of recycler view
                        familyRecyclerView!!.setLayoutManager(LinearLayoutManager(this@FamilyActivity))

                        val familyRecyclerAdapter = FastItemAdapter<FamilyMember>()
                        familyRecyclerAdapter.add(familyMembers)
                        familyRecyclerView!!.setAdapter(familyRecyclerAdapter)

                        familyRecyclerAdapter.withSelectable(true)
                        familyRecyclerAdapter.withOnClickListener(object : OnClickListener<FamilyMember> {
                            // Ignores item and uses position against familyMembers to find the
                            // tapped person.
                            override fun onClick(
                                v: View?,
                                adapter: IAdapter<FamilyMember?>,
                                item: FamilyMember?,
                                position: Int
                            ): Boolean {
                                val intent = Intent(this@FamilyActivity, PersonViewActivity::class.java)
                                // Passes the tapped row's objectId and full name, plus the family
                                // head's name, to the detail screen.
                                intent.putExtra("PERSON_OBJECT_ID", familyMembers[position].objectId)
                                intent.putExtra("PERSON_FULL_NAME", familyMembers[position].name)
                                intent.putExtra("FAMILY_HEAD_NAME", familyHeadName)
                                startActivity(intent)
                                return true
                            }
                        })
                    }
                } else {
                    // On any query error, shows the connection error screen and a toast; no rows
                    // are added.
                    AppUtils.showConnectionError(this@FamilyActivity, AppUtils.capitalize(familyHeadName), true)
                    Toast.makeText(this@FamilyActivity, "can't fetch details.", Toast.LENGTH_SHORT).show()
                }

                // Runs on both the success and error paths, so the placeholder never stays visible
                // after the query returns.
                shimmerView!!.visibility = View.GONE
            }
        })
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_family)

        // Either extra may be null if the launching intent did not set it.
        familyId = intent.getStringExtra("FAMILY_ID")
        familyHeadName = intent.getStringExtra("FAMILY_HEAD_NAME")
        AppUtils.setAppBar(this, AppUtils.capitalize(familyHeadName), true)

        //check for internet connection
        if (!Connectivity.isConnected(this)) {
            // Returns before the views are looked up, so showFamilyMembers is never called while
            // offline.
            AppUtils.showConnectionError(this, AppUtils.capitalize(familyHeadName), true)
            return
        }

        //UI views
        shimmerView = findViewById(R.id.content_family_progress_bar_shimmer_view)
        familyRecyclerView = findViewById(R.id.content_family_recycler_view)

        //load family members information
        showFamilyMembers()
    }
}
