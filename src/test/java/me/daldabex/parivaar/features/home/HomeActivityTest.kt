package me.daldabex.parivaar.features.home

import android.content.Context
import androidx.recyclerview.widget.RecyclerView
import me.daldabex.parivaar.R
import me.daldabex.parivaar.waitUntil
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class HomeActivityTest {

    private fun saveLanguage() = RuntimeEnvironment.getApplication().getSharedPreferences("LOCALE", Context.MODE_PRIVATE)
        .edit().putString("langCode", "en").commit()

    @Test
    fun withoutLanguageTheLauncherOpensLanguageChoice() {
        val activity = Robolectric.buildActivity(HomeActivity::class.java).setup().get()
        assertEquals(SelectLanguageActivity::class.java.name, shadowOf(activity).nextStartedActivity.component!!.className)
        assertTrue(activity.isFinishing)
    }

    @Test
    fun homeListsPostsAndConfigRows() {
        saveLanguage()
        val activity = Robolectric.buildActivity(HomeActivity::class.java).setup().get()
        val posts = activity.findViewById<RecyclerView>(R.id.activity_home_posts_recycler_view)
        waitUntil { (posts.adapter?.itemCount ?: 0) > 0 }
        assertEquals(5, posts.adapter!!.itemCount)
        assertEquals(2, activity.findViewById<RecyclerView>(R.id.activity_home_village_recycler_view).adapter!!.itemCount)
    }
}
