/*
 * Exercises HomeActivity against the local backend under Robolectric: the language check, the six
 * home lists, pull to refresh, offline and failed-config retries, the first-visit prompt, the
 * update dialogs and the menu. A screen that reloads itself is detected when controller.get()
 * returns a new instance. Parse answers on its own threads, so the checks poll with waitUntil
 * instead of asserting at once. Config changes go through withConfig, which writes to the backend,
 * refetches ParseConfig and puts the old value back even when the test fails.
 */
package me.daldabex.parivaar.features.home

import android.app.Activity
import android.net.ConnectivityManager
import android.os.SystemClock
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import com.afollestad.materialdialogs.DialogAction
import com.afollestad.materialdialogs.MaterialDialog
import com.parse.ParseConfig
import com.parse.ParseUser
import me.daldabex.parivaar.Backend
import me.daldabex.parivaar.R
import me.daldabex.parivaar.breakSession
import me.daldabex.parivaar.features.myfamily.MyFamilyActivity
import me.daldabex.parivaar.features.person.view.signInAdmin
import me.daldabex.parivaar.features.search.SearchActivity
import me.daldabex.parivaar.features.settings.SettingsActivity
import me.daldabex.parivaar.saveLanguage
import me.daldabex.parivaar.visibleTexts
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
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowDialog
import uk.co.samuelwall.materialtaptargetprompt.MaterialTapTargetPrompt

@RunWith(RobolectricTestRunner::class)
class HomeActivityTest {

    /**
     * setup() takes the activity through create, start, resume and visible, so its views are laid
     * out and can be clicked.
     */
    private fun home(): ActivityController<HomeActivity> {
        saveLanguage()
        return Robolectric.buildActivity(HomeActivity::class.java).setup()
    }

    /**
     * Returns 0 when the view or its adapter is missing, so it can be polled before the lists
     * exist.
     */
    private fun count(activity: Activity, id: Int) = activity.findViewById<RecyclerView>(id)?.adapter?.itemCount ?: 0

    /**
     * The posts list filling up is taken as the sign that the home screen has finished loading.
     */
    private fun loaded(activity: Activity) = activity.also { waitUntil { count(it, R.id.activity_home_posts_recycler_view) > 0 } }

    /**
     * Consumes the next started Intent, so each call reads a new one; with no component set, the
     * !! fails the test.
     */
    private fun started(activity: Activity) = shadowOf(activity).nextStartedActivity.component!!.className

    /**
     * Depth-first search for the first view of the given type, starting with the view itself.
     */
    private fun <T : View> find(view: View, type: Class<T>): T? = when {
        type.isInstance(view) -> type.cast(view)
        view is ViewGroup -> (0 until view.childCount).firstNotNullOfOrNull { find(view.getChildAt(it), type) }
        else -> null
    }

    private fun withConfig(key: String, value: Any, test: () -> Unit) {
        // If the key is absent, JSONObject.get throws before anything is changed, so every key
        // used here must already exist in the config.
        val old = Backend.request("GET", "config").getJSONObject("params").get(key)
        try {
            Backend.setConfig(JSONObject().put(key, value))
            // ParseConfig.get() blocks until the fetched config has become the current one.
            ParseConfig.get()
            test()
        } finally {
            // Put back in finally, so a failing test does not leave other tests with the changed
            // value.
            Backend.setConfig(JSONObject().put(key, old))
            ParseConfig.get()
        }
    }

    @Test
    fun withoutLanguageTheLauncherOpensLanguageChoice() {
        // Built without saveLanguage, so HomeActivity starts SelectLanguageActivity and finishes
        // itself.
        val activity = Robolectric.buildActivity(HomeActivity::class.java).setup().get()
        assertEquals(SelectLanguageActivity::class.java.name, started(activity))
        assertTrue(activity.isFinishing)
    }

    @Test
    fun homeListsPostsAndConfigRowsAndPullToRefreshReloads() {
        val controller = home()
        val activity = loaded(controller.get())
        // The counts for posts, villages, age groups, education, occupations and blood groups are
        // fixed by the seeded test data.
        assertEquals(listOf(5, 2, 4, 6, 5, 5), listOf(R.id.activity_home_posts_recycler_view, R.id.activity_home_village_recycler_view,
            R.id.activity_home_age_group_recycler_view, R.id.activity_home_education_recycler_view,
            R.id.activity_home_occupation_recycler_view, R.id.activity_home_blood_group_recycler_view).map { count(activity, it) })
        // Checks that one text from five of the rows is actually drawn, not merely held by an
        // adapter.
        waitUntil { visibleTexts(activity.window.decorView).containsAll(listOf("Community News 1", "Rampur", "Children", "B.Com", "Farmer", "A+")) }
        assertFalse(activity.findViewById<View>(R.id.activity_home_no_posts_text_view).isShown)

        // setRefreshing does not notify the listener, so the test reads the private mListener and
        // calls onRefresh, as a pull would.
        val refresh = activity.findViewById<SwipeRefreshLayout>(R.id.activity_home_swipe_refresh_layout)
        (SwipeRefreshLayout::class.java.getDeclaredField("mListener").apply { isAccessible = true }
            .get(refresh) as SwipeRefreshLayout.OnRefreshListener).onRefresh()
        // Refreshing recreates the activity, which shows up as the controller holding a new
        // instance.
        waitUntil { controller.get() !== activity }
        assertEquals(5, count(loaded(controller.get()), R.id.activity_home_posts_recycler_view))
    }

    @Test
    fun offlineShowsConnectionFailureAndRetryTriesAgain() {
        val connectivity = RuntimeEnvironment.getApplication().getSystemService(ConnectivityManager::class.java)
        val network = connectivity.activeNetworkInfo
        saveLanguage()
        // Offline only once the config has come: loadPage shows the failure screen and its own retry.
        for (offlineAtStart in listOf(true, false)) {
            // On the first pass the device is offline before create as well.
            if (offlineAtStart) shadowOf(connectivity).setActiveNetworkInfo(null)
            val controller = Robolectric.buildActivity(HomeActivity::class.java).create()
            shadowOf(connectivity).setActiveNetworkInfo(null)
            val activity = controller.start().resume().visible().get()
            waitUntil { visibleTexts(activity.window.decorView).contains(activity.getString(R.string.label_connection_failure)) }

            // The network comes back before the click, so the retry can succeed.
            shadowOf(connectivity).setActiveNetworkInfo(network)
            activity.findViewById<View>(R.id.button_retry).performClick()
            // The retry's progress bar appearing shows that the button's own handler ran before
            // the page reloads.
            waitUntil { activity.findViewById<View>(R.id.retry_progress_bar).isShown }
            waitUntil { controller.get() !== activity }
            assertEquals(5, count(loaded(controller.get()), R.id.activity_home_posts_recycler_view))
        }
    }

    @Test
    fun aFailedFirstConfigFetchShowsConnectionFailureAndRetryTriesAgain() {
        withConfig("minVersionSupported", JSONObject().put("__op", "Delete")) {
            signInAdmin()
            // With a signed-in user whose session was deleted on the server, the first config
            // fetch fails.
            breakSession()
            val controller = home()
            val activity = controller.get()
            // The safe call is needed because button_retry does not exist until the failure screen
            // is inflated.
            waitUntil { activity.findViewById<View>(R.id.button_retry)?.isShown == true }
            // Once signed out, the retried fetch carries no session and can succeed.
            ParseUser.logOut()
            activity.findViewById<View>(R.id.button_retry).performClick()
            waitUntil { controller.get() !== activity }
            assertEquals(5, count(loaded(controller.get()), R.id.activity_home_posts_recycler_view))
        }
    }

    @Test
    fun firstVisitPromptsSignInAndItsFocalTapOpensMyFamily() {
        val activity = loaded(home().get())
        lateinit var prompt: View
        // The prompt view is attached to the window only after the screen has loaded, so it is
        // polled for and kept in the lateinit.
        waitUntil { find(activity.window.decorView, MaterialTapTargetPrompt.PromptView::class.java)?.also { prompt = it } != null }
        val target = activity.findViewById<View>(R.id.home_account)
        val at = IntArray(2).also { target.getLocationInWindow(it) }
        val from = IntArray(2).also { prompt.getLocationInWindow(it) }
        // Both locations are in window coordinates, so their difference places the touch at the
        // centre of home_account in the prompt's own coordinates.
        val x = at[0] - from[0] + target.width / 2f
        prompt.dispatchTouchEvent(MotionEvent.obtain(0, SystemClock.uptimeMillis(), MotionEvent.ACTION_DOWN, x, at[1] - from[1] + target.height / 2f, 0))
        assertEquals(MyFamilyActivity::class.java.name, started(activity))
    }

    @Test
    fun updateDialogsOpenTheStoreAndOnlyTheRecommendedOneCancels() {
        withConfig("minVersionSupported", 2) {
            val activity = home().get()
            val dialog = ShadowDialog.getLatestDialog() as MaterialDialog
            // Back is ignored, so the required update dialog cannot be dismissed without updating.
            dialog.onBackPressed()
            assertTrue(dialog.isShowing)
            dialog.getActionButton(DialogAction.POSITIVE).performClick()
            // The positive button opens the app's store page through a market: URI.
            assertEquals("market://details?id=me.daldabex.parivaar", shadowOf(activity).nextStartedActivity.dataString)
            assertFalse(dialog.getActionButton(DialogAction.NEGATIVE).isShown)
        }
        withConfig("minVersionRecommended", 2) {
            home()
            val dialog = ShadowDialog.getLatestDialog() as MaterialDialog
            assertTrue(dialog.getActionButton(DialogAction.NEGATIVE).isShown)
            dialog.getActionButton(DialogAction.NEGATIVE).performClick()
            assertFalse(dialog.isShowing)
        }
        // With the recommended key deleted, no dialog holds up the page and the posts still load.
        withConfig("minVersionRecommended", JSONObject().put("__op", "Delete")) {
            loaded(home().get())
        }
    }

    @Test
    fun menuOpensItsScreensAndBackMovesTheTaskToTheBackground() {
        val activity = home().get()
        mapOf(R.id.home_account to MyFamilyActivity::class.java, R.id.home_search to SearchActivity::class.java,
            R.id.home_settings to SettingsActivity::class.java).forEach { (item, screen) ->
            assertTrue(shadowOf(activity).clickMenuItem(item))
            // Each menu item starts its own screen, identified by the component of the Intent it
            // started.
            assertEquals(screen.name, started(activity))
        }
        // Back on the home screen moves the task behind others instead of finishing, so the
        // activity stays alive.
        activity.onBackPressed()
        assertTrue(shadowOf(activity).isTaskMovedToBack)
        assertFalse(activity.isFinishing)
    }
}
