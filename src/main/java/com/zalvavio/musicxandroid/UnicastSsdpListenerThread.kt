/*
 * Sends M-SEARCH queries from an ordinary DatagramSocket and receives the replies on that same
 * socket. createSocket takes a reference-counted multicast lock before opening the socket and
 * releases it if opening fails. closeSocket closes the socket, releases the lock and clears
 * discoveryService.queryThreadRunning. sendQuery sends at most once per queryInterval
 * milliseconds.
 */
package com.zalvavio.musicxandroid

import android.net.wifi.WifiManager
import android.os.SystemClock
import com.zalvavio.musicxandroid.common.Util

import java.net.DatagramPacket
import java.net.DatagramSocket
import java.net.InetAddress
import java.net.SocketException

class UnicastSsdpListenerThread(
    wifiManager: WifiManager,
    discoveryService: DiscoveryService,
    private val queryInterval: Long = 2000
) : SsdpListenerThread(wifiManager, discoveryService) {
    private lateinit var multiCastLock: WifiManager.MulticastLock
    private var lastQuerySent: Long = 0

    @Throws(SocketException::class)
    public override fun createSocket(): DatagramSocket {
        // Setting the limit back to -1 each time a socket is created means this listener never
        // stops on the duration check.
        this.receiveThreadDuration = -1

        multiCastLock = wifiManager.createMulticastLock("musicxadroid")
        // With reference counting, each acquire here must be matched by exactly one release, in
        // closeSocket or in the failure path below.
        multiCastLock.setReferenceCounted(true)
        multiCastLock.acquire()

        val socket = try {
            // The no-argument constructor binds to any free local port, and replies to the query
            // come back to that port.
            DatagramSocket()
        } catch (e: Exception) {
            multiCastLock.release()
            throw e
        }

        socket.setSoTimeout(timeout)

        return socket
    }

    public override fun closeSocket(socket: DatagramSocket) {
        socket.close()

        multiCastLock.release()

        this.discoveryService.queryThreadRunning = false
    }


    public override fun sendQuery(socket: DatagramSocket) {
        // lastQuerySent starts at 0, so the first call sends at once; with the default 2000, a
        // query sent at t=10000 blocks the next one until t>=12000.
        if (lastQuerySent + queryInterval <= SystemClock.elapsedRealtime()) {
            lastQuerySent = SystemClock.elapsedRealtime()

            try {
                // The profile_data setting "ssdp_target" ("host:port") replaces the SSDP
                // multicast group as the query's destination.
                val target = Util.loadSharedPreferences(discoveryService, "ssdp_target")?.split(":")
                socket.send(
                    DatagramPacket(
                        queryPacket, queryPacket.size,
                        target?.let { InetAddress.getByName(it[0]) } ?: SsdpListenerThread.Companion.multicastGroup,
                        target?.let { it[1].toInt() } ?: SsdpListenerThread.Companion.port
                    )
                )
            } catch (t: Throwable) {
                // Send errors are only logged; lastQuerySent has already moved, so the next try
                // waits a full interval.
                WLog.a(t, "error while sending query")
            }
        }
    }

    companion object {
        private const val DEBUG = false

        /**
         * Builds the search request with fixed Host and Man headers and an ST header set to
         * caudioServiceType, encoded as UTF-8.
         */
        private fun buildSearchQuery(): ByteArray {
            val sb = StringBuilder(
                "M-SEARCH * HTTP/1.1\n" +
                        "Host: 239.255.255.250:1900\n" +
                        "Man: \"ssdp:discover\"\n"
            )

            sb.append("ST: ").append(SsdpListenerThread.Companion.caudioServiceType).append("\n")

            return sb.toString().toByteArray(Charsets.UTF_8)
        }

        /**
         * Built once when the class initializes and reused for every send.
         */
        val queryPacket: ByteArray = buildSearchQuery()
    }
}
