/*
 * SSDP listener that only receives on a multicast socket and never sends queries. createSocket
 * acquires a reference-counted Wi-Fi multicast lock, opens a MulticastSocket on the inherited
 * port, joins the group and sets the timeout; closeSocket closes the socket and releases the lock.
 * Each failure path closes whatever was opened and releases the lock before rethrowing, so every
 * acquire is paired with one release.
 */
package com.zalvavio.musicxandroid

import android.net.wifi.WifiManager

import java.net.DatagramSocket
import java.net.MulticastSocket

class MulticastSsdpListenerThread(wifiManager: WifiManager, discoveryService: DiscoveryService) :
    SsdpListenerThread(wifiManager, discoveryService) {
    private lateinit var multiCastLock: WifiManager.MulticastLock

    override fun createSocket(): DatagramSocket {
        receiveThreadDuration = -1

        multiCastLock = wifiManager.createMulticastLock("musicxadroid")
        multiCastLock.setReferenceCounted(true)
        multiCastLock.acquire()

        val multicastSocket = try {
            MulticastSocket(port)
        } catch (e: Exception) {
            multiCastLock.release()
            throw e
        }

        try {
            multicastSocket.joinGroup(multicastGroup)
            multicastSocket.soTimeout = timeout
        } catch (e: Exception) {
            multicastSocket.close()
            multiCastLock.release()
            throw e
        }

        return multicastSocket
    }

    override fun closeSocket(socket: DatagramSocket) {
        socket.close()
        multiCastLock.release()
    }

    override fun sendQuery(socket: DatagramSocket) {
        return
    }

    companion object {
        private val DEBUG = false
    }
}
