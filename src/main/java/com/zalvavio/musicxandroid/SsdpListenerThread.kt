/*
 * Runs a discovery loop on its own thread. Each pass sends a query and waits for one datagram,
 * which it parses into a Device that is added to, refreshed in, or removed from the
 * DiscoveryService deviceMap, with the service's eventListeners told of each change. Subclasses
 * supply createSocket, sendQuery and closeSocket. The loop retries socket creation once a second,
 * drops stale devices on a timer and can stop after a set time. Every map change and listener
 * callback happens while holding the deviceMap lock.
 */
package com.zalvavio.musicxandroid

import android.net.wifi.WifiManager
import android.os.SystemClock

import com.zalvavio.musicxandroid.common.Device

import java.io.IOException
import java.io.InterruptedIOException
import java.net.DatagramPacket
import java.net.DatagramSocket
import java.net.InetAddress
import java.net.SocketTimeoutException

abstract class SsdpListenerThread(
    val wifiManager: WifiManager,
    val discoveryService: DiscoveryService
) : Thread() {
    /**
     * Run-time limit in seconds, counted from the start of run; zero or less means no limit, while
     * 60 ends the loop at the first check after 60000 ms.
     */
    var receiveThreadDuration = -1

    override fun run() {
        val packetBuf = ByteArray(1024)
        var socket: DatagramSocket? = null
        // Starting this at run start delays the first stale-device sweep by one CLEANUP_INTERVAL
        // instead of running it on the first pass.
        var lastCleanupDone = SystemClock.elapsedRealtime()
        val receiveThreadStart = SystemClock.elapsedRealtime()

        while (!this.isInterrupted) {
            // The socket stays null until createSocket succeeds; any Throwable leads to a
            // one-second wait and a retry, and an interrupt during that wait ends the loop.
            if (socket == null) {
                try {
                    socket = this.createSocket()
                } catch (ex: Throwable) {
                    WLog.i("socket is not available.. waiting..")
                    try {
                        sleep(1000)
                    } catch (ie: InterruptedException) {
                        WLog.i("ssdpListenerThread interrupted.")
                        break
                    }
                    continue
                }
            }

            // Called on every pass, including after receive timeouts, so any limit on how often
            // queries go out is left to the subclass.
            sendQuery(socket)

            try {
                // The buffer is 1024 bytes and reused for every packet; DatagramSocket.receive
                // drops the bytes of a longer datagram beyond that length.
                val p = DatagramPacket(packetBuf, packetBuf.size)

                // Blocks until a datagram arrives or the socket timeout elapses; a timeout still
                // reaches the cleanup and duration checks below, so they run even when nothing
                // answers.
                socket.receive(p)

                val d = Device.Companion.parse(p)

                val deviceMap = this.discoveryService.deviceMap

                if (d != null) {
                    synchronized(deviceMap) {
                        // Devices are keyed by macAddr, so a bye-bye for an address not in the map
                        // is ignored.
                        if (d.isByeBye) {
                            if (deviceMap.containsKey(d.macAddr)) {
                                WLog.v("-- device " + d.caName + " disappeared")
                                deviceMap.remove(d.macAddr)

                                for (l in this.discoveryService.eventListeners) l.OnDeviceDisappeared(
                                    d
                                )
                            }
                        } else if (deviceMap.containsKey(d.macAddr)) {
                            val oldDev: Device = deviceMap[d.macAddr]!!
                            // Even when nothing changed, the old record is kept and markUpdate
                            // refreshes it; when the new record differs, it replaces the old one
                            // under the same key.
                            var changed = oldDev != d

                            oldDev.markUpdate()

                            if (changed) {
                                // IP-change listeners receive the new device while the old record
                                // is still in the map.
                                if (oldDev.ipAddress != d.ipAddress) {
                                    for (l in this.discoveryService.eventListeners) l.OnDeviceIpAddrChanged(
                                        d
                                    )
                                }

                                logDevDiff(oldDev, d)
                                deviceMap.put(d.macAddr, d)
                            }
                        } else {
                            WLog.v("++ new device " + d.caName + " found")

                            deviceMap.put(d.macAddr, d)

                            for (l in this.discoveryService.eventListeners) l.OnDeviceAppeared(d)
                        }
                    }
                }
            } catch (ste: SocketTimeoutException) {
                // ignored. :)
            } catch (e: InterruptedException) {
                WLog.a(e, "ssdpListenerThread interrupted.")
                break
            } catch (e: InterruptedIOException) {
                // SocketTimeoutException is a subclass of InterruptedIOException, so its catch
                // must stay above this one or every receive timeout would stop the thread.
                WLog.a(e, "ssdpListenerThread interrupted.")
                break
            } catch (e: IOException) {
                // Other I/O errors are logged and the loop goes on with the same socket.
                WLog.a(e, "IO exception")
            }

            if (lastCleanupDone + CLEANUP_INTERVAL <= SystemClock.elapsedRealtime()) {
                lastCleanupDone = SystemClock.elapsedRealtime()

                val deviceMap = this.discoveryService.deviceMap

                synchronized(deviceMap) {
                    val it = deviceMap.entries.iterator()

                    while (it.hasNext()) {
                        val dm = it.next()

                        // An explicit iterator lets entries be removed while looping; a device
                        // last updated at t=0 is dropped by the first sweep at or after t=300000
                        // ms.
                        if (dm!!.value.lastUpdated + DEVICE_MAX_AGE <= SystemClock.elapsedRealtime()) {
                            it.remove()

                            for (l in this.discoveryService.eventListeners) l.OnDeviceDisappeared(
                                dm.value
                            )
                        }
                    }
                }
            }

            // The duration is multiplied by 1000 so it can be compared with the millisecond clock.
            if ((receiveThreadDuration > 0) && (receiveThreadStart + receiveThreadDuration * 1000 <= SystemClock.elapsedRealtime())) {
                WLog.i("receiveThreadDuration(" + receiveThreadDuration + ") expired.")
                break
            }
        }

        // If no socket was ever created, closeSocket is not called.
        if (socket != null) {
            this.closeSocket(socket)
        }

        WLog.i(this.javaClass.getSimpleName() + " stopping..")
    }

    abstract fun closeSocket(socket: DatagramSocket)

    abstract fun sendQuery(socket: DatagramSocket)

    @Throws(IOException::class)
    abstract fun createSocket(): DatagramSocket

    companion object {
        private const val DEBUG = false

        val multicastGroup: InetAddress = InetAddress.getByName("239.255.255.250")
        const val port: Int = 1900
        /**
         * Milliseconds; UnicastSsdpListenerThread uses it as the socket's receive timeout.
         */
        const val timeout: Int = 1000
        const val caudioServiceType: String = "urn:schemas-cocktailaudio-com:device:CaWebServer:1"

        private fun logDevDiff(oldDev: Device?, dev: Device?) {
        }

        /**
         * Both intervals are in milliseconds: 30 s between sweeps and 5 min maximum age.
         */
        private const val CLEANUP_INTERVAL = 30 * 1000
        private const val DEVICE_MAX_AGE = 5 * 60 * 1000
    }
}
