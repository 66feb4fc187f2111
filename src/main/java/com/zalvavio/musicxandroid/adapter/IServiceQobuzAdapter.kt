/*
 * Binds IServiceItem entries to rows for the Qobuz service screens, choosing a grid cell or a list
 * row from spanCount. onBindViewHolder sizes and shows one layout, then fills its text and check
 * overlay from entries and checkedItems. It wires each clickable view to itemAction with the bound
 * position and loads cover art through Glide, or falls back to the icon picked by
 * getIconResourceId. The cellOption flags are read on every bind, so a change appears only after
 * rows are rebound.
 */
package com.zalvavio.musicxandroid.adapter

import android.content.Context
import android.view.View
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout

import com.bumptech.glide.load.resource.drawable.DrawableTransitionOptions
import com.bumptech.glide.request.RequestOptions
import com.zalvavio.musicxandroid.GlideApp
import com.zalvavio.musicxandroid.R
import com.zalvavio.musicxandroid.common.Global
import com.zalvavio.musicxandroid.common.MusicXDefs
import com.zalvavio.musicxandroid.common.Util
import com.zalvavio.musicxandroid.fragment.IServiceItem
import com.zalvavio.musicxandroid.fragment.IServiceQobuzFragment

class IServiceQobuzAdapter(context: Context, itemAction: IServiceAdapter.ItemActionInterface) : IServiceAdapter(context, itemAction) {
    /**
     * The drawable for any icon string getIconResourceId does not recognise, and so the image for
     * such entries when they have no art.
     */
    var defaultIcon = R.drawable.noart

    /**
     * cellOptionHideBot hides the grid subtitle. In the list row it hides the subtitle line only
     * together with cellOptionHideBot2, which on its own hides just the right-hand subtitle.
     */
    var cellOptionHideBot: Boolean = false
    var cellOptionHideBot2: Boolean = false
    var cellOptionCheck: Boolean = false
    var cellOptionHideOption: Boolean = false


    /**
     * The drawable returned here is the Glide placeholder while art loads, and the whole image
     * when art is blank; "album" and "albums" share one icon.
     */
    override fun getIconResourceId(entry: IServiceItem): Int {
        return when (entry.icon) {
            "track" -> R.drawable.ic2_tracks
            "album" -> R.drawable.ic2_albums
            "artist" -> R.drawable.ic2_artists
            "playlist" -> R.drawable.ic2_playlists
            "editor-picks" -> R.drawable.ic2_editorial_picks
            "press-awards" -> R.drawable.press_awards
            "most-streamed" -> R.drawable.most_streamed
            "most-featured" -> R.drawable.most_featured
            "best-sellers" -> R.drawable.best_sellers
            "last-created" -> R.drawable.last_created
            "new-releases" -> R.drawable.ic2_new_releases
            "albums" -> R.drawable.ic2_albums
            "star" -> R.drawable.ic2_recommendations
            "favor" -> R.drawable.ic2_like
            "rec_list" -> R.drawable.ic2_reserved_record_list
            "genre" -> R.drawable.ic2_genre
            "logout" -> R.drawable.logout
            "search" -> R.drawable.ic2_search
            "song" -> R.drawable.song
            "program" -> R.drawable.program
            else -> defaultIcon
        }
    }

    override fun onBindViewHolder(holder: IServiceItemViewHolder, position: Int) {
        val entry = entries[position]

        // More than one column means grid mode, and every cover dimension comes from
        // MusicXDefs.getCoverViewSpanWidth so the cells fill the row width.
        if (spanCount > 1) {
            val span = MusicXDefs.getCoverViewSpanWidth(spanCount)

            (holder.title2.layoutParams as LinearLayout.LayoutParams).apply {
                width = span
                holder.title2.layoutParams = this
            }
            (holder.imageView2.layoutParams as FrameLayout.LayoutParams).apply {
                width = span
                height = span
                holder.imageView2.layoutParams = this
            }
            (holder.span2.layoutParams as LinearLayout.LayoutParams).apply {
                leftMargin = 10
                rightMargin = 10
                holder.span2.layoutParams = this
            }
            (holder.checkCover2.layoutParams as FrameLayout.LayoutParams).apply {
                width = span
                height = span
                holder.checkCover2.layoutParams = this
            }

            holder.span1.visibility = View.GONE
            holder.span2.visibility = View.VISIBLE

            holder.title2.text = entry.top
            // Visibility is set on every bind, not only when hiding, because a recycled holder
            // keeps whatever an earlier entry left.
            holder.subTitle2.visibility = if (cellOptionHideBot) View.GONE else View.VISIBLE
            holder.subTitle2.text = entry.bot1

            if (checkedItems.contains(position)) {
                holder.checkCover2.visibility = View.VISIBLE
            } else {
                holder.checkCover2.visibility = View.GONE
            }
        } else {
            holder.span2.visibility = View.GONE
            holder.span1.visibility = View.VISIBLE
            // The number column is never shown by this adapter.
            holder.numbar.visibility = View.GONE

            holder.title.text = entry.top
            if (cellOptionHideBot && cellOptionHideBot2) {
                holder.linearSubTitle.visibility = View.GONE
            } else {
                holder.linearSubTitle.visibility = View.VISIBLE
                holder.subTitle.text = entry.bot1

                if (!cellOptionHideBot2) {
                    holder.subTitleRight.visibility = View.VISIBLE
                    // A blank bot2 falls back to the duration only when time is positive. For
                    // example, bot2 null with time 245 shows Util.formatDuration(245), while time
                    // 0 leaves the blank bot2 in place.
                    if (entry.bot2.isNullOrBlank() && entry.time > 0) {
                        holder.subTitleRight.text = Util.formatDuration(entry.time)
                    } else {
                        holder.subTitleRight.text = entry.bot2
                    }
                } else {
                    holder.subTitleRight.visibility = View.GONE
                }
            }
            if (checkedItems.contains(position)) {
                holder.checkCover.visibility = View.VISIBLE
            } else {
                holder.checkCover.visibility = View.GONE
            }
            if (cellOptionHideOption) {
                holder.more_o.visibility = View.GONE
                holder.more_p.visibility = View.GONE
            } else {
                // iQobuzType_Mask_Track in entry.type swaps which "more" icon shows. Both icons
                // call onClickMore.
                if (Util.hasAllBits(entry.type, IServiceQobuzFragment.iQobuzType_Mask_Track)) {
                    holder.more_o.visibility = View.GONE
                    holder.more_p.visibility = View.VISIBLE
                } else {
                    holder.more_o.visibility = View.VISIBLE
                    holder.more_p.visibility = View.GONE
                }
            }
        }

        // Listeners are replaced on each bind and capture this position. A long press on the grid
        // subtitle goes to onClickMore rather than onLongClick.
        holder.linearSubTitle2.setOnClickListener { itemAction.onClick(position, it) }
        holder.linearSubTitle2.setOnLongClickListener { itemAction.onClickMore(position, it); true }
        holder.imageView2.setOnClickListener { itemAction.onClick(position, it) }
        holder.imageView2.setOnLongClickListener { itemAction.onLongClick(position, it); true }
        holder.span1.setOnClickListener { itemAction.onClick(position, it) }
        holder.span1.setOnLongClickListener { itemAction.onLongClick(position, it); true }

        // Tapping the list icon toggles the checked state and rebinds only this row, which redraws
        // checkCover.
        holder.imageView.setOnClickListener {
            toggleChecked(position)
            notifyItemChanged(position)
        }
        holder.more_o.setOnClickListener { itemAction.onClickMore(position, it) }
        holder.more_p.setOnClickListener { itemAction.onClickMore(position, it) }

        bindCtxMenuAnchor(holder, position)

        // Art goes into the image view of whichever layout was made visible above.
        val imageView: ImageView
        if (spanCount > 1) {
            imageView = holder.imageView2
        } else {
            imageView = holder.imageView
        }
        val resId = getIconResourceId(entry)
        // The icon shows until the download finishes and then cross-fades to the art.
        // Global.glideSignature is part of the cache key, so changing it forces fresh loads.
        if (!entry.art.isBlank()) {
            GlideApp.with(context)
                    .load(entry.art)
                    .placeholder(resId)
                    .signature(Global.glideSignature)
                    .apply(RequestOptions().centerCrop())
                    .transition(DrawableTransitionOptions.withCrossFade())
                    .into(imageView)
        } else {
            // Clearing first cancels any load still pending for this recycled view, so that load
            // cannot overwrite the icon set next.
            GlideApp.with(context).clear(imageView)
            imageView.setImageDrawable(context.getDrawable(resId))
        }
    }
}
