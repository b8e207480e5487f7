package me.daldabex.parivaar.features.post

import android.app.Activity
import android.view.View
import android.webkit.WebView
import androidx.appcompat.app.AppCompatActivity
import androidx.recyclerview.widget.RecyclerView
import me.daldabex.parivaar.R
import me.daldabex.parivaar.features.home.HomeActivity
import me.daldabex.parivaar.saveLanguage
import me.daldabex.parivaar.waitUntil
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class PostsTest {

    private fun home(): HomeActivity {
        saveLanguage()
        return Robolectric.buildActivity(HomeActivity::class.java).setup().get()
    }

    private fun <T : Activity> follow(from: Activity, screen: Class<T>): T {
        val intent = shadowOf(from).nextStartedActivity
        assertEquals(screen.name, intent.component!!.className)
        return Robolectric.buildActivity(screen, intent).setup().get()
    }

    private fun clickRow(activity: Activity, list: Int, position: Int) {
        val posts = activity.findViewById<RecyclerView>(list)
        waitUntil { (posts.adapter?.itemCount ?: 0) > position }
        posts.scrollToPosition(position)
        waitUntil { posts.findViewHolderForAdapterPosition(position) != null }
        posts.findViewHolderForAdapterPosition(position)!!.itemView.performClick()
    }

    private fun assertOpensPost(from: Activity, number: Int) {
        val page = follow(from, PostWebViewActivity::class.java)
        assertEquals("Community news $number", (page as AppCompatActivity).supportActionBar!!.title)
        assertEquals("http://127.0.0.1:1337/posts/$number", shadowOf(page.findViewById<WebView>(R.id.activity_posts_web_view_web_view)).lastLoadedUrl)
    }

    @Test
    fun aHomePostOpensItsPage() {
        val activity = home()
        clickRow(activity, R.id.activity_home_posts_recycler_view, 1)
        assertOpensPost(activity, 2)
    }

    @Test
    fun allPostsListsMoreThanHomeAndARowOpensItsPage() {
        val activity = home()
        val allPosts = activity.findViewById<View>(R.id.activity_home_all_posts_button)
        waitUntil { allPosts.isShown }
        allPosts.performClick()
        val posts = follow(activity, PostsActivity::class.java)
        clickRow(posts, R.id.activity_posts_recycler_view, 6)
        assertOpensPost(posts, 7)
    }
}
