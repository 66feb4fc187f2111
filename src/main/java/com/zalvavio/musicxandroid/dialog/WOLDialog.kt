/*
 * Lists stored Wake-on-LAN devices from the main activity in a RecyclerView with a custom divider.
 * Tapping a row closes the dialog and sends magic packets for that MAC from a background thread.
 * Packets go to the local IPv4 broadcast address on port 9 unless wol_target overrides both.
 * onDeviceSelected is called right after the thread starts, not after the packets are sent.
 */
package com.zalvavio.musicxandroid.dialog

import android.content.Context
import android.graphics.Canvas
import android.view.View
import android.view.ViewGroup
import androidx.recyclerview.widget.DividerItemDecoration
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.zalvavio.musicxandroid.R
import com.zalvavio.musicxandroid.WLog
import com.zalvavio.musicxandroid.adapter.WOLDeviceListAdapter
import com.zalvavio.musicxandroid.common.Device
import com.zalvavio.musicxandroid.common.Util

import java.net.DatagramPacket
import java.net.DatagramSocket
import java.net.Inet4Address
import java.net.InetAddress
import java.net.NetworkInterface

class WOLDialog (context : Context, private val onDeviceSelected : () -> Unit) :
    BaseDialog(context, R.layout.dialog_select_device,
        context.getString(R.string.Select_WOL_Device),
        false, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT, false) {

    interface Callback {
        fun OnDeviceSelected(device: Device)
    }

    private fun createDeviceListAdapter() : WOLDeviceListAdapter {
        // Throws if the context does not lead to the main activity, because of the !!.
        val wolDevices = Util.getMainActivity(context)!!.loadWolDevices()
        return WOLDeviceListAdapter(wolDevices)
    }

    inner class DeviceItemDecoration(applicationContext : Context, orientation : Int, dividerId : Int)
        : DividerItemDecoration(applicationContext, orientation) {
        private val mDrawable = applicationContext.getDrawable(dividerId)!!

        override fun onDraw(c: Canvas, parent: RecyclerView, state: RecyclerView.State) {
            // The range stops one short of the last child, so no divider follows the final row.
            // With 3 rows it draws under rows 0 and 1, and with 0 or 1 rows the range is empty.
            for (i in 0..parent.childCount - 2) {
                val child = parent.getChildAt(i) ?: continue

                val params = child.layoutParams as RecyclerView.LayoutParams

                val top = child.bottom + params.bottomMargin
                val bottom = top + mDrawable.intrinsicHeight
                val left = params.leftMargin
                val right = parent.width - params.rightMargin

                mDrawable.setBounds(left, top, right, bottom)
                mDrawable.draw(c)
            }
        }
    }

    /**
     * Property initializers run in declaration order after BaseDialog's constructor, so the layout
     * exists here and both this view and clickListener are set before init uses them.
     */
    private val deviceListView = findViewById<RecyclerView>(R.id.avail_device_list)

    private val clickListener = object : WOLDeviceListAdapter.Listener {
        override fun onItemClicked(position: Int, macAddr: String, caName: String) {
            dismiss()

            // Sending runs on a separate thread because Android forbids network I/O on the UI
            // thread.
            Thread(object : Runnable {
                // The last non-loopback interface with an IPv4 address decides the result
                private fun getBroadcast(): String {
                    System.setProperty("java.net.preferIPv4Stack", "true")

                    var broadcastStr: String? = null

                    val niEnum = NetworkInterface.getNetworkInterfaces()
                    while (niEnum.hasMoreElements()) {
                        val ni = niEnum.nextElement()
                        if (!ni.isLoopback) {
                            for (ia in ni.interfaceAddresses) {
                                if (ia.address is Inet4Address) {
                                    val broadcast = ia.broadcast
                                    if (broadcast == null) {
                                        broadcastStr = null
                                        break
                                    }

                                    broadcastStr = broadcast.toString().substring(1)
                                    break
                                }
                            }
                        }
                    }

                    return broadcastStr ?: "255.255.255.255"
                }

                private fun sendWolPacket(macStr: String) {
                    val broadcastStr = getBroadcast()

                    try {
                        val macBytes = getMacBytes(macStr)

                        // A magic packet is six 0xFF bytes followed by the MAC 16 times. For a
                        // 6-byte MAC that is 6 + 16 * 6 = 102 bytes, with the copies starting at
                        // offsets 6, 12, ..., 96.
                        val bytes = kotlin.ByteArray(6 + 16 * macBytes.size)

                        for (i in 0..5) {
                            bytes[i] = 0xff.toByte()
                        }
                        var i = 6
                        while (i < bytes.size) {
                            System.arraycopy(macBytes, 0, bytes, i, macBytes.size)
                            i += macBytes.size
                        }

                        // The profile_data setting "wol_target" ("host:port") replaces the
                        // broadcast address and port 9, the conventional Wake-on-LAN port.
                        val target = Util.loadSharedPreferences(context, "wol_target")?.split(":")
                        // A wol_target value without a colon makes get(1) throw, and a non-numeric
                        // port fails toInt. The catch below logs either case, and nothing is sent.
                        val address = InetAddress.getByName(target?.get(0) ?: broadcastStr)
                        val packet = DatagramPacket(bytes, bytes.size, address, target?.get(1)?.toInt() ?: 9)

                        val socket = DatagramSocket()

                        socket.use { it.send(packet) }
                    }
                    catch (e: Exception) {
                        WLog.a(e, "exception sending wol packet")
                    }
                }

                override fun run() {
                    // Sends three times, each after a 333 ms pause, so the last packet leaves
                    // about one second after the tap.
                    for (i in 0..2) {
                        Thread.sleep(333)
                        sendWolPacket(macAddr)
                    }
                }
            }).start()

            // This runs on the UI thread immediately, before the first packet goes out.
            onDeviceSelected()
        }
    }

    init {
        applyBtn.visibility = View.GONE

        val applicationCtx = context.applicationContext
        val layoutManager = LinearLayoutManager(context)
        val divider = DeviceItemDecoration(applicationCtx, layoutManager.orientation, R.drawable.divider_1dp_gray)

        deviceListView.addItemDecoration(divider)

        val adapter = createDeviceListAdapter()
        deviceListView.adapter = adapter
        adapter.listener = clickListener
    }

    internal fun getMacBytes(macStr: String): kotlin.ByteArray {
        val bytes = kotlin.ByteArray(6)
        val hex = macStr.split(Regex("(\\:|\\-)")).toTypedArray()
        // Accepts ':' or '-' as separators, even mixed. Any count other than six parts throws, and
        // sendWolPacket's catch logs it.
        if (hex.size != 6) {
            throw IllegalArgumentException("Invalid MAC address.")
        }
        try {
            for (i in 0..5) {
                // Each part is parsed as hex. "FF" gives 255, which toByte stores as -1, the same
                // bit pattern.
                bytes[i] = hex[i].toInt(16).toByte()
            }
        }
        catch (e: NumberFormatException) {
            throw IllegalArgumentException("Invalid hex digit in MAC address.")
        }

        return bytes
    }

    override fun onApplyBtnClicked() {

    }

    override fun onCancelBtnClicked() {
        dismiss()
    }
}
