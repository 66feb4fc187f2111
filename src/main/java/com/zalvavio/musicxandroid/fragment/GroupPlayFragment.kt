/*
 * Shows a single-column list of group-play devices fetched from the server. On creation, init
 * fixes the listing, sorting and cover modes, hides the bar image and makes the top context menu
 * unclickable. It then installs a one-span grid layout with dividers and an adapter, sets the
 * title and calls reload. reload sends a DevList request only when a server URL is stored, and the
 * response handler builds the item list and hands it to the adapter. The request is sent again
 * each time the fragment is shown after being hidden.
 */
package com.zalvavio.musicxandroid.fragment

import android.os.Bundle
import android.view.LayoutInflater
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.zalvavio.musicxandroid.MainActivity
import com.zalvavio.musicxandroid.R
import com.zalvavio.musicxandroid.adapter.GroupPlayAdapter
import com.zalvavio.musicxandroid.adapter.GroupPlayItemData
import com.zalvavio.musicxandroid.adapter.ListingItemDecoration
import com.zalvavio.musicxandroid.common.HttpRequestPostJson
import com.zalvavio.musicxandroid.common.MusicXDefs
import com.zalvavio.musicxandroid.common.Util

class GroupPlayFragment : BaseFragment() {

    companion object {
        /**
         * The activity's right navigation pair is split: its first element becomes
         * topContextNavView and its second the divider decoration used by the menu.
         */
        fun newInstance(mainActivity: MainActivity, bundle: Bundle) : GroupPlayFragment {
            val ret = GroupPlayFragment()
            ret.arguments = bundle
            ret.mainActivity = mainActivity

            val rightMenuInfo = mainActivity.rightNavigationView
            ret.topContextNavView = rightMenuInfo.first
            ret.menuRightDividerItemDecoration = rightMenuInfo.second

            return ret
        }
    }

    private var devList: ArrayList<GroupPlayItemData> = ArrayList<GroupPlayItemData>()

    private lateinit var mAdapter : GroupPlayAdapter

    private lateinit var gridLayoutManager : GridLayoutManager

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.fragment_listing, container, false)
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)

        init()
    }

    /**
     * setupRecyclerViewAdapter must run before recalculateSpanCount and reload, because both
     * gridLayoutManager and mAdapter are lateinit and are only assigned there; reading them
     * earlier throws.
     */
    private fun init() {
        listing = MusicXDefs.Listing.Song
        setSorting(MusicXDefs.Sorting.Default)
        setCoverView(MusicXDefs.CoverView.List)

        val horizontalBarView = view!!.findViewById<ImageView>(R.id.imgHozontalBars)
        horizontalBarView.visibility = View.GONE

        val topContextMenuLayout = view!!.findViewById<LinearLayout>(R.id.topContextMenu)
        // The header stays visible but cannot be clicked, which fits the empty context-menu
        // overrides below.
        topContextMenuLayout.isClickable = false

        setupRecyclerViewAdapter()
        setTitle()
        recalculateSpanCount()
        reload()
    }

    override fun reload(onComplete: (() -> Unit)?) {
        // With no stored "url" preference, or a blank one, reload returns without any network
        // call, so the list keeps whatever it showed before.
        val server = Util.loadSharedPreferences(requireContext(), "url")
        if (server.isNullOrBlank()) {
            return
        }

        requestDevList()
    }

    override fun prepareTopContextMenuForShowing() {
    }

    override fun loadTopContextMenu() {
    }

    override fun handleTopContextMenu(menuItem: MenuItem): Boolean {
        // Returning true reports every menu item as handled, although nothing is done with it.
        return true
    }

    private fun setupRecyclerViewAdapter() {
        gridLayoutManager = getGridLayoutManager()

        view!!.findViewById<RecyclerView>(R.id.mRecyclerView).layoutManager = gridLayoutManager

        view!!.findViewById<RecyclerView>(R.id.mRecyclerView).addItemDecoration(
            ListingItemDecoration(mainActivity,
                this.gridLayoutManager, R.drawable.divider_1dp_lightgray)
        )

        installAdapterToRecyclerView()
    }

    private fun installAdapterToRecyclerView() {
        mAdapter = getNewAdapter()
        view!!.findViewById<RecyclerView>(R.id.mRecyclerView).adapter = mAdapter
    }

    private fun getGridLayoutManager() : GridLayoutManager {
        // A one-span vertical grid lays items out as a plain list, so ListingItemDecoration can
        // treat it like the other listings.
        return GridLayoutManager(mainActivity, 1, GridLayoutManager.VERTICAL, false)
    }

    override fun recalculateSpanCount() {
        // The span count is always 1, whatever the screen width.
        gridLayoutManager.spanCount = 1
    }

    override fun setTitle() {
        view!!.findViewById<TextView>(R.id.textviewTitle).text = requireContext().resources.getString(R.string.GroupPlay)
    }

    override fun clearCheckedItems() {
    }

    override fun onHiddenChanged(hidden: Boolean) {
        super.onHiddenChanged(hidden)

        // Only the transition to visible triggers a refresh; hiding does nothing.
        if (!hidden) {
            reload()
        }
    }

    private fun getNewAdapter() : GroupPlayAdapter {
        return GroupPlayAdapter(mainActivity)
    }

    private fun requestDevList()
    {
        // The command pairs the "GroupPlay" group with the "DevList" action; the handler below
        // parses the JSON reply.
        val jsonCmd1 = HttpRequestPostJson.buildJsonObjectCmd1(mainActivity, "GroupPlay", "DevList")
        HttpRequestPostJson.buildDefault(mainActivity, jsonCmd1, newHttpResultHandler {
            jsonObject ->

            val arrayData = ArrayList<GroupPlayItemData>()

            // The list order is the Self device, then its clients, then the DevList entries. For
            // example, Self with 2 clients plus 3 devices gives 6 items in that order. Only
            // clients carry the self item as parent; all other items get null.
            var selfDeviceData: GroupPlayItemData? = null
            if (jsonObject.has("Self")) {
                val selfDev = jsonObject.getJSONObject("Self")

                selfDeviceData = GroupPlayItemData(selfDev, null)
                arrayData.add(selfDeviceData)
            }

            // Clients are only listed under an existing self device
            if (null != selfDeviceData) {
                if (jsonObject.has("ClientList")) {
                    val clientList = jsonObject.getJSONArray("ClientList")
                    val clientListLength = clientList.length()

                    for (i in 0 until clientListLength) {
                        val client = clientList.getJSONObject(i)
                        val clientItem = GroupPlayItemData(client, selfDeviceData)
                        arrayData.add(clientItem)
                    }
                }
            }

            // DevList is read whether or not Self was present, so a reply holding only DevList
            // still fills the list.
            if (jsonObject.has("DevList")) {
                val devList = jsonObject.getJSONArray("DevList")
                val devListLength = devList.length()

                for (i in 0 until devListLength) {
                    val dev = devList.getJSONObject(i)
                    val devItem = GroupPlayItemData(dev, null)
                    arrayData.add(devItem)
                }
            }

            // The whole list is replaced on each reply; if none of the keys are present, an empty
            // list is passed and the view is cleared.
            mAdapter.setDevList(arrayData)
        })
    }
}
