/*
 * Shows a paged list of the family heads of one village, read from the Parse "Person" class.
 * onCreate reads the village id and name from the intent and checks connectivity. It then builds a
 * Village pointer and the list of columns to fetch, and calls showFamilies. showFamilies resets
 * the paging state, wires up the RecyclerView and starts the first loadFamilies. Later pages come
 * from the endless scroll listener, which adds a progress footer and calls loadFamilies again
 * until isEnd is set.
 */
package me.daldabex.parivaar.features.browse

import android.content.Intent
import android.os.Bundle
import android.view.View
import androidx.appcompat.app.AppCompatActivity
import androidx.recyclerview.widget.DefaultItemAnimator
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.facebook.shimmer.ShimmerFrameLayout
import com.google.android.material.floatingactionbutton.FloatingActionButton
import com.mikepenz.fastadapter.adapters.ItemAdapter
import com.mikepenz.fastadapter.commons.adapters.FastItemAdapter
import com.mikepenz.fastadapter_extensions.items.ProgressItem
import com.mikepenz.fastadapter_extensions.scroll.EndlessRecyclerOnScrollListener
import com.parse.ParseObject
import com.parse.ParseQuery
import me.daldabex.parivaar.R
import me.daldabex.parivaar.app.utils.AppUtils
import me.daldabex.parivaar.app.utils.Connectivity
import me.daldabex.parivaar.features.family.FamilyActivity
import me.daldabex.parivaar.features.search.SearchActivity

class VillageWiseActivity : AppCompatActivity() {

    private var villageObjectId: String? = null
    private var villageName: String? = null
    /**
     * Stays true until the first successful page arrives, so only that page swaps the shimmer
     * placeholder for the list.
     */
    private var isStart: Boolean = true
    private var shimmerView: ShimmerFrameLayout? = null
    private var recyclerView: RecyclerView? = null
    /**
     * Set once a page returns fewer than fetchAtOnce rows, after which the scroll listener stops
     * adding footers and fetching.
     */
    internal var isEnd: Boolean = false
    private var village: ParseObject? = null
    private var keys: MutableList<String>? = null
    /**
     * Number of family heads already received, passed as the query skip so each page starts after
     * the last one; after two full pages it is 40.
     */
    private var itemsToSkip: Int = 0
    private val fetchAtOnce: Int = 20
    private var familyList = mutableListOf<Family>()
    private val tempList = ArrayList<Family>()
    private val familyFastItemAdapter = FastItemAdapter<Family>()
    /**
     * The footer adapter is registered at order 1, so the progress item renders after the
     * families; the cast is needed because addAdapter expects the Family item type.
     */
    @Suppress("UNCHECKED_CAST")
    private val footerAdapter = ItemAdapter<ProgressItem>().also { familyFastItemAdapter.addAdapter(1, it as ItemAdapter<Family>) }

    // Fetches the next page of family heads of this village.
    private fun loadFamilies() {
        // tempList is reused for every page, so clearing it first leaves only this page's rows for
        // the size check and the adapter add.
        tempList.clear()
        val familyQuery = ParseQuery.getQuery<ParseObject>("Person")
        familyQuery.whereEqualTo("village", village)
        familyQuery.whereEqualTo("relationToFamilyHead", "self")
        familyQuery.selectKeys(keys)
        // Sorting by first name, then middle name, then branch gives a fixed order, which
        // skip-based paging needs so rows are not repeated or dropped between pages.
        familyQuery.addAscendingOrder("firstName")
        familyQuery.addAscendingOrder("middleName")
        familyQuery.addAscendingOrder("familyBranch")
        familyQuery.limit = fetchAtOnce
        familyQuery.skip = itemsToSkip
        familyQuery.findInBackground { familyHeads, e ->
            if (e == null) {
                for (familyHead in familyHeads) {
                    // Missing name parts become empty strings, so a head with only a first name
                    // shows that name followed by two spaces; familyId and familyBranch are
                    // asserted non-null, so a row without them throws.
                    tempList.add(Family(baseContext, familyHead.objectId, familyHead.getString("familyId")!!,
                            "${if (familyHead.getString("firstName") == null) "" else familyHead.getString("firstName")} " +
                                    "${if (familyHead.getString("middleName") == null) "" else familyHead.getString("middleName")} " +
                                    "${if (familyHead.getString("lastName") == null) "" else familyHead.getString("lastName")}",
                            familyHead.getString("gender"), familyHead.getString("familyBranch")!!,
                            familyHead.getParseFile("photo")))
                    itemsToSkip += 1
                }
                // A short or empty page means no more heads remain; with exactly 20 heads the next
                // scroll fetches once more and gets zero rows.
                if (tempList.size != fetchAtOnce)
                    isEnd = true
                // The footer is only removed when no layout pass is running, since changing the
                // adapter during layout computation is not allowed.
                if (!recyclerView!!.isComputingLayout)
                    footerAdapter.clear()
                familyList.addAll(tempList)
                familyFastItemAdapter.add(tempList)
                if (isStart) {
                    shimmerView!!.visibility = View.GONE
                    recyclerView!!.visibility = View.VISIBLE
                    isStart = false
                }
                // An empty list after a successful fetch is reported with the same error view as a
                // failed request.
                if (familyList.isEmpty())
                    AppUtils.showConnectionError(this, AppUtils.capitalize(villageName), true)
            } else
                AppUtils.showConnectionError(this, AppUtils.capitalize(villageName), true)
        }
    }

    /**
     * Resets the list, the paging counters and the placeholder before fetching from the first row
     * again.
     */
    private fun showFamilies() {
        familyList.clear()
        recyclerView!!.visibility = View.GONE
        shimmerView!!.visibility = View.VISIBLE
        shimmerView!!.startShimmer()
        isStart = true
        isEnd = false
        familyFastItemAdapter.clear()
        this.familyList = mutableListOf()
        itemsToSkip = 0
        loadFamilies()
        val linearLayoutManager = LinearLayoutManager(this@VillageWiseActivity)
        recyclerView!!.setHasFixedSize(true)
        recyclerView!!.layoutManager = linearLayoutManager
        recyclerView!!.itemAnimator = DefaultItemAnimator()
        recyclerView!!.adapter = familyFastItemAdapter
        familyFastItemAdapter.withSelectable(true)
        familyFastItemAdapter.withOnClickListener { _, _, _, position ->
            val intent = Intent(this@VillageWiseActivity, FamilyActivity::class.java)
            // The click position indexes familyList, which receives the same rows in the same
            // order as the adapter, so each row maps to its own Family.
            intent.putExtra("FAMILY_ID", familyList[position].familyId)
            intent.putExtra("FAMILY_HEAD_NAME", familyList[position].familyHeadName)
            startActivity(intent)
            return@withOnClickListener true
        }
        recyclerView!!.addOnScrollListener(object : EndlessRecyclerOnScrollListener(footerAdapter) {
            override fun onLoadMore(currentPage: Int) {
                // Once the end has been reached, further scrolling adds no footer and makes no
                // query.
                if (!isEnd) {
                    val footerItem = ProgressItem()
                    footerItem.withEnabled(true)
                    footerAdapter.add(footerItem)
                    loadFamilies()
                }
            }
        })
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_village_wise)
        villageObjectId = intent.getStringExtra("VILLAGE_OBJECT_ID")
        villageName = intent.getStringExtra("VILLAGE_NAME")
        AppUtils.setAppBar(this, AppUtils.capitalize(villageName), true)
        // When offline, only the error is shown; recyclerView and shimmerView stay null and no
        // query is made.
        if (!Connectivity.isConnected(this)) {
            AppUtils.showConnectionError(this, AppUtils.capitalize(villageName), true)
            return
        }
        findViewById<FloatingActionButton>(R.id.activity_village_wise_search).setOnClickListener {
            startActivity(Intent(this, SearchActivity::class.java)
                    .putExtra("IS_SEARCH_AVAILABLE", false)
                    .putExtra("FILTER_BY", "VillageName")
                    .putExtra("VALUE", villageName))
        }
        shimmerView = findViewById(R.id.content_village_wise_progress_bar_shimmer_view)
        recyclerView = findViewById(R.id.content_village_wise_family_recycler_view)
        village = ParseObject("Village")
        village!!.objectId = villageObjectId
        // These keys limit the fetched columns to those that loadFamilies reads when building each
        // Family.
        keys = mutableListOf()
        keys!!.add("familyId")
        keys!!.add("familyBranch")
        keys!!.add("firstName")
        keys!!.add("middleName")
        keys!!.add("lastName")
        keys!!.add("gender")
        keys!!.add("photo")
        showFamilies()
    }
}
