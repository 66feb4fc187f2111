/*
 * Shows one folder of a music server's file browser as a grid, and also works as a folder, image
 * or file picker when opened in selector mode. init reads the folder's ID, Path, Type, Upnp and
 * picker settings from the arguments. requestListing then posts a Browser command and fills
 * arrayList, which the BrowserListingAdapter draws and whose checked positions drive the top
 * context menu. prepareTopContextMenuForShowing chooses menu items from the folder's type bits
 * (the fTypeMask_ flags) and from the checked entries. handleTopContextMenu turns the choice into
 * JSON requests for playback, file management, conversion, ReplayGain, cover art or SMB shares,
 * where entry names are relative to myPath and are either sent beside it or joined to it with '/'.
 */
package com.zalvavio.musicxandroid.fragment

import android.os.Bundle
import android.view.LayoutInflater
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.zalvavio.musicxandroid.MainActivity
import com.zalvavio.musicxandroid.R
import com.zalvavio.musicxandroid.adapter.BrowserListingAdapter
import com.zalvavio.musicxandroid.adapter.ListingAdapterInterface
import com.zalvavio.musicxandroid.adapter.ListingItemDecoration
import com.zalvavio.musicxandroid.common.Dictionary
import com.zalvavio.musicxandroid.common.Global
import com.zalvavio.musicxandroid.common.HttpRequestPostJson
import com.zalvavio.musicxandroid.common.MusicXDefs
import com.zalvavio.musicxandroid.common.Util
import com.zalvavio.musicxandroid.dialog.DeleteDialog
import com.zalvavio.musicxandroid.dialog.ImportDBDialog
import com.zalvavio.musicxandroid.dialog.ImportDBDialogHandler
import com.zalvavio.musicxandroid.dialog.ProgressDialog
import com.zalvavio.musicxandroid.dialog.ProgressDialogResultListener
import com.zalvavio.musicxandroid.dialog.SimpleInputDialog
import com.zalvavio.musicxandroid.dialog.SimpleSelectorDialog
import com.zalvavio.musicxandroid.fragment.view.FormView
import com.zalvavio.musicxandroid.fragment.view.OverlayFormView
import com.zalvavio.musicxandroid.fragment.view.OverlayInfoView
import com.zalvavio.musicxandroid.fragment.view.OverlaySearchCoverArt
import com.zalvavio.musicxandroid.fragment.view.RecyclerViewIndexBar
import org.json.JSONArray
import org.json.JSONObject
import kotlin.jvm.internal.Ref

class BrowserFragment : BaseFragment() {

    /**
     * Created in setupRecyclerViewAdapter with a single column; recalculateSpanCount later sets
     * the real column count. Both lateinit fields must be assigned before reload or
     * recalculateSpanCount runs, which is why init sets up the adapter before those calls.
     */
    internal lateinit var gridLayoutManager: GridLayoutManager
    internal lateinit var mAdapter: BrowserListingAdapter

    /**
     * Entries of the shown folder as the server returned them. The same list object is handed to
     * the adapter, so it is cleared and refilled in place, never replaced. Its indices are the
     * adapter positions used by the checked-item queries and by every method that takes a pos.
     */
    val arrayList = ArrayList<Dictionary>()
    /**
     * Path of the shown folder; it is blank at the browser root. Entry names in arrayList are
     * relative to it, so requests send it as Root or SrcPath, or join it to a name: "Music" and
     * "Jazz" give "Music/Jazz".
     */
    internal var myPath: String = ""
    /**
     * Type bits of the shown folder, taken from the Type argument and 0 when that is missing or
     * not a number. requestListing replaces it with Dev|Sub at the root. The menu checks and
     * requestPlayAllSongs test it.
     */
    internal var myType: Int = 0
    private var mySize: String = ""
    private var myFree: String = ""
    private var myID: String = ""

    /**
     * UPnP descriptor of the folder, parsed from the Upnp argument string. It is sent with each
     * listing request and handed down to children that carry none of their own.
     */
    private var myUpnp:JSONObject? = null
    /**
     * dirOnly, imageOnly and Ext filter the listing request and choose the title prefix in
     * selector mode. selectorAction supplies the title of the select menu item.
     */
    internal var dirOnly: Boolean = false
    internal var imageOnly: Boolean = false
    internal var Ext: String? = null
    internal var selectorAction: SelectorAction? = null
    /**
     * Picker result callback. When the shown folder itself is chosen it receives myPath and a null
     * dictionary. It lives only in this field and not in the arguments, so the companion factories
     * set it after building the instance.
     */
    var selectorCallback: ((path: String, dict: Dictionary?) -> Unit)? = null

    /**
     * Both options are persisted in shared preferences under browser_playsubfolder and
     * browser_overwrite and are loaded in init. PlaySubFolder is sent as SubDir with folder play
     * requests, and Overwrite is sent with copy and move requests.
     */
    var optionPlaySubFolder  = false              ;internal set
    var optionOverwrite      = false              ;internal set

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.fragment_listing, container, false)
    }

    /**
     * init calls requireView and looks up views, so it must run here, after onCreateView has
     * produced the view.
     */
    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        init()
    }

    /**
     * The order matters: preferences and arguments first, then the layout manager and adapter that
     * recalculateSpanCount and reload dereference, then the title, span count and first load.
     */
    private fun init() {

        listing = MusicXDefs.Listing.Files
        sorting = MusicXDefs.loadSortingPreference(mainActivity.applicationContext, listing)
        coverView = MusicXDefs.loadCoverViewPreference(mainActivity.applicationContext, listing)
        optionPlaySubFolder = Util.loadSharedPreferencesBoolean(mainActivity,"browser_playsubfolder")
        optionOverwrite     = Util.loadSharedPreferencesBoolean(mainActivity,"browser_overwrite"     )

        arguments?.let {
            // Every value has a fallback, so a fragment created without arguments lists the root:
            // blank path, type 0, no UPnP.
            myID    = it.getString("ID"  , ""                )
            myPath  = it.getString("Path", ""                )
            myType  = it.getString("Type")?.toIntOrNull() ?: 0
            mySize  = it.getString("Size", ""                )
            myFree  = it.getString("Free", ""                )
            // The JSONObject constructor throws on a string that is not valid JSON, so a bad Upnp
            // argument fails here during init.
            it.getString("Upnp")?.let { upnp -> myUpnp = JSONObject(upnp) }

            dirOnly = it.getBoolean("dirOnly", false)
            imageOnly = it.getBoolean("imageOnly", false)
            Ext = it.get("Ext")?.toString()
            // valueOf throws IllegalArgumentException for a name that matches no SelectorAction.
            // The companion factories store the enum's name, so their bundles round-trip.
            selectorAction = it.getString("selectorAction")?.let { SelectorAction.valueOf(it) }
        }

        requireView().findViewById<LinearLayout>(R.id.topContextMenu).setOnClickListener(btnClick)
        // Binds the index bar to the grid; updateIndices later decides whether the bar is shown
        // and feeds it one character per entry.
        requireView().findViewById<RecyclerViewIndexBar>(R.id.mRecyclerViewIndexBar).setRecyclerView(requireView().findViewById<RecyclerView>(R.id.mRecyclerView))
        setupRecyclerViewAdapter()
        setTitle()
        recalculateSpanCount()
        reload()
    }

    /**
     * The prefix is chosen in this order: an explicit selectorTitlePrefix, then dirOnly, then
     * imageOnly, then the file filter with Ext. A file picker with Ext "cue" in "Music" shows the
     * Select_File text, " - cue : ", then "Music". Outside selector mode there is no prefix, and
     * the root shows the Browser string.
     */
    override fun setTitle() {
        val prefix =
            if (selectorMode) {
                when {
                    selectorTitlePrefix.isNotBlank() -> "$selectorTitlePrefix : "
                    dirOnly           -> "${mainActivity.resources.getString(R.string.Select_Folder )} : "
                    imageOnly         -> "${mainActivity.resources.getString(R.string.Select_Coverart)} : "
                    else              -> "${mainActivity.resources.getString(R.string.Select_File   )} - $Ext : "
                }
            } else {
                ""
            }

        val title = if (myPath.isBlank()) resources.getString(R.string.Browser) else myPath
        requireView().findViewById<TextView>(R.id.textviewTitle).text = prefix + title
    }

    /**
     * The same count goes to the layout manager and the adapter, so the number of columns and the
     * item layout match for the current cover view.
     */
    override fun recalculateSpanCount() {
        val spanCount = MusicXDefs.calculateSpanCount(mainActivity.applicationContext, coverView)
        gridLayoutManager.spanCount = spanCount
        mAdapter.spanCount = spanCount
    }

    /**
     * Starts with one vertical column; init replaces the count through recalculateSpanCount right
     * after installing it.
     */
    private fun getGridLayoutManager(): GridLayoutManager
            = GridLayoutManager(activity, 1, GridLayoutManager.VERTICAL, false)

    /**
     * Builds the arguments for opening an entry as its own BrowserFragment. The six standard keys
     * are copied only when the entry has them. Path becomes myPath + "/" + name, except at the
     * root, where the name is used as it is. Keys passed in keys are copied verbatim.
     */
    internal fun buildBundleFromDictionary(dict: Dictionary, vararg keys: String): Bundle {
        val bundle = Bundle()
        arrayOf("ID", "Path", "Type", "Size", "Free", "Upnp").forEach { key ->
            if (dict.getObject(key) != null) {
                // a child path is relative to the current folder
                if (key == "Path" && myPath.isNotBlank()) {
                    bundle.putString(key, myPath + "/" + dict.getString(key))
                } else {
                    bundle.putString(key, dict.getString(key))
                }
            }
        }
        keys.forEach { key ->
            if (dict.getObject(key) != null) {
                bundle.putString(key, dict.getString(key))
            }
        }
        // Inside a UPnP folder, a child without its own Upnp value inherits the parent's, so its
        // listing request still carries the descriptor.
        myUpnp?.let {
            if (!bundle.containsKey("Upnp")) {
                bundle.putString("Upnp", it.toString())
            }
        }
        // Copies the picker state into the child's arguments, so a folder opened from a picker is
        // still a picker with the same filters, title prefix and action.
        if (selectorMode) {
            bundle.putBoolean("selectorMode", selectorMode)
            bundle.putString("selectorTarget", selectorTarget.name)
            bundle.putString("selectorTitlePrefix", selectorTitlePrefix)
            bundle.putBoolean("dirOnly", dirOnly)
            bundle.putBoolean("imageOnly", imageOnly)
            selectorAction?.let { bundle.putString("selectorAction", it.name) }
            Ext?.let { bundle.putString("Ext", it) }
        }
        return bundle
    }

    /**
     * The adapter shares arrayList with this fragment and reports clicks through a
     * BrowserFragmentItemListener bound to this fragment. It also receives myPath.
     */
    private fun getNewAdapter(): BrowserListingAdapter {
        return BrowserListingAdapter(mainActivity.applicationContext, R.layout.row_layout, arrayList,
            BrowserFragmentItemListener(this), myPath)
    }

    /**
     * Each call creates a fresh adapter over the same arrayList and attaches it to the grid.
     */
    private fun installAdapterToRecyclerView() {
        mAdapter = getNewAdapter()
        requireView().findViewById<RecyclerView>(R.id.mRecyclerView).adapter = mAdapter
        mAdapter.setRecyclerView(requireView().findViewById<RecyclerView>(R.id.mRecyclerView))
    }

    private fun setupRecyclerViewAdapter() {
        gridLayoutManager = getGridLayoutManager()
        requireView().findViewById<RecyclerView>(R.id.mRecyclerView).layoutManager = gridLayoutManager
        requireView().findViewById<RecyclerView>(R.id.mRecyclerView).addItemDecoration(
            ListingItemDecoration(mainActivity, gridLayoutManager, R.drawable.divider_1dp_lightgray))
        installAdapterToRecyclerView()
    }

    /**
     * Does nothing when no server url is stored. Otherwise it drops the adapter's queued info
     * requests, the entries and the checks before asking again, so arrayList stays empty until a
     * response arrives. onComplete runs only after a successful listing.
     */
    override fun reload(onComplete: (() -> Unit)?) {
        if (Util.loadSharedPreferences(requireContext(), "url")?.isNotBlank() != true) return
        mAdapter.resetInfoQueue()
        arrayList.clear()
        mAdapter.clearCheckedItems()
        requestListing(onComplete)
    }

    /**
     * The index bar is shown only above 100 entries. Directories and devices that are not UPnP
     * items get a blank index character, and every other entry gets the first character of its
     * Path. With 150 entries, 20 folders followed by "Abba.flac", the bar receives 20 blanks and
     * then 'A'.
     */
    private fun updateIndices() {
        if (arrayList.size > 100) {

            requireView().findViewById<RecyclerViewIndexBar>(R.id.mRecyclerViewIndexBar)?.visibility = View.VISIBLE

            val iba = CharArray(arrayList.size)
            arrayList.forEachIndexed { index, dict ->
                val type = dict.getItemType()
                iba[index] = if (Util.hasAnyBits(type, fTypeMask_Dir or fTypeMask_Dev) && !Util.hasAnyBits(type, fTypeMask_Upnp)) {
                    ' '
                } else {
                    val str = dict.getString("Path")
                    str[0]
                }
            }
            requireView().findViewById<RecyclerViewIndexBar>(R.id.mRecyclerViewIndexBar)?.setBackDataForIndices(iba)
        } else {
            requireView().findViewById<RecyclerViewIndexBar>(R.id.mRecyclerViewIndexBar)?.visibility = View.GONE
        }
    }

    /**
     * At the root it sends Cmd1 Root and marks the folder as Dev|Sub, so the menu treats the root
     * as a list of devices. Elsewhere it sends Cmd1 Folder with the path. DirOnly, Image, Ext,
     * Upnp and ID are added only when they are set.
     */
    private fun requestListing(onComplete: (() -> Unit)?) {
        val reqObj = JSONObject()
        reqObj.put("Cmd0", "Browser")
        if (myPath.isBlank()) {
            reqObj.put("Cmd1", "Root")
            myType = fTypeMask_Dev or fTypeMask_Sub
        } else {
            reqObj.put("Cmd1", "Folder")
            reqObj.put("Path", myPath)
        }
        if(dirOnly) reqObj.put("DirOnly", dirOnly)
        if(imageOnly) reqObj.put("Image", imageOnly)
        if(Ext?.isNotBlank() == true) reqObj.put("Ext", Ext)
        myUpnp?.let {reqObj.put("Upnp", it)}
        if(myID.isNotBlank()) reqObj.put("ID", myID)
        // Success needs both success true and a Result array. Anything else shows msg as a toast
        // and leaves the list empty from reload, without calling onComplete.
        HttpRequestPostJson.buildLoading(mainActivity.applicationContext, reqObj, object : HttpRequestPostJson.HHttpRequestPostJsonListener {

            override fun httpRequestComplete(parsingJsonObj: JSONObject) {
                val result = parsingJsonObj.opt("Result")
                if (parsingJsonObj.optBoolean("success") && result is JSONArray) {

                    mAdapter.clearCheckedItems(false)
                    // Cleared again on arrival, so the response replaces whatever the list holds
                    // at that moment.
                    arrayList.clear()

                    val tmp = getArrayDictFromListing(parsingJsonObj.getJSONArray("Result"))
                    // Builds a Bot2 line from Free and then Size, when the entry has them: Free
                    // "12 GB" and Size "500 GB" give "12 GB / 500 GB". An entry with neither gets
                    // no Bot2.
                    tmp.forEach { dict->
                        val bottomStr: MutableList<String> = mutableListOf()
                        dict.getObject("Free")?.toString()?.let {
                            bottomStr.add(it)
                        }
                        dict.getObject("Size")?.toString()?.let {
                            bottomStr.add(it)
                        }
                        if (bottomStr.isNotEmpty()) {
                            dict.addString("Bot2", bottomStr.joinToString(" / "))
                        }
                    }

                    arrayList.addAll(tmp)
                    mAdapter.notifyDataSetChanged()
                    // Runs after the list is filled because it reads arrayList to build the index
                    // characters.
                    updateIndices()
                    onComplete?.invoke()
                } else {
                    Util.toast(mainActivity.applicationContext, parsingJsonObj.optString("msg"), Toast.LENGTH_LONG)
                }
            }

            override fun httpRequestError() {
                Util.toast(mainActivity.applicationContext, resources.getString(R.string.Request_Error_Msg), Toast.LENGTH_LONG)
            }
        }).start()

    }

    /**
     * Compares the clicked view with the topContextMenu view; any other view falls through the
     * when and is ignored.
     */
    private val btnClick = View.OnClickListener {v ->
        when (v) {
            requireView().findViewById<LinearLayout>(R.id.topContextMenu) -> (activity as MainActivity).toggleTopContextMenu(this)
        }
    }

    override fun clearCheckedItems() {
        mAdapter.clearCheckedItems()
    }

    /**
     * Hides the item for the current mode and shows the other two. Large and Small have their own
     * branches, and List falls into the else branch.
     */
    private fun setCoverViewMenu(coverView: MusicXDefs.CoverView) {
        with (topContextNavView.menu) {
            when (coverView) {
                MusicXDefs.CoverView.Large -> {
                    findItem(R.id.coverList ).isVisible = true
                    findItem(R.id.coverSmall).isVisible = true
                    findItem(R.id.coverLarge).isVisible = false
                }
                MusicXDefs.CoverView.Small -> {
                    findItem(R.id.coverList ).isVisible = true
                    findItem(R.id.coverSmall).isVisible = false
                    findItem(R.id.coverLarge).isVisible = true
                }
                else -> {
                    findItem(R.id.coverList ).isVisible = false
                    findItem(R.id.coverSmall).isVisible = true
                    findItem(R.id.coverLarge).isVisible = true
                }
            }
        }
    }

    /**
     * The menu is cleared and inflated again on each call, so the playSubFolder title is set again
     * from the saved option to match its state.
     */
    override fun loadTopContextMenu() {
        with (topContextNavView.menu) {
            clear()
            topContextNavView.inflateMenu(R.menu.browser_topmenu)

            with (findItem(R.id.playSubFolder)) {
                if (optionPlaySubFolder) {
                    setTitle(R.string.Play_Sub_Folder_On)
                } else {
                    setTitle(R.string.Play_Sub_Folder_Off)
                }
            }
        }
    }

    /**
     * Always false in selector mode. With nothing checked it depends on the folder's own Play_Top
     * bit. With checks it is true as soon as one checked entry has Play_Check.
     */
    private fun isPlayableFromTopContextMenu(): Boolean {
        if (selectorMode) return false
        if (!mAdapter.hasCheckedItems()) {
            return Util.hasAllBits(myType, fTypeMask_Play_Top)
        } else {
            mAdapter.getCheckedItems().forEach {
                val type = arrayList[it].getItemType()
                if (Util.hasAllBits(type, fTypeMask_Play_Check)) return true
            }
        }
        return false
    }

    /**
     * File-manager commands need at least one checked entry that has the FileMgr bit; none in
     * selector mode.
     */
    private fun isFileMgrFromTopContextMenu(): Boolean {
        if (selectorMode) return false
        if (!mAdapter.hasCheckedItems()) return false
        mAdapter.getCheckedItems().forEach {
            val type = arrayList[it].getItemType()
            if (Util.hasAllBits(type, fTypeMask_FileMgr)) return true
        }
        return false
    }

    /**
     * True when at least one checked entry lacks ReadOnly, so a mix of read-only and writable
     * entries still offers delete and move.
     */
    private fun isRemovableFromTopContextMenu(): Boolean {
        if (selectorMode) return false
        if (!mAdapter.hasCheckedItems()) return false
        mAdapter.getCheckedItems().forEach {
            val type = arrayList[it].getItemType()
            if (!Util.hasAllBits(type, fTypeMask_ReadOnly)) return true
        }
        return false
    }

    /**
     * Looks at the checked entries, or at all entries when nothing is checked, and returns true at
     * the first one isSongFile accepts. It decides whether the cover-art search item appears.
     */
    private fun isSongFileSelected(): Boolean {
        val list = mAdapter.getCheckedDictArray()
        if (list.isNotEmpty()) {
            list.forEach {
                val type = it.getItemType()
                if (isSongFile(type)) return true
            }
        } else {
            arrayList.forEach {
                val type = it.getItemType()
                if (isSongFile(type)) return true
            }
        }
        return false
    }

    /**
     * Collects the ids to show, then hands them to setMenuVisibleExclusive. Reload is always
     * offered. Add share needs myType to equal Net|Dev|Sub exactly, so the root, which
     * requestListing sets to Dev|Sub, does not show it.
     */
    override fun prepareTopContextMenuForShowing() {
        val popupList: ArrayList<Int> = arrayListOf()
        with (topContextNavView.menu) {

            val isDir = Util.hasAllBits(myType, fTypeMask_Dir)
            val removable = !Util.hasAllBits(myType, fTypeMask_ReadOnly)

            popupList.add(R.id.optionReload)

            if (myType == (fTypeMask_Net or fTypeMask_Dev or fTypeMask_Sub)) {
                popupList.add(R.id.topmenu_add_share)
            }

            // In a picker, select and new folder appear only when picking folders inside a
            // directory, and new folder also needs the folder to be writable. The close item is
            // always added.
            if (selectorMode) {
                if (dirOnly && isDir) {
                    popupList.add(R.id.menu_itemctx_select)
                    selectorAction?.let {
                        findItem(R.id.menu_itemctx_select).setTitle(it.resId)
                    }
                    if (removable) {
                        popupList.add(R.id.menu_itemctx_new_folder)
                    }
                }
                popupList.add(R.id.playListClose)

                setMenuVisibleExclusive(popupList, this)

            } else {

                // The play items appear when the folder or a checked entry is playable. Cover art,
                // conversion, ReplayGain and import also need the folder not to be ReadOnly, and
                // cover art further needs a song among the checked entries, or among all entries
                // when none are checked.
                if (isPlayableFromTopContextMenu()) {
                    popupList.addAll(
                        listOf(
                            R.id.playSubFolder,
                            R.id.clearPlay,
                            R.id.playNow,
                            R.id.playNext,
                            R.id.playLast
                        )
                    )
                    if (removable) {
                        if (isSongFileSelected()) {
                            popupList.add(R.id.menu_itemctx_search_coverart)
                        }

                        popupList.add(R.id.menu_itemctx_convert)

                        // The comparison with true treats a null flag like false, so the
                        // ReplayGain items and the import item show unless the matching Global
                        // flag is true.
                        if (Global.devSigma != true) {
                            popupList.addAll(
                                listOf(
                                    R.id.menu_itemctx_replaygain,
                                    R.id.menu_itemctx_clear_replaygain
                                )
                            )
                        }
                        if (Global.devScanDB != true) {
                            popupList.add(R.id.menu_itemctx_import_to_db)
                        }
                    }
                }
                // New folder needs the shown folder to be a writable directory; this check does
                // not look at the checked entries.
                if (isDir && removable) {
                    popupList.add(R.id.menu_itemctx_new_folder)
                }
                // Copy and the overwrite option appear for any checked file-manager entry. Delete
                // and move additionally need one checked entry that is not ReadOnly.
                if (isFileMgrFromTopContextMenu()) {
                    if (isRemovableFromTopContextMenu()) {
                        popupList.addAll(
                            listOf(
                                R.id.browser_filemgr_delete,
                                R.id.browser_filemgr_move
                            )
                        )
                    }
                    popupList.addAll(
                        listOf(
                            R.id.browser_filemgr_overwrite,
                            R.id.browser_filemgr_copy
                        )
                    )
                }
                setMenuVisibleExclusive(popupList, this)
                setCoverViewMenu(coverView)
            }
            // The accent is applied to these ids whether or not they are visible in the current
            // menu.
            setRightMenuAccentAt(intArrayOf(R.id.topmenu_add_share, R.id.playListClose, R.id.menu_itemctx_search_coverart, R.id.menu_itemctx_new_folder))
        }
    }

    /**
     * Returns true for every item except playSubFolder, which returns false after flipping the
     * option, saving it and updating its title in place.
     */
    override fun handleTopContextMenu(menuItem: MenuItem): Boolean {
        when (menuItem.itemId) {
            R.id.playSubFolder -> {
                if (optionPlaySubFolder) {
                    optionPlaySubFolder = false
                    Util.saveSharedPreferences_boolean(mainActivity, "browser_playsubfolder", false)
                    menuItem.setTitle(R.string.Play_Sub_Folder_Off)
                } else {
                    optionPlaySubFolder = true
                    Util.saveSharedPreferences_boolean(mainActivity, "browser_playsubfolder", true)
                    menuItem.setTitle(R.string.Play_Sub_Folder_On)
                }
                return false
            }
            // The four play items share one path: the item id maps to a Global position constant,
            // with clearPlay as the fallback. Checked entries are played when there are any,
            // otherwise the whole folder.
            R.id.clearPlay,
            R.id.playNow ,
            R.id.playNext,
            R.id.playLast -> {

                val where = when (menuItem.itemId) {
                    R.id.playLast -> Global.PLAYLAST
                    R.id.playNext -> Global.PLAYNEXT
                    R.id.playNow  -> Global.PLAYNOW
                    else       -> Global.CLEARPLAY
                }

                if (mAdapter.hasCheckedItems()) {
                    requestPlaySelectedSongs(where, mAdapter.getCheckedDictArray())
                } else {
                    requestPlayAllSongs(where)
                }
            }
            R.id.coverList -> setCoverView(MusicXDefs.CoverView.List )
            R.id.coverSmall-> setCoverView(MusicXDefs.CoverView.Small)
            R.id.coverLarge-> setCoverView(MusicXDefs.CoverView.Large)

            R.id.optionReload -> reload()

            R.id.playListClose -> mainActivity.removeSelector()

            R.id.menu_itemctx_search_coverart -> {
                doSearchCoverArt(mAdapter.getCheckedDictArray())
            }

            R.id.topmenu_add_share -> {
                showShareInfo()
            }

            // Import, convert and the two ReplayGain items take the names of the checked entries,
            // or of all entries when none are checked. The names stay relative, and each request
            // sends myPath as Root.
            R.id.menu_itemctx_import_to_db           -> {
                val pathList = if (mAdapter.hasCheckedItems()) {
                    mAdapter.getCheckedDictArray().dictGetStringList("Path")
                } else {
                    arrayList.dictGetStringList("Path")
                }
                doImport(pathList)
            }

            R.id.menu_itemctx_convert           -> {
                val pathList = if (mAdapter.hasCheckedItems()) {
                    mAdapter.getCheckedDictArray().dictGetStringList("Path")
                } else {
                    arrayList.dictGetStringList("Path")
                }
                doConvert(pathList)
            }

            R.id.menu_itemctx_replaygain           -> {
                val pathList = if (mAdapter.hasCheckedItems()) {
                    mAdapter.getCheckedDictArray().dictGetStringList("Path")
                } else {
                    arrayList.dictGetStringList("Path")
                }
                doReplayGain(pathList)
            }

            R.id.menu_itemctx_clear_replaygain           -> {
                val pathList = if (mAdapter.hasCheckedItems()) {
                    mAdapter.getCheckedDictArray().dictGetStringList("Path")
                } else {
                    arrayList.dictGetStringList("Path")
                }
                doClearReplayGain(pathList)
            }

            R.id.menu_itemctx_new_folder -> doNewFolder()

            // Picking the shown folder itself: the callback gets myPath and no dictionary.
            R.id.menu_itemctx_select -> {
                if (selectorMode) {
                    selectorCallback?.invoke(myPath, null)
                }
            }

            // The delete, move and copy items show only with checked entries, and the check here
            // also keeps a stray click with no selection from doing anything.
            R.id.browser_filemgr_delete -> if (mAdapter.hasCheckedItems()) doDelete(mAdapter.getCheckedDictArray())
            R.id.browser_filemgr_move -> if (mAdapter.hasCheckedItems()) doMove(mAdapter.getCheckedDictArray())
            R.id.browser_filemgr_copy -> if (mAdapter.hasCheckedItems()) doCopy(mAdapter.getCheckedDictArray())


            else -> Util.toast(mainActivity.applicationContext, "Coming soon...", Toast.LENGTH_LONG)
        }
        return true
    }

    /**
     * Plays the single entry at pos at the position where. The request shape depends on the
     * entry's type bits: playlist, UPnP item, or plain file or folder.
     */
    internal fun requestPlaySingle(where: Int, pos: Int) {
        val dict = arrayList[pos]
        val arrDict = arrayListOf(arrayList[pos])
        val reqObj =
                if (Util.hasAllBits(dict.getItemType(), fTypeMask_Pls)) {
                    val rObj = HttpRequestPostJson.buildJsonObjectCmd2(mainActivity, "Browser", "Pls", "Play")
                    // An entry with Pls plus IRadio or Song is a line inside the shown playlist,
                    // so Path is the playlist itself (myPath) and Indexes holds pos. A plain Pls
                    // entry is a playlist file in this folder and is sent by its full path.
                    if (Util.hasAnyBits(dict.getItemType(), fTypeMask_IRadio or fTypeMask_Song)) {
                        rObj.put("Path", myPath)
                        jsonSetIntArrayAsKey(rObj, intArrayOf(pos), "Indexes")
                    } else {
                        rObj.put("Path", myPath + "/" + dict.getString("Path"))
                    }
                    rObj
                } else if (Util.hasAllBits(dict.getItemType(), fTypeMask_Upnp)) {
                    HttpRequestPostJson.buildJsonObjectCmd2(mainActivity, "Browser", "Upnp", "Play")
                        .put("Items", getJSONArrayFromDictList(arrDict))
                } else {
                    // Plain entries go with myPath as Root and the single name under Dirs when the
                    // Dir bit is set, or under Files otherwise. SubDir carries the play-subfolder
                    // option.
                    HttpRequestPostJson.buildJsonObjectCmd1(mainActivity, "Browser", "Play")
                        .put("Root", myPath)
                        .put("SubDir", optionPlaySubFolder)
                        .apply {
                            val pathList = arrDict.dictGetStringList("Path")
                            if (Util.hasAllBits(dict.getItemType(), fTypeMask_Dir)) {
                                put("Dirs", JSONArray(pathList))
                            } else {
                                put("Files", JSONArray(pathList))
                            }
                        }
                }
        // Added after the branch, so all three request shapes carry the play position.
        reqObj.put("Where", where)

        HttpRequestPostJson.buildDefault(mainActivity, reqObj, object : HttpRequestPostJson.HHttpRequestPostJsonListener {
            override fun httpRequestComplete(parsingJsonObj: JSONObject) {
                if (!parsingJsonObj.optBoolean("success")) {
                    Util.toast(mainActivity, parsingJsonObj.optString("msg", "Unknown error"), Toast.LENGTH_LONG)
                }
            }

            override fun httpRequestError() {
                Util.toast(mainActivity, resources.getString(R.string.Request_Error_Msg), Toast.LENGTH_LONG)
            }
        })
    }

    /**
     * The request shape follows the shown folder's type. In a playlist, Indexes are the checked
     * adapter positions. In UPnP, only checked entries with Song are sent. Otherwise checked
     * entries with Play_Check are split into Dirs (Dir bit) and Files (Song bit), and an entry
     * with Play_Check but neither bit is dropped.
     */
    private fun requestPlaySelectedSongs(where: Int, arrDic: ArrayList<Dictionary>) {
        val reqObj =
            if (Util.hasAllBits(myType, fTypeMask_Pls)) {
                HttpRequestPostJson.buildJsonObjectCmd2(mainActivity, "Browser", "Pls", "Play")
                            .put("Path", myPath)
                            .put("Indexes", JSONArray(mAdapter.getCheckedItems()))
            } else if (Util.hasAllBits(myType, fTypeMask_Upnp)) {
                HttpRequestPostJson.buildJsonObjectCmd2(mainActivity, "Browser", "Upnp", "Play")
                            .put("Items", getJSONArrayFromDictList(ArrayList(arrDic.filter {
                                Util.hasAllBits(it.getItemType(), fTypeMask_Song)
                            })))
            } else {
                val fileList = ArrayList<Dictionary>()
                val dirList = ArrayList<Dictionary>()
                arrDic.forEach {
                    val type = it.getItemType()
                    if (Util.hasAllBits(type, fTypeMask_Play_Check)) {
                        if (Util.hasAllBits(type, fTypeMask_Dir)) {
                            dirList.add(it)
                        } else if (Util.hasAllBits(type, fTypeMask_Song)) {
                            fileList.add(it)
                        }
                    }
                }
                HttpRequestPostJson.buildJsonObjectCmd1(mainActivity, "Browser", "Play")
                            .put("Root", myPath)
                            .put("SubDir", optionPlaySubFolder)
                            .put("Dirs", JSONArray(dirList.dictGetStringList("Path")))
                            .put("Files", JSONArray(fileList.dictGetStringList("Path")))
            }

        reqObj.put("Where", where)

        HttpRequestPostJson.buildDefault(mainActivity, reqObj, object : HttpRequestPostJson.HHttpRequestPostJsonListener {
            override fun httpRequestComplete(parsingJsonObj: JSONObject) {
                if (!parsingJsonObj.optBoolean("success")) {
                    Util.toast(mainActivity, parsingJsonObj.optString("msg", "Unknown error"), Toast.LENGTH_LONG)
                }
            }

            override fun httpRequestError() {
                Util.toast(mainActivity, resources.getString(R.string.Request_Error_Msg), Toast.LENGTH_LONG)
            }
        })
    }

    /**
     * Returns without a request unless the folder has Play_Top. A playlist is sent by path, a UPnP
     * folder sends all its entries, and any other folder is sent as one directory of its parent.
     */
    private fun requestPlayAllSongs(where: Int) {
        if (!Util.hasAllBits(myType, fTypeMask_Play_Top)) return

        val reqObj =
            if (Util.hasAllBits(myType, fTypeMask_Pls)) {
                HttpRequestPostJson.buildJsonObjectCmd2(mainActivity, "Browser", "Pls", "Play")
                    .put("Path", myPath)
            } else if (Util.hasAllBits(myType, fTypeMask_Upnp)) {
                HttpRequestPostJson.buildJsonObjectCmd2(mainActivity, "Browser", "Upnp", "Play")
                    .put("Items", getJSONArrayFromDictList(arrayList))
            } else {
                HttpRequestPostJson.buildJsonObjectCmd1(mainActivity, "Browser", "Play")
                    .put("SubDir", optionPlaySubFolder)
                    .apply {
                        // play the current folder as a directory of its parent
                        val i = myPath.lastIndexOf('/')
                        // "Music/Jazz" gives Root "Music" and Dirs ["Jazz"]. "Music" has no slash
                        // and gives Root "" and Dirs ["Music"].
                        val pair = if (i<0) "" to myPath else myPath.substring(0, i) to myPath.substring(i+1)
                        put("Root", pair.first)
                        put("Dirs", JSONArray(listOf(pair.second)))
                    }
            }

        reqObj.put("Where", where)

        HttpRequestPostJson.buildDefault(mainActivity, reqObj, object : HttpRequestPostJson.HHttpRequestPostJsonListener {
            override fun httpRequestComplete(parsingJsonObj: JSONObject) {
                if (!parsingJsonObj.optBoolean("success")) {
                    Util.toast(mainActivity, parsingJsonObj.optString("msg", "Unknown error"), Toast.LENGTH_LONG)
                }
            }

            override fun httpRequestError() {
                Util.toast(mainActivity, resources.getString(R.string.Request_Error_Msg), Toast.LENGTH_LONG)
            }
        })
    }

    /**
     * The progress dialog is shown before the request is sent. Its result listener receives the
     * final counts, writes them into the entry as Bot and Bot2, and redraws only that row.
     */
    fun requestDirInfo(pos: Int) {
        val dic = arrayList[pos]

        val dlg = ProgressDialog(mainActivity, object : ProgressDialogResultListener {
            override fun onComplete(jsonObject: JSONObject?) {
                val songCnt = jsonObject!!.optInt("SongCnt",0)
                // SongCnt 12 with SongSize "80 MB" gives "12 Songs/80 MB". A missing or zero count
                // gives "0 Songs", and the file line is built the same way.
                val songInfo = if(songCnt > 0) "$songCnt Songs/" + jsonObject.optString("SongSize") else "0 Songs"
                val fileCnt = jsonObject.optInt("FileCnt",0)
                val fileInfo = if(fileCnt > 0) "$fileCnt Files/" + jsonObject.optString("FileSize") else "0 Files"
                dic.addObject("Bot", songInfo)
                dic.addObject("Bot2", fileInfo)
                mAdapter.notifyItemChanged(pos)
            }
        })
        dlg.show()
        var reqObj = HttpRequestPostJson.buildJsonObjectCmd2(mainActivity, "Browser", "Info", "Folder")
        reqObj.put("Path", myPath + "/" + dic.getString("Path"))
        HttpRequestPostJson.buildDefault(mainActivity, reqObj, object : HttpRequestPostJson.HHttpRequestPostJsonListener {
            override fun httpRequestComplete(parsingJsonObj: JSONObject) {
                if (parsingJsonObj.optBoolean("success")) {
                    // success is reported through the progress dialog's result listener
                } else {
                    dlg.dismiss()
                    Util.toast(mainActivity, parsingJsonObj.optString("msg", "Unknown error"), Toast.LENGTH_LONG)
                }
            }

            override fun httpRequestError() {
                dlg.dismiss()
                Util.toast(mainActivity, resources.getString(R.string.Request_Error_Msg), Toast.LENGTH_LONG)
            }
        })
    }

    fun requestSongInfo(pos: Int) {
        val dic = arrayList[pos]

        // The info overlay is inflated into overlayWindow and the window is made visible. It asks
        // the server itself for the song at the full path given in startBrowserSong.
        var infoView = LayoutInflater.from(mainActivity).inflate(R.layout.overlay_info, requireView().findViewById<FrameLayout>(R.id.overlayWindow) , false) as OverlayInfoView
        requireView().findViewById<FrameLayout>(R.id.overlayWindow).addView(infoView)
        requireView().findViewById<FrameLayout>(R.id.overlayWindow).visibility = View.VISIBLE

        // Closing hides and empties the overlay window and reloads the folder only when the flag
        // reports a rename.
        infoView.setCloseHandler { bRename ->
            requireView().findViewById<FrameLayout>(R.id.overlayWindow).visibility = View.GONE
            requireView().findViewById<FrameLayout>(R.id.overlayWindow).removeAllViews()
            if (bRename) {
                reload()
            }
        }

        // The lambda's own infoView parameter shadows the local. That view is only detached, not
        // discarded, so doSearchCoverArtFromInfoView can put it back after the search.
        infoView.setCovarArtSearchRequestHandler { infoView, searchString, searchArtist ->
            requireView().findViewById<FrameLayout>(R.id.overlayWindow).removeView(infoView)
            doSearchCoverArtFromInfoView(infoView, searchString, searchArtist)
        }
        infoView.startBrowserSong(myPath + "/" + dic.getString("Path"))
    }

    /**
     * Renames while keeping the extension: the dialog edits only the part before the last dot and
     * adds the dot and extension back. "track.mp3" shows "track", and entering "intro" sends
     * "intro.mp3". A name without a dot is edited whole, and blank input sends nothing.
     */
    internal fun doRename(pos: Int) {
        val dic = arrayList[pos]
        val name = dic.getString("Path")
        val i = name.lastIndexOf('.')
        val nameMain = if (i>=0) name.substring(0, i) else name
        val nameExt = if (i>=0) name.substring(i) else ""
        val dlg = SimpleInputDialog(mainActivity, mainActivity.resources.getString(R.string.Rename), nameMain, null,
                mainActivity.resources.getString(R.string.Rename), null)
        dlg.setOnApplyBtnClickListener(View.OnClickListener { view ->
            val fullName = (view as EditText).text.toString()
            if (fullName.isNotBlank()) {
                requestRename(dic, fullName + nameExt)
            }
        })
        dlg.show()
    }

    /**
     * The single-entry overloads of delete, move and copy wrap the entry at pos in a one-element
     * list.
     */
    fun doDelete(pos: Int) {
        val dic = arrayList[pos]
        doDelete(arrayListOf<Dictionary>(dic))
    }

    /**
     * The dialog gets display copies holding each name under "Top". The apply button sends the
     * original dictionaries, whose Path values become SrcPaths.
     */
    fun doDelete(arrDic: ArrayList<Dictionary>) {
        val list = ArrayList<Dictionary>(arrDic.size).apply {
            arrDic.forEach {  dic ->
                add(Dictionary().apply {
                    addString("Top", dic.getString("Path"))
                })
            }
        }

        val dlg = DeleteDialog(mainActivity, listing, list , Dictionary(), null, null)
        dlg.setApplyBtnClickListener(View.OnClickListener {
            requestDelete(arrDic)
        })
        dlg.show()
    }

    fun doMove(pos: Int) {
        val dic = arrayList[pos]
        doMove(arrayListOf<Dictionary>(dic))
    }

    /**
     * Opens a folder picker over the current fragment. The callback closes the picker first, then
     * moves into path, or into path/name when a child entry was picked. The dictionary is null
     * when the picker's shown folder was chosen with its select item.
     */
    fun doMove(arrDic: ArrayList<Dictionary>) {
        val dlgFs = newDirSelector(
            mainActivity, SelectorAction.MoveInto
        ) { path, dict  ->
            mainActivity.removeSelector()
            if (dict == null) {
                requestMove(arrDic, path)
            } else {
                requestMove(arrDic, path + "/" + dict.getString("Path"))
            }
        }

        mainActivity.addAndShowFragment(dlgFs)
    }

    fun doCopy(pos: Int) {
        val dic = arrayList[pos]
        doCopy(arrayListOf<Dictionary>(dic))
    }

    /**
     * Same flow as doMove, but the picker is titled for copying and the callback sends a copy
     * request.
     */
    fun doCopy(arrDic: ArrayList<Dictionary>) {
        val dlgFs = newDirSelector(
            mainActivity, SelectorAction.CopyInto
        ) { path, dict ->
            mainActivity.removeSelector()
            if (dict == null) {
                requestCopy(arrDic, path)
            } else {
                requestCopy(arrDic, path + "/" + dict.getString("Path"))
            }
        }

        mainActivity.addAndShowFragment(dlgFs)
    }


    fun requestDelete(arrDic: ArrayList<Dictionary>) {
        requestDeleteMoveCopy(arrDic, null, false)
    }

    fun requestMove(arrDic: ArrayList<Dictionary>, dstPath: String) {
        requestDeleteMoveCopy(arrDic, dstPath, true)
    }

    fun requestCopy(arrDic: ArrayList<Dictionary>, dstPath: String) {
        requestDeleteMoveCopy(arrDic, dstPath, false)
    }

    /**
     * Delete, move and copy are all one Copy command. Delete true is set when there is no
     * destination; otherwise DstPath and Overwrite are set, plus Move for a move. SrcPaths are
     * names relative to SrcPath. No request is sent when the destination is the shown folder.
     */
    private fun requestDeleteMoveCopy(arrDic: ArrayList<Dictionary>, dstPath: String?, bMove: Boolean) {
        if (myPath == dstPath) return

        val reqObj = HttpRequestPostJson.buildJsonObjectCmd1(mainActivity, "Browser", "Copy")
        if (dstPath == null) {
            reqObj.put("Delete", true)
        } else {
            reqObj.put("Overwrite", optionOverwrite)
            if (bMove) reqObj.put("Move", true)
            reqObj.put("DstPath", dstPath)
        }
        reqObj.put("SrcPath", myPath)

        val list = ArrayList<String>(arrDic.size)
        list.addAll(arrDic.dictGetStringList("Path"))
        reqObj.put("SrcPaths", JSONArray(list))

        // The result listener gets this fragment, the destination and the move flag so it can act
        // when the server finishes the job.
        val dlg = ProgressDialog(mainActivity, DeleteMoveCopyListener(this, dstPath, bMove))
        dlg.show()
        HttpRequestPostJson.buildDefault(mainActivity, reqObj, object : HttpRequestPostJson.HHttpRequestPostJsonListener {
            override fun httpRequestComplete(parsingJsonObj: JSONObject) {
                if (parsingJsonObj.optBoolean("success")) {
                    // success is reported through the progress dialog's result listener
                } else {
                    dlg.dismiss()
                    Util.toast(mainActivity, parsingJsonObj.optString("msg", "Unknown error"), Toast.LENGTH_LONG)
                }
            }

            override fun httpRequestError() {
                dlg.dismiss()
                Util.toast(mainActivity, resources.getString(R.string.Request_Error_Msg), Toast.LENGTH_LONG)
            }
        })
    }

    /**
     * Src is the entry's full path and Dst only the new name. A successful response reloads the
     * folder.
     */
    fun requestRename(dic:Dictionary, name: String) {
        val reqObj =
            HttpRequestPostJson.buildJsonObjectCmd1(mainActivity, "Browser", "Rename")
                .put("Src", myPath + "/" + dic.getString("Path"))
                .put("Dst", name)

        HttpRequestPostJson.buildDefault(mainActivity, reqObj, object : HttpRequestPostJson.HHttpRequestPostJsonListener {
            override fun httpRequestComplete(parsingJsonObj: JSONObject) {
                if (parsingJsonObj.optBoolean("success")) {
                    reload()
                } else {
                    Util.toast(mainActivity, parsingJsonObj.optString("msg", "Unknown error"), Toast.LENGTH_LONG)
                }
            }

            override fun httpRequestError() {
                Util.toast(mainActivity, resources.getString(R.string.Request_Error_Msg), Toast.LENGTH_LONG)
            }
        })
    }

    /**
     * The dialog asks whether to copy and whether to use folder names as artist, then imports the
     * captured names.
     */
    fun doImport(pathList: List<String>) {
        ImportDBDialog(mainActivity, object : ImportDBDialogHandler {
            override fun onImport(bCopy: Boolean, bDirNameAsArtist: Boolean) {
                requestImport(pathList, bCopy, bDirNameAsArtist)
            }
        }).show()
    }

    /**
     * Folder carries the folder-name-as-artist choice, and Paths are relative to Root.
     */
    fun requestImport(pathList: List<String>, bCopy: Boolean, bDirNameAsArtist: Boolean) {
        val reqObj =
            HttpRequestPostJson.buildJsonObjectCmd1(mainActivity, "Browser", "Import")
                .put("Root", myPath)
                .put("Folder", bDirNameAsArtist)
                .put("Copy", bCopy)
                .put("Paths", JSONArray(pathList))

        // This progress dialog has no result listener, so the folder is not reloaded when the
        // import ends.
        val dlg = ProgressDialog(mainActivity, null)
        dlg.show()
        HttpRequestPostJson.buildDefault(mainActivity, reqObj, object : HttpRequestPostJson.HHttpRequestPostJsonListener {
            override fun httpRequestComplete(parsingJsonObj: JSONObject) {
                if (parsingJsonObj.optBoolean("success")) {
                    // success is reported through the progress dialog
                } else {
                    dlg.dismiss()
                    Util.toast(mainActivity, parsingJsonObj.optString("msg", "Unknown error"), Toast.LENGTH_LONG)
                }
            }

            override fun httpRequestError() {
                dlg.dismiss()
                Util.toast(mainActivity, resources.getString(R.string.Request_Error_Msg), Toast.LENGTH_LONG)
            }
        })
    }

    /**
     * Offers eight audio formats as pairs; the chosen key is sent unchanged as Format.
     */
    fun doConvert(pathList: List<String>) {
        SimpleSelectorDialog(requireContext() ,
            listOf(
                MusicXDefs.AFormats.CAF.toPair(),
                MusicXDefs.AFormats.WAV.toPair(),
                MusicXDefs.AFormats.AIFF.toPair(),
                MusicXDefs.AFormats.FLAC.toPair(),
                MusicXDefs.AFormats.M4A.toPair(),
                MusicXDefs.AFormats.MP3.toPair(),
                MusicXDefs.AFormats.OGG.toPair(),
                MusicXDefs.AFormats.WMA.toPair()
            ),
            object: SimpleSelectorDialog.SelectionHandler {
                override fun onSelect(key: String) {
                    requestConvert(pathList, key)
                }
            }
        ).apply {
            setTitleText(requireContext().getString(R.string.Select_Audio_Format))
        }.show()
    }

    /**
     * Converts the named entries under Root into the chosen format behind a progress dialog
     * without a result listener.
     */
    fun requestConvert(pathList: List<String>, format: String) {
        val reqObj =
            HttpRequestPostJson.buildJsonObjectCmd1(mainActivity, "Browser", "Convert")
                .put("Root", myPath)
                .put("Format", format)
                .put("Paths", JSONArray(pathList))

        val dlg = ProgressDialog(mainActivity, null)
        dlg.show()
        HttpRequestPostJson.buildDefault(mainActivity, reqObj, object : HttpRequestPostJson.HHttpRequestPostJsonListener {
            override fun httpRequestComplete(parsingJsonObj: JSONObject) {
                if (parsingJsonObj.optBoolean("success")) {
                    // success is reported through the progress dialog
                } else {
                    dlg.dismiss()
                    Util.toast(mainActivity, parsingJsonObj.optString("msg", "Unknown error"), Toast.LENGTH_LONG)
                }
            }

            override fun httpRequestError() {
                dlg.dismiss()
                Util.toast(mainActivity, resources.getString(R.string.Request_Error_Msg), Toast.LENGTH_LONG)
            }
        })
    }

    fun doReplayGain(pathList: List<String>) {
        requestReplayGain(pathList, false)
    }

    fun doClearReplayGain(pathList: List<String>) {
        requestReplayGain(pathList, true)
    }

    /**
     * One request serves both set and clear; Cmd2 is "Clear" or "Set".
     */
    fun requestReplayGain(pathList: List<String>, clear: Boolean) {
        val reqObj =
            HttpRequestPostJson.buildJsonObjectCmd2(mainActivity, "Browser", "ReplayGain", if (clear) "Clear" else "Set")
                .put("Root", myPath)
                .put("Paths", JSONArray(pathList))

        val dlg = ProgressDialog(mainActivity, null)
        dlg.show()
        HttpRequestPostJson.buildDefault(mainActivity, reqObj, object : HttpRequestPostJson.HHttpRequestPostJsonListener {
            override fun httpRequestComplete(parsingJsonObj: JSONObject) {
                if (parsingJsonObj.optBoolean("success")) {
                    // success is reported through the progress dialog
                } else {
                    dlg.dismiss()
                    Util.toast(mainActivity, parsingJsonObj.optString("msg", "Unknown error"), Toast.LENGTH_LONG)
                }
            }

            override fun httpRequestError() {
                dlg.dismiss()
                Util.toast(mainActivity, resources.getString(R.string.Request_Error_Msg), Toast.LENGTH_LONG)
            }
        })
    }


    /**
     * The folder is created as myPath + "/" + name. A blank name sends nothing, and a successful
     * response reloads the listing.
     */
    fun doNewFolder() {
        val dlg = SimpleInputDialog(mainActivity, mainActivity.resources.getString(R.string.New_Folder),
                mainActivity.resources.getString(R.string.New_Folder), null,
                mainActivity.resources.getString(R.string.New_Folder), null)
        dlg.setOnApplyBtnClickListener(View.OnClickListener { view ->
            val name = (view as EditText).text.toString()
            if (name.isNotBlank()) {
                requestNewFolder("$myPath/$name")
            }
        })
        dlg.show()
    }

    fun requestNewFolder(fullPath: String) {
        val reqObj =
            HttpRequestPostJson.buildJsonObjectCmd1(mainActivity, "Browser", "CreateFolder")
                .put("Path", fullPath)

        HttpRequestPostJson.buildDefault(mainActivity, reqObj, object : HttpRequestPostJson.HHttpRequestPostJsonListener {
            override fun httpRequestComplete(parsingJsonObj: JSONObject) {
                if (parsingJsonObj.optBoolean("success")) {
                    reload()
                } else {
                    Util.toast(mainActivity, parsingJsonObj.optString("msg", "Unknown error"), Toast.LENGTH_LONG)
                }
            }

            override fun httpRequestError() {
                Util.toast(mainActivity, resources.getString(R.string.Request_Error_Msg), Toast.LENGTH_LONG)
            }
        })
    }

    /**
     * Joins the name to myPath. After a successful scan the listing reloads only when type lacks
     * the Scan bit.
     */
    fun doScanMusicDB(path: String, type: Int) {
        requestScanMusicDB("$myPath/$path", type)
    }

    fun requestScanMusicDB(fullPath: String, type: Int) {
        val reqObj =
            HttpRequestPostJson.buildJsonObjectCmd1(mainActivity, "MusicDB", "ScanDB")
                .put("Path", fullPath)

        HttpRequestPostJson.buildDefault(mainActivity, reqObj, object : HttpRequestPostJson.HHttpRequestPostJsonListener {
            override fun httpRequestComplete(parsingJsonObj: JSONObject) {
                if (parsingJsonObj.optBoolean("success")) {
                    if (!Util.hasAllBits(type, fTypeMask_Scan)) {
                        reload()
                    }
                } else {
                    Util.toast(mainActivity, parsingJsonObj.optString("msg", "Unknown error"), Toast.LENGTH_LONG)
                }
            }

            override fun httpRequestError() {
                Util.toast(mainActivity, resources.getString(R.string.Request_Error_Msg), Toast.LENGTH_LONG)
            }
        })
    }

    /**
     * Removes the joined full path from the music database and reloads on success.
     */
    fun doRemoveFromDB(path: String) {
        requestRemoveFromDB("$myPath/$path")
    }

    fun requestRemoveFromDB(fullPath: String) {
        val reqObj =
            HttpRequestPostJson.buildJsonObjectCmd1(mainActivity, "MusicDB", "RemoveDB")
                .put("Path", fullPath)

        HttpRequestPostJson.buildDefault(mainActivity, reqObj, object : HttpRequestPostJson.HHttpRequestPostJsonListener {
            override fun httpRequestComplete(parsingJsonObj: JSONObject) {
                if (parsingJsonObj.optBoolean("success")) {
                    reload()
                } else {
                    Util.toast(mainActivity, parsingJsonObj.optString("msg", "Unknown error"), Toast.LENGTH_LONG)
                }
            }

            override fun httpRequestError() {
                Util.toast(mainActivity, resources.getString(R.string.Request_Error_Msg), Toast.LENGTH_LONG)
            }
        })
    }

    /**
     * Mount and unmount share requestMount; the flag picks IsoMount or IsoUnMount.
     */
    fun doMountIso(path: String) {
        requestMount("$myPath/$path", true)
    }

    fun doUnmountIso(path: String) {
        requestMount("$myPath/$path", false)
    }

    /**
     * Sends the full path of the image file; a successful response reloads, so the listing shows
     * the new mount state.
     */
    fun requestMount(fullPath: String, mount: Boolean) {
        val reqObj =
            HttpRequestPostJson.buildJsonObjectCmd1(mainActivity, "Browser", if (mount) "IsoMount" else "IsoUnMount")
                .put("Path", fullPath)

        HttpRequestPostJson.buildDefault(mainActivity, reqObj, object : HttpRequestPostJson.HHttpRequestPostJsonListener {
            override fun httpRequestComplete(parsingJsonObj: JSONObject) {
                if (parsingJsonObj.optBoolean("success")) {
                    reload()
                } else {
                    Util.toast(mainActivity, parsingJsonObj.optString("msg", "Unknown error"), Toast.LENGTH_LONG)
                }
            }

            override fun httpRequestError() {
                Util.toast(mainActivity, resources.getString(R.string.Request_Error_Msg), Toast.LENGTH_LONG)
            }
        })
    }

    /**
     * Search terms come from the path. With no entries: the last folder name and its parent, with
     * no parent below three path parts. With entries: the first entry's name without its extension
     * and the folder name. For "Music/Artist/Album", that is ("Album", "Artist"), and "01
     * Song.flac" gives ("01 Song", "Album"). A name whose only dot is first, such as ".cover",
     * falls back to ("Album", "").
     */
    private fun getSearchKeywords(arrDic: ArrayList<Dictionary>): Pair<String, String> {
        val pathList = myPath.split('/')
        return if (arrDic.isEmpty()) {
            Pair(pathList[pathList.size-1], if (pathList.size >= 3) pathList[pathList.size - 2] else "")
        } else {
            arrDic[0].let {
                val str = it.getString("Path")
                val idx = str.lastIndexOf('.')
                if (idx >= 1) {
                    Pair(str.substring(0, idx), pathList[pathList.size-1])
                } else {
                    Pair(pathList[pathList.size-1], "")
                }
            }
        }
    }

    /**
     * The keywords are taken before an empty list is filled with all entries, so with nothing
     * checked the search uses folder names and the chosen art is applied to every entry. The
     * passed list itself is modified.
     */
    fun doSearchCoverArt(arrDic: ArrayList<Dictionary>) {
        val searchArtView = LayoutInflater.from(mainActivity).inflate(R.layout.overlay_searchcoverart, requireView().findViewById<FrameLayout>(R.id.overlayWindow) , false) as OverlaySearchCoverArt
        val searchParams = getSearchKeywords(arrDic)
        val searchKeyword = searchParams.first
        val searchArtist = searchParams.second
        searchArtView.setSearchKeyword(searchKeyword)
        searchArtView.setSearchArtist(searchArtist)
        searchArtView.setFromListing(listing)

        if (arrDic.isEmpty()) {
            arrDic.addAll(arrayList)
        }

        searchArtView.setCloseHandler(
            object : OverlaySearchCoverArt.CloseHandler {
                // Confirming closes the overlay whatever the result; art is sent only when at
                // least one of the two URLs is not blank.
                override fun onCoverArtConfirmed(imageUrl: String, thumbUrl: String, isAlbumArtOnly: Boolean) {
                    requireView().findViewById<FrameLayout>(R.id.overlayWindow).visibility = View.GONE
                    requireView().findViewById<FrameLayout>(R.id.overlayWindow).removeAllViews()
                    if (imageUrl.isNotBlank() || thumbUrl.isNotBlank()) {
                        requestSetCoverArt(imageUrl, thumbUrl, arrDic)
                    }
                }
            }
        )

        requireView().findViewById<FrameLayout>(R.id.overlayWindow).addView(searchArtView)
        requireView().findViewById<FrameLayout>(R.id.overlayWindow).visibility = View.VISIBLE
    }

    /**
     * Used from the song info overlay. After confirmation the search view is swapped back for the
     * same info view, which receives the new art itself; no request is sent from here.
     */
    private fun doSearchCoverArtFromInfoView(infoView: OverlayInfoView, searchKeyword: String, searchArtist: String) {
        val searchArtView = LayoutInflater.from(mainActivity).inflate(R.layout.overlay_searchcoverart, requireView().findViewById<FrameLayout>(R.id.overlayWindow) , false) as OverlaySearchCoverArt
        searchArtView.setSearchKeyword(searchKeyword)
        searchArtView.setSearchArtist(searchArtist)
        searchArtView.setFromListing(listing)
        searchArtView.setCloseHandler(
            object : OverlaySearchCoverArt.CloseHandler {
                override fun onCoverArtConfirmed(imageUrl: String, thumbUrl: String, isAlbumArtOnly: Boolean) {
                    requireView().findViewById<FrameLayout>(R.id.overlayWindow).removeView(searchArtView)
                    requireView().findViewById<FrameLayout>(R.id.overlayWindow).addView(infoView)
                    if (imageUrl.isNotBlank() || thumbUrl.isNotBlank()) {
                        infoView.setNewCoverArt(thumbUrl, imageUrl)
                    }
                }
            }
        )
        requireView().findViewById<FrameLayout>(R.id.overlayWindow).addView(searchArtView)
        requireView().findViewById<FrameLayout>(R.id.overlayWindow).visibility = View.VISIBLE
    }

    /**
     * Applies the art to the named entries under Root. When the progress dialog's listener reports
     * completion, the listing reloads to show the new art.
     */
    fun requestSetCoverArt(imageUrl: String, thumbUrl: String, arrDic: ArrayList<Dictionary>) {
        val fileArray = arrDic.dictGetStringList("Path")
        val reqObj =
            HttpRequestPostJson.buildJsonObjectCmd1(mainActivity, "Browser", "SetArt")
                .put("Root", myPath)
                .put("SongFiles", JSONArray(fileArray))
                .put("CoverArt", JSONObject()
                    .put("ImageUrl", imageUrl)
                    .put("ThumUrl", thumbUrl)
                )

        val dlg = ProgressDialog(mainActivity, object : ProgressDialogResultListener {
            override fun onComplete(jsonObject: JSONObject?) {
                reload()
            }
        })
        dlg.show()
        HttpRequestPostJson.buildDefault(mainActivity, reqObj, object : HttpRequestPostJson.HHttpRequestPostJsonListener {
            override fun httpRequestComplete(parsingJsonObj: JSONObject) {
                if (parsingJsonObj.optBoolean("success")) {
                    // success is reported through the progress dialog's result listener
                } else {
                    dlg.dismiss()
                    Util.toast(mainActivity, parsingJsonObj.optString("msg", "Unknown error"), Toast.LENGTH_LONG)
                }
            }

            override fun httpRequestError() {
                dlg.dismiss()
                Util.toast(mainActivity, resources.getString(R.string.Request_Error_Msg), Toast.LENGTH_LONG)
            }
        })
    }

    /**
     * Reads the SMB share named by the entry's Path. success and msg are removed so only the
     * share's fields reach showShareInfo as initial form values.
     */
    internal fun requestShareInfo(pos: Int) {
        val shareName = arrayList[pos].getString("Path")
        val reqObj = HttpRequestPostJson.buildJsonObjectCmd1(mainActivity, "Smb", "Info")
            .put("Name", shareName)
        HttpRequestPostJson.buildLoadingNow(mainActivity, reqObj,
            newHttpResultHandler { parsingJsonCmd ->
                parsingJsonCmd.remove("success")
                parsingJsonCmd.remove("msg")
                showShareInfo(parsingJsonCmd)
            }).start()
    }

    /**
     * Builds the Add Share form in the overlay window. With no info every field starts empty, and
     * with share info the fields are prefilled from it.
     */
    private fun showShareInfo(shareInfo: JSONObject? = null) {
        val editDlg = LayoutInflater.from(mainActivity).inflate(
            R.layout.overlay_form, requireView().findViewById<FrameLayout>(R.id.overlayWindow),false) as OverlayFormView

        // Server name to IpAddr. ServerListLoader fills it from the server list; an existing share
        // adds its own server when it is opened.
        val selectedNetMap = HashMap<String, String>()
        // Holds the Path label, which is created only after the selectors. The Ref lets
        // SharePathUpdater be built now and read the label once it has been added below.
        val exportPathHolder = Ref.ObjectRef<FormView.FormEntryHolder?>()
        if (shareInfo != null) {
            // A prefilled share adds its own server and IP to the map, so the share list and path
            // work before the server list is loaded.
            selectedNetMap[shareInfo.optString("Server")] = shareInfo.optString("IpAddr")
        }
        // refreshes the shown UNC path for the selected server and share
        val onSelectedNetChanged = SharePathUpdater(selectedNetMap, exportPathHolder)

        // The workgroup list is fetched with an Smb Workgroup request each time the selector asks
        // for it; ShareNameListParser hands the names to onListReady.
        editDlg.addCustomSelector(mainActivity.getString(R.string.Workgroup), "Workgroup", shareInfo?.optString("Workgroup") ?: "", false, {
                key, onListReady ->
            HttpRequestPostJson.buildLoadingNow(mainActivity, HttpRequestPostJson.buildJsonObjectCmd1(mainActivity, "Smb", "Workgroup"),
                newHttpResultHandler(ShareNameListParser(onListReady))).start()
        })

        // ServerListLoader gets this fragment, the form and the map to fill. ServerSelectedHandler
        // reports a changed choice through onSelectedNetChanged.
        editDlg.addCustomSelector(mainActivity.getString(R.string.Server), "Server", shareInfo?.optString("Server") ?: "", false,
            ServerListLoader(this, editDlg, selectedNetMap),
            ServerSelectedHandler(editDlg, onSelectedNetChanged))

        editDlg.addTextInputNormal(mainActivity.getString(R.string.User_Name), "User", shareInfo?.optString("User") ?: "")

        editDlg.addTextInputPassword(mainActivity.getString(R.string.Password), "Password", shareInfo?.optString("Password") ?: "")

        editDlg.addCustomSelector(mainActivity.getString(R.string.Share), "Share", shareInfo?.optString("Share") ?: "", false,
            { key, onListReady ->
                val wkGrpName       = editDlg.getStringValue("Workgroup") ?: "WORKGROUP"
                val serverName      = editDlg.getStringValue("Server"   ) ?: ""
                val userName        = editDlg.getStringValue("User"     ) ?: ""
                val password        = editDlg.getStringValue("Password" ) ?: ""
                val ipAddr          = selectedNetMap.get(serverName) ?: ""

                if (wkGrpName.isBlank()) {
                    Util.toast(mainActivity, mainActivity.getString(R.string.Is_Empty_Msg_Format, mainActivity.getString(R.string.Workgroup)), Toast.LENGTH_LONG)
                } else if (serverName.isBlank()) {
                    Util.toast(mainActivity, mainActivity.getString(R.string.Is_Empty_Msg_Format, mainActivity.getString(R.string.Server)), Toast.LENGTH_LONG)
                } else {
                    val reqObj = HttpRequestPostJson.buildJsonObjectCmd1(mainActivity, "Smb", "Share")
                        .put("Workgroup", wkGrpName)
                        .put("Server", serverName)
                        .put("User", userName)
                        .put("Password", password)
                        .put("IpAddr", ipAddr)
                        .put("Add", true)

                    // The share list is asked for with Add true using the form's current
                    // credentials, and ShareNameListParserAlt hands the names to onListReady.
                    HttpRequestPostJson.buildLoadingNow(mainActivity, reqObj,
                        newHttpResultHandler(ShareNameListParserAlt(onListReady))).start()
                }
            },
            ShareSelectedHandler(editDlg, onSelectedNetChanged))

        editDlg.addTextInputNormal(mainActivity.getString(R.string.Nickname), "Nickname", shareInfo?.optString("Nickname") ?: "")

        val ip = shareInfo?.optString("IpAddr") ?: ""
        val share = shareInfo?.optString("Share") ?: ""
        // The initial path label is a UNC path: IP "srv" and share "Music" give \\srv\Music. It is
        // empty when there is no IP.
        val path = if (ip.isNotBlank()) "\\\\$ip\\$share" else ""
        exportPathHolder.element = editDlg.addLabeledText(mainActivity.getString(R.string.Path), "Path", path)

        editDlg.setTitle(mainActivity.getString(R.string.Add_Share))

        // ShareInfoSaver receives the form, the server map and the original share info, which is
        // null for a new share.
        editDlg.setApplyButton(mainActivity.getString(R.string.Add), ShareInfoSaver(this, editDlg, selectedNetMap, shareInfo))

        // Cancel only hides and empties the overlay window; nothing is sent.
        editDlg.setCancelButton(mainActivity.getString(R.string.Cancel)) {
            requireView().findViewById<FrameLayout>(R.id.overlayWindow).visibility = View.GONE
            requireView().findViewById<FrameLayout>(R.id.overlayWindow).removeAllViews()
        }
        editDlg.alignLabels()

        requireView().findViewById<FrameLayout>(R.id.overlayWindow).addView(editDlg)
        requireView().findViewById<FrameLayout>(R.id.overlayWindow).visibility = View.VISIBLE
    }


    /**
     * Single-entry delete confirmation that shows the entry's Path. DeleteConfirmClickListener
     * gets this fragment and pos to act on that entry.
     */
    internal fun showDeleteConfirmDialog(pos: Int) {
        val dlg = DeleteDialog(mainActivity, listing, arrayListOf(arrayList[pos]) , Dictionary(), "Path", null, null)
        dlg.setApplyBtnClickListener(DeleteConfirmClickListener(this, pos))
        dlg.show()
    }

    /**
     * The fTypeMask_ values are single bits combined into one Int per entry and per folder, and
     * are tested with Util.hasAllBits and hasAnyBits. The fType_ values are fixed combinations
     * used as whole numbers. The bModeMask_ values form a separate flag set.
     */
    companion object {
        const val fTypeMask_Play_Top     = 0x0000001
        const val fTypeMask_Play_Option  = 0x0000002
        const val fTypeMask_Play_Check   = 0x0000004
        const val fTypeMask_Play_Select  = 0x0000008
        const val fTypeMask_Check        = 0x0000010
        const val fTypeMask_FileMgr      = 0x0000020
        const val fTypeMask_ReadOnly     = 0x0000040
        const val fTypeMask_Sub          = 0x0000080
        const val fTypeMask_Dev          = 0x0000100
        const val fTypeMask_Hdd          = 0x0000200
        const val fTypeMask_Usb          = 0x0000400
        const val fTypeMask_Cd           = 0x0000800
        const val fTypeMask_Net          = 0x0001000
        const val fTypeMask_Upnp         = 0x0002000
        const val fTypeMask_Root         = 0x0004000
        const val fTypeMask_Dir          = 0x0008000
        const val fTypeMask_Song         = 0x0010000
        const val fTypeMask_Pls          = 0x0020000
        const val fTypeMask_Cue          = 0x0040000
        const val fTypeMask_IRadio       = 0x0080000
        const val fTypeMask_IsoFile      = 0x0100000
        const val fTypeMask_IsoRoot      = 0x0200000
        const val fTypeMask_Image        = 0x0400000
        const val fTypeMask_File         = 0x0800000
        const val fTypeMask_Scan         = 0x1000000
        const val fTypeMask_Media        = 0x2000000

        const val fType_PlsSong          = 196702
        const val fType_CuePlsSong       = 458826
        const val fType_Pls              = 131251
        const val fType_Cue              = 393395

        const val bModeMask_Dir          = 0x0000001
        const val bModeMask_Image        = 0x0000002
        const val bModeMask_Copy         = 0x0000004
        const val bModeMask_Move         = 0x0000008
        const val bModeMask_Export       = 0x0000010
        const val bModeMask_Option       = 0x0000020
        const val bModeMask_Top          = 0x0000040

        /**
         * An entry with both Song and Pls is a line inside a playlist, not a song file, so it is
         * rejected here.
         */
        fun isSongFile(type: Int): Boolean {
            return Util.hasAllBits(type, fTypeMask_Song) && !Util.hasAllBits(type, fTypeMask_Pls)
        }

        fun isSongOrImageFile(type: Int): Boolean {
            return isSongFile(type) || Util.hasAllBits(type, fTypeMask_Image)
        }

        fun isSongOrDir(type: Int): Boolean {
            return isSongFile(type) || Util.hasAllBits(type, fTypeMask_Dir)
        }

        /**
         * The arguments are read later in init. mainActivity and the right-hand menu view and its
         * divider come from the activity directly, because they cannot travel in a bundle.
         */
        fun newInstance(mainActivity: MainActivity, bundle: Bundle = Bundle()): BrowserFragment {
            return BrowserFragment().apply {
                arguments = bundle
                this.mainActivity = mainActivity

                mainActivity.rightNavigationView.let {
                    topContextNavView = it.first
                    menuRightDividerItemDecoration = it.second
                }

            }
        }

        /**
         * Folder picker used by move and copy. The bundle keys match what init and
         * buildBundleFromDictionary read, and selectorAction sets the title of the select item.
         */
        fun newDirSelector(mainActivity: MainActivity, selectorAction: SelectorAction, selectorCallback: (path: String, dict: Dictionary?) -> Unit): BrowserFragment {
            val dlgBundle = Bundle().apply {
                putBoolean("selectorMode", true)
                putString("selectorTarget", MusicXDefs.Listing.Files.name)
                putString("selectorTitlePrefix", mainActivity.resources.getString(R.string.Select_Folder))
                putBoolean("dirOnly", true)
                putString("selectorAction", selectorAction.name) // Enum을 String으로 전달
            }

            return newInstance(mainActivity, dlgBundle).apply { this.selectorCallback = selectorCallback }
        }

        /**
         * Image picker: imageOnly limits the listing to images and selects the cover-art title
         * prefix.
         */
        fun newImageSelector(mainActivity: MainActivity, selectorCallback: (path: String, dict: Dictionary?) -> Unit): BrowserFragment {
            val dlgBundle = Bundle().apply {
                putBoolean("selectorMode", true)
                putString("selectorTarget", MusicXDefs.Listing.Files.name)
                putString("selectorTitlePrefix", mainActivity.resources.getString(R.string.Select_Coverart))
                putBoolean("imageOnly", true)
                putString("selectorAction", SelectorAction.SelectCoverArt.name) // Enum을 String으로 전달
            }

            return newInstance(mainActivity, dlgBundle).apply { this.selectorCallback = selectorCallback }
        }

        /**
         * File picker: Ext is stored only when it is not blank, so without it the listing request
         * carries no extension filter.
         */
        fun newFileSelector(mainActivity: MainActivity, ext: String?, selectorCallback: (path: String, dict: Dictionary?) -> Unit): BrowserFragment {
            val dlgBundle = Bundle().apply {
                putBoolean("selectorMode", true)
                putString("selectorTarget", MusicXDefs.Listing.Files.name)
                putString("selectorAction", SelectorAction.SelectCoverArt.name) // Enum을 String으로 전달
                if (!ext.isNullOrBlank()) {
                    putString("Ext", ext)
                }
            }
            return newInstance(mainActivity, dlgBundle).apply { this.selectorCallback = selectorCallback }
        }
    }

    /**
     * resId is the string shown on the picker's select item. The enum travels through bundles by
     * name and is restored with valueOf in init.
     */
    enum class SelectorAction(val resId: Int) {
        SelectFolder(R.string.Select_Folder),
        MoveInto(R.string.Move_Into),
        CopyInto(R.string.Copy_Into),
        ExportInto(R.string.Export_Into),
        SelectCoverArt(R.string.Select_Coverart),
        SelectFile(R.string.Select_File)
    }
}
