/*
 * Opens a post's web page in a WebView under an app bar titled with the heading, and drives one
 * progress bar from two sources. A background thread animates the bar's secondary progress as a
 * looping indicator, posting each value to the main thread through a Handler. Meanwhile, the
 * WebChromeClient sets the primary progress from the page load and hides the bar at 100. The
 * WEB_URL, HEADING and DESCRIPTION extras are asserted non-null.
 */
package me.daldabex.parivaar.features.post

import android.os.Bundle
import android.os.Handler
import android.view.View
import android.webkit.WebChromeClient
import android.webkit.WebView

import androidx.appcompat.app.AppCompatActivity

import kotlinx.android.synthetic.main.activity_post_web_view.*

import me.daldabex.parivaar.R
import me.daldabex.parivaar.app.utils.AppUtils

class PostWebViewActivity : AppCompatActivity() {
    private var heading:String? =""
    private var description = ""
    private var pStatus = 0
    private val channelId = "123"

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_post_web_view)
        val webUrl = intent!!.getStringExtra("WEB_URL")!!
        heading = intent!!.getStringExtra("HEADING")!!
        description = intent!!.getStringExtra("DESCRIPTION")!!

        AppUtils.setAppBar(this, heading!!, true)

        // Created in onCreate on the main thread, this Handler runs posted updates on the UI
        // thread, where the progress bar may be touched.
        val handler = Handler()
        Thread {
            // The loop ends when the activity is destroyed.
            while (pStatus < 100 && !isDestroyed) {
                pStatus++
                if (pStatus == 99) {
                    pStatus = 0
                }
                handler.post { activity_posts_web_view_progress_bar.secondaryProgress = pStatus + 15 }
                try {
                    // roughly one frame at 60 fps
                    Thread.sleep(16)
                } catch (e: InterruptedException) {
                    e.printStackTrace()
                }

            }
        }.start()

        // JavaScript is enabled so script-driven pages render, and utf-8 is the fallback encoding
        // when a page declares none.
        activity_posts_web_view_web_view.settings.javaScriptEnabled = true
        activity_posts_web_view_web_view.settings.defaultTextEncodingName = "utf-8"
        activity_posts_web_view_web_view.loadUrl(webUrl)
        activity_posts_web_view_web_view.webChromeClient = object : WebChromeClient() {
            override fun onProgressChanged(view: WebView?, newProgress: Int) {
                // The bar is hidden once loading completes, while the thread keeps posting
                // secondary progress to it until the activity is destroyed.
                if (newProgress == 100) {
                    activity_posts_web_view_progress_bar.visibility = View.GONE
                }
                activity_posts_web_view_progress_bar.progress = newProgress
                super.onProgressChanged(view, newProgress)
            }
        }
    }
}
