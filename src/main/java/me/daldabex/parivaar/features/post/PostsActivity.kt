/*
 * Shows the list of posts returned by the Parse cloud function "getPosts". onCreate sets the app
 * bar and calls showPosts, which runs a shimmer placeholder while the call is in flight. When the
 * callback arrives, the shimmer is stopped and hidden whether or not the call failed. On success,
 * each returned ParseObject becomes a Post, the list is handed to a FastItemAdapter on the
 * RecyclerView, and a click opens PostWebViewActivity with that post's URL, heading and
 * description. On failure, only a long toast with the error message is shown.
 */
package me.daldabex.parivaar.features.post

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
import com.parse.FunctionCallback
import com.parse.ParseCloud
import com.parse.ParseException
import com.parse.ParseObject

import kotlinx.android.synthetic.main.activity_posts.*

import me.daldabex.parivaar.R
import me.daldabex.parivaar.app.utils.AppUtils

class PostsActivity: AppCompatActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_posts)
        intent.getStringExtra("POSTS")
        AppUtils.setAppBar(this, getString(R.string.activity_home_posts_title_string), true)
        showPosts()
    }

    private fun showPosts() {
        activity_posts_shimmer_view.visibility = View.VISIBLE
        activity_posts_shimmer_view.startShimmer()
        // Filled inside the callback and read again by the click listener, so it has to stay the
        // same list the adapter receives.
        val posts: MutableList<Post> = mutableListOf()
        // The cloud function is called with an empty parameter map, and the callback is typed to
        // receive a list of ParseObjects.
        ParseCloud.callFunctionInBackground("getPosts", HashMap<String, String>(), object : FunctionCallback<List<ParseObject>> {
            override fun done(postsList: List<ParseObject>?, e: ParseException?) {
                // The shimmer is stopped before the error check, so the placeholder also goes away
                // on failure.
                activity_posts_shimmer_view.stopShimmer()
                activity_posts_shimmer_view.visibility = View.GONE
                if (e == null) {
                    for (postObject in postsList!!) {
                        // Each Post takes its fields from fixed column keys on the ParseObject,
                        // including a startDate read as a Date.
                        val post = Post(this@PostsActivity, postObject.objectId, postObject.getString("heading"),
                                postObject.getString("description"), postObject.getString("type"), postObject.getString("author"), postObject.getString("web_url"), postObject.getDate("startDate")
                                )
                        posts.add(post)
                    }
                    val linearLayoutManager = LinearLayoutManager(this@PostsActivity)
                    // Declared fixed size because the list is set once here and never grows or
                    // shrinks afterwards.
                    activity_posts_recycler_view.setHasFixedSize(true)
                    activity_posts_recycler_view.layoutManager = linearLayoutManager
                    val fastAdapter = FastItemAdapter<Post>()
                    fastAdapter.add(posts)
                    activity_posts_recycler_view.adapter = fastAdapter
                    fastAdapter.withSelectable(true)
                    // The listener indexes posts by position rather than using item; this lines up
                    // because the adapter was given the same list in the same order.
                    fastAdapter.withOnClickListener(object : OnClickListener<Post> {
                        override fun onClick(v: View?, itemAdapter: IAdapter<Post>, item: Post, position: Int): Boolean {
                            val intent = Intent(this@PostsActivity, PostWebViewActivity::class.java)
                            intent.putExtra("WEB_URL", posts[position].webUrl)
                            intent.putExtra("HEADING", posts[position].heading)
                            intent.putExtra("DESCRIPTION", posts[position].description)
                            startActivity(intent)
                            // Returning true reports the click as handled.
                            return true
                        }
                    })
                } else {
                    Toast.makeText(this@PostsActivity.applicationContext, "Error "+e.message, Toast.LENGTH_LONG).show()
                }
            }
        })
    }
}
