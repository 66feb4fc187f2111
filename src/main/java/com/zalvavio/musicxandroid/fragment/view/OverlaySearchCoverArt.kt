package com.zalvavio.musicxandroid.fragment.view

import android.content.Context
import android.graphics.drawable.ShapeDrawable
import android.graphics.drawable.shapes.RectShape
import android.os.Bundle
import android.util.AttributeSet
import android.util.TypedValue
import android.view.Gravity
import android.widget.Button
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import com.zalvavio.musicxandroid.R
import com.zalvavio.musicxandroid.common.Dictionary
import com.zalvavio.musicxandroid.common.Global
import com.zalvavio.musicxandroid.common.MusicXDefs.Listing
import com.zalvavio.musicxandroid.common.Util
import com.zalvavio.musicxandroid.dialog.CoverArtConfirmDialog
import com.zalvavio.musicxandroid.dialog.SimpleInputDialog
import com.zalvavio.musicxandroid.fragment.BrowserFragment
import com.zalvavio.musicxandroid.fragment.CoverArtSearchFragment
import com.zalvavio.musicxandroid.fragment.MusicDBFragment

/**
 * A LinearLayout that, once inflated, lists one clickable row per cover art supplier and passes
 * the chosen image and thumbnail URLs back through a CloseHandler.
 */
class OverlaySearchCoverArt : LinearLayout {
    /**
     * Optional callback that runs right after a supplier's selector or search fragment has been
     * added and shown. When it is null, nothing extra happens.
     */
    private var showFragmentExtraHandler: (() -> Unit)? = null
    fun setShowFragmentExtraHandler(handler: (() -> Unit)?) { showFragmentExtraHandler = handler }

    var closeFragmentExtraHandler: (() -> Unit)? = null

    constructor(context: Context, attrs: AttributeSet?, defStyleAttr: Int, defStyleRes: Int) : super(context, attrs, defStyleAttr, defStyleRes) {}
    constructor(context: Context, attrs: AttributeSet?, defStyleAttr: Int) : this(context, attrs, defStyleAttr, 0) {}
    /**
     * Chains to the three-argument constructor with the scroll view style attribute as the default
     * style, which then reaches LinearLayout through the four-argument constructor.
     */
    constructor(context: Context, attrs: AttributeSet?) : this(context, attrs, android.R.attr.scrollViewStyle) {}
    constructor(context: Context) : this(context, null) {}

    /**
     * Gets the final result. A cancel sends two empty URLs and false; a choice sends the image
     * URL, the thumbnail URL and the album-art-only flag.
     */
    interface CloseHandler {
        fun onCoverArtConfirmed(imageUrl: String, thumbUrl: String, isAlbumArtOnly: Boolean)
    }

    /**
     * Entries with textId 0 show their literal text and pass key as the "Site" value to the search
     * fragment. MusicDB and Browser take their label from a string resource and never use key,
     * because each opens its own selector. Declaration order sets the row order.
     */
    enum class CoverArtSupplier(val textId: Int, val text: String = "", val key: String = "") {
        MusicDB(R.string.Music_DB),
        Browser(R.string.Browser),
        Google(0, "Google", "Google"),
        Bing(0, "Bing", "Bing"),
        SevenDigital(0, "7digital", "7digital"),
        AllCdCovers(0, "AllCDCovers", "Allcdcovers"),
        Amazon(0, "Amazon", "Amazon"),
        GraceNote(0, "Gracenote", "Gracenote"),
    }

    fun setCloseHandler(handler: CloseHandler) {
        closeHandler = handler
    }

    /**
     * Must be set through setCloseHandler before the cancel button or any result path runs, since
     * reading an unset lateinit property throws.
     */
    private lateinit var closeHandler: CloseHandler

    /**
     * After a MusicDB or Browser pick, only thumbUrl is filled and imageUrl is reset to empty.
     */
    private var imageUrl = ""
    private var thumbUrl = ""

    /**
     * These three must be set before a row is clicked. The keyword and artist prefill the input
     * dialog and are overwritten with the edited values, so the next dialog reopens with the last
     * search.
     */
    private lateinit var searchKeyword : String
    private lateinit var searchArtist : String
    private lateinit var fromListing : Listing
    fun setSearchKeyword(keyword: String) { searchKeyword = keyword }
    fun setSearchArtist(artist: String) { searchArtist = artist }
    fun setFromListing(listing: Listing) { fromListing = listing }

    /**
     * Maps the source listing to the path segment placed between the stored base URL and the item
     * ID. AlbumCD shares the Album segment.
     */
    private val listingToImageTag = mapOf(
        Listing.Song to "/Song/",
        Listing.Album to "/Album/",
        Listing.AlbumCD to "/Album/",
        Listing.AlbumArtist to "/AlbumArtist/",
        Listing.Artist to "/Artist/",
        Listing.Genre to "/Genre/",
        Listing.Composer to "/Composer/",
        Listing.Mood to "/Mood/",
        Listing.Folder to "/Folder/",
        Listing.Playlist to "/Pls/"
    ).withDefault { "/Song/" }

    override fun onFinishInflate() {
        super.onFinishInflate()

        // A single drawable instance serves as the background of every separator line.
        val rect = ShapeDrawable(RectShape())
        rect.paint.color = context.resources.getColor(R.color.bgcolor_darkgray)

        val layout = findViewById<LinearLayout>(R.id.coverArtSupplierLayout)
        val title = findViewById<TextView>(R.id.dialog_title)
        title.text = context.getString(R.string.Search_Coverart)

        CoverArtSupplier.values().forEach { supplier ->
            if (Global.devSigma==true && supplier == CoverArtSupplier.GraceNote) return@forEach

            val txtView = TextView(context)
            // The view is added before its layoutParams are read, because addView gives it the
            // parent LinearLayout's default params, which the cast below relies on.
            layout.addView(txtView)

            txtView.background = null
            txtView.setTextSize(TypedValue.COMPLEX_UNIT_PX, context.resources.getDimension(R.dimen.textsize_content_biggest))
            txtView.setTextColor(context.resources.getColor(android.R.color.black))
            txtView.gravity = Gravity.CENTER

            txtView.text = when(supplier.textId) {
                0 -> supplier.text
                else -> context.resources.getString(supplier.textId)
            }

            var params = txtView.layoutParams as LayoutParams
            params.topMargin = Util.dpToPx(context, 7f)
            params.bottomMargin = Util.dpToPx(context, 7f)

            // thin separator line below each supplier entry
            val img = ImageView(context)
            layout.addView(img)

            img.background = rect
            params = img.layoutParams as LayoutParams
            params.topMargin = 0
            params.bottomMargin = 0
            params.leftMargin = 0
            params.rightMargin = 0
            params.width = LayoutParams.MATCH_PARENT
            params.height = Util.dpToPx(context, 1f)

            txtView.setOnClickListener{
                onSupplierClick(supplier)
            }
        }

        val button = findViewById<Button>(R.id.dialog_cancel_btn)
        button.setOnClickListener {
            // A cancel reports through the same callback as a real choice, with empty URLs and
            // false.
            closeHandler.onCoverArtConfirmed("", "", false)
        }
    }

    private fun onSupplierClick(supplier: CoverArtSupplier) {
        // MusicDB and Browser open their selectors at once. Every other supplier first asks for a
        // keyword and an artist, then searches only when the dialog's apply button is pressed.
        when (supplier) {
            CoverArtSupplier.MusicDB -> searchMusicDB()
            CoverArtSupplier.Browser -> searchBrowser()
            else -> {
                val msgStr = context.resources.getString(R.string.Input_Search_Keywords)
                val keywrodStr = context.resources.getString(R.string.Keyword)
                val artistStr = context.resources.getString(R.string.Artist)
                val searchStr = context.resources.getString(R.string.Search)
                val dlg = SimpleInputDialog(context, msgStr, searchKeyword, keywrodStr, searchArtist, artistStr, searchStr, null)
                dlg.setOnApplyBtnClickListener {
                    searchKeyword = dlg.getInputText()
                    searchArtist = dlg.getInputText2()
                    searchSites(supplier)
                }
                dlg.show()
            }
        }
    }

    private fun searchMusicDB() {
        val activity = Util.getMainActivity(context)!!
        // The selector callback closes the selector and builds a thumbnail URL from the "urlimg"
        // preference, the listing tag and the item ID. For example, Type "Album" with ID 12 gives
        // base + "/Album/12". A missing Type counts as Song.
        val fragment = MusicDBFragment.newSongSelector(activity, context.resources.getString(R.string.Select_Song), { selectedItem: Dictionary ->
            val activity = Util.getMainActivity(context)!!
            activity.removeSelector()

            // The Type string must match a Listing constant name exactly, or valueOf throws.
            val itemType = selectedItem.getObject("Type")?.toString()?.let { Listing.valueOf(it) } ?: Listing.Song
            val id = selectedItem.getStringToInt("ID")
            val imgTag = listingToImageTag[itemType]
            thumbUrl = Util.loadSharedPreferences(context, "urlimg") + imgTag + id.toString()
            imageUrl = ""
            showConfirmDialog()
        })

        Util.getMainActivity(context)!!.addAndShowFragment(fragment)

        this.showFragmentExtraHandler?.invoke()
    }

    private fun searchBrowser() {
        val activity = Util.getMainActivity(context)!!
        // For an item whose type has every bit of the image mask, the URL is base + "/Image/" +
        // selectedPath + "/" + the item's Path, so "Music" and "a.jpg" give base +
        // "/Image/Music/a.jpg". Any other item uses "/File/".
        val fragment = BrowserFragment.newImageSelector(activity, { selectedPath: String, selectedItem: Dictionary? ->
            val activity = Util.getMainActivity(context)!!
            activity.removeSelector()

            // 0x400000 marks an image item
            val imgTag = when (Util.hasAllBits(selectedItem!!.getItemType(), BrowserFragment.fTypeMask_Image)) {
                true -> "/Image/"
                else -> "/File/"
            }
            thumbUrl = Util.loadSharedPreferences(context, "urlimg") + imgTag + selectedPath + "/" + selectedItem.getString("Path")
            imageUrl = ""
            showConfirmDialog()
        })
        Util.getMainActivity(context)!!.addAndShowFragment(fragment)

        this.showFragmentExtraHandler?.invoke()
    }

    /**
     * Only the dialog's OK path reports a result. It fetches a new Glide signature first, then
     * passes the stored URLs and the flag the user chose.
     */
    private fun showConfirmDialog() {
        CoverArtConfirmDialog(context, imageUrl, thumbUrl, fromListing, object : CoverArtConfirmDialog.OkHandler{
            override fun onOk(isAlbumArtOnly: Boolean) {
                Global.getNewGlideSignature()
                closeHandler.onCoverArtConfirmed(imageUrl, thumbUrl, isAlbumArtOnly)
            }
        }).show()
    }

    private fun searchSites(supplier: CoverArtSupplier) {
        val param = Bundle()
        // The search fragment reads the supplier key under "Site", the keyword under "Search1" and
        // the artist under "Search2".
        param.putString("Site", supplier.key)

        param.putString("Search1", searchKeyword)
        param.putString("Search2", searchArtist)

        val activity = Util.getMainActivity(context)!!
        // A site search result skips the confirm dialog. It removes the search fragment with
        // removeLastFragment rather than removeSelector, then reads "Image", "Thum" and
        // "isAlbumArtOnly". The last must be present and Boolean, or the forced cast throws.
        val fragment = CoverArtSearchFragment.newInstance(activity, param, fromListing) { imgObj: Dictionary ->
            val activity = Util.getMainActivity(context)!!
            activity.removeLastFragment()

            imageUrl = imgObj.getString("Image")
            thumbUrl = imgObj.getString("Thum")

            val isAlbumArtOnly = imgObj.getObject("isAlbumArtOnly")!! as Boolean
            // This is the same signature refresh as in the confirm dialog, done before every
            // report of a chosen image.
            Global.getNewGlideSignature()
            closeHandler.onCoverArtConfirmed(imageUrl, thumbUrl, isAlbumArtOnly)
        }
        Util.getMainActivity(context)!!.addAndShowFragment(fragment)

        this.showFragmentExtraHandler?.invoke()
    }
}
