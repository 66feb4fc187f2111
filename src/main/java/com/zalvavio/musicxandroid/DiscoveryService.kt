/*
 * A bound Android service keeps a map of discovered devices and runs SSDP listener threads while
 * Wi-Fi is enabled. Every start, stop, query and clear request is posted as a message code to one
 * Handler. That handler runs the requests one at a time, in order, on the thread that created it,
 * and the running flags keep any thread pair from being started twice. A receiver for Wi-Fi state
 * changes clears the map and starts or stops the listeners on each on/off change. The device map
 * is guarded by synchronizing on itself, and readers get copies.
 */
package com.zalvavio.musicxandroid

import android.app.Service
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.net.wifi.WifiManager
import android.os.Binder
import android.os.Handler
import android.os.IBinder
import android.os.Message
import com.zalvavio.musicxandroid.common.Device

class DiscoveryService : Service() {
    /**
     * Every bound client receives this same binder, and getService hands it the service object
     * itself for direct calls.
     */
    private val mBinder: IBinder = MyBinder()

    inner class MyBinder : Binder() {
        fun getService(): DiscoveryService {
            return this@DiscoveryService
        }
    }

    /**
     * Both flags are set and cleared only inside the handler, and checked there before any threads
     * are started or stopped.
     */
    var ssdpListenerThreadRunning = false
    var queryThreadRunning = false
    override fun onBind(intent: Intent): IBinder? {
        return mBinder
    }

    private lateinit var wifiManager: WifiManager
    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        super.onStartCommand(intent, flags, startId)
        // START_STICKY makes the system recreate the service after killing it, so onStartCommand
        // can then get a null intent.
        return START_STICKY
    }

    override fun onCreate() {
        super.onCreate()
        WLog.i("starting service...")
        // wifiManager must be assigned before the receiver is registered, since onReceive reads
        // it. Wi-Fi state changes are a sticky broadcast, so the current state is delivered right
        // away, and an enabled radio starts the listeners at once.
        wifiManager = applicationContext.getSystemService(WIFI_SERVICE) as WifiManager
        registerReceiver(
            mBroadcastReceiver,
            IntentFilter(WifiManager.WIFI_STATE_CHANGED_ACTION)
        )
    }

    override fun onDestroy() {
        // The receiver is unregistered first, so no later Wi-Fi event can queue a start behind
        // this stop. The stop only runs when the handler reaches it.
        unregisterReceiver(mBroadcastReceiver)
        stopSsdpListenerThread()
        WLog.i("quitting service...")
        super.onDestroy()
    }

    val eventListeners = ArrayList<DiscoveryEventListener>()
    fun addEventListener(eventListener: DiscoveryEventListener) {
        // Duplicates are detected with equals and skipped, so a listener added twice is still
        // stored once.
        if (eventListeners.indexOf(eventListener) < 0)
            eventListeners.add(eventListener)
    }

    fun removeEventListener(eventListener: DiscoveryEventListener) {
        eventListeners.remove(eventListener)
    }

    interface DiscoveryEventListener {
        fun OnDeviceAppeared(device: Device)
        fun OnDeviceDisappeared(device: Device)
        fun OnDeviceIpAddrChanged(device: Device)
    }

    private fun clearDeviceMap() {
        // These private helpers post without removing pending copies, unlike the public methods
        // below.
        discoveryMsgHandler.sendEmptyMessage(DISCOVERY_CLEAR_DEVICEMAP)
    }

    private fun startSsdpListenerThread() {
        discoveryMsgHandler.sendEmptyMessage(DISCOVERY_START_LISTENER)
    }

    private fun stopSsdpListenerThread() {
        discoveryMsgHandler.sendEmptyMessage(DISCOVERY_STOP_LISTENER)
    }

    fun sendSsdpQueries() {
        // Removing any pending copy first collapses rapid repeated calls into one queued request.
        discoveryMsgHandler.removeMessages(DISCOVERY_SEND_QUERY)
        discoveryMsgHandler.sendEmptyMessage(DISCOVERY_SEND_QUERY)
    }

    fun stopSendSsdpQueries() {
        discoveryMsgHandler.removeMessages(DISCOVERY_STOP_SEND_QUERY)
        discoveryMsgHandler.sendEmptyMessage(DISCOVERY_STOP_SEND_QUERY)
    }

    fun startSsdpListener() {
        discoveryMsgHandler.removeMessages(DISCOVERY_START_LISTENER)
        discoveryMsgHandler.sendEmptyMessage(DISCOVERY_START_LISTENER)
    }

    fun stopSsdpListener() {
        discoveryMsgHandler.removeMessages(DISCOVERY_STOP_LISTENER)
        discoveryMsgHandler.sendEmptyMessage(DISCOVERY_STOP_LISTENER)
    }

    private val mBroadcastReceiver: BroadcastReceiver = object : BroadcastReceiver() {
        // Because this starts false, a first report of "disabled" changes nothing, and a first
        // report of "enabled" starts the listeners.
        private var lastWifiEnabled = false
        override fun onReceive(context: Context, intent: Intent) {
            when (intent.action) {
                WifiManager.WIFI_STATE_CHANGED_ACTION -> {
                    val wifiEnabled = wifiManager.wifiState == WifiManager.WIFI_STATE_ENABLED
                    if (wifiEnabled)
                        WLog.i("wifi enabled!!")
                    else
                        WLog.i("wifi not enabled!!")
                    // Only changes act. Going on clears the map before starting, so no stale
                    // entries stay. Going off stops before clearing, because the handler joins the
                    // threads before it runs the queued clear.
                    if (lastWifiEnabled != wifiEnabled) {
                        if (wifiEnabled) {
                            clearDeviceMap()
                            startSsdpListenerThread()
                        } else {
                            stopSsdpListenerThread()
                            clearDeviceMap()
                        }
                        lastWifiEnabled = wifiEnabled
                    }
                }
                else -> {
                }
            }
        }
    }

    /**
     * Any access must synchronize on the map, as deviceList, getDevice and the clear message do.
     */
    val deviceMap = HashMap<String, Device>()
    val deviceList: ArrayList<Device>
        get() {
            // Each read builds a new list of the current values, so callers can iterate it while
            // the map changes.
            val list = ArrayList<Device>()
            synchronized(deviceMap) {
                list.addAll(deviceMap.values)
            }
            return list
        }

    fun getDevice(macAddr: String): Device? {
        synchronized(deviceMap) { return deviceMap[macAddr] }
    }

    private val discoveryMsgHandler: DiscoveryHandler = DiscoveryHandler()

    /**
     * A Handler built with no looper argument uses the looper of the thread constructing it, which
     * is the thread that creates the service.
     */
    private inner class DiscoveryHandler : Handler() {
        lateinit var multicastSsdpListenerThread: MulticastSsdpListenerThread

        lateinit var bgUnicastSsdpListenerThread: UnicastSsdpListenerThread
        // This field is nullable because the query thread only exists between a send-query and a
        // stop-send-query message.
        var unicastSsdpListenerThread: UnicastSsdpListenerThread? = null
        override fun handleMessage(msg: Message) {
            super.handleMessage(msg)
            when (msg.what) {
                DISCOVERY_START_LISTENER -> {
                    // If Wi-Fi is not enabled, the request is dropped and nothing is retried here.
                    if (wifiManager.wifiState == WifiManager.WIFI_STATE_ENABLED) {
                        if (ssdpListenerThreadRunning)
                            WLog.w("ssdpListenerThread is already running")
                        else {
                            WLog.i("starting ssdpListenerThread..")
                            multicastSsdpListenerThread =
                                MulticastSsdpListenerThread(wifiManager, this@DiscoveryService)
                            multicastSsdpListenerThread.start()
                            bgUnicastSsdpListenerThread = UnicastSsdpListenerThread(
                                wifiManager,
                                this@DiscoveryService,
                                60 * 1000
                            )
                            bgUnicastSsdpListenerThread.start()
                            ssdpListenerThreadRunning = true
                        }
                    }
                }
                // Both threads are interrupted before either is joined, so they stop at the same
                // time. The joins block the handler's thread until both have ended. The lateinit
                // fields are always set here, because the flag only becomes true after both
                // threads are assigned.
                DISCOVERY_STOP_LISTENER -> if (ssdpListenerThreadRunning) {
                    WLog.i("stopping ssdpListenerThread..")
                    multicastSsdpListenerThread.interrupt()
                    bgUnicastSsdpListenerThread.interrupt()
                    multicastSsdpListenerThread.join()
                    bgUnicastSsdpListenerThread.join()
                    WLog.i("stopped ssdpListenerThread..")
                    ssdpListenerThreadRunning = false
                }
                DISCOVERY_SEND_QUERY -> {
                    // At most one query thread exists at a time. The flag stays true until a
                    // stop-send-query message, even if the thread has already ended, so further
                    // send requests are ignored until then.
                    if (!queryThreadRunning) {
                        unicastSsdpListenerThread =
                            UnicastSsdpListenerThread(wifiManager, this@DiscoveryService)
                        unicastSsdpListenerThread!!.start()
                        queryThreadRunning = true
                    }
                }
                DISCOVERY_STOP_SEND_QUERY -> {
                    if (queryThreadRunning) {
                        if (unicastSsdpListenerThread != null) {
                            unicastSsdpListenerThread!!.interrupt()
                            unicastSsdpListenerThread!!.join()
                            unicastSsdpListenerThread = null
                        }
                        queryThreadRunning = false
                    }
                }
                DISCOVERY_CLEAR_DEVICEMAP -> {
                    synchronized(deviceMap) { deviceMap.clear() }
                }
            }
        }
    }

    companion object {
        private const val DEBUG = true
        /**
         * Each request has its own message code, so removeMessages in the public methods affects
         * only pending copies of that one request.
         */
        private const val DISCOVERY_START_LISTENER = 0
        private const val DISCOVERY_STOP_LISTENER = 1
        private const val DISCOVERY_SEND_QUERY = 2
        private const val DISCOVERY_STOP_SEND_QUERY = 3
        private const val DISCOVERY_CLEAR_DEVICEMAP = 4
    }
}
