/*
 * Shows one level of a music-service browse tree as a list or grid, with each level fetched page
 * by page from the device through HttpRequestPostJson. init reads Type, Name and Url from the
 * arguments, builds the adapter and layout manager, and then reload asks for the first page.
 * populateAdapter stores the next-page URL, the list name and the list type mask, which later
 * drive the title, the top menu and further loads triggered by scrolling. A tap on an item opens a
 * child fragment for a directory or starts playback; the item popup adds server-supplied acts that
 * post follow-up requests. Replies flagged Login or Form open overlay forms, and their answers
 * feed back into getContent or requestActionForm.
 */
package com.zalvavio.musicxandroid.fragment

import android.content.Context
import android.os.Bundle
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.webkit.WebSettings
import android.webkit.WebView
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.zalvavio.musicxandroid.MainActivity
import com.zalvavio.musicxandroid.R
import com.zalvavio.musicxandroid.adapter.IServiceAdapter
import com.zalvavio.musicxandroid.adapter.ListingItemDecoration
import com.zalvavio.musicxandroid.common.Global
import com.zalvavio.musicxandroid.common.HttpRequestPostJson
import com.zalvavio.musicxandroid.common.MusicXDefs
import com.zalvavio.musicxandroid.common.Util
import com.zalvavio.musicxandroid.fragment.view.OverlayFormView
import java.net.URLEncoder
import java.text.SimpleDateFormat
import java.util.Calendar
import org.json.JSONArray
import org.json.JSONObject

/**
 * Open so that subclasses can override init, getNewAdapter, getContent and showLoginPopup. The
 * base flow keeps its paging state in urlNext, dataName and dataType, and its place in the browse
 * tree in parentItem.
 */
open class IServiceFragment : BaseFragment() {
    /**
     * The service type ids go out as Type or SvcType in requests. Only iIServiceType_Qobuz gets
     * special handling in this class, in doAuth.
     */
    companion object {
        const val iIServiceType_Qobuz = 1
        const val iIServiceType_Radios = 2
        const val iIServiceType_Podcasts = 3
        const val iIServiceType_Tidal = 4
        const val iIServiceType_Napster = 5
        const val iIServiceType_Deezer = 6
        const val iIServiceType_HighResAudio = 7
        const val iIServiceType_AmazonMusic = 8

        /**
         * Single-bit flags that are combined in each item's Type and in the list's Type sent by
         * the server. The masks below are ORs of these flags.
         */
        const val iAirableType_Mask_Dir = 1
        const val iAirableType_Mask_Sub = 2
        const val iAirableType_Mask_Track = 4
        const val iAirableType_Mask_Program = 8
        const val iAirableType_Mask_Radio = 16
        const val iAirableType_Mask_Feed = 32
        const val iAirableType_Mask_Play = 64
        const val iAirableType_Mask_Art = 128
        const val iAirableType_Mask_Logout = 256
        const val iAirableType_Mask_Record = 512

        /**
         * Equals 4|8|16|32 = 60, which covers every playable kind. iAirableType_Play_Playable adds
         * the Play bit to make 124, and masking a type with it drops the Dir, Sub, Art, Logout and
         * Record bits before the type is sent to Play.
         */
        const val iAirableType_Playable = iAirableType_Mask_Track or iAirableType_Mask_Program or iAirableType_Mask_Radio or iAirableType_Mask_Feed
        const val iAirableType_Play_Playable = iAirableType_Mask_Play or iAirableType_Playable
        /**
         * The combined values are: Track_Feed is 36, Play_Track_Feed is 100, Play_Radio is 80,
         * Feed_Radio_Track is 52 and Dir_Logout_Program is 265.
         */
        const val iAirableType_Track_Feed = iAirableType_Mask_Track or iAirableType_Mask_Feed
        const val iAirableType_Play_Track_Feed = iAirableType_Track_Feed or iAirableType_Mask_Play
        const val iAirableType_Play_Radio = iAirableType_Mask_Radio or iAirableType_Mask_Play
        const val iAirableType_Feed_Radio_Track = iAirableType_Track_Feed or iAirableType_Mask_Radio
        const val iAirableType_Dir_Logout_Program = iAirableType_Mask_Dir or iAirableType_Mask_Logout or iAirableType_Mask_Program

        /**
         * Keys are the exact English titles the server sends for acts and forms. A match swaps in
         * the localized resource string; any other text is shown unchanged, so even a trailing
         * period must match.
         */
        private val actionNameToResourceId = hashMapOf(
            "Remove from Radio favorites" to R.string.Remove_Favorites,
            "Add to Radio favorites" to R.string.Add_To_Favorites,
            "Add to Podcast favorites" to R.string.Add_To_Favorites,
            "Remove from Podcast favorites" to R.string.Remove_Favorites,
            "Remove from TIDAL favorites" to R.string.Remove_Favorites,
            "Remove from Deezer favorites" to R.string.Remove_Favorites,
            "Remove from Highresaudio favorites" to R.string.Remove_Favorites,
            "Add to TIDAL favorites" to R.string.Add_To_Favorites,
            "Add to Deezer favorites" to R.string.Add_To_Favorites,
            "Add to Highresaudio favorites" to R.string.Add_To_Favorites,
            "Add to Napster library" to R.string.Add_To_Library,
            "Remove from Napster library" to R.string.Remove_From_Library,
            "Search TIDAL for your favorite music" to R.string.TIDAL_Search,
            "Search Napster for your favorite music." to R.string.Napster_Search,
            "Search Deezer for your favorite music." to R.string.Deezer_Search,
            "Search HIGHRESAUDIO for your favorite music." to R.string.HIGHRESAUDIO_Search,
            "Search Amazon for your favorite music." to R.string.Amazon_Music_Search)

        /**
         * Entry point for a root level. The activity supplies the right navigation view and its
         * divider decoration as a pair, and both are stored before the fragment is shown.
         * parentItem stays null here, which makes init hide the back row.
         */
        fun newInstance(mainActivity: MainActivity,bundle: Bundle): IServiceFragment {
            val fragment = IServiceFragment()
            fragment.arguments = bundle
            fragment.mainActivity = mainActivity
            val (right, rightDivider) = mainActivity.rightNavigationView
            fragment.topContextNavView = right
            fragment.menuRightDividerItemDecoration = rightDivider
            return fragment
        }

        /**
         * Builds a child level for a tapped directory item. parentItem is what later supplies
         * fallback art and Bot1 text to track and feed children, and to Play requests.
         */
        private fun newInstance(mainActivity: MainActivity, bundle: Bundle, parentItem: IServiceItem): IServiceFragment {
            val fragment = newInstance(mainActivity, bundle)
            fragment.arguments = bundle
            fragment.mainActivity = mainActivity
            fragment.parentItem = parentItem
            val (right, rightDivider) = mainActivity.rightNavigationView
            fragment.topContextNavView = right
            fragment.menuRightDividerItemDecoration = rightDivider
            return fragment
        }

        /**
         * For the Qobuz type this returns at once without sending anything. For any other type, an
         * Auth command carrying the type is sent with a loading indicator, and AuthListener
         * handles the reply.
         */
        fun doAuth(activity: MainActivity, type: Int, name: String) {
            if (type == iIServiceType_Qobuz)
                return

            val jsonObj = HttpRequestPostJson.buildJsonObjectCmd1(activity, "Airable", "Auth")
            jsonObj.put("Type", type)
            HttpRequestPostJson.buildLoading(activity, jsonObj, AuthListener(activity, type, name)).start()
        }

        /**
         * Opens the service root with an empty Url, so getContent sends no Url field and only the
         * Type is passed. The new fragment replaces the current one rather than being stacked on
         * top of it.
         */
        fun doAirableAuth(activity: MainActivity, jsonObj: JSONObject, type: Int, name: String) {
            val bundle = Bundle()
            bundle.putString("Name", name)
            bundle.putInt("Type", type);
            bundle.putString("Url", "");
            activity.replaceFragment(newInstance(activity, bundle))
        }
    }
    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?,
                              savedInstanceState: Bundle?): View? {
        return inflater.inflate(
            R.layout.fragment_listing, container, false)
    }
    /**
     * init needs the inflated view, so it runs here rather than in onCreateView.
     */
    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)

        init()
        // The toolbar back button is shown at every level, the root included, and it goes through
        // the activity's back handling.
        requireView().findViewById<View>(R.id.buttonBackOnToolbar).apply {
            visibility = View.VISIBLE
            setOnClickListener {
                (activity as MainActivity).onBackPressed()
            }
        }
    }

    /**
     * Falls back to the List view when nothing is saved and also when the saved name matches no
     * CoverView constant, because valueOf throws for unknown names.
     */
    private fun loadIServiceCoverView(context: Context): MusicXDefs.CoverView {
        val savedCoverViewStr = Util.loadSharedPreferences(context, "cover_iservice")
        return if (savedCoverViewStr != null) {
            try {
                MusicXDefs.CoverView.valueOf(savedCoverViewStr)
            } catch (ex : Exception) {
                MusicXDefs.CoverView.List
            }
        } else {
            MusicXDefs.CoverView.List
        }
    }

    private fun saveIServiceCoverView(context: Context, value: MusicXDefs.CoverView) {
        Util.saveSharedPreferences_string(context, "cover_iservice", value.name)
    }

    /**
     * The order of steps matters. The adapter and the grid manager are lateinit, so they must
     * exist before recalculateSpanCount sets their span and before reload calls getContent, which
     * reads mAdapter.getItemCount.
     */
    protected open fun init() {
        listing = MusicXDefs.Listing.Song
        sorting = MusicXDefs.Sorting.Default
        coverView = loadIServiceCoverView(mainActivity)
        // With a threshold of 0, the next page is requested only once the very last item is
        // visible.
        visibleThreshold = 0
        arguments?.let {
            if (it.containsKey("Type")) {
                serviceType = it.getInt("Type")
            }
            if (it.containsKey("Name")) {
                serviceName = it.getString("Name", "Unknown")
            }
            if (it.containsKey("Url")) {
                serviceUrl = it.getString("Url", "")
            }
        }
        // Tapping the header row hands this fragment to the activity so that it can toggle the top
        // context menu.
        requireView().findViewById<LinearLayout>(R.id.topContextMenu).apply {
            setOnClickListener {
                (activity as MainActivity).toggleTopContextMenu(this@IServiceFragment)
            }
        }
        // Only child levels get a working back row; at the root the row is hidden.
        if (parentItem != null) {
            requireView().findViewById<LinearLayout>(R.id.backView).setOnClickListener {
                mainActivity.onBackPressed()
            }
        } else {
            requireView().findViewById<LinearLayout>(R.id.backView).visibility = View.GONE
        }
        setupRecyclerViewAdapter()
        setTitle()
        recalculateSpanCount()
        reload()
    }

    /**
     * Starts with a single column; recalculateSpanCount sets the real span from the cover view
     * setting during init.
     */
    private fun getGridLayoutManager(): GridLayoutManager {
        return GridLayoutManager(mainActivity, 1, GridLayoutManager.VERTICAL, false)
    }

    /**
     * A new adapter is assigned each time setupRecyclerViewAdapter runs, through
     * installAdapterToRecyclerView.
     */
    internal lateinit var mAdapter: IServiceAdapter

    private lateinit var gridLayoutManager: GridLayoutManager

    private fun installAdapterToRecyclerView() {
        mAdapter = getNewAdapter()
        mAdapter.setRecyclerView( requireView().findViewById<RecyclerView>(R.id.mRecyclerView) )
        requireView().findViewById<RecyclerView>(R.id.mRecyclerView).adapter = mAdapter
    }

    protected fun setupRecyclerViewAdapter() {
        gridLayoutManager = getGridLayoutManager()
        requireView().findViewById<RecyclerView>(R.id.mRecyclerView).setLayoutManager(gridLayoutManager)

        requireView().findViewById<RecyclerView>(R.id.mRecyclerView).addItemDecoration(
            ListingItemDecoration(mainActivity, gridLayoutManager, R.drawable.divider_1dp_lightgray))

        // Endless paging. With 20 items, a threshold of 0 and a last visible position of 19, the
        // check 20 <= 19+1+0 holds and the next page is fetched. This happens only when no request
        // is already running and the last reply gave a non-blank Next URL.
        requireView().findViewById<RecyclerView>(R.id.mRecyclerView).setOnScrollListener(object : RecyclerView.OnScrollListener() {
            override fun onScrollStateChanged(recyclerView: RecyclerView, newState: Int) {}

            override fun onScrolled(recyclerView: RecyclerView, dx: Int, dy: Int) {
                super.onScrolled(recyclerView, dx, dy)

                super.onScrolled(recyclerView, dx, dy)

                lastVisibleItem = gridLayoutManager.findLastVisibleItemPosition()

                if (!HttpRequestPostJson.isAnyInProgress()) {
                    if (mAdapter.getItemCount() <= lastVisibleItem + 1 + visibleThreshold) {
                        if (!urlNext.isNullOrBlank())
                            getContent()
                    }
                }
            }
        })

        installAdapterToRecyclerView()
    }

    /**
     * Nothing loads until a device URL has been saved under the url preference. Once it has, the
     * list is fetched again from serviceUrl and the current items are replaced.
     */
    override fun reload(onComplete: (() -> Unit)?) {
        val url = Util.loadSharedPreferences(requireContext(), "url")
        if (url.isNullOrBlank())
            return
        getContent(true)
    }

    /**
     * Returns the adapter with its tap and long-press handlers wired to this fragment; a subclass
     * may supply a different adapter.
     */
    protected open fun getNewAdapter(): IServiceAdapter {
        return IServiceAdapter(requireActivity().applicationContext,
            object : IServiceAdapter.ItemActionInterface {
                // Only track and feed items (bit 4 or bit 32) can be checked. In selection mode, a
                // tap on a directory or radio row changes nothing.
                fun toggleCheck(pos: Int) {
                    val item = mAdapter.getItem(pos)!!
                    if (Util.hasAnyBits(item.type, iAirableType_Track_Feed)) {
                        mAdapter.toggleChecked(pos)
                        mAdapter.notifyItemChanged(pos)
                    }
                }

                // Selection mode takes priority over navigation: while any row is checked, a tap
                // only toggles that row. Otherwise the Logout, Dir and Play bits are tested in
                // that order, so an item that carries both Dir and Play opens as a directory.
                override fun onClick(pos: Int, it: View) {
                    if (mAdapter.hasCheckedItems()) {
                        toggleCheck(pos)
                        return
                    }

                    val item = mAdapter.getItem(pos) ?: return
                    if (Util.hasAnyBits(item.type, iAirableType_Mask_Logout)) {
                        doAirableLogout(item.url)
                        return
                    }

                    //Dir
                    if (Util.hasAnyBits(item.type, iAirableType_Mask_Dir)) {
                        val bundle = Bundle()
                        bundle.putString("Name", item.top)
                        bundle.putInt("Type", serviceType);
                        bundle.putString("Url", item.url);
                        // When the current list is itself a track or feed list, the parent's art
                        // and Bot1 are copied onto the item before it becomes the child's
                        // parentItem. Deeper levels therefore keep the same cover and text.
                        if (Util.hasAnyBits(dataType, iAirableType_Track_Feed)) {
                            parentItem?.let {
                                item.art = it.art
                                item.bot1 = it.bot1
                            }
                        }

                        val fragment = newInstance(mainActivity, bundle, item)
                        mainActivity.addAndShowFragment(fragment)
                        return
                    }

                    //Play
                    if (Util.hasAnyBits(item.type, iAirableType_Mask_Play)) {
                        // The type is masked with 124 so that only the playable bits and the Play
                        // bit reach the request. For example, 68 (Play|Track) stays 68, while a
                        // Dir bit would be removed.
                        playItemList(Global.PLAYNOW, arrayListOf(item), item.type and iAirableType_Play_Playable)
                        return
                    }
                }

                override fun onClickMore(pos: Int, it: View) {
                    showPlayPopupMenu(pos)
                }

                // A long press enters selection mode; a second long press on any row clears every
                // check.
                override fun onLongClick(pos: Int, it: View) {
                    if (mAdapter.hasCheckedItems()) {
                        mAdapter.clearCheckedItems()
                        mAdapter.notifyDataSetChanged()
                    } else {
                        toggleCheck(pos)
                    }
                }
            })
    }

    /**
     * Requires that the item has acts and that actIndex is a valid index into them, which is how
     * setupPopupMenu numbers its entries. The act URL is posted; a reply flagged Form opens a form
     * bound to this item, and any other success toasts the Desc text.
     */
    private fun doActionMenu(item: IServiceItem, actIndex: Int) {
        val acts = item.acts!!
        val actPair = acts[actIndex]
        val actUrl = actPair.second

        val jsonObj = HttpRequestPostJson.buildJsonObjectCmd1(requireContext(), "Airable", "Url")
        jsonObj.put("Type", serviceType)
        jsonObj.put("Url", actUrl)
        HttpRequestPostJson.buildLoading(requireContext(), jsonObj, object : HttpRequestPostJson.HHttpRequestPostJsonListener {
            override fun httpRequestComplete(parsingJsonObj: JSONObject) {
                if (parsingJsonObj.optString("success") == "true") {
                    if (parsingJsonObj.optBoolean("Form")) {
                        showFormPopup(item, parsingJsonObj)
                    } else {
                        Util.toast(requireContext(), parsingJsonObj.optString("Desc"), Toast.LENGTH_LONG)
                    }
                } else {
                    Util.toast(context ?: return, parsingJsonObj.optString("msg"), Toast.LENGTH_LONG)
                }
            }

            override fun httpRequestError() {
                val ctx = context ?: return
                Util.toast(
                    ctx,
                    ctx.resources.getString(R.string.Request_Error_Msg),
                    Toast.LENGTH_LONG
                )
            }
        }).start()
    }

    /**
     * Fixed entries are shown only when the bits allow them. Radio and program play need the Play
     * bit plus that kind's bit, and queue options need Play plus track or feed. Recording needs
     * Play and Radio together, or the Record bit alone.
     */
    private fun setupPopupMenu(item: IServiceItem, menu: Menu) {
        val visibleIdList = arrayListOf<Int>()
        if (Util.hasAllBits(item.type, iAirableType_Mask_Play)) {
            if (Util.hasAllBits(item.type, iAirableType_Mask_Radio))
                visibleIdList.add(R.id.playRadio)
            if (Util.hasAllBits(item.type, iAirableType_Mask_Program))
                visibleIdList.add(R.id.playProgram)

            if (Util.hasAnyBits(item.type, iAirableType_Track_Feed)) {
                visibleIdList.addAll(
                    arrayListOf(R.id.clearPlay, R.id.playNow, R.id.playNext, R.id.playLast)
                )
            }
        }

        if (Util.hasAllBits(item.type, iAirableType_Play_Radio) || Util.hasAllBits(item.type, iAirableType_Mask_Record)) {
            visibleIdList.add(R.id.reservedRecordSet)
        }

        //add acts start, menu item ids begin at ISERVICE_ACTION_MENU_START
        val acts = item.acts
        if (acts != null && acts.isNotEmpty()) {
            // Each act becomes a menu item with id ISERVICE_ACTION_MENU_START + index and order
            // index. This lets showPlayPopupMenu subtract the start to get back the index into
            // item.acts.
            for (actIndex in 0 until acts.size) {
                val actPair = acts[actIndex]
                val actName = actPair.first
                val actUrl = actPair.second
                var actNameI18n = actName
                actionNameToResourceId[actName]?.let {resIdI18n ->
                    actNameI18n = mainActivity.getString(resIdI18n)
                }
                menu.add(0, Global.ISERVICE_ACTION_MENU_START + actIndex, actIndex, actNameI18n)
            }
        }
        //add acts end

        setMenuVisible(visibleIdList, menu, true)
    }

    /**
     * The row's menu anchor is marked visible while the popup is up and reset by the dismiss
     * listener. Nothing is shown or marked when buildItemContextPopupNavView returns null.
     */
    private fun showPlayPopupMenu(pos: Int) {
        val item = mAdapter.getItem(pos)!!
        val popupWindow = buildItemContextPopupNavView(
            R.menu.iservice_itemctx, { menu, nav ->
                setupPopupMenu(item, menu)
                nav.setAccentAtMenuId(intArrayOf(R.id.reservedRecordSet, Global.ISERVICE_ACTION_MENU_START), menu)
            }) {
                when(it.itemId) {
                    R.id.clearPlay,
                    R.id.playNow,
                    R.id.playNext,
                    R.id.playLast -> {
                        // Maps the menu id to the Global queue-position constant that playItemList
                        // sends as Where.
                        val iWhere = when(it.itemId) {
                            R.id.clearPlay -> Global.CLEARPLAY
                            R.id.playNow -> Global.PLAYNOW
                            R.id.playNext -> Global.PLAYNEXT
                            else -> Global.PLAYLAST //R.id.playLast
                        }
                        playItemList(iWhere, arrayListOf(item), item.type and iAirableType_Play_Playable)
                    }
                    R.id.playRadio, R.id.playProgram -> {
                        // The type sent here is fixed rather than taken from the item: 80 for
                        // radio, and 64|8 = 72 for a program.
                        val iAirableType =
                            if (it.itemId == R.id.playRadio) iAirableType_Play_Radio else iAirableType_Mask_Play or iAirableType_Mask_Program
                        playItemList(Global.CLEARPLAY, arrayListOf(item), iAirableType)
                    }
                    R.id.reservedRecordSet -> {
                        showReserveRecordSet(pos)
                    }
                    else -> {
                        // Ids from the start up to start + 10 inclusive are treated as acts, which
                        // covers act indexes 0 through 10. A higher id falls through to the toast
                        // branch.
                        if (it.itemId in Global.ISERVICE_ACTION_MENU_START..Global.ISERVICE_ACTION_MENU_START + 10) {
                            //Act
                            val act = it.itemId - Global.ISERVICE_ACTION_MENU_START
                            doActionMenu(item, act)
                        } else {
                            Util.toast(
                                mainActivity.applicationContext,
                                "Coming soon...",
                                Toast.LENGTH_LONG
                            )
                        }
                    }
                }
                true
            }
        popupWindow?.let {
            popupWindow.setOnDismissListener {
                mAdapter.setItemCtxMenuAnchorVisible(pos, false)
            }

            showItemContextPopupWindow(
                requireView().findViewById<RecyclerView>(R.id.mRecyclerView),
                pos,
                popupWindow
            )
            mAdapter.setItemCtxMenuAnchorVisible(pos, true)
        }
    }


    /**
     * Credentials typed into the login form. getContent sends them with the next request only when
     * both are set, and then clears both so they are sent once.
     */
    internal var userId: String? = null
    internal var password: String? = null

    /**
     * Picks the URL from the paging state. If the adapter is empty or clearAndAdd is set, it uses
     * serviceUrl, and leaves the Url field out when serviceUrl is blank. Any other call uses
     * urlNext and does nothing when there is no next page. Only a plain success reaches
     * populateAdapter, because a reply may instead ask for a login or a form.
     */
    open fun getContent(clearAndAdd: Boolean = false) {
        val jsonObj = HttpRequestPostJson.buildJsonObjectCmd1(requireActivity(), "Airable", "Url")
        jsonObj.put("Type", serviceType)
        if (mAdapter.getItemCount() == 0 || clearAndAdd) {
            if (!serviceUrl.isNullOrBlank())
                jsonObj.put("Url", serviceUrl)
        } else {
            if (urlNext.isNullOrBlank())
                return
            jsonObj.put("Url", urlNext)
        }
        userId?.let { user ->
            if (password != null) {
                jsonObj.put("User", user)
                jsonObj.put("Pass", password)
                password = null
                userId = null
            }
        }

        HttpRequestPostJson.buildLoading(requireActivity(), jsonObj, object: HttpRequestPostJson.HHttpRequestPostJsonListener {
            override fun httpRequestComplete(parsingJsonObj: JSONObject) {
                if (parsingJsonObj.optBoolean("success", false)) {
                    if (parsingJsonObj.optBoolean("Login")) {
                        showLoginPopup(parsingJsonObj)
                    } else if (parsingJsonObj.optBoolean("Form")) {
                        showFormPopup(null, parsingJsonObj)
                    } else {
                        populateAdapter(clearAndAdd, parsingJsonObj)
                    }
                } else {
                    val err = parsingJsonObj.optString("msg", "Error!!")
                    // Returns quietly if the fragment is detached by the time the reply arrives.
                    Util.toast(activity ?: return, err, Toast.LENGTH_LONG)
                }
            }

            // A failure before anything is listed toasts Not Found and triggers the back row,
            // which leaves this level. A failure while paging keeps the current items and only
            // shows a toast.
            override fun httpRequestError() {
                if (mAdapter.getItemCount() <= 0) {
                    Util.toast(mainActivity, "Not Found", Toast.LENGTH_LONG)
                    view?.findViewById<LinearLayout>(R.id.backView)?.callOnClick()
                } else {
                    val ctx = activity ?: return
                    Util.toast(
                        ctx,
                        ctx.resources.getString(R.string.Request_Error_Msg),
                        Toast.LENGTH_LONG
                    )
                }
            }
        }).start()
    }

    /**
     * Posts the logout item's URL; the reply goes to AirableLogoutListener, which holds a
     * reference to this fragment.
     */
    private fun doAirableLogout(airableUrl: String) {
        val jsonObj = HttpRequestPostJson.buildJsonObjectCmd1(requireActivity(), "Airable", "Url")
        jsonObj.put("Type", serviceType)
        jsonObj.put("Url", airableUrl)
        HttpRequestPostJson.buildLoading(requireActivity(), jsonObj, AirableLogoutListener(this)).start()
    }

    /**
     * Set by the last populateAdapter call. urlNext is the Next URL, and blank means there are no
     * more pages. dataName is the list title, and dataType is the list's bit mask, which decides
     * which top menu entries appear.
     */
    protected var urlNext = ""
    protected var dataName = ""
    protected var dataType = 0

    /**
     * A list name from the server takes priority; the service name from the arguments is used
     * while that name is blank.
     */
    override fun setTitle() {
        val title: CharSequence = if (dataName.isNullOrBlank()) serviceName else dataName
        requireView().findViewById<TextView>(R.id.textviewTitle).text = title
    }

    /**
     * Null at the root; at a child level it is the directory item that was tapped.
     */
    protected var parentItem: IServiceItem? = null
    /**
     * Defaults to the radio type until init reads Type from the arguments.
     */
    internal var serviceType = iIServiceType_Radios
    protected var serviceName = ""
    protected var serviceUrl = ""

    /**
     * Turns each Result entry into an IServiceItem. Missing fields become empty strings or 0
     * through the opt getters, and an item without Acts keeps acts as null rather than an empty
     * list.
     */
    protected fun parseItems(jsonArray: JSONArray): ArrayList<IServiceItem> {
        var serviceItems = arrayListOf<IServiceItem>()
        for (ii in 0 until jsonArray.length()) {
            val item = jsonArray.getJSONObject(ii)

            val array = item.optJSONArray("Acts")
            var acts: ArrayList<Pair<String, String>>? = null
            if (array != null) {
                acts = arrayListOf<Pair<String, String>>()
                for (i in 0 until array.length()) {
                    val actObj = array.getJSONObject(i)
                    val actName = actObj.optString("Name")
                    val actUrl = actObj.optString("Url")
                    acts.add(Pair(actName, actUrl))
                }
            }
            val itemType = item.optInt("Type")
            var art = item.optString("Art")
            var bot1 = item.optString("Bot1")
            // For track and feed items that lack art or Bot1, the parent directory's values fill
            // the gap, so a track with no art shows the directory's cover.
            parentItem?.let {
                if (Util.hasAnyBits(itemType, iAirableType_Track_Feed)) {
                    if (art.isNullOrBlank()) {
                        art = it.art
                    }
                    if (bot1.isNullOrBlank()) {
                        bot1 = it.bot1
                    }
                }
            }
            serviceItems.add(
                IServiceItem(
                    item,
                    item.optString("Top"),
                    item.optString("Url"),
                    item.optString("Icon"),
                    item.optInt("Type"),
                    art, bot1,
                    item.optString("Bot2"),
                    item.optString("Album"),
                    item.optString("Codec"),
                    item.optInt("BitRate"),
                    item.optInt("Time"),
                    item.optString("ID"),
                    acts
                )
            )
        }
        return serviceItems
    }

    /**
     * With clearAndAdd, the list scrolls to the top and the new items replace the old ones;
     * otherwise the new items are appended at the end.
     */
    private fun populateAdapter(clearAndAdd: Boolean, jsonObj: JSONObject) {
        if (clearAndAdd) {
            requireView().findViewById<RecyclerView>(R.id.mRecyclerView)?.scrollToPosition(0)
        }

        val jsonRes = jsonObj.optJSONArray("Result")
        var serviceItems: ArrayList<IServiceItem>? = null
        if (jsonRes != null) {
            serviceItems = parseItems(jsonRes!!)
        }

        urlNext = jsonObj.optString("Next")
        dataName = jsonObj.optString("Name")
        dataType = jsonObj.optInt("Type")
        // The top menu button appears when the list type has the Art bit or any playable bit, that
        // is, any bit of 128|60 = 188.
        if (Util.hasAnyBits(dataType, iAirableType_Mask_Art or iAirableType_Playable)) {
            requireView().findViewById<LinearLayout>(R.id.topContextMenu)?.visibility = View.VISIBLE
        } else {
            requireView().findViewById<LinearLayout>(R.id.topContextMenu)?.visibility = View.GONE
        }

        // The title is set only while the adapter is still empty, which means on the first page,
        // because addData runs after this check.
        if (!dataName.isNullOrBlank()) {
            if (mAdapter.getItemCount() == 0)
                setTitle()
        }
        mAdapter.addData(clearAndAdd, serviceItems)
    }

    override fun clearCheckedItems() {
        TODO("not implemented")
    }

    /**
     * Returns the two cover options other than the current one. For example, Small yields List and
     * Large, while List or any other value yields Small and Large.
     */
    protected fun getCoverViewMenu(coverView: MusicXDefs.CoverView) :ArrayList<Int> {
        return when (coverView) {
            MusicXDefs.CoverView.Large -> {
                arrayListOf<Int>(R.id.coverList, R.id.coverSmall)
            }

            MusicXDefs.CoverView.Small -> {
                arrayListOf<Int>(R.id.coverList, R.id.coverLarge)
            }

            else -> {
                arrayListOf<Int>(R.id.coverSmall, R.id.coverLarge)
            }
        }
    }

    /**
     * The menu is cleared before inflating so that repeated calls do not add duplicate entries.
     */
    override fun loadTopContextMenu() {
        topContextNavView.run {
            menu.clear()
            inflateMenu(R.menu.iservice_topmenu)
        }
    }

    /**
     * Built from the list's dataType rather than from any single item. The cover options appear
     * only when the Art bit is set.
     */
    override fun prepareTopContextMenuForShowing() {
        var visibleIdList = arrayListOf<Int>()
        if (Util.hasAllBits(dataType, iAirableType_Mask_Art)) { //Coverview
            visibleIdList.addAll(getCoverViewMenu(coverView))
        }

        if (Util.hasAllBits(dataType, iAirableType_Mask_Radio))
            visibleIdList.add(R.id.playRadio)
        if (Util.hasAllBits(dataType, iAirableType_Mask_Program))
            visibleIdList.add(R.id.playProgram)
        if (Util.hasAnyBits(dataType, iAirableType_Track_Feed)) {
            visibleIdList.addAll(arrayListOf(R.id.clearPlay, R.id.playNow, R.id.playNext, R.id.playLast))
        }
        setMenuVisibleExclusive(visibleIdList, topContextNavView.menu)
        setRightMenuAccentAt(intArrayOf(R.id.playRadio))
    }

    /**
     * Returns true for every id, including ids not handled here. A cover change is saved to
     * preferences before the span is recomputed, so the choice carries over to the next fragment.
     */
    override fun handleTopContextMenu(menuItem : MenuItem) : Boolean {

        when(menuItem.itemId) {
            R.id.coverList, R.id.coverSmall, R.id.coverLarge -> {
                val newCoverView = when (menuItem.itemId) {
                    R.id.coverList -> MusicXDefs.CoverView.List
                    R.id.coverSmall -> MusicXDefs.CoverView.Small
                    else -> MusicXDefs.CoverView.Large
                }
                saveIServiceCoverView(mainActivity, newCoverView)
                coverView = newCoverView
                recalculateSpanCount()
            }

            R.id.clearPlay,
            R.id.playNow,
            R.id.playNext,
            R.id.playLast -> {
                val iWhere = when(menuItem.itemId) {
                    R.id.clearPlay -> Global.CLEARPLAY
                    R.id.playNow -> Global.PLAYNOW
                    R.id.playNext -> Global.PLAYNEXT
                    else -> Global.PLAYLAST //R.id.playLast
                }
                playSongsFromTopMenu(iWhere)
            }

            R.id.playRadio, R.id.playProgram -> {
                val iAirableType =
                    if (menuItem.itemId == R.id.playRadio) iAirableType_Play_Radio else iAirableType_Mask_Play or iAirableType_Mask_Program

                // Plays only the first item in the list whose type holds every bit of the
                // requested mask; nothing happens when no item does.
                var item = GetFirstItemWithType(iAirableType)
                item?.let {
                    playItemList(Global.CLEARPLAY, arrayListOf(it), iAirableType)
                }
            }
        }
        return true
    }

    /**
     * Keeps the layout manager and the adapter on the same span count, which is derived from the
     * cover view.
     */
    override fun recalculateSpanCount() {
        val span = MusicXDefs.calculateSpanCount(mainActivity.applicationContext, coverView)
        gridLayoutManager.spanCount = span
        mAdapter.spanCount = span
    }

    /**
     * A linear scan in list order; it expects getItem to be non-null for every index below
     * getItemCount.
     */
    private fun GetFirstItemWithType(iAirableType: Int): IServiceItem? {
        for (ii in 0 until mAdapter.getItemCount()) {
            var item = mAdapter.getItem(ii)!!
            if (Util.hasAllBits(item.type, iAirableType)) {
                return item
            }
        }
        return null
    }

    /**
     * Uses the checked rows when there are any, otherwise the whole list. An item qualifies only
     * with a positive type, the Play bit and a track or feed bit. The first qualifying item's type
     * masked with 100 sets the kind, and only items holding all of those bits stay. For example,
     * if the first item is 68 (Play|Track), an item of type 96 (Play|Feed) is dropped.
     */
    private fun playSongsFromTopMenu(iWhere: Int/*0-Play Now, 1-Play Last, 2-Play Next, 3-Clear Playlist and Play*/) {
        val items = arrayListOf<IServiceItem>()
        if (mAdapter.hasCheckedItems()) {
            mAdapter.getCheckedItems_2().forEach {
                items.add(mAdapter.getItem(it)!!)
            }
        } else {
            for (ii in 0 until mAdapter.getItemCount()) {
                items.add(mAdapter.getItem(ii)!!)
            }
        }
        val itemsFiltered = items.filter { it.type > 0 && Util.hasAllBits(it.type, iAirableType_Mask_Play) && Util.hasAnyBits(it.type, iAirableType_Track_Feed) }
        if (itemsFiltered.isEmpty())
            return
        val airableType = itemsFiltered[0].type and iAirableType_Play_Track_Feed
        val itemsFiltered2 = itemsFiltered.filter { Util.hasAllBits(it.type, airableType) }
        playItemList(iWhere, itemsFiltered2, airableType)
    }

    /**
     * Sends one Play command that lists every item as a track. Codec, BitRate and Album are
     * included only when set, while Top, Url and Art are always included. For track and feed
     * types, the parent's art and Bot1 are also added at the top level when present.
     */
    private fun playItemList(iWhere: Int, itemList: List<IServiceItem>, airableType: Int) {
        val jsonObj = HttpRequestPostJson.buildJsonObjectCmd1(requireActivity(), "Airable", "Play")
        val tracks = JSONArray()
        itemList.forEach { item ->
            val track = JSONObject()
            if (!item.codec.isNullOrBlank())
                track.put("Codec", item.codec!!)
            if (item.bitrate != 0)
                track.put("BitRate", item.bitrate)
            if (!item.album.isNullOrBlank()) {
                track.put("Album", item.album!!)
            }
            track.put("Top", item.top)
            track.put("Url", item.url)
            track.put("Art", item.art)

            tracks.put(track)
        }
        jsonObj.put("Tracks", tracks)

        // Masking with 124 keeps only the playable bits and the Play bit.
        jsonObj.put("Type", airableType and iAirableType_Play_Playable)
        jsonObj.put("Where", iWhere) //3-Clear Playlist and Play
        jsonObj.put("SvcType", serviceType)

        if (Util.hasAnyBits(airableType, iAirableType_Track_Feed)) {
            val art = parentItem?.art
            if (!art.isNullOrBlank()) {
                jsonObj.put("Art", art)
            }
            val bot1 = parentItem?.bot1
            if (!bot1.isNullOrBlank())
                jsonObj.put("Bot1", bot1)
        }

        // A successful reply shows nothing; only failures appear as toasts, and none is shown if
        // the fragment has been detached.
        HttpRequestPostJson.buildLoading(requireActivity(), jsonObj, object: HttpRequestPostJson.HHttpRequestPostJsonListener {
            override fun httpRequestComplete(parsingJsonObj: JSONObject) {
                if (!parsingJsonObj.optBoolean("success", false)) {
                    val err = parsingJsonObj.optString("msg", "unknown error")
                    Util.toast(activity ?: return, err, Toast.LENGTH_LONG)
                }
            }

            override fun httpRequestError() {
                val ctx = activity ?: return
                Util.toast(
                    ctx,
                    ctx.resources.getString(R.string.Request_Error_Msg),
                    Toast.LENGTH_LONG
                )
            }
        }).start()
    }

    /**
     * The overlay stays visible until Cancel or the apply listener removes it. The fields are
     * prefilled from User and Pass in the reply and are keyed Login and Password in the form.
     */
    protected open fun showLoginPopup(jsonObj: JSONObject) {
        val formView = LayoutInflater.from(mainActivity).inflate(R.layout.overlay_form,
            requireView().findViewById<FrameLayout>(R.id.overlayWindow),
            false) as OverlayFormView
        formView.setTitle(mainActivity.getString(R.string.Login))
        formView.setApplyButton(mainActivity.getString(R.string.Login),
            LoginApplyListener(this, formView, jsonObj))
        formView.setCancelButton(mainActivity.getString(R.string.Cancel)) {
            requireView().findViewById<FrameLayout>(R.id.overlayWindow).visibility = View.GONE
            requireView().findViewById<FrameLayout>(R.id.overlayWindow).removeAllViews()
        }
        formView.addTextInputNormal(mainActivity.getString(R.string.User_ID), "Login", jsonObj.optString("User", ""))
        formView.addTextInputPassword(mainActivity.getString(R.string.Password), "Password", jsonObj.optString("Pass", ""))
        formView.alignLabels()
        requireView().findViewById<FrameLayout>(R.id.overlayWindow).addView(formView)
        requireView().findViewById<FrameLayout>(R.id.overlayWindow).visibility = View.VISIBLE
    }

    /**
     * Shows nothing unless the reply has a Url and at least one usable text or select input. The
     * title falls back from Desc to Name to Search, and the button text falls back from Ok to
     * Search.
     */
    fun showFormPopup(item: IServiceItem?, jsonObj: JSONObject) {
        if (jsonObj.optString("Url").isNullOrBlank())
            return

        val inputs = jsonObj.optJSONArray("Inputs")
        if (inputs == null || inputs.length() <= 0)
            return

        var formTitle = jsonObj.optString("Desc")
        if (formTitle.isNullOrBlank())
            formTitle = jsonObj.optString("Name")
        if (formTitle.isNullOrBlank())
            formTitle = "Search"
        var applyText = jsonObj.optString("Ok")
        if (applyText.isNullOrBlank())
            applyText = "Search"

        val inputs2 = jsonObj.optJSONArray("Inputs")!!
        val formView = LayoutInflater.from(mainActivity).inflate(R.layout.overlay_form,
            requireView().findViewById<FrameLayout>(R.id.overlayWindow),
            false) as OverlayFormView

        var numberOfInputs = 0
        // Inputs missing a Type, Name or Key are skipped. Text inputs start empty. Select inputs
        // need Names and Keys of equal length, and they show the names starting at index 0. Hidden
        // inputs get no view and are not counted.
        for (formIndex in 0 until inputs2.length()) {
            val input = inputs2.getJSONObject(formIndex)

            val type = input.optString("Type") ?: ""
            if (type.isBlank())
                continue
            val name = input.optString("Name") ?: ""
            if (name.isBlank())
                continue
            val key = input.optString("Key") ?: ""
            if (key.isBlank())
                continue

            if (type == "text") {
                formView.addTextInputNormal(name, key, "")
                numberOfInputs++
            } else if (type == "select") {
                val choiceNames = input.optJSONArray("Names")
                val choiceKeys = input.optJSONArray("Keys")
                if (choiceNames != null && choiceKeys != null && choiceNames.length() == choiceKeys.length()) {
                    var choiceNamesList = ArrayList<String>(choiceNames.length())
                    for (choiceIndex in 0 until choiceNames.length()) {
                        choiceNamesList.add(choiceNames.getString(choiceIndex))
                    }

                    formView.addSpinner(name, key, choiceNamesList, 0)
                    numberOfInputs++
                }
            }
        }
        if (numberOfInputs == 0)
            return

        // Localized after the fallbacks are applied, so a server title that matches the map, such
        // as a search prompt, is translated.
        actionNameToResourceId[formTitle]?.let {resIdI18n ->
            formTitle = mainActivity.getString(resIdI18n)
        }
        formView.setTitle(formTitle)
        // Walks the inputs again in the same order to build query parameters. A hidden input sends
        // its Name, URL-encoded, as the value; a text input sends the entered text, encoded; a
        // select sends the Keys entry at the chosen index as is. A blank required text field or an
        // out-of-range choice stops the walk, and the form stays open.
        formView.setApplyButton(applyText) {

            var allSet = true
            var params = arrayListOf<String>()
            for (formIndex in 0 until inputs2.length()) {
                val input = inputs2.getJSONObject(formIndex)

                val type = input.optString("Type") ?: ""
                if (type.isBlank())
                    continue
                val name = input.optString("Name") ?: ""
                if (name.isBlank())
                    continue
                val key = input.optString("Key") ?: ""
                if (key.isBlank())
                    continue

                if (type == "hidden") {
                    params.add("${key}=" + URLEncoder.encode(name, "UTF-8"))
                } else if (type == "text") {
                    val enteredText = formView.getStringValue(key)!!
                    if (input.optBoolean("Required")) {
                        if (enteredText.isNullOrBlank()) {
                            Util.toast(mainActivity, "${name} is required", Toast.LENGTH_LONG)
                            allSet = false
                            break
                        }
                    }
                    params.add("${key}=" + URLEncoder.encode(enteredText, "UTF-8"))
                } else if (type == "select") {
                    val choiceIndex = formView.getIntValue(key)!!
                    val choiceKeys = input.optJSONArray("Keys")
                    if (choiceKeys != null && choiceIndex >= 0 && choiceIndex < choiceKeys.length()) {
                        params.add("${key}=" + choiceKeys.getString(choiceIndex))
                    } else {
                        allSet = false
                        break
                    }
                }
            }
            if (params.isEmpty() || !allSet)
                return@setApplyButton

            requireView().findViewById<FrameLayout>(R.id.overlayWindow).visibility = View.GONE
            requireView().findViewById<FrameLayout>(R.id.overlayWindow).removeAllViews()

            // For example, a Url of base with key q set to rock gives base?q=rock; the joined
            // pairs always come after a question mark.
            val url = jsonObj.optString("Url") + "?" + params.joinToString("&")
            // A form opened from an item's act is posted through requestActionForm. A form from a
            // list reply becomes the new serviceUrl, with urlNext reset, and is fetched through
            // getContent.
            if (item != null) {
                requestActionForm(item, url)
            } else {
                serviceUrl = url
                urlNext = ""
                getContent()
            }
        }
        formView.setCancelButton(mainActivity.getString(R.string.Cancel)) {
            requireView().findViewById<FrameLayout>(R.id.overlayWindow).visibility = View.GONE
            requireView().findViewById<FrameLayout>(R.id.overlayWindow).removeAllViews()
        }
        formView.alignLabels()
        requireView().findViewById<FrameLayout>(R.id.overlayWindow).addView(formView)
        requireView().findViewById<FrameLayout>(R.id.overlayWindow).visibility = View.VISIBLE
    }

    /**
     * Built with buildDefault rather than buildLoading. The reply is handled as in doActionMenu,
     * so one form can lead to another form for the same item, and a blank Desc shows nothing.
     */
    private fun requestActionForm(item: IServiceItem, strUrl: String) {
        val jsonObj = HttpRequestPostJson.buildJsonObjectCmd1(mainActivity, "Airable", "Url")
        jsonObj.put("Type", serviceType)
        jsonObj.put("Url", strUrl)
        HttpRequestPostJson.buildDefault(mainActivity, jsonObj, object: HttpRequestPostJson.HHttpRequestPostJsonListener {
            override fun httpRequestComplete(parsingJsonObj: JSONObject) {
                if (parsingJsonObj.optBoolean("success", false)) {
                    if (parsingJsonObj.optBoolean("Form")) {
                        showFormPopup(item, parsingJsonObj)
                    } else {
                        val desc = parsingJsonObj.optString("Desc")
                        if (!desc.isNullOrBlank()) {
                            Util.toast(requireActivity(), desc, Toast.LENGTH_LONG)
                        }
                    }
                } else {
                    val err = parsingJsonObj.optString("msg", "unknown error")
                    Util.toast(activity ?: return, err, Toast.LENGTH_LONG)
                }
            }

            override fun httpRequestError() {
                val ctx = activity ?: return
                Util.toast(
                    ctx,
                    ctx.resources.getString(R.string.Request_Error_Msg),
                    Toast.LENGTH_LONG
                )
            }
        })
    }

    /**
     * Opens a full-size WebView in the overlay for the reply's Url, and does nothing if that Url
     * is blank. The page runs with JavaScript and DOM storage on, with no cache and no extra
     * windows. WebLoginViewClient is given the user id and password.
     */
    internal fun showWebLogin(userId: String, password: String, jsonObj: JSONObject) {
        val url = jsonObj.optString("Url")
        if (url.isNullOrBlank())
            return

        requireView().findViewById<FrameLayout>(R.id.overlayWindow).visibility = View.VISIBLE
        val webView = WebView(mainActivity)
        requireView().findViewById<FrameLayout>(R.id.overlayWindow).addView(webView)
        val params = webView.layoutParams as FrameLayout.LayoutParams
        params.width = FrameLayout.LayoutParams.MATCH_PARENT
        params.height = FrameLayout.LayoutParams.MATCH_PARENT
        params.setMargins(0, 0, 0, 0)
        webView.layoutParams = params
        webView.webViewClient = WebLoginViewClient(this, userId, password)
        val webSettings: WebSettings = webView.getSettings()
        webSettings.javaScriptEnabled = true
        webSettings.setSupportMultipleWindows(false)
        webSettings.javaScriptCanOpenWindowsAutomatically = false
        webSettings.loadWithOverviewMode = true
        webSettings.useWideViewPort = true
        webSettings.setSupportZoom(false)
        webSettings.builtInZoomControls = false
        webSettings.layoutAlgorithm = WebSettings.LayoutAlgorithm.SINGLE_COLUMN
        webSettings.cacheMode = WebSettings.LOAD_NO_CACHE
        webSettings.domStorageEnabled = true
        webView.loadUrl(url)
    }

    /**
     * An item with the Record bit is an existing reservation, and the form is filled from its
     * stored Active, Date and Duration. Any other item gets a new reservation that is active,
     * starts ten minutes from now and lasts five minutes. The formatter reaches
     * ReserveRecordSetListener still holding whichever pattern was applied last.
     */
    private fun showReserveRecordSet(pos: Int) {
        val formView = LayoutInflater.from(mainActivity).inflate(R.layout.overlay_form,
            requireView().findViewById<FrameLayout>(R.id.overlayWindow),
            false) as OverlayFormView

        val item = mAdapter.getItem(pos)!!
        formView.addText("Name", item.top)
        val formatter = SimpleDateFormat()
        formatter.applyPattern("yyyy-MM-dd")
        var isEdit = false
        if (Util.hasAnyBits(item.type, iAirableType_Mask_Record)) {
            val now = java.util.Calendar.getInstance()
            now.add(Calendar.MINUTE, 10)

            isEdit = true
            formView.addSwitch(mainActivity.getString(R.string.Active), "Active", if (item.jsonObj.optBoolean("Active")) "On" else "Off")
            formatter.applyPattern("yyyy-MM-dd HH:mm")
            // A missing or unparsable Date falls back to now plus ten minutes.
            val parsedDate = try { formatter.parse(item.jsonObj.optString("Date")) } catch (e: Exception) { null }
            var selDate: Long = if (parsedDate != null) parsedDate!!.getTime() else now.getTime().getTime()
            formView.addText("SelectDate", mainActivity.getString(R.string.Select_Date))
            formatter.applyPattern("yyyy-MM-dd")
            formView.addDatePicker("Date", formatter.format(selDate))
            formView.addText("SelectTime", mainActivity.getString(R.string.Select_Time))
            formatter.applyPattern("HH:mm")
            formView.addTimePicker("Time", formatter.format(selDate))
            formView.addText("RecordingTime", mainActivity.getString(R.string.Recording_Time))
            // The Duration minutes are added to midnight of a fixed date and shown as HH:mm, so 90
            // gives 01:30. Only the time of day is shown, which means durations of 24 hours or
            // more wrap around.
            var duration = java.util.Calendar.getInstance()
            duration.set(1900, 1, 1, 0, 0)
            duration.add(Calendar.MINUTE, item.jsonObj.optInt("Duration"))
            formView.addTimePicker("Length", formatter.format(duration.time), true)
        } else {
            formView.addSwitch(mainActivity.getString(R.string.Active), "Active", "On")
            val now = java.util.Calendar.getInstance()
            now.add(Calendar.MINUTE, 10)
            formView.addText("SelectDate", mainActivity.getString(R.string.Select_Date))
            formView.addDatePicker("Date", formatter.format(now.getTime()))
            formView.addText("SelectTime", mainActivity.getString(R.string.Select_Time))
            // The time is built from the calendar fields because the formatter still holds the
            // date pattern at this point.
            formView.addTimePicker("Time", String.format("%02d:%02d", now.get(Calendar.HOUR_OF_DAY), now.get(Calendar.MINUTE)))
            formView.addText("RecordingTime", mainActivity.getString(R.string.Recording_Time))
            formView.addTimePicker("Length", "00:05", true)
        }
        formView.setTitle(mainActivity.getString(R.string.Reserved_Record_Set))
        // isEdit is true only for items that carry the Record bit.
        formView.setApplyButton(mainActivity.getString(R.string.Save),
            ReserveRecordSetListener(this, formView, formatter, item, isEdit))
        formView.setCancelButton(mainActivity.getString(R.string.Cancel)) {
            requireView().findViewById<FrameLayout>(R.id.overlayWindow).visibility = View.GONE
            requireView().findViewById<FrameLayout>(R.id.overlayWindow).removeAllViews()
        }
        formView.alignLabels()
        requireView().findViewById<FrameLayout>(R.id.overlayWindow).addView(formView)
        requireView().findViewById<FrameLayout>(R.id.overlayWindow).visibility = View.VISIBLE
    }
}
