/*
 * Builds the home screen from the Parse config and a cloud function. onCreate checks that a
 * language is chosen and binds the layout's views. It then uses the current config, or fetches one
 * in the background first, and hands it to loadPage. loadPage fills five horizontal lists
 * (villages, age groups, educations, occupations, blood groups) from JSON arrays in the config and
 * starts an asynchronous post fetch; when offline it swaps in a connection-failure screen with a
 * retry button instead. Tapping a list item opens a search or browse screen with filter extras,
 * and tapping a post opens it in a web view. Pull to refresh and retry both reload by recreating
 * the activity.
 */
package me.daldabex.parivaar.features.home

import android.content.Intent
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast

import androidx.appcompat.widget.Toolbar
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout

import com.facebook.shimmer.ShimmerFrameLayout
import com.mikepenz.fastadapter.commons.adapters.FastItemAdapter
import com.parse.ConfigCallback
import com.parse.FunctionCallback
import com.parse.ParseCloud
import com.parse.ParseConfig
import com.parse.ParseException
import com.parse.ParseObject
import com.parse.ParseUser

import org.json.JSONException

import uk.co.samuelwall.materialtaptargetprompt.MaterialTapTargetPrompt

import me.daldabex.parivaar.R
import me.daldabex.parivaar.app.base.BaseActivity
import me.daldabex.parivaar.app.utils.AppUtils
import me.daldabex.parivaar.app.utils.Connectivity
import me.daldabex.parivaar.features.browse.VillageWiseActivity
import me.daldabex.parivaar.features.myfamily.MyFamilyActivity
import me.daldabex.parivaar.features.post.Post
import me.daldabex.parivaar.features.post.PostWebViewActivity
import me.daldabex.parivaar.features.post.PostsActivity
import me.daldabex.parivaar.features.search.SearchActivity
import me.daldabex.parivaar.features.settings.SettingsActivity

/**
 * Each show method builds its own FastItemAdapter and keeps its parsed list in a closure. A
 * click's position is therefore looked up in the same list the adapter was filled from, in the
 * same order.
 */
class HomeActivity : BaseActivity() {

    /**
     * All list fields are bound once in onCreate from activity_home and read by the show methods.
     * Calling any show method before onCreate binds them throws, which is why loadPage is only
     * reached after the bindings.
     */
    private lateinit var villageRecyclerView: RecyclerView
    private lateinit var ageGroupRecyclerView: RecyclerView
    private lateinit var educationRecyclerView: RecyclerView
    private lateinit var occupationRecyclerView: RecyclerView
    private lateinit var bloodGroupRecyclerView: RecyclerView
    private lateinit var toolbar: Toolbar
    /**
     * Its spinner is turned on during the first config fetch and turned off by showVillages or by
     * that fetch's callback. Pulling it calls recreate rather than reloading in place.
     */
    private lateinit var swipeRefreshLayout: SwipeRefreshLayout
    private lateinit var contentLayout: LinearLayout
    /**
     * Filled only by the getPosts callback in showPosts, up to the configured limit. The posts
     * adapter and its click handler both read this list by position. A recreated activity starts
     * with an empty list.
     */
    val posts = ArrayList<Post>()


    private fun gotoMyFamily() {
        val myFamilyActivityIntent = Intent(this, MyFamilyActivity::class.java)
        startActivity(myFamilyActivityIntent)
    }

    private fun gotoSearch() {
        val searchActivityIntent = Intent(this, SearchActivity::class.java)
        startActivity(searchActivityIntent)
    }

    private fun gotoSettings() {
        val  settingsActivityIntent = Intent(this@HomeActivity, SettingsActivity::class.java)
        startActivity(settingsActivityIntent)
    }

    /**
     * Needs the view fields bound by onCreate. Online, it builds every section from parseConfig;
     * offline, it replaces the layout with the failure screen.
     */
    internal fun loadPage(parseConfig: ParseConfig) {

        if(Connectivity.isConnected(this)) {

            // showPosts returns at once and fills its list later from a network callback. The five
            // config lists after it are built synchronously from the given config.
            showPosts()
            showVillages(parseConfig)
            showAgeGroups(parseConfig)
            showEducations(parseConfig)
            showOccupations(parseConfig)
            showBloodGroups(parseConfig)
        } else {
            // Replaces the whole home layout. The bound view fields stay attached to the old
            // views, and the retry button and progress bar come from this failure layout.
            setContentView(R.layout.content_connection_failure)
            findViewById<View>(R.id.button_retry).setOnClickListener(object : View.OnClickListener {
                override fun onClick(v: View) {
                    // A worker thread keeps the progress bar on screen for two seconds. Every view
                    // change is posted back with runOnUiThread because views may only be touched
                    // on the main thread.
                    val thread = Thread {
                        runOnUiThread {
                            findViewById<View>(R.id.button_retry).visibility = View.GONE
                            findViewById<View>(R.id.retry_progress_bar).visibility = View.VISIBLE
                        }

                        try {
                            // This is only a fixed delay; connectivity is not checked here, since
                            // the recreated activity checks it in loadPage.
                            Thread.sleep(2000)
                        } catch (e: InterruptedException) {
                            e.printStackTrace()
                        }

                        runOnUiThread {
                            findViewById<View>(R.id.retry_progress_bar).visibility = View.GONE
                            findViewById<View>(R.id.button_retry).visibility = View.VISIBLE
                            // Recreates the activity, as pull to refresh does, so onCreate binds
                            // the home layout's views again and the page loads into them. Still
                            // offline, the retry shows this failure screen again.
                            recreate()
                        }
                    }

                    thread.start()

                }
            })
            // Binds the toolbar found in the failure layout, as the one from activity_home is no
            // longer in the view tree.
            setAppBar()
        }

    }

    /**
     * Looks up R.id.toolbar in whatever layout is current, so each call after a setContentView
     * attaches that layout's toolbar. The logo is set only on API 21 and above.
     */
    private fun setAppBar() {
        toolbar = findViewById(R.id.toolbar)
        setSupportActionBar(toolbar)
        // supportActionBar is non-null here because setSupportActionBar has just been given a
        // toolbar.
        supportActionBar!!.setTitle(R.string.app_name)
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) supportActionBar!!.setLogo(ContextCompat.getDrawable(this, R.drawable.ic_parivaar_24))
    }

    /**
     * Turns the config's ageGroupList into AgeGroup items. A missing array gives an empty list. A
     * malformed entry ends parsing there but keeps the earlier entries: with entries A, B and C
     * where B lacks max, only A is shown.
     */
    private fun showAgeGroups(parseConfig: ParseConfig) {

        val ageGroups = ArrayList<AgeGroup>()

        val jsonArray = parseConfig.getJSONArray("ageGroupList")

        if (jsonArray != null) {
            try {

                val jsonArrayLength = jsonArray.length()

                for (i in 0 until jsonArrayLength) {
                    val jsonObject = jsonArray.getJSONObject(i)
                    val title = jsonObject.getString("title")
                    // The entry's icon string is the key of another config parameter holding a
                    // ParseFile. That key is looked up in the current cached config, not in
                    // parseConfig, and only the file's URL is kept.
                    val parseFile = ParseConfig.getCurrentConfig().getParseFile(jsonObject.getString("icon"))
                    val icon = parseFile.url
                    val min = jsonObject.getInt("min")
                    val max = jsonObject.getInt("max")
                    ageGroups.add(AgeGroup(title, icon, min, max))
                }

            } catch (e: JSONException) {
                e.printStackTrace()
            }

        }

        val layoutManager = LinearLayoutManager(this, LinearLayoutManager.HORIZONTAL, false)
        ageGroupRecyclerView.setHasFixedSize(true)
        ageGroupRecyclerView.layoutManager = layoutManager

        val fastAdapter = FastItemAdapter<AgeGroup>()
        fastAdapter.add(ageGroups)
        ageGroupRecyclerView.adapter = fastAdapter

        fastAdapter.withSelectable(true)

        // Position indexes ageGroups directly. Tapping the second tile sends that group's min and
        // max as MIN_AGE and MAX_AGE, with FILTER_BY set to Age.
        fastAdapter.withOnClickListener { v, adapter, item, position ->
            val searchIntent = Intent(this@HomeActivity, SearchActivity::class.java)
            searchIntent.putExtra("IS_SEARCH_AVAILABLE", false)
            searchIntent.putExtra("FILTER_BY", "Age")
            searchIntent.putExtra("MIN_AGE", ageGroups[position].min)
            searchIntent.putExtra("MAX_AGE", ageGroups[position].max)
            startActivity(searchIntent)
            // Returning true marks the click as handled by this listener.
            true
        }
    }

    /**
     * Same parsing and list setup as showAgeGroups, but reads bloodGroupList. Each entry's value
     * string is sent as VALUE with FILTER_BY set to BloodGroup.
     */
    private fun showBloodGroups(parseConfig: ParseConfig) {

        val bloodGroups = ArrayList<BloodGroup>()

        val jsonArray = parseConfig.getJSONArray("bloodGroupList")

        if (jsonArray != null) {
            try {

                val jsonArrayLength = jsonArray.length()

                for (i in 0 until jsonArrayLength) {
                    val jsonObject = jsonArray.getJSONObject(i)
                    val title = jsonObject.getString("title")
                    val value = jsonObject.getString("value")
                    val parseFile = ParseConfig.getCurrentConfig().getParseFile(jsonObject.getString("icon"))
                    val icon = parseFile.url

                    bloodGroups.add(BloodGroup(title, value, icon))
                }

            } catch (e: JSONException) {
                e.printStackTrace()
            }

        }

        val layoutManager = LinearLayoutManager(this, LinearLayoutManager.HORIZONTAL, false)
        bloodGroupRecyclerView.setHasFixedSize(true)
        bloodGroupRecyclerView.layoutManager = layoutManager

        val fastAdapter = FastItemAdapter<BloodGroup>()
        fastAdapter.add(bloodGroups)
        bloodGroupRecyclerView.adapter = fastAdapter

        fastAdapter.withSelectable(true)

        fastAdapter.withOnClickListener { v, adapter, item, position ->
            val searchIntent = Intent(this@HomeActivity, SearchActivity::class.java)
            searchIntent.putExtra("IS_SEARCH_AVAILABLE", false)
            searchIntent.putExtra("FILTER_BY", "BloodGroup")
            searchIntent.putExtra("VALUE", bloodGroups[position].value)
            startActivity(searchIntent)
            true
        }

    }

    /**
     * Reads educationList, whose entries have only title and value, so unlike the other config
     * lists no icon file is looked up.
     */
    private fun showEducations(parseConfig: ParseConfig) {

        val educations = ArrayList<Education>()

        val jsonArray = parseConfig.getJSONArray("educationList")

        if (jsonArray != null) {
            try {

                val jsonArrayLength = jsonArray.length()

                for (i in 0 until jsonArrayLength) {
                    val jsonObject = jsonArray.getJSONObject(i)
                    val title = jsonObject.getString("title")
                    val value = jsonObject.getString("value")

                    educations.add(Education(title, value))
                }

            } catch (e: JSONException) {
                e.printStackTrace()
            }

        }

        val layoutManager = LinearLayoutManager(this, LinearLayoutManager.HORIZONTAL, false)
        educationRecyclerView.setHasFixedSize(true)
        educationRecyclerView.layoutManager = layoutManager

        val fastAdapter = FastItemAdapter<Education>()
        fastAdapter.add(educations)
        educationRecyclerView.adapter = fastAdapter

        fastAdapter.withSelectable(true)

        fastAdapter.withOnClickListener { v, adapter, education, position ->
            val searchIntent = Intent(this@HomeActivity, SearchActivity::class.java)
            searchIntent.putExtra("IS_SEARCH_AVAILABLE", false)
            searchIntent.putExtra("FILTER_BY", "Education")
            searchIntent.putExtra("VALUE", educations[position].value)
            startActivity(searchIntent)
            true
        }
    }

    /**
     * Reads occupationList entries with title, value and an icon key resolved like the age group
     * icons. A tap sends the value as VALUE with FILTER_BY set to Occupation.
     */
    private fun showOccupations(parseConfig: ParseConfig) {

        val occupations = ArrayList<Occupation>()

        val jsonArray = parseConfig.getJSONArray("occupationList")

        if (jsonArray != null) {
            try {

                val jsonArrayLength = jsonArray.length()

                for (i in 0 until jsonArrayLength) {
                    val jsonObject = jsonArray.getJSONObject(i)
                    val title = jsonObject.getString("title")
                    val value = jsonObject.getString("value")
                    val parseFile = ParseConfig.getCurrentConfig().getParseFile(jsonObject.getString("icon"))
                    val icon = parseFile.url

                    occupations.add(Occupation(title, value, icon))
                }

            } catch (e: JSONException) {
                e.printStackTrace()
            }

        }

        val layoutManager = LinearLayoutManager(this, LinearLayoutManager.HORIZONTAL, false)
        occupationRecyclerView.setHasFixedSize(true)
        occupationRecyclerView.layoutManager = layoutManager

        val fastAdapter = FastItemAdapter<Occupation>()
        fastAdapter.add(occupations)
        occupationRecyclerView.adapter = fastAdapter

        fastAdapter.withSelectable(true)

        fastAdapter.withOnClickListener { v, adapter, occupation, position ->
            val searchIntent = Intent(this@HomeActivity, SearchActivity::class.java)
            searchIntent.putExtra("IS_SEARCH_AVAILABLE", false)
            searchIntent.putExtra("FILTER_BY", "Occupation")
            searchIntent.putExtra("VALUE", occupations[position].value)
            startActivity(searchIntent)
            true
        }
    }

    /**
     * Resets the posts area to its loading state and calls the getPosts cloud function with no
     * parameters. The callback replaces the shimmer with one outcome: an empty-posts message, a
     * list capped at app_home_posts_limit plus the all-posts button, or an error toast.
     */
    private fun showPosts() {

        // Both are hidden first so only the shimmer shows while loading; on success the callback
        // reveals exactly one of them.
        findViewById<View>(R.id.activity_home_no_posts_text_view).visibility = View.GONE
        findViewById<TextView>(R.id.activity_home_all_posts_button).visibility = View.GONE

        val shimmerView = findViewById<ShimmerFrameLayout>(R.id.activity_home_posts_shimmer_view)
        shimmerView.visibility = View.VISIBLE
        shimmerView.startShimmer()

        ParseCloud.callFunctionInBackground("getPosts",
                HashMap<String, Any>(),
                object : FunctionCallback<List<ParseObject>> {
                    override fun done(postsList: List<ParseObject>?, e: ParseException?) {

                        // The shimmer stops and hides in every outcome, errors included, before
                        // the result is examined.
                        findViewById<ShimmerFrameLayout>(R.id.activity_home_posts_shimmer_view).stopShimmer()
                        findViewById<ShimmerFrameLayout>(R.id.activity_home_posts_shimmer_view).visibility = View.GONE

                        if (e == null) {
                            // postsList is taken as non-null whenever e is null.
                            if (postsList!!.isEmpty()) {
                                findViewById<View>(R.id.activity_home_no_posts_text_view).visibility = View.VISIBLE
                            } else {

                                findViewById<TextView>(R.id.activity_home_all_posts_button).visibility = View.VISIBLE

                                val config = ParseConfig.getCurrentConfig()

                                // The limit is read from the current cached config. With 12 posts
                                // and a limit of 5, subList(0, 5) keeps the first five; with 3
                                // posts and the same limit, all three are kept.
                                val maxPostsToShow = config.getNumber("app_home_posts_limit").toInt()

                                val postsSubList: List<ParseObject>

                                if (postsList.size > maxPostsToShow) {
                                    postsSubList = postsList.subList(0, maxPostsToShow)
                                } else {
                                    postsSubList = postsList
                                }

                                for (post in postsSubList) {
                                    // Appends to the posts field, which becomes both the adapter's
                                    // source and the click handler's lookup table.
                                    posts.add(Post(this@HomeActivity,
                                            post.objectId,
                                            post.getString("heading"),
                                            post.getString("description"),
                                            post.getString("type"),
                                            post.getString("author"),
                                            post.getString("web_url"),
                                            post.getDate("startDate")))
                                }

                                val layoutManager = LinearLayoutManager(this@HomeActivity)
                                val postsRecyclerView = findViewById<RecyclerView>(R.id.activity_home_posts_recycler_view)
                                postsRecyclerView.setHasFixedSize(true)
                                postsRecyclerView.layoutManager = layoutManager

                                val fastAdapter = FastItemAdapter<Post>()
                                fastAdapter.add(posts)
                                postsRecyclerView.adapter = fastAdapter

                                fastAdapter.withSelectable(true)

                                // Opens the tapped post in PostWebViewActivity with its URL,
                                // heading and description as extras.
                                fastAdapter.withOnClickListener { v, adapter, post, position ->

                                    val postWebViewActivityIntent = Intent(this@HomeActivity, PostWebViewActivity::class.java)
                                    postWebViewActivityIntent.putExtra("WEB_URL", posts[position].webUrl)
                                    postWebViewActivityIntent.putExtra("HEADING", posts[position].heading)
                                    postWebViewActivityIntent.putExtra("DESCRIPTION", posts[position].description)
                                    startActivity(postWebViewActivityIntent)
                                    true
                                }
                            }
                        } else {
                            // Only the message is shown; neither the empty text nor the all-posts
                            // button appears on error.
                            Toast.makeText(applicationContext, "Error " + e.message, Toast.LENGTH_LONG).show()
                        }
                    }
                })
    }

    /**
     * Takes a View so it has the signature of a layout onClick handler. It ignores the view and
     * opens the full PostsActivity list.
     */
    fun openNews(view: View) {
        val postsActivityIntent = Intent(this, PostsActivity::class.java)
        startActivity(postsActivityIntent)
    }

    private fun showSignInPrompt() {

        // Posted to the main thread's queue so it runs after onCreateOptionsMenu returns, when the
        // home_account menu item's view can be found as the prompt's target.
        Handler().post {
            val signInPromptBuilder: MaterialTapTargetPrompt.Builder
            val signInPromptStateChangeListener: MaterialTapTargetPrompt.PromptStateChangeListener
            // The two branches build the same prompt, except that only API 21 and above sets the
            // account icon.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                signInPromptBuilder = MaterialTapTargetPrompt.Builder(this@HomeActivity)
                        .setPrimaryText("Sign In to view your family members")
                        .setSecondaryText("Tap this icon to Sign In")
                        .setTarget(findViewById<View>(R.id.home_account))
                        .setBackgroundColour(ContextCompat.getColor(this@HomeActivity, R.color.accent))
                        .setIconDrawableColourFilter(ContextCompat.getColor(this@HomeActivity, R.color.primary))
                        .setMaxTextWidth(R.dimen.max_prompt_width)
                        .setIcon(R.drawable.ic_account_circle_white)
                        .setClipToView(findViewById(R.id.activity_home_layout))
                signInPromptStateChangeListener = object : MaterialTapTargetPrompt.PromptStateChangeListener {
                    override fun onPromptStateChanged(prompt: MaterialTapTargetPrompt, state: Int) {
                        // Pressing the highlighted target acts like the account menu item and
                        // opens MyFamilyActivity. Other prompt states are ignored.
                        if (state == MaterialTapTargetPrompt.STATE_FOCAL_PRESSED) {
                            gotoMyFamily()
                        }
                    }
                }
            } else {
                signInPromptBuilder = MaterialTapTargetPrompt.Builder(this@HomeActivity)
                        .setPrimaryText("Sign In to view your family members")
                        .setSecondaryText("Tap this icon to Sign In")
                        .setTarget(findViewById<View>(R.id.home_account))
                        .setBackgroundColour(ContextCompat.getColor(this@HomeActivity, R.color.accent))
                        .setIconDrawableColourFilter(ContextCompat.getColor(this@HomeActivity, R.color.primary))
                        .setMaxTextWidth(R.dimen.max_prompt_width)
                        .setClipToView(findViewById(R.id.activity_home_layout))
                signInPromptStateChangeListener = object : MaterialTapTargetPrompt.PromptStateChangeListener {
                    override fun onPromptStateChanged(prompt: MaterialTapTargetPrompt, state: Int) {
                        if (state == MaterialTapTargetPrompt.STATE_FOCAL_PRESSED) {
                            gotoMyFamily()
                        }
                    }
                }
            }

            signInPromptBuilder.setPromptStateChangeListener(signInPromptStateChangeListener)
                    .show()
        }
    }

    /**
     * Reads villageList entries with objectId, name and shortCode. A tap opens VillageWiseActivity
     * with that village's objectId and name.
     */
    private fun showVillages(parseConfig: ParseConfig) {

        val villages = ArrayList<Village>()
        val villageList = parseConfig.getJSONArray("villageList")

        if (villageList != null) {
            try {

                val villageListLength = villageList.length()

                for (i in 0 until villageListLength) {
                    val village = villageList.getJSONObject(i)
                    villages.add(Village(village.getString("objectId"),
                            village.getString("name"),
                            village.getString("shortCode")))
                }

            } catch (e: JSONException) {
                e.printStackTrace()
            }

        }

        val layoutManager = LinearLayoutManager(this, LinearLayoutManager.HORIZONTAL, false)
        villageRecyclerView.setHasFixedSize(true)
        villageRecyclerView.layoutManager = layoutManager

        val fastAdapter = FastItemAdapter<Village>()
        fastAdapter.add(villages)
        villageRecyclerView.adapter = fastAdapter

        fastAdapter.withSelectable(true)

        fastAdapter.withOnClickListener { v, adapter, village, position ->
            val gotoVillageIntent = Intent(this@HomeActivity, VillageWiseActivity::class.java)
            gotoVillageIntent.putExtra("VILLAGE_OBJECT_ID", villages[position].objectId)
            gotoVillageIntent.putExtra("VILLAGE_NAME", villages[position].name)
            startActivity(gotoVillageIntent)
            true
        }

        // Ends the refresh spinner once villages are shown. This runs on loadPage's online path,
        // usually before the posts callback has returned.
        swipeRefreshLayout.isRefreshing = false

    }

    /**
     * Sends the whole task to the background instead of finishing this activity, so it stays alive
     * behind other apps.
     */
    override fun onBackPressed() {
        moveTaskToBack(true)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_home)

        // Without a chosen language the home screen is not built. SelectLanguageActivity is
        // started, this activity finishes, and nothing below runs.
        if (AppUtils.languageSelectedIsNull(this)) {
            val selectLanguageActivityIntent = Intent(this, SelectLanguageActivity::class.java)
                    .setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)
            startActivity(selectLanguageActivityIntent)
            finish()
            return
        }

        setAppBar()

        swipeRefreshLayout = findViewById(R.id.activity_home_swipe_refresh_layout)
        swipeRefreshLayout.setColorSchemeColors(ContextCompat.getColor(this, R.color.colorAccent))
        contentLayout = findViewById(R.id.activity_home_content_layout)

        villageRecyclerView = findViewById(R.id.activity_home_village_recycler_view)
        ageGroupRecyclerView = findViewById(R.id.activity_home_age_group_recycler_view)
        educationRecyclerView = findViewById(R.id.activity_home_education_recycler_view)
        occupationRecyclerView = findViewById(R.id.activity_home_occupation_recycler_view)
        bloodGroupRecyclerView = findViewById(R.id.activity_home_blood_group_recycler_view)

        // When the current config has no minVersionSupported string, the page waits for a fresh
        // config fetch. Otherwise the current config is used at once, and AppUtils.refreshConfig
        // is called further down.
        if (ParseConfig.getCurrentConfig().getString("minVersionSupported") == null) {
            if (!Connectivity.isConnected(this)) {
                // Returning here also skips the refresh listener, the user fetch and the update
                // check below.
                AppUtils.showConnectionError(this, AppUtils.capitalize(resources.getString(R.string.app_name)), false)
                return
            }
            // The content is hidden and the spinner shown only during this first fetch. The
            // callback undoes both whatever the outcome.
            contentLayout.visibility = View.GONE
            swipeRefreshLayout.isRefreshing = true
            ParseConfig.getInBackground(object : ConfigCallback {
                override fun done(config: ParseConfig?, e: ParseException?) {
                    if (e == null) {
                        loadPage(config!!)
                    } else {
                        // On failure the retry button goes through
                        // AppUtils.refreshActivityOnRetry. loadPage's offline screen recreates
                        // after a delay instead.
                        setContentView(R.layout.content_connection_failure)
                        setAppBar()
                        findViewById<View>(R.id.button_retry).setOnClickListener { AppUtils.refreshActivityOnRetry(this@HomeActivity) }
                    }
                    swipeRefreshLayout.isRefreshing = false
                    contentLayout.visibility = View.VISIBLE
                }
            })
        } else {
            loadPage(ParseConfig.getCurrentConfig())
        }

        // Pull to refresh rebuilds the activity, so every list and the post fetch run again from
        // onCreate.
        swipeRefreshLayout.setOnRefreshListener {
            recreate()
        }

        AppUtils.refreshConfig()

        if (ParseUser.getCurrentUser() != null) {
            try {
                // fetchIfNeeded is Parse's blocking call and runs here on the main thread; a
                // failure is only logged.
                ParseUser.getCurrentUser().fetchIfNeeded()
            } catch (e: ParseException) {
                e.printStackTrace()
            }

        }

        // This reads whatever config is current at this point, after the refreshConfig call above.
        if (ParseConfig.getCurrentConfig().getNumber("minVersionSupported") != null) {
            AppUtils.checkAppUpdate(this)
        }

    }

    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        // Inflate the menu; this adds items to the action bar if it is present.
        menuInflater.inflate(R.menu.home, menu)

        // The prompt shows on the app's first visit, or for a signed-out user on the first visit
        // of the day. A signed-in user still sees it on the first visit.
        if (AppUtils.isAppFirstVisit(this) || (ParseUser.getCurrentUser() == null && AppUtils.isFirstVisitOfTheDay(this))) {
            showSignInPrompt()
        }

        // Returning true lets the menu be displayed.
        return true
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        // Handle action bar item clicks here.
        val id = item.itemId

        if (id == R.id.home_account) {
            gotoMyFamily()
            return true
        } else if (id == R.id.home_search) {
            gotoSearch()
            return true
        } else if(id == R.id.home_settings) {
            gotoSettings()
            return true
        }

        // Items other than account, search and settings fall back to the default handling.
        return super.onOptionsItemSelected(item)
    }

}
