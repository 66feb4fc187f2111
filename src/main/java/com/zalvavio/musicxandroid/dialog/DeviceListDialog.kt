package com.zalvavio.musicxandroid.dialog

import android.content.ComponentName
import android.content.Context
import android.content.ServiceConnection
import android.graphics.Canvas
import android.graphics.drawable.Drawable
import android.os.IBinder
import android.view.View
import androidx.recyclerview.widget.DividerItemDecoration
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.zalvavio.musicxandroid.DiscoveryService
import com.zalvavio.musicxandroid.MainActivity
import com.zalvavio.musicxandroid.R
import com.zalvavio.musicxandroid.adapter.DeviceListAdapter
import com.zalvavio.musicxandroid.common.Device

/**
 * Lets the user pick a device found by the discovery service and hands the choice to the Callback.
 * The list adapter is fed by discovery events, and each add, remove or refresh is posted to the
 * RecyclerView so the adapter changes on the UI thread. onStart subscribes to events, registers a
 * connection callback for a service that binds later, and starts SSDP queries. onStop undoes the
 * same three steps. A tap on a row that has a description URL reports the device and closes the
 * dialog.
 */
class DeviceListDialog(context: Context, val discoveryServiceConn: MainActivity.DiscoveryServiceConnection, val callback:DeviceListDialog.Callback) :
    BaseDialog(context, R.layout.dialog_select_device,
        context.getString(R.string.Select_Device), false, -1, -2, false) {

    interface Callback {
        fun OnDeviceSelected(device: Device)
    }

    companion object {
        private const val TAG = "DeviceListDialog"
    }

    /**
     * List of devices, filled by the adapter made in createDeviceListAdapter.
     */
    private val deviceListView: RecyclerView

    private val clickListener : DeviceListAdapter.Listener

    private val discoveryServiceListener : DiscoveryService.DiscoveryEventListener

    private val discoveryServiceConnCb : ServiceConnection

    init {
        deviceListView = findViewById<RecyclerView>(R.id.avail_device_list)
        // The apply button is hidden because a choice is made by tapping a row.
        applyBtn.visibility = View.GONE

        val context_to_use = context.applicationContext

        // The orientation comes from a fresh LinearLayoutManager, whose default is vertical, so
        // dividers go between stacked rows.
        deviceListView.addItemDecoration(DeviceItemDecoration(context_to_use, LinearLayoutManager(context).orientation,
            R.drawable.divider_1dp_gray))

        clickListener = object: DeviceListAdapter.Listener {
            override fun onItemClicked(position: Int) {
                // someone clicked on an item of the list
                val device = (deviceListView.adapter as DeviceListAdapter).getDeviceAt(position)
                // Rows with no device or no description URL are ignored and the dialog stays open.
                if (device != null && device.descriptionUrl != null) {
                    callback.OnDeviceSelected(device)
                    dismiss()
                }
            }

        }

        val listAdapter = createDeviceListAdapter()
        deviceListView.adapter = listAdapter
        // The click listener is attached after the adapter is set on the view.
        listAdapter.listener = clickListener

        discoveryServiceListener = object : DiscoveryService.DiscoveryEventListener {
            override fun OnDeviceAppeared(device: Device) {
                val adapter = deviceListView.adapter as DeviceListAdapter
                // post queues the change on the view's message queue, so the adapter is always
                // changed on the UI thread.
                adapter.myRecyclerView.post(Runnable {
                    adapter.addDevice(device)
                })
            }
            override fun OnDeviceDisappeared(device: Device) {
                val adapter = deviceListView.adapter as DeviceListAdapter
                adapter.myRecyclerView.post(Runnable {
                    adapter.removeDevice(device)
                })
            }
            // An address change does not alter the list.
            override fun OnDeviceIpAddrChanged(device: Device) { }

        }

        discoveryServiceConnCb = object: ServiceConnection {
            // The service is bound at this point, so the list is refreshed and the dialog
            // subscribes to events. The !! throws if discoveryService is still null when this
            // runs.
            override fun onServiceConnected(className: ComponentName?, service: IBinder?) {
                val adapter = deviceListView.adapter as DeviceListAdapter
                adapter.myRecyclerView.post(Runnable {
                    adapter.refreshDevices()
                })
                discoveryServiceConn.discoveryService!!.addEventListener(discoveryServiceListener)
            }

            // Stops listening before the refresh, so no event from the lost service reaches the
            // adapter afterwards.
            override fun onServiceDisconnected(arg0: ComponentName?) {
                discoveryServiceConn.discoveryService?.removeEventListener(discoveryServiceListener)
                val adapter = deviceListView.adapter as DeviceListAdapter
                adapter.myRecyclerView.post(Runnable {
                    adapter.refreshDevices()
                })
            }
        }
    }

    private fun createDeviceListAdapter(): DeviceListAdapter {
        return DeviceListAdapter(context, discoveryServiceConn)
    }

    /**
     * Draws its own drawable in place of the default divider. Each divider starts at the child's
     * bottom plus its bottom margin and is as tall as the drawable's intrinsic height. It spans
     * the parent's width minus the child's left and right margins.
     */
    inner class DeviceItemDecoration(context_to_use: Context, orientation: Int, dividerid: Int) : DividerItemDecoration(context_to_use, orientation) {
        private val mDrawable: Drawable

        init {
            mDrawable = context_to_use.getDrawable(dividerid)!!
        }

        override fun onDraw(c: Canvas, parent: RecyclerView, state: RecyclerView.State) {
            // The last visible child gets no divider: with 4 children on screen, 3 are drawn.
            val childCount = parent.childCount - 1
            for (i in 0 until childCount) {
                val child = parent.getChildAt(i)
                if(child != null) {
                    val params = child.layoutParams as RecyclerView.LayoutParams
                    val top = child.bottom + params.bottomMargin
                    val bottom = top + mDrawable.intrinsicHeight
                    mDrawable.setBounds(
                        params.leftMargin,
                        top,
                        parent.width - params.rightMargin,
                        bottom
                    )
                    mDrawable.draw(c)
                }
            }
        }
    }

    /**
     * Subscribes directly if the service is already bound. The connection callback covers a later
     * bind, and the queries start last, once listening is in place.
     */
    override fun onStart() {
        super.onStart()

        discoveryServiceConn.discoveryService?.addEventListener(discoveryServiceListener)

        discoveryServiceConn.addCallback(discoveryServiceConnCb)

        // start sending discovery queries
        discoveryServiceConn.discoveryService?.sendSsdpQueries()
    }

    /**
     * Reverses onStart, so no events or queries continue after the dialog is hidden.
     */
    override fun onStop() {
        super.onStop()

        discoveryServiceConn.removeCallback(discoveryServiceConnCb)

        discoveryServiceConn.discoveryService?.removeEventListener(discoveryServiceListener)

        discoveryServiceConn.discoveryService?.stopSendSsdpQueries()
    }

    /**
     * Nothing to do here, since the apply button is hidden.
     */
    override fun onApplyBtnClicked() {
    }

    override fun onCancelBtnClicked() {
        dismiss()
    }
}
