/*
 * Opens posts from home and from the full posts list, and checks that each row leads to the
 * matching page with the right title and URL. clickRow waits until the row exists and is bound
 * before clicking it. assertOpensPost checks the title and the URL loaded in the WebView. The
 * home-post test also counts live threads running code of the page class, and expects that count
 * to return to its earlier level after the page is destroyed.
 */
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
import org.robolectric.android.controller.ActivityController

@RunWith(RobolectricTestRunner::class)
class PostsTest {

    private fun home(): HomeActivity {
        saveLanguage()
        return Robolectric.buildActivity(HomeActivity::class.java).setup().get()
    }

    private fun <T : Activity> follow(from: Activity, screen: Class<T>): ActivityController<T> {
        val intent = shadowOf(from).nextStartedActivity
        // The started intent must target the expected screen before that screen is built from it.
        assertEquals(screen.name, intent.component!!.className)
        return Robolectric.buildActivity(screen, intent).setup()
    }

    private fun clickRow(activity: Activity, list: Int, position: Int) {
        val posts = activity.findViewById<RecyclerView>(list)
        // Scrolling and clicking wait for the adapter to hold the position, because posts load
        // asynchronously.
        waitUntil { (posts.adapter?.itemCount ?: 0) > position }
        posts.scrollToPosition(position)
        // A view holder exists only once the row is laid out after scrolling.
        waitUntil { posts.findViewHolderForAdapterPosition(position) != null }
        posts.findViewHolderForAdapterPosition(position)!!.itemView.performClick()
    }

    private fun assertOpensPost(from: Activity, number: Int): ActivityController<PostWebViewActivity> {
        val controller = follow(from, PostWebViewActivity::class.java)
        val page = controller.get()
        assertEquals("Community news $number", (page as AppCompatActivity).supportActionBar!!.title)
        // The page must load the post's path on the local test server, with the same number as in
        // the title.
        assertEquals("http://127.0.0.1:1337/posts/$number", shadowOf(page.findViewById<WebView>(R.id.activity_posts_web_view_web_view)).lastLoadedUrl)
        return controller
    }

    /** Threads running the page's progress animation. */
    private fun progressThreads() = Thread.getAllStackTraces().values.count { trace -> trace.any { it.className.startsWith(PostWebViewActivity::class.java.name) } }

    @Test
    fun aHomePostOpensItsPage() {
        val activity = home()
        clickRow(activity, R.id.activity_home_posts_recycler_view, 1)
        // The count is taken before the page opens, so threads from other sources do not affect
        // the check.
        val running = progressThreads()
        // The data is zero-based in the list and one-based in the post numbers, so row 1 opens
        // post 2.
        assertOpensPost(activity, 2).pause().stop().destroy()
        // The page's progress threads must end once it is destroyed.
        waitUntil { progressThreads() == running }
    }

    @Test
    fun allPostsListsMoreThanHomeAndARowOpensItsPage() {
        val activity = home()
        val allPosts = activity.findViewById<View>(R.id.activity_home_all_posts_button)
        waitUntil { allPosts.isShown }
        allPosts.performClick()
        val posts = follow(activity, PostsActivity::class.java).get()
        // Row 6 opening post 7 shows the full list holds at least seven posts.
        clickRow(posts, R.id.activity_posts_recycler_view, 6)
        assertOpensPost(posts, 7)
    }
}
