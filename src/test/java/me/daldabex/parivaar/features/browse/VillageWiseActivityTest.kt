/*
 * Drives the browse path against the local backend. HomeActivity's village row opens
 * VillageWiseActivity, whose paged family list opens FamilyActivity, whose member list opens
 * PersonViewActivity. Each next screen is built by Robolectric from the Intent the previous screen
 * started, so the test covers both that Intent and what the new screen loads. Expected data is
 * read straight from the backend with Backend.find, not from the app, and lists are compared
 * sorted so the order of paging does not matter.
 */
package me.daldabex.parivaar.features.browse

import android.content.Intent
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.mikepenz.fastadapter.commons.adapters.FastItemAdapter
import com.parse.ParseUser
import java.io.ByteArrayOutputStream
import java.io.ObjectOutputStream
import me.daldabex.parivaar.Backend
import me.daldabex.parivaar.R
import me.daldabex.parivaar.app.utils.AppUtils
import me.daldabex.parivaar.breakSession
import me.daldabex.parivaar.features.family.FamilyActivity
import me.daldabex.parivaar.features.family.FamilyMember
import me.daldabex.parivaar.features.home.HomeActivity
import me.daldabex.parivaar.features.person.view.PersonViewActivity
import me.daldabex.parivaar.features.person.view.signInAdmin
import me.daldabex.parivaar.saveLanguage
import me.daldabex.parivaar.visibleTexts
import me.daldabex.parivaar.waitUntil
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@Suppress("UNCHECKED_CAST")
@RunWith(RobolectricTestRunner::class)
class VillageWiseActivityTest {

    /**
     * Returns the familyIds of every family head (relationToFamilyHead "self") in the village
     * named rampur, sorted so they can be compared with the list in any order.
     */
    private fun rampurHeads(): List<String> {
        val village = Backend.find("Village", JSONObject().put("name", "rampur"))[0].getString("objectId")
        // A pointer column is matched by a pointer object, not by a bare objectId.
        val pointer = JSONObject().put("__type", "Pointer").put("className", "Village").put("objectId", village)
        return Backend.find("Person", JSONObject().put("village", pointer).put("relationToFamilyHead", "self")).map { it.getString("familyId") }.sorted()
    }

    @Test
    fun villageListsFamilyHeadsByPageAndOpensFamilyAndMember() {
        saveLanguage()
        val home = Robolectric.buildActivity(HomeActivity::class.java).setup().get()
        val villages = home.findViewById<RecyclerView>(R.id.activity_home_village_recycler_view)
        waitUntil { villages.childCount > 0 }
        (0 until villages.childCount).map { villages.getChildAt(it) }.first { "Rampur" in visibleTexts(it) }.performClick()
        // The click only records the started Intent; handing that Intent to buildActivity runs
        // VillageWiseActivity with the same extras.
        val activity = Robolectric.buildActivity(VillageWiseActivity::class.java, shadowOf(home).nextStartedActivity).setup().get()
        val list = activity.findViewById<RecyclerView>(R.id.content_village_wise_family_recycler_view)
        val families = list.adapter as FastItemAdapter<Family>
        waitUntil { list.childCount > 0 }
        // The first page holds 20 families, and the wait below expects more than that once the
        // next page arrives.
        assertEquals(20, families.itemCount)
        // Scrolling to the last row asks the list for the next page.
        list.scrollToPosition(families.itemCount - 1)
        // Waits for more than 20 families to be loaded and for the adapter to hold no rows besides
        // those families.
        waitUntil { families.adapterItemCount > 20 && families.itemCount == families.adapterItemCount }
        // Sorted equality shows that every head appears exactly once across the pages, with none
        // missing or repeated.
        assertEquals(rampurHeads(), families.adapterItems.map { it.familyId }.sorted())

        list.scrollToPosition(0)
        // Row 0 was recycled while the list sat at the bottom, so it has to be laid out again
        // before it can be clicked.
        waitUntil { list.findViewHolderForAdapterPosition(0) != null }
        list.findViewHolderForAdapterPosition(0)!!.itemView.performClick()
        val family = Robolectric.buildActivity(FamilyActivity::class.java, shadowOf(activity).nextStartedActivity).setup().get()
        val members = family.findViewById<RecyclerView>(R.id.content_family_recycler_view)
        waitUntil { members.childCount > 0 }
        val shown = (members.adapter as FastItemAdapter<FamilyMember>).adapterItems
        // The members are all Person rows that share the clicked family's familyId, compared by
        // objectId.
        assertEquals(Backend.find("Person", JSONObject().put("familyId", families.getAdapterItem(0).familyId)).map { it.getString("objectId") }.sorted(),
            shown.map { it.objectId }.sorted())
        // Throws NotSerializableException unless FamilyMember and everything it holds can be
        // Java-serialized.
        ObjectOutputStream(ByteArrayOutputStream()).writeObject(shown[0])

        members.getChildAt(0).performClick()
        val person = Robolectric.buildActivity(PersonViewActivity::class.java, shadowOf(family).nextStartedActivity).setup().get()
        val fullName = person.findViewById<TextView>(R.id.activity_person_view_full_name)
        waitUntil { fullName.text.isNotEmpty() }
        // The person screen shows the name through AppUtils.capitalize, just as the list does.
        assertEquals(AppUtils.capitalize(shown[0].name), fullName.text.toString())
    }

    @Test
    fun aFailedMemberQueryShowsTheConnectionFailure() {
        signInAdmin()
        // Deleting the session on the server leaves the app signed in with a token the server
        // rejects, so the member query fails.
        breakSession()
        try {
            // The screen is started directly with a family id and head name, without going through
            // the lists.
            val family = Robolectric.buildActivity(FamilyActivity::class.java, Intent().putExtra("FAMILY_ID", "rmp01")
                .putExtra("FAMILY_HEAD_NAME", "ram")).setup().get()
            waitUntil { visibleTexts(family.window.decorView).contains(family.getString(R.string.label_connection_failure)) }
        } finally {
            // Logging out drops the dead session so that later tests start signed out.
            ParseUser.logOut()
        }
    }
}
