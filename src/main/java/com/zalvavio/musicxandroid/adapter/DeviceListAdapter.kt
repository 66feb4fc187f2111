/*
 * Lists discovered devices sorted by caName, starting from the discovery service held by the
 * activity's connection. When that service is not available, the list starts empty. addDevice and
 * removeDevice apply single changes with item-level notifications, while refreshDevices reloads
 * the whole list from the service. Row taps report the holder's current adapter position to the
 * optional listener.
 */
package com.zalvavio.musicxandroid.adapter

import android.content.Context
import android.view.LayoutInflater
import android.view.ViewGroup

import androidx.recyclerview.widget.RecyclerView

import com.zalvavio.musicxandroid.DiscoveryService
import com.zalvavio.musicxandroid.MainActivity
import com.zalvavio.musicxandroid.R
import com.zalvavio.musicxandroid.common.Device

class DeviceListAdapter(private val context: Context, private val discoveryServiceConn: MainActivity.DiscoveryServiceConnection): RecyclerView.Adapter<ViewHolderDeviceList>() {
    private val devices = ArrayList<Device>()
    lateinit var myRecyclerView: RecyclerView

    init {
        var devlist = discoveryServiceConn.discoveryService?.deviceList ?: arrayListOf()
        devices.addAll(devlist.sortedBy { it.caName })
    }

    interface Listener {
        fun onItemClicked(position: Int)
    }

    var listener: Listener? = null

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolderDeviceList {
        val v = LayoutInflater.from(parent.context).inflate(R.layout.row_device_layout, parent, false)
        return ViewHolderDeviceList(v)
    }

    override fun getItemCount() = devices.size

    override fun onBindViewHolder(holder: ViewHolderDeviceList, position: Int) {
        val device = devices[position]
        holder.deviceName.text = device.caName

        holder.deviceName.setOnClickListener {v ->
            listener?.onItemClicked(holder.adapterPosition)
        }
    }

    fun addDevice(dev: Device) {
        // After appending, the list is re-sorted by name and the new device's index is looked up,
        // so the insert notification points at its sorted slot.
        devices.add(dev)
        val devicesSorted = devices.sortedBy { it.caName }
        devices.clear()
        devices.addAll(devicesSorted)
        notifyItemInserted(devices.indexOf(dev))
    }

    fun removeDevice(dev: Device) {
        // Devices match by macAddr rather than by identity, and a device that is not in the list
        // is ignored.
        val idx = devices.indexOfFirst { (it.macAddr == dev.macAddr) }
        if (idx >= 0) {
            devices.removeAt(idx)
            notifyItemRemoved(idx)
        }
    }

    fun getDeviceAt(position: Int) : Device? {
        // Returns null for any position outside the list instead of throwing.
        if (position in 0 until devices.size) {
            return devices[position]
        }
        return null
    }

    fun refreshDevices() {
        val ds = discoveryServiceConn.discoveryService
        devices.clear()
        var devlist = ds?.deviceList ?: arrayListOf()
        devices.addAll(devlist.sortedBy { it.caName })

        notifyDataSetChanged()
    }

    override fun onAttachedToRecyclerView(recyclerView: RecyclerView) {
        super.onAttachedToRecyclerView(recyclerView)
        myRecyclerView = recyclerView
    }
}
