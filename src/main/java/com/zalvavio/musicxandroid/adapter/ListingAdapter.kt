/*
 * Shows a list of Dictionary rows in a RecyclerView, either as a one-column list or as a grid
 * depending on spanCount, and keeps a set of checked positions. onBindViewHolder sends each row
 * through the CD-number label, the layout, the click listeners and the icon loading, and
 * subclasses can replace each of these open steps. Clicks are forwarded to ListingAdapterInterface
 * using the holder's position at click time. Drag-and-drop through ItemTouchHelperAdapter reorders
 * items and checked flags together, and itemDragEnded reports the net move or treats a drag with
 * no movement as a long click. Most UI notifications are posted through a Handler rather than run
 * inline.
 */
package com.zalvavio.musicxandroid.adapter

import android.content.Context
import android.graphics.Color
import android.os.Handler
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.LinearLayout
import androidx.recyclerview.widget.RecyclerView
import com.zalvavio.musicxandroid.R
import com.zalvavio.musicxandroid.WLog
import com.zalvavio.musicxandroid.common.Dictionary
import com.zalvavio.musicxandroid.common.MusicXDefs
import com.zalvavio.musicxandroid.common.Util
import com.zalvavio.musicxandroid.helper.ItemTouchHelperAdapter
import com.zalvavio.musicxandroid.helper.OnStartDragListener
import java.lang.ref.WeakReference
import java.util.Collections
import java.util.HashSet

open class ListingAdapter(protected val context: Context, protected val rowView: Int, protected val items: ArrayList<Dictionary>,
                          protected val mAdapterInterface: ListingAdapterInterface,
                          protected val mDragStartListener: OnStartDragListener? = null) :
        RecyclerView.Adapter<ListingAdapterItemViewHolder>(), ItemTouchHelperAdapter {

    /**
     * Set by setFastScrollModeOn and setFastScrollModeOff and read by setViewHolderIcon to decide
     * between a placeholder image and a real icon load.
     */
    protected var isFastScrolling: Boolean = false

    /**
     * Stays null until setRecyclerView is called, and until then setItemCtxMenuAnchorVisible and
     * setFastScrollModeOff leave visible rows untouched.
     */
    protected var weakRecyclerView: WeakReference<RecyclerView>? = null
    fun setRecyclerView(view: RecyclerView) {
        weakRecyclerView = WeakReference(view)
    }

    /**
     * Holds adapter positions, not item identities, so the flags follow positions and are moved
     * only by onItemMove and onItemDismiss.
     */
    @JvmField protected val checkedItems: HashSet<Int> = HashSet()
    /**
     * Returns the live set, so changes made by the caller change the adapter's checked state
     * without any notify.
     */
    fun getCheckedItems(): HashSet<Int> = checkedItems

    /**
     * Snapshot copy in HashSet iteration order, which is not guaranteed to be sorted by position.
     */
    fun getCheckedItems_2(): Array<Int> = checkedItems.toTypedArray()

    val checkedCount: Int
        get() = checkedItems.size

    /**
     * True only for 0 until itemCount; callers below return quietly on false.
     */
    private fun isPositionValid(position: Int): Boolean {
        val valid = position in 0 until itemCount
        if (!valid) Exception(String.format("invalid position %d (itemCount = %d)", position, itemCount))
        return valid
    }

    fun setChecked(position: Int, notify: Boolean = true) {
        if (!isPositionValid(position)) return
        checkedItems.add(position)
        // The set changes at once, but the redraw runs later on the current thread's looper, so
        // this must be called from a thread that has one, such as the main thread.
        if (notify) Handler().post { notifyItemChanged(position) }
    }
    // position 에 해당하는 아이템을 checked 상태로 만들고 정보를 조작한 후 즉시 반영할 것인지 여부에 따라 어댑터를 통지.

    fun unsetChecked(position: Int, notify: Boolean = true) {
        if (!isPositionValid(position)) return
        checkedItems.remove(position)
        if (notify) Handler().post { notifyItemChanged(position) }
    }
    // position 에 해당하는 아이템을 unchecked 상태로 만들고 정보를 조작한 후 즉시 반영할 것인지 여부에 따라 어댑터를 통지.

    fun toggleChecked(pos: Int, notify: Boolean = true) {
        if (!isPositionValid(pos)) return
        if (checkedItems.contains(pos)) checkedItems.remove(pos)
        else checkedItems.add(pos)
        if (notify) Handler().post { notifyItemChanged(pos) }
    }
    // 해당 포지션의 아이템이 체크되어 있으면 체크를 해제하고 그 반대도 그렇다.

    fun clearCheckedItems(notify: Boolean = true) {
        checkedItems.clear()
        if (notify) Handler().post { notifyDataSetChanged() }
    }
    // 모든 체크 상태 해제 및 UI 업뎃 지시

    fun hasCheckedItems(): Boolean = !checkedItems.isEmpty()
    // 체크되어있는 아이템이 하나라도 있는지 여부

    fun setAllChecked(notify: Boolean = true) {
        checkedItems.clear()
        // With 3 items the set becomes {0, 1, 2}; items added later are not included.
        for (ii in 0 until itemCount) checkedItems.add(ii)
        if (notify) Handler().post { notifyDataSetChanged() }
    }
    // 모든 아이템을 체크 상태로 만들고 UI 업뎃 지시

    fun getCheckedDictArray(): ArrayList<Dictionary> {
        val out = ArrayList<Dictionary>(checkedCount)
        // Rows come out in set iteration order, not list order, so callers that need list order
        // must sort.
        checkedItems.forEach { out.add(items[it]) }
        return out
    }
    // 체크 상태의 아이템들을 모아 반환

    /**************************************   위치마커 설정   ****************************************/
    protected var ctxMenuAnchordPosition = -1

    fun setItemCtxMenuAnchorVisible(position: Int, visible: Boolean) {
        // item 별 더미 앵커뷰의 visibility 변경

        if (!isPositionValid(position)) return
        // Only one anchor position is kept; hiding any position resets it to -1 even if a
        // different row held the anchor.
        ctxMenuAnchordPosition = if (visible) position else -1

        // Returns null for rows that are not laid out; those pick up the anchor state when bound,
        // through the check in setViewHolderLayoutAsList.
        weakRecyclerView?.get()?.findViewHolderForAdapterPosition(position)?.let {
            it as ListingAdapterItemViewHolder
            it.ctxmenuAnchor.setVisibility(if (visible) View.VISIBLE else View.GONE)
        }
    }
    // 주어진 인자 position 에 해당하는 보이지 않는 앵커뷰의 visibility 상태를 visible 플래그 값과 일치시킨다.

    /*************************************   이미지 URL TAG 설정   *************************************/
    fun setImageTag(listingType: MusicXDefs.Listing) { imageTag = listingToImageTag[listingType] ?: "" }

    /**
     * Starts as the album tag; setImageTag sets it to an empty string for listing types missing
     * from the map below.
     */
    protected var imageTag = "/Album/"

    companion object { private const val imageTagAlbum = "/Album/"
        /**
         * Album and AlbumCD share one tag, so both build the same image URL for the same ID.
         */
        private val listingToImageTag = mapOf(
                MusicXDefs.Listing.Song to "/Song/",
                MusicXDefs.Listing.Album to imageTagAlbum,
                MusicXDefs.Listing.AlbumCD to imageTagAlbum,
                MusicXDefs.Listing.AlbumArtist to "/AlbumArtist/",
                MusicXDefs.Listing.Artist to "/Artist/",
                MusicXDefs.Listing.Genre to "/Genre/",
                MusicXDefs.Listing.Composer to "/Composer/",
                MusicXDefs.Listing.Mood to "/Mood/",
                MusicXDefs.Listing.Folder to "/Folder/",
                MusicXDefs.Listing.Playlist to "/Pls/"
        )
    }

    /**
     * Any value above 1 switches binding to the grid layout; every assignment, even of the same
     * value, posts a full rebind.
     */
    var spanCount = 1
        set(value) {
            field = value
            Handler().post { notifyDataSetChanged() }
        }


    // Create new views (invoked by the layout manager)
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ListingAdapterItemViewHolder {
        // The holder receives this adapter.
        return ListingAdapterItemViewHolder(LayoutInflater.from(parent.context).inflate(rowView, parent, false), this)
    }

    override fun getItemCount() = items.size

    open fun setViewHolderCdNum(holder: ListingAdapterItemViewHolder, position: Int) {
        // "CdNumber" is read through toString, so 2 gives "[CD2]", 0 or a negative gives the
        // all-CDs string, and a value such as 2.0 ("2.0") fails toIntOrNull and hides the label.
        val cdnumAny = items[position].getObject("CdNumber")
        if (cdnumAny == null) { holder.numbar.visibility = View.GONE; return }
        val cdNum = cdnumAny.toString().toIntOrNull()
        if (cdNum == null) { holder.numbar.visibility = View.GONE; return }
        holder.numbar.text = if (cdNum < 1) context.resources.getString(R.string.CDNUM_All) else "[CD$cdNum]"
        holder.numbar.visibility = View.VISIBLE
    }

    open fun setViewHolderLayoutAsList(holder: ListingAdapterItemViewHolder, position: Int) {
        holder.span2.visibility = View.GONE
        holder.span1.visibility = View.VISIBLE
        holder.title.text = items[position].getString("Top")
        // A missing "Bot" entry hides the whole subtitle row rather than showing blank text.
        if (items[position].getObject("Bot") == null) {
            holder.linearSubTitle.visibility = View.GONE
        } else {
            holder.linearSubTitle.visibility = View.VISIBLE
            holder.subTitle.text = items[position].getString("Bot")
        }

        // Text colors are set to black only while at least one item is checked; when none are,
        // this method leaves them as they are.
        if (hasCheckedItems()) {
            val tvColor = Color.parseColor("#000000")
            holder.numbar.setTextColor(tvColor)
            holder.title.setTextColor(tvColor)
            holder.subTitle.setTextColor(tvColor)
            if (checkedItems.contains(position)) {
                holder.checkCover.visibility = View.VISIBLE
            } else {
                holder.checkCover.visibility = View.GONE
            }
        } else {
            holder.checkCover.visibility = View.GONE
        }

        if (position == ctxMenuAnchordPosition) holder.ctxmenuAnchor.visibility = View.VISIBLE
        else holder.ctxmenuAnchor.visibility = View.GONE
    }

    open fun setViewHolderLayoutAsGrid(holder: ListingAdapterItemViewHolder, position: Int) {
        // The same span width sizes the title, the square image and the check cover, so grid cells
        // line up; margins are fixed at 10 pixels.
        val spanWidth = MusicXDefs.getCoverViewSpanWidth(spanCount)

        (holder.title2.layoutParams as LinearLayout.LayoutParams).apply { width = spanWidth }.also { holder.title2.layoutParams = it }
        (holder.imageView2.layoutParams as FrameLayout.LayoutParams).apply { width = spanWidth; height = spanWidth }.also { holder.imageView2.layoutParams = it }
        (holder.span2.layoutParams as LinearLayout.LayoutParams).apply { leftMargin = 10; rightMargin = 10 }.also { holder.span2.layoutParams = it }
        (holder.checkCover2.layoutParams as FrameLayout.LayoutParams).apply { width = spanWidth; height = spanWidth }.also { holder.checkCover2.layoutParams = it }

        holder.span1.visibility = View.GONE
        holder.span2.visibility = View.VISIBLE

        holder.title2.text = items[position].getString("Top")
        if (items[position].getObject("Bot") == null) {
            holder.subTitle2.visibility = View.GONE
        } else {
            holder.subTitle2.visibility = View.VISIBLE
            holder.subTitle2.text = items[position].getString("Bot")
        }

        if (hasCheckedItems()) {
            val tvColor = Color.parseColor("#000000")
            holder.title2.setTextColor(tvColor)
            holder.subTitle2.setTextColor(tvColor)
            if (checkedItems.contains(position)) {
                holder.checkCover2.visibility = View.VISIBLE
            } else {
                holder.checkCover2.visibility = View.GONE
            }
        } else {
            holder.checkCover2.visibility = View.GONE
        }
    }

    fun setViewHolderLayout(holder: ListingAdapterItemViewHolder, position: Int) {
        // Layout and listener selection both branch on spanCount, so a holder bound as a list gets
        // list listeners and a holder bound as a grid gets grid listeners.
        if (spanCount > 1) setViewHolderLayoutAsGrid(holder, position)
        else setViewHolderLayoutAsList(holder, position)
    }


    open fun setViewHolderClickListenersAsList(holder: ListingAdapterItemViewHolder, position: Int) {

        holder.span1.setOnClickListener {
            WLog.e( "span1.setOnClickListener : " + hasCheckedItems() )
            // adapterPosition is read when the click happens instead of using the bind-time
            // position, because moves and dismisses shift rows without rebinding them; NO_POSITION
            // means the row is being removed.
            if (holder.adapterPosition != RecyclerView.NO_POSITION) mAdapterInterface.onClick(holder.adapterPosition, it) }

        // With a drag listener, long-press is not set here, and itemDragEnded calls onLongClick
        // when a drag ends without movement.
        if (mDragStartListener == null) holder.span1.setOnLongClickListener {
            if (holder.adapterPosition != RecyclerView.NO_POSITION) mAdapterInterface.onLongClick(holder.adapterPosition)
            true
        }

        holder.more.setOnClickListener { if (holder.adapterPosition != RecyclerView.NO_POSITION) mAdapterInterface.onClickMore(holder.adapterPosition, it) }

    }

    open fun setViewHolderClickListenersAsGrid(holder: ListingAdapterItemViewHolder, position: Int) {

        holder.linearSubTitle2.setOnClickListener { if (holder.adapterPosition != RecyclerView.NO_POSITION) mAdapterInterface.onClick(holder.adapterPosition, it) }
        holder.imageView2.setOnClickListener {
            WLog.e( "imageView2.setOnClickListener : " + hasCheckedItems() )
            if (holder.adapterPosition != RecyclerView.NO_POSITION) mAdapterInterface.onClick(holder.adapterPosition, it) }

        if (mDragStartListener == null) {
            holder.linearSubTitle2.setOnLongClickListener {
                // In the grid, long-pressing the subtitle area opens the more menu, while
                // long-pressing the image and tapping the check cover both go to onLongClick.
                if (holder.adapterPosition != RecyclerView.NO_POSITION) mAdapterInterface.onClickMore(holder.adapterPosition, it)
                true
            }
            holder.imageView2.setOnLongClickListener {
                if (holder.adapterPosition != RecyclerView.NO_POSITION) mAdapterInterface.onLongClick(holder.adapterPosition)
                true
            }
        }

        holder.checkCover2.setOnClickListener { if (holder.adapterPosition != RecyclerView.NO_POSITION) mAdapterInterface.onLongClick(holder.adapterPosition) }

    }

    fun setViewHolderClickListeners(holder: ListingAdapterItemViewHolder, position: Int) {
        if (spanCount > 1) setViewHolderClickListenersAsGrid(holder, position)
        else setViewHolderClickListenersAsList(holder, position)
    }

    open fun setViewHolderIcon(holder: ListingAdapterItemViewHolder, position: Int) {
        // The URL is the saved "urlimg" preference, then the listing tag, then the row's ID.
        holder.iconUrl = Util.loadSharedPreferences(context, "urlimg") + imageTag + items[position].getString("ID")

        val imgView = if (spanCount > 1) holder.imageView2 else holder.imageView

        // iconUrl is stored even while fast scrolling, so setFastScrollModeOff can load it later
        // through loadIcon.
        if (isFastScrolling) imgView.setImageResource(R.drawable.unknown) else holder.loadIcon()
    }


    // Replace the contents of a view (invoked by the layout manager)
    override fun onBindViewHolder(holder: ListingAdapterItemViewHolder, position: Int) {

        // The holder is reset first because recycled holders keep visibility and listeners from
        // their previous row.
        holder.init()

        setViewHolderCdNum(holder, position)

        setViewHolderLayout(holder, position)

        setViewHolderClickListeners(holder, position)

        setViewHolderIcon(holder, position)

    }


    /**
     * dragFrom keeps the first source position of a gesture and dragTo the latest target; -1 means
     * no move happened yet.
     */
    private var dragFrom = -1
    private var dragTo = -1
    fun itemDragStarted(pos: Int) {
        WLog.e( "pos $pos drag started"  )
        mAdapterInterface.onStartDragging(pos)
    }

    fun itemDragEnded(pos: Int) {
        WLog.e( "pos $pos drag ended. from $dragFrom -> $dragTo" )
        mAdapterInterface.onStopDragging(pos)

        // Moves 2→3 then 3→5 give onItemMoved(2, 5); moves 2→3 then 3→2 end where they began, so
        // nothing is reported; no moves at all count as a long click.
        if (dragFrom >= 0 && dragTo >= 0) {
            if (dragFrom != dragTo)
                mAdapterInterface.onItemMoved(dragFrom, dragTo)
        } else if (dragFrom < 0 && dragTo < 0 && isPositionValid(pos))
            mAdapterInterface.onLongClick(pos)

        // Reset so the next gesture starts fresh.
        dragFrom = -1; dragTo = -1
    }


    /**
     * Moves a flag only when exactly one of the two positions is checked; when both or neither
     * are, the swap changes nothing.
     */
    private fun swapChecks(lo: Int, hi: Int) {  // 이동에 따라 체크 상태의 변경이 필요한 부분을 처리
        if (checkedItems.contains(lo) && !checkedItems.contains(hi)) { checkedItems.remove(lo); checkedItems.add(hi) }
        else if (checkedItems.contains(hi) && !checkedItems.contains(lo)) { checkedItems.remove(hi); checkedItems.add(lo) }
    }
    override fun onItemMove(fromPosition: Int, toPosition: Int): Boolean {
        if (!isPositionValid(fromPosition)) return false
        if (!isPositionValid(toPosition)) return false
        WLog.e( "onItemMove $fromPosition -> $toPosition" )
        if (fromPosition < toPosition) {
            // Adjacent swaps bubble the item along, so for 1→3 the swaps (1,2) then (2,3) put item
            // 1 at 3 and shift items 2 and 3 down to 1 and 2, with flags following.
            for (i in fromPosition until toPosition) { Collections.swap(items, i, i + 1); swapChecks(i, i + 1) }
        } else {
            for (i in fromPosition downTo toPosition + 1) { Collections.swap(items, i, i - 1); swapChecks(i, i - 1) }
        }
        // One posted move notification covers the whole shift.
        Handler().post { notifyItemMoved(fromPosition, toPosition) }
        if (dragFrom == -1) dragFrom = fromPosition
        dragTo = toPosition
        return true
    }


    override fun onItemDismiss(position: Int) {
        if (!isPositionValid(position)) return
        WLog.e( "onItemDismiss position : " + position)
        items.removeAt(position)
        checkedItems.remove(position)
        // Checked positions after the removed row move down by one, so {1, 3, 5} with position 3
        // dismissed becomes {1, 4}.
        val shifted = checkedItems.map { if (it > position) it - 1 else it }
        checkedItems.clear()
        checkedItems.addAll(shifted)
        // Unlike the other notifies, this one runs inline, right after the list change.
        notifyItemRemoved(position)
    }

    open fun setFastScrollModeOff() {
        isFastScrolling = false
        // Only attached children are reloaded; rows off screen load their icons when they are next
        // bound.
        weakRecyclerView?.get()?.let { rv ->
            for (ii in 0 until rv.childCount) {
                val child = rv.getChildAt(ii) ?: continue
                // Children without a ListingAdapterItemViewHolder are skipped through the nullable
                // cast.
                val holder = rv.getChildViewHolder(child) as ListingAdapterItemViewHolder? ?: continue
                holder.loadIcon()
            }
        }
    }

    open fun setFastScrollModeOn() {
        // Rows bound from now on show the placeholder until fast-scroll mode is turned off.
        isFastScrolling = true
    }
}
