/*
 * Shows a list of IServiceItem entries in a RecyclerView, either as list rows (span1) or as grid
 * cells (span2), chosen by spanCount. Data comes in through addData, which replaces or appends
 * entries and sends the matching change notice. onBindViewHolder then reads the entry, the
 * checked-position set, the stored context-menu anchor position and spanCount, and finally loads
 * the artwork through Glide. Taps and long presses go to ItemActionInterface with the bound
 * position. setRecyclerView must be called first for setItemCtxMenuAnchorVisible to update an
 * on-screen row at once; without it, only the stored position changes, and that takes effect at
 * the next bind.
 */
package com.zalvavio.musicxandroid.adapter

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.LinearLayout

import androidx.recyclerview.widget.RecyclerView

import com.bumptech.glide.load.resource.drawable.DrawableTransitionOptions
import com.bumptech.glide.request.RequestOptions
import com.bumptech.glide.request.transition.DrawableCrossFadeFactory
import com.zalvavio.musicxandroid.GlideApp
import com.zalvavio.musicxandroid.R
import com.zalvavio.musicxandroid.common.Global
import com.zalvavio.musicxandroid.common.MusicXDefs
import com.zalvavio.musicxandroid.common.Util
import com.zalvavio.musicxandroid.fragment.IServiceFragment
import com.zalvavio.musicxandroid.fragment.IServiceItem

import java.lang.ref.WeakReference
import java.text.DateFormat
import java.text.ParseException
import java.text.SimpleDateFormat

/**
 * Open so that subclasses can override getIconResourceId and reuse the same binding logic.
 */
open class IServiceAdapter(
    protected val context: Context,
    protected val itemAction: ItemActionInterface
) : RecyclerView.Adapter<IServiceItemViewHolder>() {

    /**
     * Holds adapter positions, not items, so a mark belongs to whatever entry currently sits at
     * that index; addData leaves this set untouched.
     */
    protected val checkedItems = HashSet<Int>()
    /**
     * Copies the set into a new array in HashSet iteration order, which need not be ascending
     * position order.
     */
    fun getCheckedItems_2(): Array<Int> = checkedItems.toTypedArray()
    fun getCheckedCount() = checkedItems.size
    /**
     * Adding a position that is already checked leaves the set unchanged but still rebinds that
     * row when notify is true.
     */
    fun setChecked(pos: Int, notify: Boolean = true) {
        checkedItems.add(pos)
        if (notify) notifyItemChanged(pos)
    }

    fun unsetChecked(pos: Int, notify: Boolean = true) {
        checkedItems.remove(pos)
        if (notify) notifyItemChanged(pos)
    }

    /**
     * Flips one position: a checked position is removed and an unchecked one is added, so two
     * calls restore the original state.
     */
    fun toggleChecked(pos: Int, notify: Boolean = true) {
        if (checkedItems.contains(pos))
            checkedItems.remove(pos)
        else
            checkedItems.add(pos)

        if (notify)
            notifyItemChanged(pos)
    }

    /**
     * Uses a full refresh rather than per-row notices, because any number of rows may have shown a
     * check cover.
     */
    fun clearCheckedItems(notify: Boolean = true) {
        checkedItems.clear()
        if (notify)
            notifyDataSetChanged()
    }

    fun hasCheckedItems() = checkedItems.isNotEmpty()
    /**
     * A weak reference, so the adapter does not keep the RecyclerView reachable; it stays null
     * until setRecyclerView is called.
     */
    private var weakRecyclerView: WeakReference<RecyclerView>? = null
    fun setRecyclerView(view: RecyclerView) {
        weakRecyclerView = WeakReference<RecyclerView>(view)
    }

    /**
     * Only one row at a time can show the anchor; -1 means none does.
     */
    private var ctxMenuAnchordPosition = -1

    /** Shows the anchor on the row whose position is the stored one, and hides it elsewhere. */
    protected fun bindCtxMenuAnchor(holder: IServiceItemViewHolder, position: Int) {
        holder.ctxmenuAnchor.visibility =
            if (position == ctxMenuAnchordPosition)
                View.VISIBLE
            else
                View.GONE
    }

    /**
     * Stores pos when visible, or -1 when hidden, whatever position was stored before. It then
     * sets the anchor directly on that row's holder, if the RecyclerView is still referenced and
     * the row is currently laid out, with no change notice; off-screen rows pick up the stored
     * value in bindCtxMenuAnchor.
     */
    fun setItemCtxMenuAnchorVisible(pos: Int, visible: Boolean) {
        ctxMenuAnchordPosition = if (visible) pos else -1
        weakRecyclerView?.get()?.let {
            (it.findViewHolderForAdapterPosition(pos) as IServiceItemViewHolder?)?.ctxmenuAnchor?.visibility =
                if (visible)
                    View.VISIBLE
                else
                    View.GONE
        }
    }

    protected val entries = ArrayList<IServiceItem>()

    /**
     * getOrNull returns null for a negative or too-large position instead of throwing, unlike the
     * direct indexing in onBindViewHolder.
     */
    fun getItem(position: Int): IServiceItem? {
        return entries.getOrNull(position)
    }

    override fun getItemCount(): Int {
        return entries.size
    }

    /**
     * Changing the value rebinds every row, since the layout mode depends on it: values above 1
     * give grid cells, and 1 or less give list rows.
     */
    var spanCount: Int = 1
        set(value) {
            field = value
            notifyDataSetChanged()
        }

    /**
     * Built once and reused for every Glide request; with cross-fade enabled, the placeholder
     * fades out while the loaded image fades in.
     */
    private val crossFade =
        DrawableCrossFadeFactory.Builder().setCrossFadeEnabled(true).build()

    /**
     * Maps the entry's icon string to a drawable; any string not listed, including a null one,
     * falls back to R.drawable.dir.
     */
    protected open fun getIconResourceId(entry: IServiceItem): Int {
        return when (entry.icon) {
            "track" -> R.drawable.ic2_tracks
            "artist" -> R.drawable.ic2_artists
            "genre" -> R.drawable.ic2_genre
            "best-sellers" -> R.drawable.best_sellers
            "editor-picks" -> R.drawable.ic2_editorial_picks
            "new-releases" -> R.drawable.ic2_new_releases
            "press-awards" -> R.drawable.press_awards
            "playlist" -> R.drawable.ic2_playlists
            "search" -> R.drawable.ic2_search
            "favor" -> R.drawable.ic2_like
            "star" -> R.drawable.ic2_recommendations

            "program" -> R.drawable.program
            "rec" -> R.drawable.rec
            "rec_list" -> R.drawable.ic2_reserved_record_list
            "song" -> R.drawable.song
            "albums", "album" -> R.drawable.ic2_albums
            "most-streamed" -> R.drawable.most_streamed
            "last-created" -> R.drawable.last_created
            "most-featured" -> R.drawable.most_featured

            "logout" -> R.drawable.logout
            else -> R.drawable.dir

        }
    }

    override fun onBindViewHolder(holder: IServiceItemViewHolder, position: Int) {
        val data = entries[position]

        if (spanCount > 1) {
            // One cell width, from MusicXDefs, sizes the title, the image and the check cover; the
            // image and the cover get the same value for height, which makes them square.
            val cw = MusicXDefs.getCoverViewSpanWidth(spanCount)

            holder.title2
                .apply {
                    var lp = layoutParams as LinearLayout.LayoutParams
                    lp.width = cw
                    layoutParams = lp
                }
            holder.imageView2
                .apply {
                    var lp = layoutParams as FrameLayout.LayoutParams
                    lp.width = cw
                    lp.height = lp.width
                    layoutParams = lp
                }

            holder.span2.apply {
                var lp = layoutParams as LinearLayout.LayoutParams
                // These margins are raw pixels, not dp, so the visual gap varies with screen
                // density.
                lp.leftMargin = 10
                lp.rightMargin = 10
                layoutParams = lp
            }

            holder.checkCover2.apply {
                var lp = layoutParams as FrameLayout.LayoutParams
                lp.width = cw
                lp.height = lp.width
                layoutParams = lp
            }

            // Exactly one of the two layouts is shown per row, so a recycled holder switching
            // modes hides the other one.
            holder.span1.visibility = View.GONE
            holder.span2.visibility = View.VISIBLE

            holder.title2.text = data.top

            if (data.bot1.isBlank()) {
                holder.subTitle2.visibility = View.GONE
            } else {
                holder.subTitle2.visibility = View.VISIBLE
                holder.subTitle2.text = data.bot1
            }

            if (checkedItems.contains(position)) {
                holder.checkCover2.visibility = View.VISIBLE
            } else {
                holder.checkCover2.visibility = View.GONE
            }

        } else {
            holder.span2.visibility = View.GONE
            holder.span1.visibility = View.VISIBLE
            // The numbar view is always hidden in list mode.
            holder.numbar.visibility = View.GONE

            holder.title.text = data.top

            // Rows with iAirableType_Mask_Record show the "Date" field from jsonObj, read as
            // "yyyy-MM-dd HH:mm" and shown as a long date with a short time, plus an On/Off label
            // from "Active".
            if (Util.hasAnyBits(data.type, IServiceFragment.iAirableType_Mask_Record)) {
                holder.linearSubTitle.visibility = View.VISIBLE
                // A new formatter is built on each bind. A Date value that does not match the
                // pattern makes parse throw, which leaves d null and the subtitle empty.
                val sdf = SimpleDateFormat()
                sdf.applyPattern("yyyy-MM-dd HH:mm")
                val d = try {
                    sdf.parse(data.jsonObj.optString("Date"))
                } catch (e: ParseException) {
                    null
                }
                d?.let {
                    val df =
                        DateFormat.getDateTimeInstance(DateFormat.LONG, DateFormat.SHORT)
                    holder.subTitle.text = df.format(d)
                }
                if (d == null) holder.subTitle.text = ""
                holder.subTitleRight.visibility = View.VISIBLE
                holder.subTitleRight.text =
                    if (data.jsonObj.optBoolean("Active", false)) "On" else "Off"
            } else {
                // The subtitle line is hidden only when bot1 is blank and time is not positive; a
                // row with only a duration still shows the line, with an empty left text.
                if (data.bot1.isBlank() && data.time <= 0) {
                    holder.linearSubTitle.visibility = View.GONE
                } else {
                    holder.linearSubTitle.visibility = View.VISIBLE
                    holder.subTitle.text = data.bot1
                    if (data.time > 0) {
                        holder.subTitleRight.visibility = View.VISIBLE
                        holder.subTitleRight.text = Util.formatDuration(data.time)
                    } else {
                        holder.subTitleRight.visibility = View.GONE
                    }
                }
            }
            // iAirableType_Mask_Sub indents the row by 50dp and keeps the existing top, right and
            // bottom padding.
            val paddingStart = if ((data.type and IServiceFragment.iAirableType_Mask_Sub) != 0) {
                Util.dpToPx(context, 50f)
            } else {
                0
            }

            // Start padding is set on every bind, so a holder recycled from an indented sub row
            // returns to 0.
            holder.span1.setPadding(
                paddingStart,
                holder.span1.paddingTop,
                holder.span1.paddingRight,
                holder.span1.paddingBottom
            )

            if (checkedItems.contains(position)) {
                holder.checkCover.visibility = View.VISIBLE
            } else {
                holder.checkCover.visibility = View.GONE
            }

            // 576 is 512 + 64, so a row with either bit gets a "more" button even when it has no
            // acts. iAirableType_Mask_Play (64) then picks the more_p variant over more_o.
            if (data.acts?.isNotEmpty() == true ||
                Util.hasAnyBits(
                    data.type,
                    576
                )
            ) {
                // With a single-bit mask, hasAllBits is true exactly when the Play bit is set.
                if (Util.hasAllBits(data.type, IServiceFragment.iAirableType_Mask_Play)) {
                    holder.more_o.visibility = View.GONE
                    holder.more_p.visibility = View.VISIBLE
                } else {
                    holder.more_o.visibility = View.VISIBLE
                    holder.more_p.visibility = View.GONE
                }
            } else {
                holder.more_o.visibility = View.GONE
                holder.more_p.visibility = View.GONE
            }
        }

        // Each listener captures the position passed to this bind and is replaced on the next
        // bind. A long press on the grid subtitle goes to onClickMore, while long presses on the
        // grid image and on the list row go to onLongClick; returning true consumes the press.
        holder.linearSubTitle2.setOnClickListener(object : View.OnClickListener {
            override fun onClick(view: View) {
                itemAction.onClick(position, view)
            }
        })
        holder.linearSubTitle2.setOnLongClickListener(object : View.OnLongClickListener {
            override fun onLongClick(view: View): Boolean {
                itemAction.onClickMore(position, view)
                return true
            }
        })
        holder.imageView2.setOnClickListener(object : View.OnClickListener {
            override fun onClick(view: View) {
                itemAction.onClick(position, view)
            }
        })
        holder.imageView2.setOnLongClickListener(object : View.OnLongClickListener {
            override fun onLongClick(view: View): Boolean {
                itemAction.onLongClick(position, view)
                return true
            }
        })

        holder.span1.setOnClickListener(object : View.OnClickListener {
            override fun onClick(view: View) {
                itemAction.onClick(position, view)
            }
        })

        holder.span1.setOnLongClickListener(object : View.OnLongClickListener {
            override fun onLongClick(view: View): Boolean {
                itemAction.onLongClick(position, view)
                return true
            }
        })

        // Tapping the list icon toggles the row's check mark instead of opening the item.
        holder.imageView.setOnClickListener(object : View.OnClickListener {
            override fun onClick(view: View) {
                toggleChecked(position)
                notifyItemChanged(position)
            }
        })

        holder.more_o.setOnClickListener(object : View.OnClickListener {
            override fun onClick(view: View) {
                itemAction.onClickMore(position, view)
            }
        })

        holder.more_p.setOnClickListener(object : View.OnClickListener {
            override fun onClick(view: View) {
                itemAction.onClickMore(position, view)
            }
        })

        bindCtxMenuAnchor(holder, position)

        // Grid cells draw into imageView2 and list rows into imageView, matching the span chosen
        // above.
        val imageView =
            if (spanCount > 1) holder.imageView2
            else holder.imageView

        var iconResId = getIconResourceId(data)
        // A blank art URL shows the type icon directly. Otherwise the icon is the placeholder
        // while Glide loads. The signature from Global.glideSignature becomes part of Glide's
        // cache key.
        if (!data.art.isBlank()) {
            GlideApp
                .with(context)
                .load(data.art)
                .placeholder(iconResId)
                .signature(Global.glideSignature)
                .apply(RequestOptions().centerCrop())
                .transition(DrawableTransitionOptions.withCrossFade(crossFade))
                .into(imageView)
        } else {
            // Clearing cancels any pending Glide load for this recycled view, so an earlier
            // request cannot replace the type icon after it is set.
            GlideApp.with(context).clear(imageView)
            imageView.setImageResource(iconResId)
        }
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): IServiceItemViewHolder {
        // attachToRoot is false because RecyclerView attaches the row view itself.
        val view = LayoutInflater.from(parent.context).inflate(R.layout.row_layout, parent, false)
        return IServiceItemViewHolder(view)
    }

    /**
     * When clearAndAdd is true, entries are replaced and the whole list is refreshed. Otherwise
     * the items are appended, and only the new range is announced; for example, with 10 entries
     * and 5 added, the notice is notifyItemRangeInserted(10, 5). A null list adds nothing, but
     * with clearAndAdd true it still empties the adapter.
     */
    fun addData(clearAndAdd: Boolean, list: ArrayList<IServiceItem>?) {
        if (clearAndAdd) {
            entries.clear()
        }
        val origCount = entries.size
        list?.let { entries.addAll(it) }
        if (clearAndAdd) {
            notifyDataSetChanged()
        } else {
            notifyItemRangeInserted(origCount, (entries.size - origCount))
        }
    }

    /**
     * Each callback receives the adapter position of the row and the view that was touched.
     */
    interface ItemActionInterface {
        fun onClick(pos: Int, v: View)
        fun onLongClick(pos: Int, v: View)
        fun onClickMore(pos: Int, v: View)
    }
}
