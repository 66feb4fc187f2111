/*
 * Binds rows of a file-browser listing in either a one-column list or a multi-span grid, choosing
 * each row's icon from item-type bit flags or from a cover-art URL. In list mode it also fetches
 * extra per-file text (Bot, Duration) from the server in the background. Positions wait in
 * infoRequestQueue, which is also the lock for infoRequestActive and infoQueueToken. Only one
 * BackgroundInfoTask chain runs at a time, and each task's completion starts the next. Fast-scroll
 * mode shows placeholder icons and resets the queue, which bumps the token so results from tasks
 * started earlier are ignored. Turning fast scroll off loads icons and requests info for the rows
 * on screen.
 */
package com.zalvavio.musicxandroid.adapter

import android.content.Context
import android.graphics.Color
import android.os.AsyncTask
import android.view.View
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import com.zalvavio.musicxandroid.GlideApp
import com.zalvavio.musicxandroid.R
import com.zalvavio.musicxandroid.WLog
import com.zalvavio.musicxandroid.common.Dictionary
import com.zalvavio.musicxandroid.common.HttpSyncRequestPostJson
import com.zalvavio.musicxandroid.common.MusicXDefs
import com.zalvavio.musicxandroid.common.Util
import com.zalvavio.musicxandroid.fragment.BrowserFragment
import org.json.JSONObject

/**
 * Adapter over Dictionary items whose "Path" may be a bare name relative to parentFullPath, which
 * is prefixed when building cover-art and info-request paths.
 */
class BrowserListingAdapter(
    context: Context,
    rowView: Int,
    items: ArrayList<Dictionary>,
    mAdapterInterface: ListingAdapterInterface,
    private val parentFullPath: String
) : ListingAdapter(context, rowView, items, mAdapterInterface, null) {

    /**
     * Adapter positions waiting for an info request, in FIFO order with no duplicates; the 1000 is
     * only an initial capacity.
     */
    private val infoRequestQueue = ArrayList<Int>(1000)
    /**
     * True while a task chain is running; read and written only under the infoRequestQueue lock.
     */
    private var infoRequestActive = false
    /**
     * Generation counter bumped by resetInfoQueue; each task captures it at start, and its result
     * is applied only if the value is still the same.
     */
    private var infoQueueToken = 0

    /**
     * Joins the stored "urlimg" preference, "/Image/" or "/File/", and the path; e.g. base X,
     * non-image "Music/a.mp3" gives "X/File/Music/a.mp3". Returns null when the preference is
     * absent.
     */
    fun getFileCoverArtUrl(fullPath: String, isImage: Boolean): String? {
        val urlimg = Util.loadSharedPreferences(context, "urlimg")
        if (urlimg != null) {
            var url = urlimg!!
            url += "/"
            url += if (isImage) "Image" else "File"
            url += "/"
            url += fullPath
            return url
        }
        return null
    }

    // Picks a drawable from the item-type flags
    fun loadIcon(imageView: ImageView, type: Int) {

        var res: Int? = null

        // Each test uses hasAllBits, so when a type matches several masks the first branch in this
        // chain wins; device types are then narrowed by subtype in the order hdd, usb, cd, net,
        // upnp.
        if (Util.hasAllBits(type, BrowserFragment.fTypeMask_Dev)) {
            if (Util.hasAllBits(type, BrowserFragment.fTypeMask_Hdd)) {
                res = R.drawable.ic2_hdd
            } else if (Util.hasAllBits(type, BrowserFragment.fTypeMask_Usb)) {
                res = R.drawable.ic2_usb
            } else if (Util.hasAllBits(type, BrowserFragment.fTypeMask_Cd)) {
                res = R.drawable.ic2_cd_play_rip
            } else if (Util.hasAllBits(type, BrowserFragment.fTypeMask_Net)) {
                res = R.drawable.ic2_network
            } else if (Util.hasAllBits(type, BrowserFragment.fTypeMask_Upnp)) {
                res = R.drawable.ic2_upnp
            } else {
                res = R.drawable.unknown
            }
        }
        else if (Util.hasAllBits(type, BrowserFragment.fTypeMask_IsoFile)) {
            res = R.drawable.isofile
        }
        else if (Util.hasAllBits(type, BrowserFragment.fTypeMask_IsoRoot)) {
            res = R.drawable.isodir
        }
        else if (Util.hasAllBits(type, BrowserFragment.fTypeMask_Dir)) {
            res = R.drawable.dir
        }
        else if (Util.hasAllBits(type, BrowserFragment.fTypeMask_IRadio)) {
            res = R.drawable.i_radio
        }
        else if (Util.hasAllBits(type, BrowserFragment.fType_CuePlsSong)) {
            res = R.drawable.cue_song
        }
        else if (Util.hasAllBits(type, BrowserFragment.fType_PlsSong)) {
            res = R.drawable.pls_song
        }
        else if (Util.hasAllBits(type, BrowserFragment.fType_Cue)) {
            res = R.drawable.cue
        }
        else if (Util.hasAllBits(type, BrowserFragment.fTypeMask_Pls)) {
            res = R.drawable.pls
        }
        else {
            res = R.drawable.unknown
        }

        imageView.setImageResource(res!!)
    }

    /**
     * Makes the grid cell's title width, cover image and check overlay match the span width for
     * the current spanCount, with the image and overlay square; the 10 margins are in pixels.
     */
    private fun multiSpanResize(holder: ListingAdapterItemViewHolder) {
        val spanWidth = MusicXDefs.getCoverViewSpanWidth(spanCount)
        val params2 = holder.title2.layoutParams as LinearLayout.LayoutParams
        params2.width = spanWidth
        holder.title2.layoutParams = params2
        val imageParams = holder.imageView2.layoutParams as FrameLayout.LayoutParams
        imageParams.width = spanWidth
        imageParams.height = spanWidth
        holder.imageView2.layoutParams = imageParams
        val params3 = holder.span2.layoutParams as LinearLayout.LayoutParams
        params3.leftMargin = 10
        params3.rightMargin = 10
        holder.span2.layoutParams = params3
        val checkCoverParams = holder.checkCover2.layoutParams as FrameLayout.LayoutParams
        checkCoverParams.width = spanWidth
        checkCoverParams.height = spanWidth
        holder.checkCover2.layoutParams = checkCoverParams
    }

    override fun onBindViewHolder(holder: ListingAdapterItemViewHolder, position: Int) {
        holder.init()
        val dic: Dictionary = items[position]!!
        val type = dic.getItemType()
        // When both flags are set, the fTypeMask_Scan colour wins.
        val fontColor = if (Util.hasAllBits(type, BrowserFragment.fTypeMask_Scan)) {
            Color.parseColor("#003EFF")
        } else if (Util.hasAllBits(type, BrowserFragment.fTypeMask_Media)) {
            Color.parseColor("#009A00")
        } else {
            Color.parseColor("#000000")
        }

        // Grid mode uses span2 and list mode uses span1, and the other is hidden; info requests
        // and subtitles are handled only in list mode.
        if (spanCount > 1) {
            // multispan
            holder.span1.visibility = View.GONE
            holder.span2.visibility = View.VISIBLE
            holder.subTitle2.visibility = View.GONE

            multiSpanResize(holder)

            holder.title2.text = dic.getString("Path")

            // The grid subtitle is hidden above, but its colour is still set whenever any item is
            // checked.
            if (hasCheckedItems() == true) {
                val checkedFontColor = Color.parseColor("#000000")
                holder.subTitle2.setTextColor(checkedFontColor)
            }

            holder.checkCover2.visibility = if (checkedItems.contains(position)) View.VISIBLE else View.GONE
            holder.title2.setTextColor(fontColor)
        }
        else {
            holder.span2.visibility = View.GONE
            holder.span1.visibility = View.VISIBLE
            holder.numbar.visibility = View.GONE
            holder.title.text = dic.getString("Path")

            // Requests info only when not fast scrolling, the row is a song, and no Duration is
            // stored yet; a successful reply always stores Duration, even 0, so that song is not
            // requested again.
            if (!isFastScrolling && BrowserFragment.isSongFile(type) && dic.getObject("Duration") == null) {
                requestInfo(position)
            }
            // The subtitle line is hidden only when both Bot and Bot2 are absent; if only one is
            // present, the other shows an empty string.
            if (dic.getObject("Bot") == null && dic.getObject("Bot2") == null) {
                holder.linearSubTitle.visibility = View.GONE
            } else {
                holder.linearSubTitle.visibility = View.VISIBLE
                holder.subTitle.text = dic.getObject("Bot")?.toString() ?: ""
                holder.subTitleRight.text = dic.getObject("Bot2")?.toString() ?: ""
            }
            if (checkedItems.contains(position)) {
                holder.checkCover.visibility = View.VISIBLE
                val checkedFontColor = Color.parseColor("#000000")
                holder.numbar.setTextColor(checkedFontColor)
                holder.subTitle.setTextColor(checkedFontColor)
            } else {
                holder.checkCover.visibility = View.GONE
            }
            // Only the row at ctxMenuAnchordPosition shows the context-menu anchor.
            if (position == ctxMenuAnchordPosition) {
                holder.ctxmenuAnchor.visibility = View.VISIBLE
            } else {
                holder.ctxmenuAnchor.visibility = View.GONE
            }

            holder.title.setTextColor(fontColor)
        }

        // Listeners for both layouts are set on every bind, because holders are reused; each
        // lambda captures this bind's position and dic.
        holder.linearSubTitle2.setOnClickListener { view ->
            mAdapterInterface.onClick(position, view)
        }

        holder.imageView2.setOnClickListener { view ->
            WLog.e("imageView2.setOnClickListener : " + hasCheckedItems())
            mAdapterInterface.onClick(position, view)
        }

        // When mDragStartListener is set, this method installs no long-click handlers for the grid
        // views.
        if (mDragStartListener == null) {
            holder.linearSubTitle2.setOnLongClickListener { view ->
                mAdapterInterface.onClickMore(position, view)
                true
            }

            holder.imageView2.setOnLongClickListener {
                mAdapterInterface.onLongClick(position)
                true
            }
        }

        // Tapping the check overlay in grid mode goes to onLongClick, the same call that
        // long-pressing the cover makes.
        holder.checkCover2.setOnClickListener {
            mAdapterInterface.onLongClick(position)
        }

        holder.span1.setOnClickListener { view ->
            WLog.e("span1.setOnClickListener : " + hasCheckedItems())
            mAdapterInterface.onClick(position, view)
        }

        // Tapping the icon checks the item only when its type carries fTypeMask_Check; the overlay
        // is shown at once, without a rebind.
        holder.imageView.setOnClickListener {
            // Tapping the icon checks the item only when its type has fTypeMask_Check.
            if (Util.itemTypeHasAllBits(dic, BrowserFragment.fTypeMask_Check)) {
                setChecked(position, false)
                holder.checkCover.visibility = View.VISIBLE
            }
        }

        // Tapping the overlay unchecks the item and hides the overlay at once.
        holder.checkCover.setOnClickListener {
            unsetChecked(position, false)
            holder.checkCover.visibility = View.GONE
        }

        if (mDragStartListener == null) {

            holder.span1.setOnLongClickListener {
                mAdapterInterface.onLongClick(position)
                true
            }
        }

        holder.more.setOnClickListener { view ->
            mAdapterInterface.onClickMore(position, view)
        }

        // Image view for the active layout, used for both placeholder and real icons.
        val imgView = if (spanCount > 1) holder.imageView2 else holder.imageView

        // Songs and images use "Art" if present; otherwise a URL is built from the path, with a
        // bare name prefixed, e.g. parentFullPath "Music/Album" and Path "01.flac" give
        // "Music/Album/01.flac".
        if (BrowserFragment.isSongOrImageFile(type)) {

            if (dic.has("Art")) {
                holder.iconUrl = dic.getString("Art")
            }
            else {
                var fullPath = dic.getString("Path")
                if (fullPath.contains('/') == false) {
                    fullPath = "$parentFullPath/$fullPath"
                }
                holder.iconUrl = getFileCoverArtUrl(fullPath, Util.hasAllBits(type, BrowserFragment.fTypeMask_Image))
            }

            // While fast scrolling only a placeholder is set; setFastScrollModeOff calls loadIcon
            // on the visible holders later.
            if (isFastScrolling) {
                imgView.setImageResource(R.drawable.unknown)
            } else {
                holder.loadIcon()
            }
        }
        else  {
            // Glide's clear cancels any image request still pending on this recycled view, so it
            // cannot replace the flag-based icon set next.
            holder.iconLoaded = true
            GlideApp.with(context).clear(imgView)
            loadIcon(imgView, type)
         }
    }

    /**
     * Drops pending positions and bumps the token; infoRequestActive stays true until the running
     * task finishes and finds the queue empty.
     */
    fun resetInfoQueue() {
        synchronized(infoRequestQueue) {
            infoRequestQueue.clear()
            infoQueueToken++
        }
    }

    /**
     * Queues a position once and starts the chain only if no task is running; an already running
     * chain picks it up later.
     */
    fun requestInfo(position: Int) {
        synchronized(infoRequestQueue) {
            if (!infoRequestQueue.contains(position)) {
                infoRequestQueue.add(position)
            }

            if (!infoRequestActive) {
                infoRequestActive = true
                startNextInfoLocked()
            }
        }
    }

    /**
     * Must be called holding the infoRequestQueue lock with a non-empty queue, since removeAt(0)
     * throws on an empty list; it takes the oldest position and captures the current token.
     */
    private fun startNextInfoLocked() {
        val position = infoRequestQueue.removeAt(0)
        val dictionary = items[position]!!
        val url = Util.loadSharedPreferences(context, "url")!!
        val loadToken = infoQueueToken
        val task = BackgroundInfoTask(
            url,
            parentFullPath,
            loadToken,
            items[position]!!,
            { tokenAtStart, result ->
                if (infoQueueToken == tokenAtStart) {
                    // Only successful replies change the item. With Duration 245 and Size "5 MB",
                    // Bot2 becomes formatDuration(245) + " / 5 MB"; with Duration 0 and no Size,
                    // Bot2 is blank and is not stored.
                    if (result != null && result.optBoolean("success", false)) {
                        val bot = result.optString("Bot", "")
                        dictionary.addString("Bot", bot)

                        val parts = ArrayList<String>(2)
                        val durationSec = result.optInt("Duration", 0)
                        // Stored even when 0, which is what stops onBindViewHolder and
                        // setFastScrollModeOff from requesting this song again.
                        dictionary.addObject("Duration", durationSec)
                        if (durationSec > 0) {
                            parts.add(Util.formatDuration(durationSec))
                        }
                        dictionary.getObject("Size")?.toString()?.let { size ->
                            parts.add(size)
                        }
                        val bot2 = parts.joinToString(" / ")
                        if (bot2.isNotBlank()) {
                            dictionary.addString("Bot2", bot2)
                        }
                        // The row is redrawn only in list mode, the only layout that shows Bot and
                        // Bot2.
                        if (spanCount <= 1) {
                            notifyItemChanged(position)
                        }
                    }
                }
            },
            {
                // Runs from onPostExecute on the main thread; under the lock it starts the next
                // queued position or marks the chain idle.
                synchronized(infoRequestQueue) {
                    if (infoRequestQueue.isNotEmpty()) {
                        startNextInfoLocked()
                    } else {
                        infoRequestActive = false
                    }
                }
            }
        )
        @Suppress("DEPRECATION")
        task.execute()
    }

    /**
     * Goes through the attached child views: it loads icons for them and requests info for song
     * rows that still have no Duration; a negative adapter position (a view not bound to an item)
     * is skipped.
     */
    override fun setFastScrollModeOff() {
        isFastScrolling = false
        val recyclerView = weakRecyclerView?.get()
        if (recyclerView != null) {
            // Load icons and missing info for the visible rows
            for (i in 0 until recyclerView.childCount) {
                val child = recyclerView.getChildAt(i) ?: continue
                val holder = recyclerView.getChildViewHolder(child) as ListingAdapterItemViewHolder? ?: continue
                holder.loadIcon()

                val pos = recyclerView.getChildAdapterPosition(child).takeIf { it >= 0 } ?: continue
                val type = items[pos]!!.getItemType()
                if (BrowserFragment.isSongFile(type) && items[pos]!!.getObject("Duration") == null) {
                    requestInfo(pos)
                }
            }
        }
    }

    /**
     * Resetting the queue drops pending requests for rows that scrolled past during the fling.
     */
    override fun setFastScrollModeOn() {
        isFastScrolling = true
        resetInfoQueue()
    }

    /**
     * Posts a Browser/Info/Bot command for one item to strUrl on a background thread, then hands
     * the result, which may be null, and its start token to updateInfo on the main thread.
     */
    class BackgroundInfoTask(
        private val strUrl: String,
        private val parentFullPath: String,
        private val taskLoadToken: Int,
        private val dic: Dictionary,
        private val updateInfo: (Int, JSONObject?) -> Unit,
        private val startNextTask: () -> Unit
    ) : AsyncTask<Void, Void, JSONObject>() {

        override fun doInBackground(vararg params: Void): JSONObject? {
            val jsonCmd = JSONObject()
            jsonCmd.put("Cmd0", "Browser")
            jsonCmd.put("Cmd1", "Info")
            jsonCmd.put("Cmd2", "Bot")
            // The path always gets the parentFullPath prefix, even when Path already has a slash,
            // unlike the cover-art path built in onBindViewHolder.
            jsonCmd.put("Path", parentFullPath + "/" + dic.getString("Path"))
            return HttpSyncRequestPostJson.build(strUrl, jsonCmd.toString()).doRequest()
        }

        override fun onPostExecute(result: JSONObject?) {
            super.onPostExecute(result)
            // The result is applied before the next request is started.
            updateInfo(taskLoadToken, result)
            startNextTask()
        }
    }

}
