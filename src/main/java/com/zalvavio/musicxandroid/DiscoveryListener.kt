/*
 * Reacts to SSDP discovery events for the one device whose description URL matches the saved "url"
 * preference. When auto-connect is on and that device appears, the UI thread stops discovery
 * queries, shows the device name, stores its MAC and name, marks "urlcheck" true and starts the
 * main HTTP setup. When that device disappears, the UI is reset: an exit broadcast is sent,
 * "urlcheck" becomes false, both drawers close, the sliding panel collapses, dialogs and fragments
 * are cleared, and the device list opens with auto-connect re-armed. IP address changes are
 * ignored.
 */
package com.zalvavio.musicxandroid

import android.content.Intent

import androidx.drawerlayout.widget.DrawerLayout

import com.google.android.material.navigation.NavigationView
import com.zalvavio.musicxandroid.common.Device
import com.zalvavio.musicxandroid.common.Global
import com.zalvavio.musicxandroid.common.Util
import com.zalvavio.musicxandroid.dialog.BaseDialog

class DiscoveryEventListenerImpl(private val activity: com.zalvavio.musicxandroid.MainActivity) :
    DiscoveryService.DiscoveryEventListener {
    override fun OnDeviceAppeared(device: Device) {
        // The flag is read on the discovery thread, so an appearance while autoConnect is false is
        // dropped without touching the UI.
        if (activity.autoConnect) {
            //auto connect
            activity.runOnUiThread {
                val url = Util.loadSharedPreferences(activity.applicationContext, "url")
                if (device.descriptionUrl == url) {
                    // Cleared before connecting so later appearances of the same device are
                    // ignored until a disappearance re-arms it.
                    activity.autoConnect = false
                    activity.discoveryServiceConn.discoveryService?.stopSendSsdpQueries()
                    activity.setMenuConnectionTitle(device.caName)
                    Util.saveSharedPreferences_string(activity.applicationContext, "dev_macaddr", device.macAddr)
                    Util.saveSharedPreferences_string(activity.applicationContext, "dev_caname", device.caName)
                    Util.saveSharedPreferences_string(activity.applicationContext, "urlcheck", "true")
                    activity.setHttpRequestMain()
                }
            }
        }
    }

    override fun OnDeviceDisappeared(device: Device) {
        val url = Util.loadSharedPreferences(activity.applicationContext, "url")
        // The preference is read on the event thread before switching to the UI thread.
        if (device.descriptionUrl == url) {
            activity.runOnUiThread {
                activity.sendBroadcast(Intent(Global.NOTIEXITIN))
                Util.saveSharedPreferences_string(activity.applicationContext, "urlcheck", "false")
                Util.saveSharedPreferences_string(activity.applicationContext, "urlcheck", "false")
                activity.findViewById<DrawerLayout>(R.id.drawerLayout)
                    .closeDrawer(activity.findViewById<NavigationView>(R.id.navigationView))
                activity.findViewById<DrawerLayout>(R.id.drawerLayout)
                    .closeDrawer(activity.findViewById<NavigationView>(R.id.navigationViewRight))
                activity.findViewById<com.sothree.slidinguppanel.SlidingUpPanelLayout>(R.id.slidingLayout)
                    .panelState = com.sothree.slidinguppanel.SlidingUpPanelLayout.PanelState.COLLAPSED
                BaseDialog.dismissAll(true)
                // Re-armed so the next appearance of the saved device reconnects automatically.
                activity.autoConnect = true
                activity.cleanAllFragments()
                activity.openDeviceListDialog()
            }
        }
    }

    override fun OnDeviceIpAddrChanged(device: Device) {

    }
}
