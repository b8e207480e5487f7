/*
 * Robolectric tests that drive SearchActivity the way a user does, through start intents, typed
 * text with an Enter key, and the filter dialogs. Each test compares the people the screen lists
 * with the people returned by an equivalent Backend.find query. Both sides are sorted objectId
 * lists, so order does not matter, but a missing or repeated row fails the test. listAll pages
 * through results by scrolling to the last row and waiting until the progress row has gone. It
 * stops once a scroll adds no more people.
 */
package me.daldabex.parivaar.features.search

import android.content.Intent
import android.os.Looper
import android.view.KeyEvent
import android.view.View
import android.widget.EditText
import android.widget.Spinner
import androidx.recyclerview.widget.RecyclerView
import com.afollestad.materialdialogs.DialogAction
import com.afollestad.materialdialogs.MaterialDialog
import com.mikepenz.fastadapter.commons.adapters.FastItemAdapter
import java.io.ByteArrayOutputStream
import java.io.ObjectOutputStream
import java.util.Calendar
import me.daldabex.parivaar.Backend
import me.daldabex.parivaar.R
import me.daldabex.parivaar.features.browse.VillageWiseActivity
import me.daldabex.parivaar.features.home.HomeActivity
import me.daldabex.parivaar.saveLanguage
import me.daldabex.parivaar.waitUntil
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog

/**
 * Needed for the cast of the recycler adapter to FastItemAdapter<SearchPerson>, because the
 * generic type cannot be checked at runtime.
 */
@Suppress("UNCHECKED_CAST")
@RunWith(RobolectricTestRunner::class)
class SearchActivityTest {

    /**
     * Expected side of each comparison: the objectIds of every Person matching the where clause,
     * sorted to line up with listAll.
     */
    private fun ids(where: JSONObject) = Backend.find("Person", where).map { it.getString("objectId") }.sorted()

    /**
     * Builds a Parse pointer to the Village with this exact name; [0] throws if no such village
     * exists.
     */
    private fun village(name: String) = JSONObject().put("__type", "Pointer").put("className", "Village")
        .put("objectId", Backend.find("Village", JSONObject().put("name", name))[0].getString("objectId"))

    /**
     * Parse Date for now minus the given years. With years = 18 it is the instant 18 years ago, so
     * a dateOfBirth at or before it means an age of at least 18.
     */
    private fun yearsAgo(years: Int) = JSONObject().put("__type", "Date")
        .put("iso", Calendar.getInstance().apply { add(Calendar.YEAR, -years) }.toInstant().toString())

    private fun adapter(activity: SearchActivity) =
        activity.findViewById<RecyclerView>(R.id.activity_search_recycler_view).adapter as FastItemAdapter<SearchPerson>

    /** Waits for the search's first page, then scrolls to the end until no more rows come and no progress row is left. */
    private fun listAll(activity: SearchActivity): List<String> {
        val list = activity.findViewById<RecyclerView>(R.id.activity_search_recycler_view)
        val people = adapter(activity)
        // The first page has arrived once either the list or the empty view is visible.
        waitUntil { list.isShown || activity.findViewById<View>(R.id.activity_search_empty).isShown }
        do {
            val before = people.adapterItemCount
            // Scrolling to the last position, which may be the progress row, makes the activity
            // load the next page.
            list.scrollToPosition(people.itemCount - 1)
            // itemCount also counts the progress row, so equality means loading has finished and
            // no progress row is left.
            waitUntil { people.itemCount == people.adapterItemCount }
        } while (people.adapterItemCount > before)
        return people.adapterItems.map { it.objectId }.sorted()
    }

    /**
     * Intent() has no component, so setClass is needed before Robolectric can build the activity
     * from it.
     */
    private fun filtered(intent: Intent) = listAll(Robolectric.buildActivity(SearchActivity::class.java,
        intent.setClass(RuntimeEnvironment.getApplication(), SearchActivity::class.java).putExtra("IS_SEARCH_AVAILABLE", false)).setup().get())

    private fun enter(activity: SearchActivity, text: String) {
        // The text field inside the floating search bar. The Enter key below submits whatever text
        // is in it.
        val input = activity.findViewById<EditText>(com.arlib.floatingsearchview.R.id.search_bar_text)
        input.setText(text)
        input.dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER))
    }

    private fun type(activity: SearchActivity, text: String): List<String> {
        enter(activity, text)
        return listAll(activity)
    }

    private fun filterDialog(activity: SearchActivity, button: Int): MaterialDialog {
        activity.findViewById<View>(button).performClick()
        // Works because clicking the button shows the dialog synchronously, so it is the latest
        // one shown.
        return ShadowDialog.getLatestDialog() as MaterialDialog
    }

    @Test
    fun ageAndBloodGroupCardsListOnlyThatGroup() {
        // Age and blood groups come from the backend config, so the test follows whatever groups
        // the fixtures define.
        val params = Backend.request("GET", "config").getJSONObject("params")
        val age = params.getJSONArray("ageGroupList").getJSONObject(1)
        val min = age.getInt("min")
        val max = age.getInt("max")
        // Age from min to max means born between max and min years ago. For example, min 20 and
        // max 30 gives a dateOfBirth between 30 and 20 years back.
        assertEquals(ids(JSONObject().put("dateOfBirth", JSONObject().put("\$lte", yearsAgo(min)).put("\$gte", yearsAgo(max)))),
            filtered(Intent().putExtra("FILTER_BY", "Age").putExtra("MIN_AGE", min).putExtra("MAX_AGE", max)))
        val blood = params.getJSONArray("bloodGroupList").getJSONObject(0).getString("value")
        assertEquals(ids(JSONObject().put("bloodGroup", blood)), filtered(Intent().putExtra("FILTER_BY", "BloodGroup").putExtra("VALUE", blood)))
    }

    @Test
    fun nameSearchFilterClearAllAndNoMatch() {
        saveLanguage()
        val home = Robolectric.buildActivity(HomeActivity::class.java).setup().get()
        // Opens search from the home menu, then builds SearchActivity from the intent the home
        // screen started.
        shadowOf(home).clickMenuItem(R.id.home_search)
        val activity = Robolectric.buildActivity(SearchActivity::class.java, shadowOf(home).nextStartedActivity).setup().get()
        val banner = activity.findViewById<View>(R.id.activity_search_filter_edit_banner_button)
        val person = Backend.find("Person", JSONObject().put("familyId", "stp01").put("relationToFamilyHead", "wife"))[0]
        // Expected name result: a case-insensitive regex match of the first name against
        // searchHashes.
        val named = JSONObject().put("searchHashes", JSONObject().put("\$regex", person.getString("firstName")).put("\$options", "i"))
        val found = type(activity, person.getString("firstName"))
        assertTrue(person.getString("objectId") in found)
        assertEquals(ids(named), found)
        // writeObject throws NotSerializableException unless a SearchPerson row can be serialized.
        ObjectOutputStream(ByteArrayOutputStream()).writeObject(adapter(activity).getAdapterItem(0))

        val dialog = filterDialog(activity, R.id.activity_search_filter_button)
        val villages = dialog.customView!!.findViewById<Spinner>(R.id.content_search_filter_village_spinner)
        // Picks the spinner row labelled Sitapur; first throws if no row has that label.
        villages.setSelection((0 until villages.count).first { villages.getItemAtPosition(it) == "Sitapur" })
        // Runs queued main-thread work, so the selection is handled before the positive button is
        // pressed.
        shadowOf(Looper.getMainLooper()).idle()
        dialog.getActionButton(DialogAction.POSITIVE).performClick()
        // named.put changes named itself, so the expected query is the name match plus the
        // village.
        assertEquals(ids(named.put("village", village("sitapur"))), listAll(activity))
        assertTrue(banner.isShown)

        // The negative button of the edit dialog clears every filter, so the list falls back to
        // the name-only results.
        filterDialog(activity, R.id.activity_search_filter_edit_button).getActionButton(DialogAction.NEGATIVE).performClick()
        assertEquals(found, listAll(activity))
        assertFalse(banner.isShown)

        // A text that matches nobody must give an empty list and show the empty view.
        assertEquals(emptyList<String>(), type(activity, "zzqxnobody"))
        assertTrue(activity.findViewById<View>(R.id.activity_search_empty).isShown)
    }

    @Test
    fun aSecondSearchPagesThroughEachPersonOnce() {
        val activity = Robolectric.buildActivity(SearchActivity::class.java).setup().get()
        // The empty-text search runs after a finished search, and sorted-list equality catches any
        // person listed twice.
        assertEquals(emptyList<String>(), type(activity, "zzqxnobody"))
        assertEquals(ids(JSONObject()), type(activity, ""))
    }

    @Test
    fun aPageOfAnEarlierSearchThatAnswersLateIsDropped() {
        val activity = Robolectric.buildActivity(SearchActivity::class.java).setup().get()
        // The second search is entered at once, so pages of the first can still come back while
        // the second runs.
        enter(activity, "")
        enter(activity, "zzqxnobody")
        waitUntil { activity.findViewById<View>(R.id.activity_search_empty).isShown }
        // Waits an extra second after the empty view appears, so a late page of the first search
        // would have time to land.
        val settled = System.currentTimeMillis() + 1000
        waitUntil { System.currentTimeMillis() > settled }
        assertEquals(0, adapter(activity).adapterItemCount)
    }

    @Test
    fun villageSearchButtonPagesToTheEndAndStops() {
        val rampur = village("rampur")
        val villageWise = Robolectric.buildActivity(VillageWiseActivity::class.java, Intent(RuntimeEnvironment.getApplication(), VillageWiseActivity::class.java)
            .putExtra("VILLAGE_OBJECT_ID", rampur.getString("objectId")).putExtra("VILLAGE_NAME", "rampur")).setup().get()
        villageWise.findViewById<View>(R.id.activity_village_wise_search).performClick()
        val activity = Robolectric.buildActivity(SearchActivity::class.java, shadowOf(villageWise).nextStartedActivity).setup().get()
        // Reaches SearchActivity through the village screen's search button rather than a
        // hand-built intent.
        val people = listAll(activity)
        // Ensures the fixture village holds more than 40 people, so the comparison covers a long,
        // paged list.
        assertTrue(people.size > 40)
        assertEquals(ids(JSONObject().put("village", rampur)), people)
    }
}
