/*
 * Searches a remote service for cover art and shows the results in a grid, handing the image the
 * user picks back to the caller. newInstance sets the host activity, arguments, source listing and
 * selection callback. init then reads the site and search terms, builds the grid, title and span
 * count, and calls reload. reload posts a search command and adds the returned entries to
 * arrayList, which the adapter shows. Tapping an entry opens a confirm dialog; on OK the entry
 * gets an isAlbumArtOnly flag and is passed to onItemSelected, while the small/large cover choice
 * is kept in shared preferences and sets the grid's column count.
 */
package com.zalvavio.musicxandroid.fragment

import android.content.Context
import android.os.Bundle
import android.view.LayoutInflater
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.zalvavio.musicxandroid.MainActivity
import com.zalvavio.musicxandroid.R
import com.zalvavio.musicxandroid.adapter.CoverArtSearchAdapter
import com.zalvavio.musicxandroid.common.Dictionary
import com.zalvavio.musicxandroid.common.HttpRequestPostJson
import com.zalvavio.musicxandroid.common.MusicXDefs
import com.zalvavio.musicxandroid.common.Util
import com.zalvavio.musicxandroid.dialog.CoverArtConfirmDialog
import org.json.JSONArray
import org.json.JSONObject

class CoverArtSearchFragment : BaseFragment() {
    private lateinit var site: String
    private lateinit var search1: String
    private lateinit var search2: String
    private lateinit var mAdapter: CoverArtSearchAdapter
    private lateinit var gridLayoutManager : GridLayoutManager
    /**
     * Shared with the adapter: the adapter reads from it by position and reload only appends to
     * it, so results from every reload stay in the list.
     */
    val arrayList = ArrayList<Dictionary>()
    lateinit var fromListing: MusicXDefs.Listing
    lateinit var onItemSelected : (Dictionary) -> Unit
    
    companion object {
        /**
         * Use this factory instead of the constructor, since it assigns the lateinit fromListing
         * and onItemSelected that taps and the dialog depend on; the first item of the activity's
         * rightNavigationView pair becomes the top menu view and the second its divider
         * decoration.
         */
        fun newInstance(mainActivity: MainActivity, 
            bundle: Bundle,
            fromListing: MusicXDefs.Listing,
            onItemSelected : (Dictionary) -> Unit
        ): CoverArtSearchFragment {
            val fragment = CoverArtSearchFragment()
            fragment.mainActivity = mainActivity
            fragment.arguments = bundle
            fragment.fromListing = fromListing
            mainActivity.rightNavigationView.let {
                fragment.topContextNavView = it.first
                fragment.menuRightDividerItemDecoration = it.second
            }
            fragment.onItemSelected = onItemSelected
           return fragment
        }
    }
    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        return inflater.inflate(
            R.layout.fragment_listing,
            container, false
        )
    }
    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        // init looks views up with requireView, so it must run only after onCreateView has
        // inflated the layout.
        init()
    }
    private fun saveCoverViewPreference (context: Context, coverView: MusicXDefs.CoverView) {
        Util.saveSharedPreferences_string(context, "cover_searchcover", coverView.name)
    }
    private fun init() {
        // The saved name is turned back into the enum; a missing preference or an unknown name
        // both give Small.
        coverView = Util.loadSharedPreferences(mainActivity, "cover_searchcover")?.let { 
            try {
                MusicXDefs.CoverView.valueOf(it)
            } catch (e: Exception) {
                MusicXDefs.CoverView.Small
            }
        } ?: MusicXDefs.CoverView.Small

        // site, search1 and search2 are assigned only here, and setTitle and reload both read
        // them, so the fragment relies on being given arguments.
        if(arguments!=null) {
            site = requireArguments().getString("Site", "Google")
            search1 = requireArguments().getString("Search1", "")
            search2 = requireArguments().getString("Search2", "")
        } 
        requireView().findViewById<LinearLayout>(R.id.topContextMenu).setOnClickListener(btnClick)
        // This must come before recalculateSpanCount, because it creates gridLayoutManager and
        // mAdapter, which that method writes the span count into.
        setupRecyclerViewAdapter()
        setTitle()
        
        recalculateSpanCount()
        
        reload()
    }
    override fun setTitle() {
        // Builds "site : terms". For site "Google", search1 "A" and search2 "B" it gives "Google :
        // A & B". With only search2 "B" it gives "Google : B", and with both blank it gives
        // "Google : ".
        val title = StringBuilder()
        title.append(site).append(" : ")
        if(search1.isNotBlank()) {
            title.append(search1)
            if (search2.isNotBlank()) {
                title.append(" & ")
            }
        }
        if(search2.isNotBlank()) {
            title.append(search2)
        }
        requireView().findViewById<TextView>(R.id.textviewTitle).text = title.toString()
    }
    
    private fun getNewAdapter(): CoverArtSearchAdapter {
        return CoverArtSearchAdapter(requireContext(), arrayList, object : CoverArtSearchAdapter.OnClickHandler {
            override fun onClick(pos: Int) {
                // Each result entry carries the full image under "Image" and the thumbnail under
                // "Thum"; both go to the confirm dialog.
                val imageUrl = arrayList[pos].getString("Image") 
                val thumbUrl = arrayList[pos].getString("Thum")

                CoverArtConfirmDialog(mainActivity, imageUrl, thumbUrl, fromListing, object : CoverArtConfirmDialog.OkHandler{
                    override fun onOk(isAlbumArtOnly: Boolean) {
                        // The flag is written into the entry held in arrayList before that entry
                        // is handed to the caller.
                        arrayList[pos].addObject("isAlbumArtOnly", isAlbumArtOnly)
                        onItemSelected(arrayList[pos])
                    }
                }).show()
            }
        })
    }

    override fun recalculateSpanCount() {
        mainActivity.applicationContext.let {
            // The same value goes to the layout manager for the layout and to the adapter for
            // sizing its items, so the two always match.
            val spanCount = MusicXDefs.calculateSpanCount(it, coverView)
            gridLayoutManager.spanCount = spanCount
            mAdapter.spanCount = spanCount
        }
    }
    private fun installAdapterToRecyclerView() {
        mAdapter = getNewAdapter()
        requireView().findViewById<RecyclerView>(R.id.mRecyclerView).apply {
            adapter = mAdapter
        }
    }
    private fun setupRecyclerViewAdapter(){
        gridLayoutManager = getGridLayoutManager()
        requireView().findViewById<RecyclerView>(R.id.mRecyclerView).layoutManager =  gridLayoutManager
        installAdapterToRecyclerView()
    }

    private fun getGridLayoutManager(): GridLayoutManager {
        // Starts with one column; recalculateSpanCount replaces it right after setup.
        return GridLayoutManager(activity, 1, GridLayoutManager.VERTICAL, false)
    }
    
    override fun loadTopContextMenu() {
        
        topContextNavView.menu.clear()
        topContextNavView.inflateMenu(R.menu.coverart_topmenu)
    }
    override fun prepareTopContextMenuForShowing() {
        // Only the toggle for the other size is shown: with Small active, coverSmall is hidden and
        // coverLarge is visible, and with Large active it is the other way round.
        topContextNavView.menu?.let { 
            it.findItem(R.id.coverSmall).apply {
                if (coverView == MusicXDefs.CoverView.Small) {
                    isVisible = false
                    it.findItem(R.id.coverLarge).isVisible = true
                } else {
                    isVisible = true
                    it.findItem(R.id.coverLarge).isVisible = false
                }
            }
        }
        setRightMenuAccentAt(intArrayOf(R.id.playListClose))    
    }

    
    override fun setCoverView(newCoverView: MusicXDefs.CoverView, forceApply: Boolean) {
        // forceApply saves the preference and recalculates the grid even when the cover view has
        // not changed.
        if (coverView != newCoverView || forceApply) {
            coverView = newCoverView
            mainActivity.applicationContext.let {
                saveCoverViewPreference(it, coverView)
            }
            recalculateSpanCount()
           
        }

    }
    override fun clearCheckedItems() {
        
    }
    override fun handleTopContextMenu(menuItem: MenuItem): Boolean {
        when (menuItem.itemId) {
            R.id.playListClose -> {
                mainActivity.removeLastFragment()  
            }
            R.id.coverLarge -> {
                setCoverView(MusicXDefs.CoverView.Large)
            }
            R.id.coverSmall -> {
                setCoverView(MusicXDefs.CoverView.Small)
            }
        }
        // Reports every item as handled, including ids not matched above.
        return true
    }

    // ************************************************************
    // Start Callbacks Section
    // ************************************************************


    private val btnClick =  object: View.OnClickListener {
        override fun onClick(v: View?) {
            when(v) {

                // The clicked view is compared with the topContextMenu layout found again in the
                // view tree.
                requireView().findViewById<LinearLayout>(R.id.topContextMenu) -> {
                    (activity as MainActivity).toggleTopContextMenu(this@CoverArtSearchFragment)
                }
            }
        }
    }
    // ************************************************************
    // End Callback Section
    // ************************************************************


    // ************************************************************
    // Start Load Items from Service Section
    // ************************************************************
    override fun reload(_onReloadComplete: (()->Unit)?) {
        requireContext().let{ applicationContext ->

            val url = Util.loadSharedPreferences(applicationContext, "url")
            // With no server url saved, it returns without sending a request or showing a message.
            if(url.isNullOrBlank()) {
                return
            }
            // The command names the search action, and the site and both search terms are added to
            // it below.
            val jsonObjectCmd = HttpRequestPostJson.buildJsonObjectCmd2(mainActivity, "Etc", "CoverArt", "Search")
            jsonObjectCmd.put("Site", site)
            jsonObjectCmd.put("Search1", search1)
            jsonObjectCmd.put("Search2", search2)
            
            HttpRequestPostJson.buildLoadingNow(mainActivity, jsonObjectCmd,  object: HttpRequestPostJson.HHttpRequestPostJsonListener{
                override fun httpRequestComplete(parsingJsonObj: JSONObject) {
                    if (parsingJsonObj.optBoolean("success")) {
                        // pull  'Urls'
                        val urls = parsingJsonObj.opt("Urls")
                        // If the reply succeeds but has no "Urls" array, nothing is added and no
                        // message is shown.
                        if ((urls is JSONArray)) {
                            arrayList.addAll(getArrayDictFromListing(parsingJsonObj.getJSONArray("Urls")))
                            mAdapter.notifyDataSetChanged()
                        }    
                        

                    } else {
                        // A failed reply shows the server's "msg", or "unknown error" if there is
                        // none.
                        Util.toast(mainActivity, parsingJsonObj.optString("msg", "unknown error"), Toast.LENGTH_LONG)
                    }
                }
                override fun httpRequestError() {
                    // A failed request shows the generic request error string instead of a server
                    // message.
                    Util.toast(mainActivity, resources.getString(R.string.Request_Error_Msg), Toast.LENGTH_LONG)
                }
            }).start()
        }
    }
    // ************************************************************
    // End Load Items from Service Section
    // ************************************************************
    
}
