/*
 * Shows device triples of MAC address, name and a flag in a RecyclerView, sorted by name. Binding
 * marks a row as connected when its MAC matches the stored "dev_macaddr" and the stored "urlcheck"
 * is "true". A connected row is drawn red and ignores clicks. A click on any other row reports its
 * position, MAC and name to the listener. A long click asks for confirmation in a form dialog,
 * then removes the device, notifies the view and saves the remaining list through the main
 * activity.
 */
package com.zalvavio.musicxandroid.adapter

import android.view.LayoutInflater
import android.view.ViewGroup

import androidx.recyclerview.widget.RecyclerView

import com.zalvavio.musicxandroid.R
import com.zalvavio.musicxandroid.common.Util
import com.zalvavio.musicxandroid.dialog.FormDialog

class WOLDeviceListAdapter(wolDevList: ArrayList<Triple<String, String, Boolean>>) : RecyclerView.Adapter<ViewHolderWolDeviceList>() {

    /**
     * This is set only in onAttachedToRecyclerView, so reading it before the adapter is attached
     * throws.
     */
    lateinit var myRecyclerView: RecyclerView
    /**
     * A copy of the input sorted once by name. Removals change this list and not the caller's
     * list.
     */
    internal val devices = ArrayList<Triple<String, String, Boolean>>()
    var listener: Listener? = null
    init {
        // Sort it by name
        this.devices.addAll(wolDevList.sortedBy { it.second })
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolderWolDeviceList {
        //Create a new view
        val v = LayoutInflater.from(parent.context).inflate(R.layout.row_device_layout, parent, false)

        return ViewHolderWolDeviceList(v)
    }

    override fun getItemCount() = devices.size

    override fun onBindViewHolder(holder: ViewHolderWolDeviceList, position: Int) {
        val item = devices[position]
        val context = holder.deviceName.context
        // Both stored values are read again on every bind, so a row's connected state changes only
        // when the row is rebound.
        holder.connected = (item.first == Util.loadSharedPreferences(context, "dev_macaddr"))
                && (Util.loadSharedPreferences(context, "urlcheck") == "true")
        if (holder.connected) {
            holder.deviceName.text = item.second
            holder.deviceName.setTextColor(context.getColor(R.color.more_red))
        }
        else {
            // The third value only adds the " - App" suffix, and only on rows that are not
            // connected.
            if (item.third) {
                holder.deviceName.text = "${item.second} - App"
            } else {
                holder.deviceName.text = item.second
            }
            holder.deviceName.setTextColor(context.getColor(android.R.color.black))
        }

        holder.deviceName.setOnClickListener {
            // Uses the current position and item; the size check skips positions
            // past the current end.
            val current = holder.adapterPosition
            if (!holder.connected && current >= 0 && devices.size > current) {
                val clicked = devices[current]
                listener?.onItemClicked(current, clicked.first, clicked.second)
            }
        }

        holder.deviceName.setOnLongClickListener {
            // Current position; the bound one is stale once earlier items are removed
            val current = holder.adapterPosition
            if (!holder.connected && current >= 0 && devices.size > current) {
                val dlg = FormDialog(context,
                        context.getString(R.string.Delete_Confirm_Title),
                        context.getString(R.string.Ok),
                        context.getString(R.string.Cancel))
                dlg.formView.addText("msg", context.getString(R.string.Delete_Confirm_Msg))
                dlg.formView.addText("name", holder.deviceName.text.toString())

                dlg.show() {
                    // This uses the index captured when the long click happened; it is not checked
                    // again when the dialog confirms.
                    devices.removeAt(current)
                    notifyItemRemoved(current)
                    // The !! throws if no main activity is found for this context.
                    Util.getMainActivity(context)!!.saveWolDevices(devices)
                    true
                }
            }
            // Returning true consumes the long click even when the row is connected and no dialog
            // opens.
            true
        }
    }

    override fun onAttachedToRecyclerView(recyclerView: RecyclerView) {
        super.onAttachedToRecyclerView(recyclerView)
        myRecyclerView = recyclerView
    }

    interface Listener {
        fun onItemClicked(position: Int, macAddr: String, caName: String)
    }
}
