/*
 * Searches Person records on a Parse backend by free text and by filters (village, gender, marital
 * status, education, occupation, blood group, age range), and shows the matches in an endlessly
 * scrolling list. onCreate chooses between an open search with a filter dialog and a preset search
 * whose single filter comes from intent extras. search() resets the list state, copies the dialog
 * controls into the filter text fields and calls loadSearchResults, which turns those fields into
 * one ParseQuery page of FETCH_AT_ONCE rows. A scroll listener asks for further pages until a
 * short page sets isEnd. personList, itemsToSkip, isStart and isEnd are shared between search, the
 * scroll listener and the query callback.
 */
package me.daldabex.parivaar.features.search

import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.ArrayAdapter
import android.widget.LinearLayout
import android.widget.TextView

import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.AppCompatSpinner
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.DefaultItemAnimator
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.afollestad.materialdialogs.MaterialDialog
import com.arlib.floatingsearchview.FloatingSearchView
import com.arlib.floatingsearchview.suggestions.model.SearchSuggestion
import com.crystal.crystalrangeseekbar.widgets.CrystalRangeSeekbar
import com.facebook.shimmer.ShimmerFrameLayout
import com.google.android.material.floatingactionbutton.FloatingActionButton
import com.mikepenz.fastadapter.listeners.OnClickListener
import com.mikepenz.fastadapter.IAdapter
import com.mikepenz.fastadapter.adapters.ItemAdapter
import com.mikepenz.fastadapter.commons.adapters.FastItemAdapter
import com.mikepenz.fastadapter_extensions.items.ProgressItem
import com.mikepenz.fastadapter_extensions.scroll.EndlessRecyclerOnScrollListener
import com.parse.FindCallback
import com.parse.ParseException
import com.parse.ParseObject
import com.parse.ParseQuery

import java.util.ArrayList
import java.util.regex.Pattern

import me.daldabex.parivaar.R
import me.daldabex.parivaar.app.utils.AppUtils
import me.daldabex.parivaar.app.utils.Connectivity
import me.daldabex.parivaar.app.utils.SearchFilter
import me.daldabex.parivaar.features.person.view.PersonViewActivity

/**
 * Hosts the search screen; all paging and filter state lives in the fields below and is reset by
 * search().
 */
class SearchActivity : AppCompatActivity() {
    private var searchView: FloatingSearchView? = null
    private var shimmerView: ShimmerFrameLayout? = null
    private var searchRecyclerView: RecyclerView? = null
    private lateinit var filterButton: FloatingActionButton
    private var filterBanner: LinearLayout? = null
    /**
     * Query text, refreshed from the search box on every search(); empty adds no text clause.
     */
    private var searchText: String = ""
    /**
     * This and the next five filter values add no query clause when empty or equal to "all" in any
     * case; in preset mode one of them comes from the intent.
     */
    private var villageText: String = ""
    private var genderText: String = ""
    private var maritalStatusText: String = ""
    private var educationalQualificationText: String = ""
    private var occupationText: String = ""
    private var bloodGroupText: String = ""
    private var filterAgeSeekBar: CrystalRangeSeekbar? = null
    private var filterAgeLeftRange: TextView? = null
    private var filterAgeRightRange: TextView? = null
    private var villageSpinner: AppCompatSpinner? = null
    private var genderSpinner: AppCompatSpinner? = null
    private var maritalStatusSpinner: AppCompatSpinner? = null
    private var educationalQualificationSpinner: AppCompatSpinner? = null
    private var occupationSpinner: AppCompatSpinner? = null
    private var bloodGroupSpinner: AppCompatSpinner? = null
    /**
     * minAge 0 and maxAge 100 are the "no limit" values, matching the seek bar's 0..100 range set
     * in prepareFilter.
     */
    private var minAge: Int = 0
    private var maxAge: Int = 100
    /**
     * Mirrors the adapter rows in the same order, so a click position indexes it directly;
     * search() replaces the instance, and the callback uses that identity to spot stale pages.
     */
    private var personList = mutableListOf<SearchPerson>()
    /**
     * Buffer for the rows of the page being loaded; cleared at the start of each load.
     */
    private val tempList = ArrayList<SearchPerson>()
    /**
     * The item adapter holds the result rows; a footer adapter is attached to it below.
     */
    private var mSearchPersonFastItemAdapter = FastItemAdapter<SearchPerson>().apply { withSelectable(true) }
    @Suppress("UNCHECKED_CAST")
    private var footerAdapter = ItemAdapter<ProgressItem>().also { mSearchPersonFastItemAdapter.addAdapter(1, it as ItemAdapter<SearchPerson>) }
    /**
     * Rows received so far in the current search, used as the query offset; after two full pages
     * it is 40.
     */
    private var itemsToSkip: Int = 0
    /**
     * True until the first page of a search arrives, when the shimmer is swapped for the list.
     */
    private var isStart = true
    /**
     * Set once a page comes back shorter than FETCH_AT_ONCE; onLoadMore then stops fetching.
     */
    internal var isEnd = false
    /**
     * False when the screen opens on a preset filter; search() then keeps the intent values and
     * does not read the dialog controls.
     */
    private var isSearchAvailable = false
    /**
     * The builder is kept so showFilter can show the dialog again; the controls bound in
     * initFilterDialog come from the view of the first build.
     */
    private var filterMaterialDialog: MaterialDialog.Builder? = null
    /**
     * Option lists for the spinners; while null the spinners and arrays stay empty, so search()
     * skips reading them and Clear All does nothing.
     */
    private var mSearchFilter: SearchFilter? = null
    private var filterBy: String = ""


    /**
     * Spinner options; index 0 serves as the default, "no filter" choice for clearAllFilter and
     * isSearchFilterApplied.
     */
    private var villageArray = arrayOf<String>()
    private var genderArray = arrayOf<String>()
    private var maritalStatusArray = arrayOf<String>()
    private var educationalQualificationArray = arrayOf<String>()
    private var occupationArray = arrayOf<String>()
    private var bloodGroupArray = arrayOf<String>()

    /**
     * Reads the mode from the intent, wires the search box and the filter dialog, then either
     * starts the preset search at once or waits for the user to search.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_search)

        // Without the extra the screen opens in the open search mode.
        isSearchAvailable = intent.getBooleanExtra("IS_SEARCH_AVAILABLE", true)
        if (!isSearchAvailable) {
            // In preset mode FILTER_BY is required and throws if absent, as does VALUE for the
            // text cases; an unknown key matches no branch and leaves every filter at its default.
            filterBy = intent.getStringExtra("FILTER_BY")!!
            when (filterBy) {
                "VillageName" -> {
                    villageText = intent.getStringExtra("VALUE")!!
                }
                "Occupation" -> {
                    occupationText = intent.getStringExtra("VALUE")!!
                }
                "Education" -> {
                    educationalQualificationText = intent.getStringExtra("VALUE")!!
                }
                "BloodGroup" -> {
                    bloodGroupText = intent.getStringExtra("VALUE")!!
                }
                "Age" -> {
                    // Missing extras fall back to 0 and 100, the no-limit values, so an Age preset
                    // without them searches all ages.
                    minAge = intent.getIntExtra("MIN_AGE", 0)
                    maxAge = intent.getIntExtra("MAX_AGE", 100)
                }
            }
        }

        searchView = findViewById<FloatingSearchView>(R.id.activity_search_search_view)

        searchView!!.setOnHomeActionClickListener {
            finish()
        }
        // Only the search action runs a query; clicks on suggestions are ignored.
        searchView!!.setOnSearchListener(object : FloatingSearchView.OnSearchListener {
            override fun onSuggestionClicked(searchSuggestion: SearchSuggestion) {
            }
            override fun onSearchAction(currentQuery: String) {
                search()
            }
        })

        // Initialize Filter Dialog

        filterMaterialDialog = MaterialDialog.Builder(this)
            .title(resources.getString(R.string.search_filter_title))
            .customView(R.layout.content_search_filter, true)
            .positiveText(resources.getString(R.string.search_filter_apply))
            .negativeText(resources.getString(R.string.search_filter_clear_all))
            .positiveColor(ContextCompat.getColor(this, R.color.colorAccent))
            .negativeColor(ContextCompat.getColor(this, R.color.colorAccentCC))
            .onPositive { dialog, which ->
                search()
            }
            .onNegative { dialog, which ->
                if (mSearchFilter != null) {
                    // Guarded because clearAllFilter reads index 0 of the option arrays, which
                    // stay empty until the options are loaded.
                    clearAllFilter()
                }
            }

        // Built once up front so the custom view exists and its controls can be bound before the
        // dialog is first shown.
        val filterDialog = filterMaterialDialog!!.build()
        initFilterDialog(filterDialog.customView)

        filterButton = findViewById(R.id.activity_search_filter_button)
        filterButton.setOnClickListener {
            // Syncs the controls with the current filter fields before showing, so the dialog
            // reflects values set by Clear All or earlier searches.
            prepareFilter()
            showFilter()
        }
        filterBanner = findViewById(R.id.activity_search_filter_edit_banner_button)
        // Hidden until search() finds a filter that differs from the defaults.
        filterBanner!!.visibility = View.GONE

        shimmerView = findViewById(R.id.activity_search_progress_bar_shimmer_view)
        searchRecyclerView = findViewById(R.id.activity_search_recycler_view)
        // Preset mode hides the start view and the filter button and runs the only search this
        // screen needs.
        if (!isSearchAvailable) {
            findViewById<View>(R.id.activity_search_start).visibility = View.GONE
            filterButton.visibility = View.GONE
            search()
        } else {
            findViewById<View>(R.id.activity_search_start).visibility = View.VISIBLE
            // Open mode waits for input with the search box focused and no shimmer.
            searchView!!.setSearchFocused(true)
            shimmerView!!.visibility = View.GONE
        }
        // Opens the dialog without prepareFilter, so the controls keep whatever they last showed.
        findViewById<View>(R.id.activity_search_filter_edit_button).setOnClickListener {
            showFilter()
        }
    }

    /**
     * Starts a new search: clears the status views, checks connectivity, captures the query and
     * filters, resets the paging state, loads the first page and rebinds the list's adapter, click
     * and scroll listeners.
     */
    fun search() {

        // Every status view is hidden first, so exactly one of them is shown again by the branch
        // that follows.
        this.findViewById<View>(R.id.activity_search_connection_failure).visibility = View.GONE
        this.findViewById<View>(R.id.activity_search_start).visibility = View.GONE
        this.findViewById<View>(R.id.activity_search_empty).visibility = View.GONE

        searchRecyclerView!!.visibility = View.GONE
        shimmerView!!.visibility = View.GONE

        // When offline, the failure view is shown and nothing is queried; the list state is left
        // untouched.
        if (!Connectivity.isConnected(this)) {
            findViewById<View>(R.id.activity_search_connection_failure).visibility = View.VISIBLE
            findViewById<View>(R.id.button_retry).setOnClickListener {
                // The retry runs on a worker thread only to wait two seconds while a progress bar
                // shows, then reruns search() on the UI thread, which checks connectivity again.
                Thread {
                    runOnUiThread {
                        findViewById<View>(R.id.button_retry).visibility = View.GONE
                        findViewById<View>(R.id.retry_progress_bar).visibility = View.VISIBLE
                    }
                    try {
                        Thread.sleep(2000)
                    } catch (e: InterruptedException) {
                        e.printStackTrace()
                    }
                    runOnUiThread {
                        findViewById<View>(R.id.retry_progress_bar).visibility = View.GONE
                        findViewById<View>(R.id.button_retry).visibility = View.VISIBLE
                        search()
                    }
                }.start()
            }
            return
        }

        // Trimming with it <= ' ' strips spaces and control characters at both ends.
        searchText = searchView!!.query.trim { it <= ' ' }

        // Dialog controls are read only in open mode and only after the options are loaded;
        // otherwise the fields keep their current values.
        if (mSearchFilter != null && isSearchAvailable) {

            genderText = genderSpinner!!.selectedItem.toString()
            maritalStatusText = maritalStatusSpinner!!.selectedItem.toString()
            villageText = villageSpinner!!.selectedItem.toString()
            educationalQualificationText = educationalQualificationSpinner!!.selectedItem.toString()
            occupationText = occupationSpinner!!.selectedItem.toString()
            bloodGroupText = bloodGroupSpinner!!.selectedItem.toString()
            // The seek bar values are truncated to whole years.
            minAge = filterAgeSeekBar!!.selectedMinValue.toInt()
            maxAge = filterAgeSeekBar!!.selectedMaxValue.toInt()

            // Shows the banner with its edit button only while some filter differs from the
            // defaults.
            filterBanner!!.visibility = if (isSearchFilterApplied()) View.VISIBLE else View.GONE
        }

        // A new personList instance is assigned below, and a callback from an earlier search
        // compares against it and drops its page.
        personList.clear()

        shimmerView!!.visibility = View.VISIBLE
        shimmerView!!.startShimmer()
        // The next page to arrive is the first of this search and will swap the shimmer for the
        // list.
        isStart = true

        //initialize our variables
        isEnd = false
        mSearchPersonFastItemAdapter.clear()
        mSearchPersonFastItemAdapter.notifyAdapterDataSetChanged()
        personList = mutableListOf<SearchPerson>()
        // Paging restarts at offset 0 for the new query.
        itemsToSkip = 0

        loadSearchResults()

        //Create the manager
        val linearLayoutManager = LinearLayoutManager(this)


        //configure our recyclerView
        searchRecyclerView!!.setHasFixedSize(true)
        // The layout manager, animator and adapter are set again on every search.
        searchRecyclerView!!.setLayoutManager(linearLayoutManager)
        searchRecyclerView!!.setItemAnimator(DefaultItemAnimator())
        // The footer adapter follows the item adapter so a progress row can trail the results while
        // a page loads.
        searchRecyclerView!!.setAdapter(mSearchPersonFastItemAdapter)

        // Open the person's details on click
        mSearchPersonFastItemAdapter.withOnClickListener(object : OnClickListener<SearchPerson> {
            override fun onClick(
                v: View?,
                adapter: IAdapter<SearchPerson>,
                item: SearchPerson,
                position: Int
            ): Boolean {
                val intent = Intent(this@SearchActivity, PersonViewActivity::class.java)
                intent.putExtra("PERSON_OBJECT_ID", personList.get(position).objectId)
                intent.putExtra("PERSON_FULL_NAME", personList.get(position).name)
                // The family head name is not known here, so a placeholder string is passed.
                intent.putExtra("FAMILY_HEAD_NAME", "loading...")
                startActivity(intent)
                return true
            }
        })

        // Drops the previous search's endless listener so only one listener, with a fresh page
        // count, triggers loads.
        searchRecyclerView!!.clearOnScrollListeners()
        searchRecyclerView!!.addOnScrollListener(object : EndlessRecyclerOnScrollListener(footerAdapter) {
            override fun onLoadMore(currentPage: Int) {
                // Shows a progress row in the footer while the next page loads, unless the last
                // page has already arrived.
                if (!isEnd) {
                    footerAdapter.add(ProgressItem().withEnabled(true))
                    loadSearchResults()
                }
            }
        })
    }

    /**
     * Builds a Person query from the current filter fields and offset and fetches one page in the
     * background; the callback appends the rows or shows the failure view.
     */
    private fun loadSearchResults() {
        tempList.clear()

        // Limits the returned fields to what a result row needs.
        val selectPersonKeys = listOf("lastName", "firstName", "middleName", "gender", "dateOfBirth", "village", "photo")

        // Fetch Village ID
        val villageQuery = ParseQuery<ParseObject>("Village")
        // Subquery used to match a person's village pointer by the Village's lowercased name; it
        // is applied only when a village filter is set.
        villageQuery.whereEqualTo("name", villageText.lowercase())

        val searchKeywords = mutableListOf<String>()
        val searchPersonQuery = ParseQuery<ParseObject>("Person")

        if (villageText != "" && villageText.lowercase() != "all")
            searchPersonQuery.whereMatchesQuery("village", villageQuery)

        if (genderText != "" && genderText.lowercase() != "all")
            searchPersonQuery.whereEqualTo("gender", genderText.lowercase())

        if (maritalStatusText != "" && maritalStatusText.lowercase() != "all")
            searchPersonQuery.whereEqualTo("maritalStatus", maritalStatusText.lowercase())

        if (educationalQualificationText != "" && educationalQualificationText.lowercase() != "all")
            // Education becomes keywords: periods removed, then split on spaces, with trailing
            // empty pieces dropped; "B.Sc. Computer" gives ["bsc", "computer"], and "M.A. " gives
            // ["ma"].
            searchKeywords.addAll(educationalQualificationText.lowercase().replace("\\.".toRegex(), "").split(" ").dropLastWhile { it.isEmpty() }.toTypedArray())

        if (occupationText != "" && occupationText.lowercase() != "all")
            // Occupation is added whole, as a single lowercased keyword.
            searchKeywords.add(occupationText.lowercase())

        if (bloodGroupText != "" && bloodGroupText.lowercase() != "all")
            searchPersonQuery.whereEqualTo("bloodGroup", bloodGroupText.lowercase())

        if (searchKeywords.isNotEmpty())
            // A person matches only if their keywords array contains every collected keyword.
            searchPersonQuery.whereContainsAll("keywords", searchKeywords)

        // If search text is provided
        if (searchText != "")
            // Spaces are removed and regex characters quoted, so "ram lal" becomes a
            // case-insensitive contains-match of "ramlal" against searchHashes.
            searchPersonQuery.whereMatches("searchHashes", "^.*" + Pattern.quote(searchText.replace(" ", "")) + ".*$", "i")

        // Boundary Condition checks for age
        if (minAge != 0 || maxAge != 100)
            // This dateOfBirth bound from minAge is added whenever either bound differs from its
            // default, so a 0..60 range still gets the bound for age 0.
            searchPersonQuery.whereLessThanOrEqualTo("dateOfBirth", AppUtils.getDOBFromAge(minAge))

        if (maxAge != 100)
            // maxAge 100 means no upper age limit, matching the "all" label on the seek bar.
            searchPersonQuery.whereGreaterThanOrEqualTo("dateOfBirth", AppUtils.getDOBFromAge(maxAge))

        searchPersonQuery.selectKeys(selectPersonKeys)
        searchPersonQuery.addAscendingOrder("middleName")
        searchPersonQuery.addAscendingOrder("firstName")
        // objectId as the last sort key gives equal names a fixed order, so skip-based pages
        // neither repeat nor miss rows.
        searchPersonQuery.addAscendingOrder("objectId")
        // Fetches the village object with each person so the callback can read its name without
        // another request.
        searchPersonQuery.include("village")

        searchPersonQuery.limit = FETCH_AT_ONCE
        // Fetches rows itemsToSkip .. itemsToSkip + FETCH_AT_ONCE - 1 of the ordered result.
        searchPersonQuery.skip = itemsToSkip

        // search() starts a new personList, so a page that answers after a newer search began
        // belongs to an old one and is dropped.
        val searchList = personList
        searchPersonQuery.findInBackground(object : FindCallback<ParseObject> {
            override fun done(results: List<ParseObject>?, e: ParseException?) {
                // Drops pages that belong to a search superseded by a newer search() call.
                if (searchList !== personList) return
                if (e == null) {
                    // On success the results list is assumed to be present.
                    for (person in results!!) {
                        tempList.add(
                            SearchPerson(
                                baseContext,
                                person.objectId,
                                AppUtils.capitalize((if (person.getString("firstName") == null) "" else person.getString("firstName")) + " "
                                        + (if (person.getString("middleName") == null) "" else person.getString("middleName")) + " "
                                        + if (person.getString("lastName") == null) "" else person.getString("lastName")),
                                (if (person.getString("gender") == null) "" else person.getString("gender")),
                                (if (person.getParseObject("village") == null) "" else person.getParseObject("village")!!.getString("name")),
                                person.getDate("dateOfBirth"),
                                person.getParseFile("photo")
                            )
                        )
                        // Counts each received row so the next page starts after it.
                        itemsToSkip++
                    }
                    // A page of 20 may have more behind it, while 7 rows marks the end; a last
                    // page of exactly 20 leaves isEnd false, so the next scroll fetches an empty
                    // page, which then sets it.
                    if (tempList.size != FETCH_AT_ONCE)
                        isEnd = true

                    // The footer is left alone while the RecyclerView computes layout, since
                    // adapter changes are not allowed then.
                    if (!searchRecyclerView!!.isComputingLayout) {
                        footerAdapter.clear()
                    }

                    // Both lists get the page in the same order, which keeps click positions
                    // aligned.
                    personList.addAll(tempList)
                    mSearchPersonFastItemAdapter.add(tempList)

                    if (isStart) {
                        shimmerView!!.visibility = View.GONE
                        searchRecyclerView!!.visibility = View.VISIBLE
                        isStart = false
                    }

                    // Shows the empty view when the search has no rows at all.
                    if (personList.isEmpty())
                        findViewById<View>(R.id.activity_search_empty).visibility = View.VISIBLE

                } else {
                    // On a query error the same delayed retry is offered as when offline.
                    shimmerView!!.visibility = View.GONE
                    findViewById<View>(R.id.activity_search_connection_failure).visibility = View.VISIBLE
                    findViewById<View>(R.id.button_retry).setOnClickListener {
                        Thread {
                            runOnUiThread {
                                findViewById<View>(R.id.button_retry).visibility = View.GONE
                                findViewById<View>(R.id.retry_progress_bar).visibility = View.VISIBLE
                            }
                            try {
                                Thread.sleep(2000)
                            } catch (e: InterruptedException) {
                                e.printStackTrace()
                            }
                            runOnUiThread {
                                findViewById<View>(R.id.retry_progress_bar).visibility = View.GONE
                                findViewById<View>(R.id.button_retry).visibility = View.VISIBLE
                                search()
                            }
                        }.start()
                    }
                }
            }
        })
    }
    /**
     * Binds the filter controls from the dialog's custom view, which must not be null, and fills
     * the spinners once the option lists are loaded.
     */
    private fun initFilterDialog(view: View?) {
        filterAgeSeekBar = view!!.findViewById<CrystalRangeSeekbar>(R.id.content_search_filter_age_seek_bar)
        filterAgeLeftRange = view.findViewById<TextView>(R.id.content_search_filter_age_left_value)
        filterAgeRightRange = view.findViewById<TextView>(R.id.content_search_filter_age_right_value)
        villageSpinner = view.findViewById<AppCompatSpinner>(R.id.content_search_filter_village_spinner)
        genderSpinner = view.findViewById<AppCompatSpinner>(R.id.content_search_filter_gender_spinner)
        maritalStatusSpinner = view.findViewById<AppCompatSpinner>(R.id.content_search_filter_marital_status_spinner)
        educationalQualificationSpinner = view.findViewById<AppCompatSpinner>(R.id.content_search_filter_educational_qualification_spinner)
        occupationSpinner = view.findViewById<AppCompatSpinner>(R.id.content_search_filter_occupation_spinner)
        bloodGroupSpinner = view.findViewById<AppCompatSpinner>(R.id.content_search_filter_blood_group_spinner)

        // get notified when minimal or maximal range values changed
        filterAgeSeekBar!!.setOnRangeSeekbarChangeListener { minValue, maxValue ->
            filterAgeLeftRange!!.text = String.format(
                "%d %s",
                minValue.toInt(),
                resources.getString(R.string.years)
            )
            filterAgeRightRange!!.text =
                if (maxValue.toInt() == 100) resources.getString(R.string.all) else String.format(
                    "%d %s",
                    maxValue.toInt(),
                    resources.getString(R.string.years)
                )
        }

        // When this returns null the spinners get no adapter and every option array stays empty.
        mSearchFilter = AppUtils.getFiltersForSearch()
        mSearchFilter?.let {

            villageArray = it.villageList.toTypedArray()
            genderArray = it.genderList.toTypedArray()
            maritalStatusArray = it.maritalStatusList.toTypedArray()
            educationalQualificationArray = it.educationalQualificationList.toTypedArray()
            occupationArray = it.occupationList.toTypedArray()
            bloodGroupArray = it.bloodGroupList.toTypedArray()

            val villageArrayAdapter = ArrayAdapter(this, android.R.layout.simple_spinner_item, villageArray)
            val genderArrayAdapter = ArrayAdapter(this, android.R.layout.simple_spinner_item, genderArray)
            val maritalStatusArrayAdapter = ArrayAdapter(this, android.R.layout.simple_spinner_item, maritalStatusArray)
            val educationalQualificationArrayAdapter = ArrayAdapter(this, android.R.layout.simple_spinner_item, educationalQualificationArray)
            val occupationArrayAdapter = ArrayAdapter(this, android.R.layout.simple_spinner_item, occupationArray)
            val bloodGroupArrayAdapter = ArrayAdapter(this, android.R.layout.simple_spinner_item, bloodGroupArray)

            villageArrayAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item)
            genderArrayAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item)
            maritalStatusArrayAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item)
            educationalQualificationArrayAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item)
            occupationArrayAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item)
            bloodGroupArrayAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item)

            villageSpinner!!.setAdapter(villageArrayAdapter) // Set adapter to Spinner
            genderSpinner!!.adapter = genderArrayAdapter // Set adapter to Spinner
            maritalStatusSpinner!!.adapter = maritalStatusArrayAdapter // Set adapter to Spinner
            educationalQualificationSpinner!!.adapter = educationalQualificationArrayAdapter // Set adapter to Spinner
            occupationSpinner!!.adapter = occupationArrayAdapter // Set adapter to Spinner
            bloodGroupSpinner!!.adapter = bloodGroupArrayAdapter // Set adapter to Spinner
        }
    }

    /**
     * Resets every filter to its default: ages 0..100 and index 0 of each option array.
     */
    private fun clearAllFilter() {
        minAge = 0
        maxAge = 100
        villageText = villageArray[0]
        genderText = genderArray[0]
        maritalStatusText = maritalStatusArray[0]
        educationalQualificationText = educationalQualificationArray[0]
        occupationText = occupationArray[0]
        bloodGroupText = bloodGroupArray[0]
        // Must run before search(), which reads the controls back into the fields; otherwise the
        // old selections would overwrite the reset values.
        prepareFilter()
        search()
    }

    /**
     * Shows the dialog from the kept builder.
     */
    private fun showFilter() {
        filterMaterialDialog!!.show()
    }

    /**
     * Moves the seek bar and spinners to the current filter values; each spinner selects the index
     * of its current text in its option array.
     */
    private fun prepareFilter() {
        filterAgeSeekBar!!.setMinValue(0f).setMaxValue(100f).setMinStartValue(minAge.toFloat()).setMaxStartValue(maxAge.toFloat()).apply()

        villageSpinner!!.setSelection(villageArray.toList().indexOf(villageText), true)
        genderSpinner!!.setSelection(genderArray.toList().indexOf(genderText), true)
        maritalStatusSpinner!!.setSelection(maritalStatusArray.toList().indexOf(maritalStatusText), true)
        educationalQualificationSpinner!!.setSelection(educationalQualificationArray.toList().indexOf(educationalQualificationText), true)
        occupationSpinner!!.setSelection(occupationArray.toList().indexOf(occupationText), true)
        bloodGroupSpinner!!.setSelection(bloodGroupArray.toList().indexOf(bloodGroupText), true)
    }

    /**
     * True when any filter differs from its default; it needs non-empty option arrays, so it is
     * called only after the options are loaded.
     */
    private fun isSearchFilterApplied(): Boolean {
        return when {
            minAge != 0 || maxAge != 100 -> true
            villageText != villageArray[0] -> true
            genderText != genderArray[0] -> true
            maritalStatusText != maritalStatusArray[0] -> true
            educationalQualificationText != educationalQualificationArray[0] -> true
            occupationText != occupationArray[0] -> true
            bloodGroupText != bloodGroupArray[0] -> true
            else -> false
        }
    }

    companion object {
        /**
         * Page size for each query, also used to recognize the last page.
         */
        private const val FETCH_AT_ONCE = 20
    }
}
