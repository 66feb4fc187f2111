/*
 * Browses a Qobuz catalogue through JSON POST commands to the app's server, one fragment per menu
 * level, each stacked on the previous one. Each level reads menuDepth, a qobuzType bit mask, an ID
 * and a title from its arguments. It then either builds fixed rows locally or works out a category
 * (qobuzCurrCat) and option bits (qobuzMenu). The top level asks the server about login first;
 * other levels call requestList, which picks a request builder by mask. Every reply goes through
 * parseSearchResult, which keeps the paging state _iStart, _nTotal and _blGetAll and fills the
 * adapter. Popup and top-menu commands become play, favorite and playlist requests, and the user
 * playlist list is cached in companion fields shared by every instance.
 */
package com.zalvavio.musicxandroid.fragment

import android.content.Context
import android.os.Bundle
import android.view.LayoutInflater
import android.view.MenuItem
import android.view.View
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast
import androidx.recyclerview.widget.RecyclerView
import com.zalvavio.musicxandroid.MainActivity
import com.zalvavio.musicxandroid.R
import com.zalvavio.musicxandroid.adapter.IServiceAdapter
import com.zalvavio.musicxandroid.adapter.IServiceQobuzAdapter
import com.zalvavio.musicxandroid.common.Global
import com.zalvavio.musicxandroid.common.HttpRequestPostJson
import com.zalvavio.musicxandroid.common.MusicXDefs
import com.zalvavio.musicxandroid.common.Util
import com.zalvavio.musicxandroid.fragment.view.OverlayFormView
import org.json.JSONArray
import org.json.JSONObject

class IServiceQobuzFragment : IServiceFragment() {

    /**
     * When true, requestList sends nothing. It is set when a level's rows are built locally, or
     * when parseSearchResult sees that _iStart has reached _nTotal.
     */
    private var _blGetAll = false
    /**
     * Offset sent as "Start" in each paged request and replaced by the reply's "Start". Zero makes
     * the next reply replace the adapter contents instead of appending to them.
     */
    private var _iStart = 0
    /**
     * Total item count from the last reply. Comparing it with _iStart decides whether more pages
     * exist, and the delTrack handler compares it with the new total.
     */
    private var _nTotal = 0

    /**
     * Number of levels below the top menu. Zero is the top menu, which checks login, and every
     * sub-level loader and request builder branches on it.
     */
    internal var menuDepth = 0
    /**
     * Holds at most one of the four category bits, picked by one of the initWith*Mask methods;
     * zero makes initQobuzType return without setting anything.
     */
    private var qobuzCurrCat = 0    // iQobuzType_Mask_Track etc...
    private var qobuzType = 0       // iQobuzType_... Current flag

    /**
     * Built from the iQobuzMenu_ constants. It decides which entries the item popup and the top
     * context menu show, and whether rows get check boxes or an option button.
     */
    private var qobuzMenu = 0       // iQobuzMenu_... Current Menu for song options

    /**
     * Track IDs carried into a "select playlist" level by openPlaylist. While it is non-empty,
     * DelPlaylist is not offered and playListClose is shown at the user playlist root.
     */
    internal val arrTrackID = ArrayList<String>()
    /**
     * The "ID" argument: the search keyword at search depth 1, otherwise the ID of the opened
     * item. It is sent as "Str" or "ID" in list requests.
     */
    private var strID = ""
    /**
     * Written by openSubMenu on the new instance before it is shown. initValues leaves it alone,
     * so the value survives init, and the genre Recommend request at depth 6 sends it as
     * "GenreID".
     */
    private var strParentID = ""
    /**
     * The "Top" argument. When it is not blank, setTitle uses it as the title in preference to the
     * search title.
     */
    private var _strTop = ""

    /**
     * Taken from the first reply page only, while the adapter is still empty. The art, album and
     * genre are sent with play commands when not blank, and the art also fills in tracks that have
     * no art.
     */
    private var _strArtUrl = ""
    private var _strAlbum = ""
    private var _strGenre = ""

    /**
     * Suffix of the preference key for the saved cover view, set by initQobuzType from the
     * category. Blank means nothing is saved and the view stays List.
     */
    private var _strCoverViewType = ""
    
    /**
     * Built once with this fragment and passed to every adapter that getNewAdapter creates.
     */
    private val itemClickHandler = ItemClickHandler(this)

    /**
     * Restarts the current level from its first page. It returns at once when the "url" preference
     * is missing or blank.
     */
    override fun reload(onComplete: (() -> Unit)?) {
        val url = Util.loadSharedPreferences(requireContext(), "url")
        if (url.isNullOrBlank())
            return

        // Checked positions refer to rows that are about to be replaced, so they are cleared
        // first.
        mAdapter.clearCheckedItems()

        _iStart = 0
        _nTotal = 0
        _blGetAll = false
        // A non-empty urlNext marks that more pages may follow; parseSearchResult sets it to ""
        // once everything has arrived.
        urlNext = "next"

        // At the user playlist root, the shared cache is emptied so that requestListUserPlaylist
        // fetches from offset 0 instead of serving the cached list.
        if (Util.hasAnyBits(qobuzType, iQobuzType_Mask_UserPlaylist) && menuDepth == 1) {
            g_userPlaylistTotal = 0
            g_userPlaylists.clear()
        }

        requestList()
    }

    /**
     * The application context is used for the adapter, and the same click handler instance is
     * shared by every adapter this fragment creates.
     */
    override fun getNewAdapter(): IServiceAdapter {
        return IServiceQobuzAdapter(requireActivity().applicationContext, itemClickHandler)
    }

    /**
     * The order matters. The adapter must exist before loadTopMenu or loadSubMenu cast and
     * configure it, and the cover view can only be loaded after loadSubMenu has set
     * _strCoverViewType.
     */
    override fun init() {
        listing = MusicXDefs.Listing.Song
        setSorting(MusicXDefs.Sorting.Default)
        visibleThreshold = 0
        serviceType = iIServiceType_Qobuz
        
        // Set up top context menu button
        requireView().findViewById<LinearLayout>(R.id.topContextMenu).setOnClickListener {
            (activity as MainActivity).toggleTopContextMenu(this)
        }
        
        setupRecyclerViewAdapter()
        setTitle()

        // newInstance always supplies a Bundle. Without arguments the fields keep their defaults
        // and the depth-0 path below runs.
        arguments?.let {
            val newMenuDepth = it.getInt("menuDepth", 0)
            val newQobuzType = it.getInt("qobuzType", 0)
            val newID = it.getString("ID", "")
            val newTop = it.getString("Top", "")

            // Depth 0 gets the four fixed entry rows; any other depth loads its state from the
            // passed values.
            if (newMenuDepth == 0)
                loadTopMenu()
            else
                loadSubMenu(newMenuDepth, newQobuzType, newID, newTop)
        }

        // Reads the saved cover view for the category chosen above. It falls back to List when no
        // category was set.
        coverView = loadQobuzCoverView(mainActivity)
        recalculateSpanCount()

        // The back row is shown only below the top menu and pops this fragment through the
        // activity.
        if (menuDepth > 0) {
            requireView().findViewById<LinearLayout>(R.id.backView).visibility = View.VISIBLE
            requireView().findViewById<LinearLayout>(R.id.backView).setOnClickListener {
                mainActivity.onBackPressed()
            }
        } else {
            requireView().findViewById<LinearLayout>(R.id.backView).visibility = View.GONE
        }

        // The top context menu button is hidden unless the CoverView bit is set. qobuzMenu stays 0
        // at the top menu, so the button is hidden there.
        if (Util.hasAnyBits(qobuzMenu, iQobuzMenu_CoverView) == false) {
            requireView().findViewById<LinearLayout>(R.id.topContextMenu).visibility = View.GONE
        }

        // Local menu builders may have set _blGetAll; in that case urlNext becomes "" so no
        // further page is asked for.
        urlNext = if (_blGetAll) "" else "next"

        // At depth 0, loadTopMenu has already set _blGetAll, so the requestList that follows a
        // successful login check returns without sending anything.
        if (menuDepth == 0)     requestAuth()
        else                    requestList()
    }

    /**
     * Returns the name of the first category bit found in the order Artist, Album, Track,
     * Playlist, or "" when none is set. For example, qobuzType 0x14 (Track plus Search) gives
     * "Track".
     */
    private fun getCatStr(): String {
        if (Util.hasAnyBits(qobuzType, iQobuzType_Mask_Artist or iQobuzType_Mask_Album or iQobuzType_Mask_Track or iQobuzType_Mask_Playlist) == false)
            return ""

        if (Util.hasAnyBits(qobuzType, iQobuzType_Mask_Artist))
            return "Artist"
        
        if (Util.hasAnyBits(qobuzType, iQobuzType_Mask_Album))
            return "Album"
        
        if (Util.hasAnyBits(qobuzType, iQobuzType_Mask_Track))
            return "Track"
        
        return "Playlist"
    }

    /**
     * Title priority: the fixed "Qobuz" at depth 0, then a non-blank _strTop, then at search depth
     * 1 the category and keyword. In any other case the title is left unchanged.
     */
    override fun setTitle() {
        when {
            menuDepth == 0 -> {
                requireView().findViewById<TextView>(R.id.textviewTitle).text = "Qobuz"
            }

            _strTop.isNotBlank() -> {
                requireView().findViewById<TextView>(R.id.textviewTitle).text = _strTop
            }

            // openSearch passes a null Top. Bundle.getString with a default returns "" for a null
            // value, so search levels reach this branch.
            Util.hasAnyBits(qobuzType, iQobuzType_Mask_Search) -> {
                if (menuDepth == 1) {
                    requireView().findViewById<TextView>(R.id.textviewTitle).text =
                        mainActivity.getString(R.string.Search_Qobuz_Title_Format, getCatStr(), strID)
                }
            }
        }
    }

    /**
     * Sends the Qobuz Login command. A reply with "Login" true means credentials must be entered.
     * Otherwise every fragment except the last is removed and the list is requested.
     */
    private fun requestAuth() {
        val jsonPost = HttpRequestPostJson.buildJsonObjectCmd1(mainActivity, "Qobuz", "Login")

        HttpRequestPostJson.buildLoadingNow(mainActivity, jsonPost, newHttpResultHandler { jsonObj ->
            if (jsonObj.optBoolean("Login"))
                showLoginPopup(jsonObj)
            else {
                mainActivity.removeAllExceptLastFragment()
                requestList()
            }
        }).start()
    }

    /**
     * Builds the login overlay with fields prefilled from the reply's "User" and "Pass" values.
     * The apply button goes to LoginApplyAction, which is given this fragment and the form.
     */
    override fun showLoginPopup(jsonObj: JSONObject) {
        val formView = LayoutInflater.from(mainActivity).inflate(R.layout.overlay_form, requireView().findViewById<FrameLayout>(R.id.overlayWindow), false) as OverlayFormView

        formView.addTextInputNormal(mainActivity.getString(R.string.User_ID), "Login", jsonObj.optString("User", ""))
        formView.addTextInputPassword(mainActivity.getString(R.string.Password), "Password", jsonObj.optString("Pass", ""))

        formView.setTitle(mainActivity.getString(R.string.Login))

        formView.setApplyButton(mainActivity.getString(R.string.Login), LoginApplyAction(this@IServiceQobuzFragment, formView))

        // Cancelling login closes the overlay and also pops the last fragment through the
        // activity.
        formView.setCancelButton(mainActivity.getString(R.string.Cancel)) {
            requireView().findViewById<FrameLayout>(R.id.overlayWindow).visibility = View.GONE
            requireView().findViewById<FrameLayout>(R.id.overlayWindow).removeAllViews()

            mainActivity.removeLastFragment()
        }

        // Called after every field has been added, so that all of the labels are included.
        formView.alignLabels()

        requireView().findViewById<FrameLayout>(R.id.overlayWindow).addView(formView)
        requireView().findViewById<FrameLayout>(R.id.overlayWindow).visibility = View.VISIBLE
    }

    /////////////////////////////////////
    
    internal fun showPlayPopupMenu(pos: Int) {
        // Returns without showing anything when qobuzMenu has no option bits, as at the top menu
        // and at the fixed sub-menus.
        if (Util.hasAnyBits(qobuzMenu, iQobuzMenu_OptionMenu) == false)
            return

        val popup = buildItemContextPopupNavView(R.menu.qobuz_itemctx,
            { menu, decoration ->
            val qobuzMenuItemDefs = qobuzMenu and iQobuzMenu_OptionMenu

            val finalMenu = ArrayList<Int>()

            if (Util.hasAnyBits(qobuzMenuItemDefs, iQobuzMenu_Play)) {
                finalMenu.addAll(arrayListOf(R.id.clearPlay, R.id.playNow, R.id.playNext, R.id.playLast))
            }

            if (Util.hasAnyBits(qobuzMenuItemDefs, iQobuzMenu_AddFavorite)) {
                finalMenu.add(R.id.addToFavorites)
            }

            if (Util.hasAnyBits(qobuzMenuItemDefs, iQobuzMenu_AddPlaylist)) {
                finalMenu.add(R.id.addToPlaylist)
            }

            if (Util.hasAnyBits(qobuzMenuItemDefs, iQobuzMenu_DelFavorite)) {
                finalMenu.add(R.id.delFromFavorites)
            }

            if (Util.hasAnyBits(qobuzMenuItemDefs, iQobuzMenu_DelPlaylist)) {
                finalMenu.add(R.id.delPlaylist)
            }

            if (Util.hasAnyBits(qobuzMenuItemDefs, iQobuzMenu_DelTrack)) {
                finalMenu.add(R.id.delTrack)
            }

            // Only the ids collected above are made visible in the inflated menu, and the
            // add-to-favorites entry is given the accent decoration.
            setMenuVisible(finalMenu, menu, true)
            
            decoration.setAccentAtMenuId(intArrayOf(R.id.addToFavorites), menu)
        },
            { menuItem ->
            when (menuItem.itemId) {
                // Every listed command acts on just the pressed row through doOptionSongs; any
                // other id only shows a toast.
                R.id.playNow, R.id.playNext, R.id.playLast, R.id.clearPlay,
                R.id.addToFavorites, R.id.delFromFavorites, R.id.addToPlaylist, R.id.delPlaylist, R.id.delTrack -> {
                    doOptionSongs(pos, menuItem.itemId)
                }

                else -> {
                    Util.toast(mainActivity.applicationContext, "Coming soon...", Toast.LENGTH_LONG)
                }
            }
            true
        })
        
        // While the popup is open the row's anchor is shown; the dismiss listener hides it again.
        if (popup != null) {
            popup.setOnDismissListener {
                mAdapter.setItemCtxMenuAnchorVisible(pos, false)
            }
            showItemContextPopupWindow(requireView().findViewById<RecyclerView>(R.id.mRecyclerView), pos, popup)
            mAdapter.setItemCtxMenuAnchorVisible(pos, true)
        }
    }

    /////////////////////////////////////

    internal fun openSubMenu(nextMenuDepth: Int, nextQobuzType: Int, nextID: String, nextTop: String?) {
        // Pushes a new level. Its arguments are read when its init runs, and strParentID is set on
        // the instance directly, so it is not part of the arguments.
        val iFragmentNext = newInstance(mainActivity)
        iFragmentNext.requireArguments().putInt("menuDepth", nextMenuDepth)
        iFragmentNext.requireArguments().putInt("qobuzType", nextQobuzType)
        iFragmentNext.requireArguments().putString("ID", nextID)
        iFragmentNext.requireArguments().putString("Top", nextTop)

        iFragmentNext.strParentID = strID
        
        mainActivity.addAndShowFragment(iFragmentNext)
    }

    /**
     * Search overlay with a category spinner and a keyword field. Applying opens a search level
     * one deeper, with the keyword as its ID.
     */
    internal fun openSearch() {
        val formView = LayoutInflater.from(mainActivity).inflate(R.layout.overlay_form, requireView().findViewById<FrameLayout>(R.id.overlayWindow), false) as OverlayFormView

        formView.setTitle(mainActivity.getString(R.string.Qobuz_Search))
        formView.addSpinner("", "Category", arrayListOf(
            mainActivity.getString(R.string.Artist),
            mainActivity.getString(R.string.Albums),
            mainActivity.getString(R.string.Track),
            mainActivity.getString(R.string.PlayLists)
        ), 0)
        formView.addTextInputNormal("", "Keyword", "")
        formView.setApplyButton(mainActivity.getString(R.string.Search)) {
            val nCat = formView.getIntValue("Category")!!
            val strKeyword = formView.getStringValue("Keyword")!!
            // A blank keyword or an index outside 0..3 leaves the overlay open and does nothing.
            if (strKeyword.isNotBlank() && nCat >= 0 && nCat < 4) {
                requireView().findViewById<FrameLayout>(R.id.overlayWindow).visibility = View.GONE
                requireView().findViewById<FrameLayout>(R.id.overlayWindow).removeAllViews()

                // The spinner index is shifted to its category bit and combined with Search: 0
                // gives Artist 0x01, 1 Album 0x02, 2 Track 0x04, 3 Playlist 0x08. For example,
                // Track gives 0x04 or 0x10, which is 0x14. The null title makes setTitle format
                // the search title.
                openSubMenu(menuDepth + 1, (1 shl nCat) or iQobuzType_Mask_Search, strKeyword, null)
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
     * Overlay for creating a playlist, prefilled with default name and description strings;
     * applying is handled by NewPlaylistApplyAction.
     */
    private fun openNewPlaylist() {
        val formView = LayoutInflater.from(mainActivity).inflate(R.layout.overlay_form, requireView().findViewById<FrameLayout>(R.id.overlayWindow), false) as OverlayFormView

        formView.setTitle(mainActivity.getString(R.string.New_Playlist))
        formView.addTextInputNormal(mainActivity.getString(R.string.Name), "Name", mainActivity.getString(R.string.Playlist))
        formView.addTextInputNormal(mainActivity.getString(R.string.Desc), "Desc", mainActivity.getString(R.string.New_Playlist))

        formView.setApplyButton(mainActivity.getString(R.string.Create), NewPlaylistApplyAction(this@IServiceQobuzFragment, formView))

        formView.setCancelButton(mainActivity.getString(R.string.Cancel)) {
            requireView().findViewById<FrameLayout>(R.id.overlayWindow).visibility = View.GONE
            requireView().findViewById<FrameLayout>(R.id.overlayWindow).removeAllViews()
        }

        formView.alignLabels()

        requireView().findViewById<FrameLayout>(R.id.overlayWindow).addView(formView)
        requireView().findViewById<FrameLayout>(R.id.overlayWindow).visibility = View.VISIBLE
    }

    /////////////////////////////////////

    private fun loadTopMenu() {
        // The four rows carry their section mask as the item type, and that type is what sets the
        // qobuzType of the level opened from each row.
        val iArr = ArrayList<IServiceItem>(4)

        iArr.add(IServiceItem(mainActivity, R.string.Search, "search", iQobuzType_Mask_Search))
        iArr.add(IServiceItem(mainActivity, R.string.Recommendations, "star", iQobuzType_Mask_Recommend))
        iArr.add(IServiceItem(mainActivity, R.string.Favorites, "favor", iQobuzType_Mask_Favorite))
        iArr.add(IServiceItem(mainActivity, R.string.PlayLists, "playlist", iQobuzType_Mask_UserPlaylist))

        // The rows are complete, so paging is switched off and requestList sends nothing at this
        // level.
        _blGetAll = true

        urlNext = ""

        (mAdapter as IServiceQobuzAdapter).cellOptionHideBot = true
        (mAdapter as IServiceQobuzAdapter).cellOptionHideBot2 = true
        (mAdapter as IServiceQobuzAdapter).cellOptionHideOption = true

        // The bottom lines and option button are hidden above; the true flag replaces any existing
        // rows.
        mAdapter.addData(true, iArr)
    }

    /**
     * qobuzCurrCat must be set first. Returns without change when it holds no category. Otherwise
     * it picks the cover view key and builds qobuzMenu from the CoverView bit plus options for the
     * section and depth.
     */
    private fun initQobuzType() {
        if (Util.hasAnyBits(qobuzCurrCat, iQobuzType_Mask_Artist or iQobuzType_Mask_Album or iQobuzType_Mask_Track or iQobuzType_Mask_Playlist) == false)
            return

        if (Util.hasAnyBits(qobuzCurrCat, iQobuzType_Mask_Artist))
            _strCoverViewType = "QArt"
        else
        if (Util.hasAnyBits(qobuzCurrCat, iQobuzType_Mask_Album))
            _strCoverViewType = "QAlb"
        else
        if (Util.hasAnyBits(qobuzCurrCat, iQobuzType_Mask_Track))
            _strCoverViewType = "QTrk"
        else
            _strCoverViewType = "QPls"

        // Example: a search for tracks at depth 1 has qobuzType 0x14 and qobuzCurrCat 0x04, so
        // qobuzMenu becomes 0x40 or 0x23, which is 0x63.
        qobuzMenu = iQobuzMenu_CoverView

        // For search and recommendation results, tracks can be played and added to favorites or to
        // a playlist; artists and albums can only be added to favorites; playlists get no extra
        // options.
        if (Util.hasAnyBits(qobuzType, iQobuzType_Mask_Search or iQobuzType_Mask_Recommend)) {
            if (Util.hasAnyBits(qobuzCurrCat, iQobuzType_Mask_Track)) {
                qobuzMenu = qobuzMenu or iQobuzMenu_AddFavorite_AddPlaylist_Play
            }
            else
            if (Util.hasAnyBits(qobuzCurrCat, iQobuzType_Artist_Album)) {
                qobuzMenu = qobuzMenu or iQobuzMenu_AddFavorite
            }
        }
        else
        if (Util.hasAnyBits(qobuzType, iQobuzType_Mask_Favorite)) {
            // Deleting from favorites is offered only at depth 2, the favorites list itself.
            // Favorite tracks can be played and added to a playlist at any depth.
            if (menuDepth == 2)
                qobuzMenu = qobuzMenu or iQobuzMenu_DelFavorite
            if (Util.hasAnyBits(qobuzCurrCat, iQobuzType_Mask_Track))
                qobuzMenu = qobuzMenu or iQobuzMenu_Play or iQobuzMenu_AddPlaylist
        }
        else
        if (Util.hasAnyBits(qobuzType, iQobuzType_Mask_UserPlaylist)) {
            // The playlist list at depth 1 allows deleting playlists, but not while choosing a
            // target for arrTrackID. Depth 2 lists a playlist's tracks, which can be played,
            // removed or added to favorites.
            if (menuDepth == 1 && arrTrackID.isEmpty())
                qobuzMenu = qobuzMenu or iQobuzMenu_DelPlaylist
            else if (menuDepth == 2)
                qobuzMenu = qobuzMenu or iQobuzMenu_Play or iQobuzMenu_DelTrack or iQobuzMenu_AddFavorite
        }

        // Artist and playlist rows have their second bottom line hidden.
        if (Util.hasAnyBits(qobuzCurrCat, iQobuzType_Artist_Playlist)) {
            (mAdapter as IServiceQobuzAdapter).cellOptionHideBot2 = true
        }

        if (Util.hasAnyBits(qobuzCurrCat, iQobuzType_Mask_Artist)) {
            // Artist icon
            (mAdapter as IServiceQobuzAdapter).defaultIcon = R.drawable.ic2_artists
        }
    }

    private fun initWithCurrMask() {
        // Takes the category straight from the category bits of qobuzType, with the first match in
        // Artist, Album, Track, Playlist order winning.
        qobuzCurrCat = if (Util.hasAnyBits(qobuzType, iQobuzType_Mask_Artist)) {
            iQobuzType_Mask_Artist
        } else if (Util.hasAnyBits(qobuzType, iQobuzType_Mask_Album)) {
            iQobuzType_Mask_Album
        } else if (Util.hasAnyBits(qobuzType, iQobuzType_Mask_Track)) {
            iQobuzType_Mask_Track
        } else if (Util.hasAnyBits(qobuzType, iQobuzType_Mask_Playlist)) {
            iQobuzType_Mask_Playlist
        } else {
            0
        }
        initQobuzType()
    }

    private fun initWithPrevMask() {
        // Picks the category one level down from the opened item: an artist's children are albums,
        // and the children of an album or playlist are tracks. Anything else gives 0, so qobuzMenu
        // stays 0.
        qobuzCurrCat = if (Util.hasAnyBits(qobuzType, iQobuzType_Mask_Artist)) {
            iQobuzType_Mask_Album
        } else if (Util.hasAnyBits(qobuzType, iQobuzType_Mask_Album or iQobuzType_Mask_Playlist)) {
            iQobuzType_Mask_Track
        } else {
            0
        }
        initQobuzType()
    }

    private fun initWithMenuMask() {
        // Maps a sub-menu bit to its category. For example, iQobuzType_Favorite_Track is 0x1040,
        // its Menu_Track bit gives Track 0x04.
        qobuzCurrCat = if (Util.hasAnyBits(qobuzType, iQobuzType_Mask_Menu_Artist)) {
            iQobuzType_Mask_Artist
        } else if (Util.hasAnyBits(qobuzType, iQobuzType_Mask_Menu_Album)) {
            iQobuzType_Mask_Album
        } else if (Util.hasAnyBits(qobuzType, iQobuzType_Mask_Menu_Track)) {
            iQobuzType_Mask_Track
        } else if (Util.hasAnyBits(qobuzType, iQobuzType_Mask_Menu_Playlist)) {
            iQobuzType_Mask_Playlist
        } else {
            0
        }
        initQobuzType()
    }

    private fun loadSearchSubMenu() {
        // Depth 1 lists the searched category itself; deeper levels list children of the opened
        // item.
        if (menuDepth == 1)
            initWithCurrMask()
        else
            initWithPrevMask()
    }

    /**
     * Genre path by depth: 3 and 4 are genre lists with a genre icon, 5 is six fixed chart rows, 6
     * is the chart results, and deeper levels are children. Plain path: 1 offers Albums or
     * Playlists, 2 is fixed chart rows, 3 is results, and deeper levels are children.
     */
    private fun loadRecommendSubMenu() {
        val iArr = ArrayList<IServiceItem>(4)

        if (Util.hasAnyBits(qobuzType, iQobuzType_Mask_Menu_Genre)) {
            if (menuDepth >= 3 && menuDepth <= 4) {
                // Hide bot
                (mAdapter as IServiceQobuzAdapter).cellOptionHideBot = true
                (mAdapter as IServiceQobuzAdapter).cellOptionHideBot2 = true

                (mAdapter as IServiceQobuzAdapter).defaultIcon = R.drawable.ic2_genre
            }
            else if (menuDepth == 5) {
                // The chart rows at depth 5 keep the genre bits, so the level opened from them
                // stays on the genre path.
                _blGetAll = true

                // Hide parent buttons
                (mAdapter as IServiceQobuzAdapter).cellOptionHideBot = true
                (mAdapter as IServiceQobuzAdapter).cellOptionHideBot2 = true

                iArr.add(IServiceItem(mainActivity, R.string.Best_Sellers, "best-sellers", iQobuzType_Recommend_Album_Genre))
                iArr.add(IServiceItem(mainActivity, R.string.Most_Streamed, "most-streamed", iQobuzType_Recommend_Album_Genre))
                iArr.add(IServiceItem(mainActivity, R.string.New_Releases, "new-releases", iQobuzType_Recommend_Album_Genre))
                iArr.add(IServiceItem(mainActivity, R.string.Press_Awards, "press-awards", iQobuzType_Recommend_Album_Genre))
                iArr.add(IServiceItem(mainActivity, R.string.Editor_Picks, "editor-picks", iQobuzType_Recommend_Album_Genre))
                iArr.add(IServiceItem(mainActivity, R.string.Most_Recommended, "most-featured", iQobuzType_Recommend_Album_Genre))
            } else if (menuDepth == 6) {
                initWithMenuMask()
            } else if (menuDepth > 6) {
                initWithPrevMask()
            }
        } else {
            if (menuDepth == 1) {
                // Depths 1 and 2 build all their rows here, so no list request is sent for them.
                _blGetAll = true

                // Hide all buttons
                (mAdapter as IServiceQobuzAdapter).cellOptionHideBot = true
                (mAdapter as IServiceQobuzAdapter).cellOptionHideBot2 = true

                iArr.add(IServiceItem(mainActivity, R.string.Albums, "albums", iQobuzType_Recommend_Album))
                iArr.add(IServiceItem(mainActivity, R.string.PlayLists, "playlist", iQobuzType_Recommend_Playlist))
            } else if (menuDepth == 2) {
                _blGetAll = true

                // Hide parent buttons
                (mAdapter as IServiceQobuzAdapter).cellOptionHideBot = true
                (mAdapter as IServiceQobuzAdapter).cellOptionHideBot2 = true

                // The album charts include a Genre row that carries the genre bit into the next
                // level; the playlist charts offer two choices.
                if (Util.hasAnyBits(qobuzType, iQobuzType_Mask_Menu_Album)) {
                    iArr.add(IServiceItem(mainActivity, R.string.Genre, "genre", iQobuzType_Recommend_Album_Genre))
                    iArr.add(IServiceItem(mainActivity, R.string.Best_Sellers, "best-sellers", iQobuzType_Recommend_Album))
                    iArr.add(IServiceItem(mainActivity, R.string.Most_Streamed, "most-streamed", iQobuzType_Recommend_Album))
                    iArr.add(IServiceItem(mainActivity, R.string.New_Releases, "new-releases", iQobuzType_Recommend_Album))
                    iArr.add(IServiceItem(mainActivity, R.string.Press_Awards, "press-awards", iQobuzType_Recommend_Album))
                    iArr.add(IServiceItem(mainActivity, R.string.Editor_Picks, "editor-picks", iQobuzType_Recommend_Album))
                    iArr.add(IServiceItem(mainActivity, R.string.Most_Recommended, "most-featured", iQobuzType_Recommend_Album))
                } else if (Util.hasAnyBits(qobuzType, iQobuzType_Mask_Menu_Playlist)) {
                    iArr.add(IServiceItem(mainActivity, R.string.Last_Created, "last-created", iQobuzType_Recommend_Playlist))
                    iArr.add(IServiceItem(mainActivity, R.string.Editor_Picks, "editor-picks", iQobuzType_Recommend_Playlist))
                }
            } else if (menuDepth >= 3) {
                if (menuDepth == 3)
                    initWithMenuMask()
                else
                    initWithPrevMask()
            }
        }

        // At result depths iArr is empty, so this call only clears the adapter before the request
        // fills it.
        mAdapter.addData(true, iArr)
    }

    private fun loadFavoriteSubMenu() {
        val iArr = ArrayList<IServiceItem>(4)

        // Depth 1 offers the three favorite types; depth 2 lists favorites of the chosen type;
        // deeper levels list children of the opened item.
        if (menuDepth == 1) {
            _blGetAll = true

            // Hide all buttons
            (mAdapter as IServiceQobuzAdapter).cellOptionHideBot = true
            (mAdapter as IServiceQobuzAdapter).cellOptionHideBot2 = true

            iArr.add(IServiceItem(mainActivity, R.string.Artist, "artist", iQobuzType_Favorite_Artist))
            iArr.add(IServiceItem(mainActivity, R.string.Albums, "albums", iQobuzType_Favorite_Album))
            iArr.add(IServiceItem(mainActivity, R.string.Track, "song", iQobuzType_Favorite_Track))
        } else if (menuDepth >= 2) {
            if (menuDepth == 2)
                initWithMenuMask()
            else
                initWithPrevMask()
        }

        mAdapter.addData(true, iArr)
    }

    private fun loadUserPlaylistSubMenu() {
        // The root lists playlists, and depth 2 takes the child category from the bits of
        // qobuzType. Other depths leave qobuzCurrCat and qobuzMenu at 0.
        if (menuDepth == 1) {
            qobuzCurrCat = iQobuzType_Mask_Playlist
            initQobuzType()
        }
        else if (menuDepth == 2) {
            initWithPrevMask()
        }
    }

    /**
     * Resets the per-level state. strParentID, arrTrackID and the art, album and genre strings are
     * left untouched, so values set on the instance before init survive.
     */
    private fun initValues() {
        menuDepth = 0
        qobuzType = 0       // iQobuzType_... Current flag
        qobuzCurrCat = 0    // iQobuzType_Mask_Track etc...

        qobuzMenu = 0       // iQobuzMenu_... Current Menu for song options

        _blGetAll = false
        strID = ""
        _strTop = ""

        _iStart = 0
        _nTotal = 0
    }

    private fun loadSubMenu(newMenuDepth: Int, newQobuzType: Int, newID: String, newTop: String) {
        initValues()

        menuDepth = newMenuDepth
        qobuzType = newQobuzType
        strID = newID
        _strTop = newTop

        // Only the first matching section runs, in the order Search, Recommend, Favorite,
        // UserPlaylist, and requestList uses the same order.
        when {
            Util.hasAnyBits(qobuzType, iQobuzType_Mask_Search) -> loadSearchSubMenu()
            Util.hasAnyBits(qobuzType, iQobuzType_Mask_Recommend) -> loadRecommendSubMenu()
            Util.hasAnyBits(qobuzType, iQobuzType_Mask_Favorite) -> loadFavoriteSubMenu()
            Util.hasAnyBits(qobuzType, iQobuzType_Mask_UserPlaylist) -> loadUserPlaylistSubMenu()
        }
        
        // Rows get check boxes when any add, delete-favorite, delete-track or play bit is set; the
        // option button is hidden when no option bit is set. For example, qobuzMenu 0x40 alone
        // gives neither.
        if (Util.hasAnyBits(qobuzMenu, iQobuzMenu_Check))
            (mAdapter as IServiceQobuzAdapter).cellOptionCheck = true

        if (!Util.hasAnyBits(qobuzMenu, iQobuzMenu_OptionMenu))
            (mAdapter as IServiceQobuzAdapter).cellOptionHideOption = true

        setTitle()
    }
    
    /////////////////////////////////////

    internal fun doOptionSongs(pos: Int, cmd: Int) {
        // Wraps the single row at pos so that popup commands share the code path of the top-menu
        // commands.
        val arrItems = ArrayList<IServiceItem>()
        arrItems.add(mAdapter.getItem(pos)!!)
        doSongsCmd(arrItems, cmd)
    }

    private fun doTopSongs(cmd: Int) {
        val arrItems = ArrayList<IServiceItem>()
        // Top-menu commands act on the checked rows, or on every loaded row when none is checked.
        if (mAdapter.hasCheckedItems()) {
            mAdapter.getCheckedItems_2().forEach { pos ->
                arrItems.add(mAdapter.getItem(pos)!!)
            }
        }
        else {
            for (i in 0 until mAdapter.itemCount) {
                arrItems.add(mAdapter.getItem(i)!!)
            }
        }
        doSongsCmd(arrItems, cmd)
    }

    /**
     * Runs a command over a list of items. The favorite and delete commands send item IDs,
     * addToPlaylist opens a playlist picker, and the play commands send full track descriptions.
     */
    private fun doSongsCmd(arrItems: ArrayList<IServiceItem>, cmd: Int) {
        when (cmd) {
            R.id.addToFavorites, R.id.delFromFavorites, R.id.delPlaylist, R.id.delTrack -> {
                val iArr = ArrayList<String>(arrItems.size)
                for (i in 0 until arrItems.size) {
                    iArr.add(arrItems[i].id)
                }

                when (cmd) {
                    R.id.addToFavorites -> {
                        val jsonPost = HttpRequestPostJson.buildJsonObjectCmd2(mainActivity, "Qobuz", "Add", "Favorite")
                        // The "Type" sent is taken from the first item only, and is applied to all
                        // the IDs.
                        jsonPost.put("Type", arrItems[0].type)
                        jsonPost.put("IDs", JSONArray(iArr))

                        HttpRequestPostJson.buildLoadingNow(mainActivity, jsonPost, newHttpResultHandler()).start()
                    }

                    R.id.delFromFavorites -> {
                        val jsonPost = HttpRequestPostJson.buildJsonObjectCmd2(mainActivity, "Qobuz", "Del", "Favorite")
                        jsonPost.put("Type", arrItems[0].type)
                        jsonPost.put("IDs", JSONArray(iArr))

                        // Deleting favorites reloads the list from its first page so the removed
                        // rows disappear; adding favorites sends the request without reloading.
                        HttpRequestPostJson.buildLoadingNow(mainActivity, jsonPost, newHttpResultHandler {
                            reload()
                        }).start()
                    }

                    R.id.delPlaylist -> {
                        // Playlist deletion needs exactly one item, so a multi-row selection sends
                        // nothing.
                        if (arrItems.size != 1)
                            return

                        val jsonPost = HttpRequestPostJson.buildJsonObjectCmd2(mainActivity, "Qobuz", "Del", "Playlist")
                        jsonPost.put("ID", arrItems[0].id)

                        HttpRequestPostJson.buildLoadingNow(mainActivity, jsonPost, newHttpResultHandler {
                            reload()
                        }).start()
                    }

                    else -> {   // R.id.delTrack
                        val jsonPost = HttpRequestPostJson.buildJsonObjectCmd2(mainActivity, "Qobuz", "Del", "Track")
                        // strID is the playlist opened at this level, and the IDs are the tracks
                        // to remove from it.
                        jsonPost.put("ID", strID)
                        jsonPost.put("IDs", JSONArray(iArr))

                        HttpRequestPostJson.buildLoadingNow(mainActivity, jsonPost, newHttpResultHandler { jsonObj ->
                            val newTotal = jsonObj.optInt("Total")
                            // Reloads only when the reply reports a non-negative total that
                            // differs from the one shown. optInt gives 0 when "Total" is missing.
                            if (newTotal >= 0 && newTotal != _nTotal)
                                reload()
                        }).start()
                    }
                }
            }

            R.id.addToPlaylist -> {
                val iArr = ArrayList<String>(arrItems.size)
                for (i in 0 until arrItems.size) {
                    iArr.add(arrItems[i].id)
                }

                // Checks are cleared before the picker level is pushed, and the collected IDs
                // travel with it in arrTrackID.
                mAdapter.clearCheckedItems()
                openPlaylist(iArr)
            }

            R.id.playNow, R.id.playNext, R.id.playLast, R.id.clearPlay -> {
                val jsonPost = HttpRequestPostJson.buildJsonObjectCmd1(mainActivity, "Qobuz", "Play")

                val nWhere = when (cmd) {
                    R.id.clearPlay -> Global.CLEARPLAY
                    R.id.playNext -> Global.PLAYNEXT
                    R.id.playNow -> Global.PLAYNOW
                    else -> Global.PLAYLAST
                }
                jsonPost.put("Where", nWhere)   // 0: Now, 1: Last, 2: Next, 3: Clear and play

                // The art, album and genre from the first reply page describe the whole list and
                // are added only when not blank.
                if (_strArtUrl.isNotBlank())
                    jsonPost.put("Art", _strArtUrl)
                if (_strAlbum.isNotBlank())
                    jsonPost.put("Album", _strAlbum)
                if (_strGenre.isNotBlank())
                    jsonPost.put("Genre", _strGenre)

                val jsonArray = JSONArray()

                for (item in arrItems) {
                    val jsonTrack = JSONObject()

                    jsonTrack.put("ID", item.id)
                    jsonTrack.put("Top", item.top)
                    jsonTrack.put("Bot1", item.bot1)
                    jsonTrack.put("Time", item.time)
                    // Each track is sent with its ID, title, first bottom line, time and type.
                    jsonTrack.put("Type", item.type)

                    jsonArray.put(jsonTrack)
                }

                jsonPost.put("Tracks", jsonArray)

                HttpRequestPostJson.buildLoadingNow(mainActivity, jsonPost, newHttpResultHandler()).start()
            }
        }
    }

    private fun openPlaylist(arrID: ArrayList<String>) {
        // Opens the user playlist list at depth 1 as a picker titled Select_Playlist. arrTrackID
        // is filled before init runs, which turns on playListClose and withholds DelPlaylist.
        val iFragmentNext = newInstance(mainActivity)
        iFragmentNext.requireArguments().putInt("menuDepth", 1)
        iFragmentNext.requireArguments().putInt("qobuzType", iQobuzType_Mask_UserPlaylist)
        iFragmentNext.requireArguments().putString("ID", "")
        iFragmentNext.requireArguments().putString("Top", mainActivity.getString(R.string.Select_Playlist))
        iFragmentNext.arrTrackID.addAll(arrID)

        mainActivity.addAndShowFragment(iFragmentNext)
    }

    /////////////////////////////////////

    override fun getContent(clearAndAdd: Boolean) {
        // true restarts from the first page through reload; false asks for the page starting at
        // the current _iStart.
        if (clearAndAdd)
            reload()
        else
            requestList()
    }

    /**
     * Sends the list request for this level's section. Nothing is sent once _blGetAll is true, and
     * levels without a matching depth case send nothing either.
     */
    internal fun requestList() {
        if (_blGetAll)
            return

        when {
            Util.hasAnyBits(qobuzType, iQobuzType_Mask_Search) -> requestListSearch()
            Util.hasAnyBits(qobuzType, iQobuzType_Mask_Recommend) -> requestListRecommend()
            Util.hasAnyBits(qobuzType, iQobuzType_Mask_Favorite) -> requestListFavorite()
            Util.hasAnyBits(qobuzType, iQobuzType_Mask_UserPlaylist) -> requestListUserPlaylist()
        }
    }

    /**
     * Common paged request: "Start" is the current _iStart and "Count" asks for 50 items; "Cmd2"
     * is added only when given.
     */
    private fun makeRequestListJson(cmd0: String, cmd1: String, cmd2: String? = null): JSONObject {
        val jsonPost = HttpRequestPostJson.buildJsonObjectCmd1(mainActivity, cmd0, cmd1)
        jsonPost.put("Start", _iStart)
        jsonPost.put("Count", 50)
        if (cmd2 != null)
            jsonPost.put("Cmd2", cmd2)
        return jsonPost
    }

    private fun requestListSearch() {
        // Depth 1 runs the keyword search for the chosen category mask; deeper levels use the
        // "Cat" command to list the children of the opened item.
        if (menuDepth == 1) {
            val jsonPost = makeRequestListJson("Qobuz", "Search")
            jsonPost.put("Str", strID)
            jsonPost.put("Type", qobuzType)

            HttpRequestPostJson.buildLoadingNow(mainActivity, jsonPost, newHttpResultHandler { jsonObj ->
                parseSearchResult(jsonObj)
            }).start()
        } else {
            val jsonPost = makeRequestListJson("Qobuz", "Cat")
            jsonPost.put("ID", strID)
            jsonPost.put("Type", qobuzType)

            HttpRequestPostJson.buildLoadingNow(mainActivity, jsonPost, newHttpResultHandler { jsonObj ->
                parseSearchResult(jsonObj)
            }).start()
        }
    }

    private fun requestListRecommend() {
        if (Util.hasAnyBits(qobuzType, iQobuzType_Mask_Menu_Genre)) {
            when (menuDepth) {
                // The genre list requests carry no Start or Count. If a reply has no "Start" or
                // "Total", both read as 0, so parseSearchResult sets _blGetAll and no second page
                // is asked for.
                3 -> {
                    val jsonPost = HttpRequestPostJson.buildJsonObjectCmd1(mainActivity, "Qobuz", "Genre")

                    HttpRequestPostJson.buildLoadingNow(mainActivity, jsonPost, newHttpResultHandler { jsonObj ->
                        parseSearchResult(jsonObj)
                    }).start()
                }

                4 -> {
                    val jsonPost = HttpRequestPostJson.buildJsonObjectCmd1(mainActivity, "Qobuz", "Genre")
                    jsonPost.put("ID", strID)

                    HttpRequestPostJson.buildLoadingNow(mainActivity, jsonPost, newHttpResultHandler { jsonObj ->
                        parseSearchResult(jsonObj)
                    }).start()
                }

                // The chart at depth 6 is sent with strParentID as "GenreID", the ID of the genre
                // level it was opened from.
                6 -> {
                    val jsonPost = makeRequestListJson("Qobuz", "Recommend")
                    jsonPost.put("ID", strID)
                    jsonPost.put("GenreID", strParentID)
                    jsonPost.put("Type", qobuzType)

                    HttpRequestPostJson.buildLoadingNow(mainActivity, jsonPost, newHttpResultHandler { jsonObj ->
                        parseSearchResult(jsonObj)
                    }).start()
                }

                7 -> {
                    val jsonPost = makeRequestListJson("Qobuz", "Cat")
                    jsonPost.put("ID", strID)
                    jsonPost.put("Type", qobuzType)

                    HttpRequestPostJson.buildLoadingNow(mainActivity, jsonPost, newHttpResultHandler { jsonObj ->
                        parseSearchResult(jsonObj)
                    }).start()
                }
            }
        } else {
            // Depths 1 and 2 have no case because their rows are built locally.
            when (menuDepth) {
                3 -> {
                    val jsonPost = makeRequestListJson("Qobuz", "Recommend")
                    jsonPost.put("ID", strID)
                    jsonPost.put("Type", qobuzType)

                    HttpRequestPostJson.buildLoadingNow(mainActivity, jsonPost, newHttpResultHandler { jsonObj ->
                        parseSearchResult(jsonObj)
                    }).start()
                }

                4 -> {
                    val jsonPost = makeRequestListJson("Qobuz", "Cat")
                    jsonPost.put("ID", strID)
                    jsonPost.put("Type", qobuzType)

                    HttpRequestPostJson.buildLoadingNow(mainActivity, jsonPost, newHttpResultHandler { jsonObj ->
                        parseSearchResult(jsonObj)
                    }).start()
                }
            }
        }
    }

    private fun requestListUserPlaylist() {
        when (menuDepth) {
            1 -> {
                // At the playlist root the shared cache is used: the request continues after the
                // cached entries. For example, 50 cached of 120 gives Start 50, shows the 50
                // cached rows at once and asks for the next 50.
                _iStart = g_userPlaylists.size
                if (g_userPlaylists.size > 0) {
                    // When the cache already holds the full total, it is shown as the complete
                    // list and no request is sent.
                    if (g_userPlaylists.size >= g_userPlaylistTotal) {
                        // Already have all. Just return them
                        _nTotal = g_userPlaylistTotal
                        _blGetAll = true
                        urlNext = ""
                        mAdapter.addData(true, g_userPlaylists)
                        return
                    }
                    if (mAdapter.itemCount == 0)
                        // Cached rows are added without clearing, and only when the adapter is
                        // empty, so they are not shown twice.
                        mAdapter.addData(false, g_userPlaylists)
                }

                val jsonPost = makeRequestListJson("Qobuz", "Playlist")
                HttpRequestPostJson.buildLoadingNow(mainActivity, jsonPost, newHttpResultHandler { jsonObj ->
                    parseSearchResult(jsonObj)
                }).start()
            }

            2 -> {
                val jsonPost = makeRequestListJson("Qobuz", "Cat")
                jsonPost.put("ID", strID)
                jsonPost.put("Type", qobuzType)

                HttpRequestPostJson.buildLoadingNow(mainActivity, jsonPost, newHttpResultHandler { jsonObj ->
                    parseSearchResult(jsonObj)
                }).start()
            }
        }
    }

    private fun requestListFavorite() {
        when (menuDepth) {
            // Depth 2 lists favorites of the type mask, and depths 3 and 4 list children. Other
            // depths send nothing.
            2 -> {
                val jsonPost = makeRequestListJson("Qobuz", "Favorite")
                jsonPost.put("Type", qobuzType)

                HttpRequestPostJson.buildLoadingNow(mainActivity, jsonPost, newHttpResultHandler { jsonObj ->
                    parseSearchResult(jsonObj)
                }).start()
            }

            3, 4 -> {
                val jsonPost = makeRequestListJson("Qobuz", "Cat")
                jsonPost.put("ID", strID)
                jsonPost.put("Type", qobuzType)

                HttpRequestPostJson.buildLoadingNow(mainActivity, jsonPost, newHttpResultHandler { jsonObj ->
                    parseSearchResult(jsonObj)
                }).start()
            }
        }
    }

    private fun parseSearchResult(jsonObj: JSONObject) {
        // Read before _iStart is overwritten: only a reply to a request made from offset 0
        // replaces the adapter contents.
        val blClearAndAdd = _iStart == 0

        // The reply's "Start" becomes the offset of the next request, and paging stops once it
        // reaches "Total". For example, Start 50 with Total 120 leaves more to load; Start 120
        // with Total 120 ends paging.
        _iStart = jsonObj.optInt("Start")
        _nTotal = jsonObj.optInt("Total")

        // List-wide metadata is taken only while the adapter is empty, that is from the first
        // page.
        if (mAdapter.itemCount == 0) {
            _strArtUrl = jsonObj.optString("Art")
            _strAlbum = jsonObj.optString("Album")
            _strGenre = jsonObj.optString("Genre")
        }

        // A reply without a "Result" array leaves the adapter as it is, but the paging values
        // above are still updated.
        if (jsonObj.opt("Result") is JSONArray) {
            val jsonArray = jsonObj.optJSONArray("Result")!!
            val iArr = parseItems(jsonArray)

            if (iArr.isNotEmpty()) {
                // Playlist root pages are appended to the shared cache together with the latest
                // total, which requestListUserPlaylist reads on later visits.
                if (Util.hasAnyBits(qobuzType, iQobuzType_Mask_UserPlaylist) && menuDepth == 1) {
                    g_userPlaylists.addAll(iArr)
                    g_userPlaylistTotal = _nTotal
                }

                for (item in iArr) {
                    if (Util.hasAnyBits(item.type, iQobuzType_Mask_Track)) {
                        if (item.art.isBlank()) {
                            // Track has no art of its own; fall back to the list art
                            item.art = _strArtUrl
                        }
                    }
                }
            }

            mAdapter.addData(blClearAndAdd, iArr)
        }

        val blGetAll = _iStart >= _nTotal
        _blGetAll = blGetAll
        urlNext = if (blGetAll) "" else "next"

        // A level that ends up with no rows after a reply is closed by popping the last fragment.
        if (mAdapter.itemCount == 0) {
            mainActivity.removeLastFragment()
        }
    }

    /////////////////////////////////////
    // Top Context Menu

    override fun loadTopContextMenu() {
        // The menu is cleared before inflating so that entries from an earlier inflate are not
        // duplicated.
        topContextNavView.menu.clear()
        topContextNavView.inflateMenu(R.menu.qobuz_topmenu)
    }

    override fun prepareTopContextMenuForShowing() {
        // Collects the top-menu ids from qobuzMenu in the same way as the item popup, plus the
        // cover view choices. At the playlist root it adds new playlist and reload, and the close
        // entry while picking for arrTrackID.
        val topMenu = ArrayList<Int>()

        if (Util.hasAnyBits(qobuzMenu, iQobuzMenu_CoverView)) {
            topMenu.addAll(getCoverViewMenu(coverView))
        }

        if (Util.hasAnyBits(qobuzMenu, iQobuzMenu_Play)) {
            topMenu.addAll(arrayListOf(R.id.clearPlay, R.id.playNow, R.id.playNext, R.id.playLast))
        }

        if (Util.hasAnyBits(qobuzMenu, iQobuzMenu_AddFavorite)) {
            topMenu.add(R.id.addToFavorites)
        }

        if (Util.hasAnyBits(qobuzMenu, iQobuzMenu_AddPlaylist)) {
            topMenu.add(R.id.addToPlaylist)
        }

        if (Util.hasAnyBits(qobuzMenu, iQobuzMenu_DelFavorite)) {
            topMenu.add(R.id.delFromFavorites)
        }

        if (Util.hasAnyBits(qobuzMenu, iQobuzMenu_DelTrack)) {
            topMenu.add(R.id.delTrack)
        }

        if (Util.hasAnyBits(qobuzType, iQobuzType_Mask_UserPlaylist) && menuDepth == 1) {
            topMenu.add(R.id.newPlaylist)
            topMenu.add(R.id.optionReload)
            if (arrTrackID.isNotEmpty())
                topMenu.add(R.id.playListClose)
        }

        setMenuVisibleExclusive(topMenu, topContextNavView.menu)

        // The accent decoration is applied to the first entry of each group: play, favorites and
        // the new playlist entry.
        setRightMenuAccentAt(intArrayOf(R.id.clearPlay, R.id.addToFavorites, R.id.newPlaylist))
    }

    /**
     * Reads the saved view under a key such as "cover_qobuz_QAlb". A blank type, a missing value
     * or a name that is not an enum value all give List.
     */
    private fun loadQobuzCoverView(context: Context): MusicXDefs.CoverView {
        if (_strCoverViewType.isBlank())
            return MusicXDefs.CoverView.List

        val saved = Util.loadSharedPreferences(context, "cover_qobuz_$_strCoverViewType")
        return if (saved != null) {
            try {
                MusicXDefs.CoverView.valueOf(saved)
            } catch (e: Exception) {
                MusicXDefs.CoverView.List
            }
        } else {
            MusicXDefs.CoverView.List
        }
    }

    private fun saveQobuzCoverView(context: Context, coverView: MusicXDefs.CoverView) {
        // Nothing is saved for a blank type, which matches loadQobuzCoverView returning List in
        // that case.
        if (_strCoverViewType.isBlank())
            return

        Util.saveSharedPreferences_string(context, "cover_qobuz_$_strCoverViewType", coverView.name)
    }

    override fun handleTopContextMenu(menuItem: MenuItem): Boolean {
        when (menuItem.itemId) {
            // A cover choice is saved for this category, applied, and the grid span count is then
            // recomputed.
            R.id.coverList, R.id.coverSmall, R.id.coverLarge -> {
                val newCoverView = when (menuItem.itemId) {
                    R.id.coverSmall -> { MusicXDefs.CoverView.Small }
                    R.id.coverLarge -> { MusicXDefs.CoverView.Large }
                    else -> { MusicXDefs.CoverView.List }
                }
                saveQobuzCoverView(mainActivity, newCoverView)
                coverView = newCoverView
                recalculateSpanCount()
            }

            // Song commands act on the checked rows or on all rows through doTopSongs.
            R.id.clearPlay, R.id.playNow, R.id.playNext, R.id.playLast, R.id.addToFavorites, R.id.addToPlaylist, R.id.delFromFavorites, R.id.delTrack -> {
                doTopSongs(menuItem.itemId)
            }

            R.id.newPlaylist -> {
                openNewPlaylist()
            }

            R.id.optionReload -> {
                reload()
            }

            R.id.playListClose -> {
                mainActivity.removeLastFragment()
            }
        }
        // Every item is reported as handled, including ids that no branch matches.
        return true
    }

    /**
     * Bit constants: qobuzType uses bits 0x01 to 0x08 for the category, 0x10 to 0x80 for the
     * top-level section and 0x100 to 0x1000 for sub-menu choices. qobuzMenu values share some
     * numbers with these, but live in a separate field.
     */
    companion object {
        // Menu mask != qoobuzTypes
        const val iQobuzType_Mask_Artist = 0x01
        const val iQobuzType_Mask_Album = 0x02
        const val iQobuzType_Mask_Track = 0x04
        const val iQobuzType_Mask_Playlist = 0x08
        const val iQobuzType_Mask_Search = 0x10
        const val iQobuzType_Mask_Recommend = 0x20
        const val iQobuzType_Mask_Favorite = 0x40
        const val iQobuzType_Mask_UserPlaylist = 0x80
        const val iQobuzType_Mask_Menu_Album = 0x100
        const val iQobuzType_Mask_Menu_Playlist = 0x200
        const val iQobuzType_Mask_Menu_Genre = 0x400
        const val iQobuzType_Mask_Menu_Artist = 0x800
        const val iQobuzType_Mask_Menu_Track = 0x1000

        // For Qobuz
        const val iQobuzType_Artist_Album = iQobuzType_Mask_Artist or iQobuzType_Mask_Album
        const val iQobuzType_Artist_Playlist = iQobuzType_Mask_Artist or iQobuzType_Mask_Playlist
        const val iQobuzType_Artist_Album_Track = iQobuzType_Mask_Artist or iQobuzType_Mask_Album or iQobuzType_Mask_Track
        const val iQobuzType_Artist_Album_Playlist = iQobuzType_Mask_Artist or iQobuzType_Mask_Album or iQobuzType_Mask_Playlist
        const val iQobuzType_Artist_Album_Track_Playlist = iQobuzType_Mask_Artist or iQobuzType_Mask_Album or iQobuzType_Mask_Track or iQobuzType_Mask_Playlist

        const val iQobuzType_Menu_Artist_Album_Track = iQobuzType_Mask_Menu_Artist or iQobuzType_Mask_Menu_Album or iQobuzType_Mask_Menu_Track

        /**
         * The combined types pair a section bit with a sub-menu bit. For example,
         * iQobuzType_Recommend_Album_Genre is 0x20 or 0x100 or 0x400, which is 0x520.
         */
        const val iQobuzType_Recommend_Album = iQobuzType_Mask_Recommend or iQobuzType_Mask_Menu_Album
        const val iQobuzType_Recommend_Playlist = iQobuzType_Mask_Recommend or iQobuzType_Mask_Menu_Playlist
        const val iQobuzType_Recommend_Album_Genre = iQobuzType_Mask_Recommend or iQobuzType_Mask_Menu_Album or iQobuzType_Mask_Menu_Genre

        const val iQobuzType_Favorite_Album = iQobuzType_Mask_Favorite or iQobuzType_Mask_Menu_Album
        const val iQobuzType_Favorite_Artist = iQobuzType_Mask_Favorite or iQobuzType_Mask_Menu_Artist
        const val iQobuzType_Favorite_Track = iQobuzType_Mask_Favorite or iQobuzType_Mask_Menu_Track

        // Player Menu
        const val iQobuzMenu_Play = 0x20

        const val iQobuzMenu_AddFavorite = 0x1
        const val iQobuzMenu_AddPlaylist = 0x2
        const val iQobuzMenu_DelFavorite = 0x4
        const val iQobuzMenu_DelPlaylist = 0x8
        const val iQobuzMenu_DelTrack = 0x10

        const val iQobuzMenu_AddFavorite_AddPlaylist_Play = iQobuzMenu_AddFavorite or iQobuzMenu_AddPlaylist or iQobuzMenu_Play
        /**
         * Check is 0x37, every option except DelPlaylist. OptionMenu adds DelPlaylist to make
         * 0x3F, so masking with it removes only CoverView, which is 0x40.
         */
        const val iQobuzMenu_Check = iQobuzMenu_AddFavorite or iQobuzMenu_AddPlaylist or iQobuzMenu_DelFavorite or iQobuzMenu_DelTrack or iQobuzMenu_Play
        const val iQobuzMenu_CoverView = 0x40

        const val iQobuzMenu_OptionMenu = iQobuzMenu_Check or iQobuzMenu_DelPlaylist

        /**
         * Shared by every instance and kept for as long as the class is loaded. parseSearchResult
         * fills it at the playlist root, and reload at that root clears it.
         */
        private var g_userPlaylistTotal = 0
        private val g_userPlaylists = ArrayList<IServiceItem>()

        /**
         * The empty Bundle lets openSubMenu and openPlaylist call requireArguments on the new
         * instance. The activity reference and the right navigation view and divider decoration
         * are set before it is shown.
         */
        fun newInstance(mainActivity: MainActivity): IServiceQobuzFragment {
            val fragment = IServiceQobuzFragment()
            fragment.arguments = Bundle()
            fragment.mainActivity = mainActivity

            val (topContextNavView, menuRightDividerItemDecoration) = mainActivity.rightNavigationView
            fragment.topContextNavView = topContextNavView
            fragment.menuRightDividerItemDecoration = menuRightDividerItemDecoration

            return fragment
        }
    }
}
