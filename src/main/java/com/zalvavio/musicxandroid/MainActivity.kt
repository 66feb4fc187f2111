/*
 * Hosts the player-control screens: a stack of fragments in the nav host, a left drawer rebuilt as
 * a main, i-Service or setup menu, a right drawer for per-screen context actions, and a sliding
 * panel that cross-fades between now-playing and the play queue. onResume binds DiscoveryService.
 * DeviceListDialog saves the chosen device to shared preferences, and setHttpRequestMain then
 * reads feature flags, restores the last listing and starts BgEventReceiver. State is shared
 * through preference keys such as url, urlcheck and controlview, and through Global. The fragment
 * helpers treat the last entry of the child fragment list as the visible top.
 */
package com.zalvavio.musicxandroid

import android.animation.Animator
import android.animation.AnimatorListenerAdapter
import android.animation.ObjectAnimator
import android.content.ComponentName
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.content.ServiceConnection
import android.content.pm.ActivityInfo
import android.content.res.Configuration
import android.os.Bundle
import android.os.Handler
import android.os.IBinder
import android.util.DisplayMetrics
import android.util.Log
import android.view.View
import android.view.ViewTreeObserver
import android.view.WindowManager
import android.widget.ImageButton
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast
import androidx.drawerlayout.widget.DrawerLayout
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentActivity
import androidx.navigation.fragment.NavHostFragment
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.google.android.material.navigation.NavigationView
import com.zalvavio.musicxandroid.common.Device
import com.zalvavio.musicxandroid.common.Global
import com.zalvavio.musicxandroid.common.HttpRequestPostJson
import com.zalvavio.musicxandroid.common.MusicXDefs
import com.zalvavio.musicxandroid.common.NavigationViewItemDecoration
import com.zalvavio.musicxandroid.common.TaskManager
import com.zalvavio.musicxandroid.common.Util
import com.zalvavio.musicxandroid.dialog.BackgroundTasksDialog
import com.zalvavio.musicxandroid.dialog.DeviceListDialog
import com.zalvavio.musicxandroid.dialog.FormDialog
import com.zalvavio.musicxandroid.dialog.WOLDialog
import com.zalvavio.musicxandroid.fragment.AboutFragment
import com.zalvavio.musicxandroid.fragment.AudioCdFragment
import com.zalvavio.musicxandroid.fragment.BaseFragment
import com.zalvavio.musicxandroid.fragment.BrowserFragment
import com.zalvavio.musicxandroid.fragment.FmDabRadioFragment
import com.zalvavio.musicxandroid.fragment.GroupPlayFragment
import com.zalvavio.musicxandroid.fragment.IServiceFragment
import com.zalvavio.musicxandroid.fragment.IServiceQobuzFragment
import com.zalvavio.musicxandroid.fragment.InputFragment
import com.zalvavio.musicxandroid.fragment.MusicDBFragment
import com.zalvavio.musicxandroid.fragment.PlayListFragment
import com.zalvavio.musicxandroid.fragment.SetupFragment
import com.zalvavio.musicxandroid.fragment.SubFragment
import com.zalvavio.musicxandroid.fragment.view.Constants
import com.zalvavio.musicxandroid.view.NowPlayView
import com.zalvavio.musicxandroid.view.PlayQueueView
import com.sothree.slidinguppanel.SlidingUpPanelLayout
import java.util.Timer
import kotlin.math.max
import kotlin.math.min
import kotlin.math.pow
import kotlin.math.sqrt
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

class MainActivity : FragmentActivity() {
    /**
     * Set by the first back press at the root and cleared 3000 ms later; a second back press while
     * it is true finishes the activity.
     */
    private var exitFlag = false
    /**
     * setHttpRequestMain resets this to false. It decides whether the sliding panel may be dragged
     * and whether the PlayQueue menu item shows.
     */
    internal var isPlayingOrPaused = false
    var mContext: Context? = null
    /**
     * Set in init; every fragment helper below works on this host's childFragmentManager.
     */
    private lateinit var mNavHostFragment: NavHostFragment
    private lateinit var navigationViewItemDecoration: NavigationViewItemDecoration
    private lateinit var navigationViewRightItemDecoration: NavigationViewItemDecoration
    internal var nowPlaytimer: Timer? = null

    /**
     * Set to false when the user opens the device list by hand or no device URL is saved. Set back
     * to true after a failed AppInfo request and in the WOL dialog callback.
     */
    internal var autoConnect = true
    /**
     * Holds the dialog only while it is showing. The dismiss listener clears it, so
     * openDeviceListDialog never stacks a second dialog.
     */
    private var deviceListDialog: DeviceListDialog? = null

    /**
     * Diagonal in inches at or above which initializeDevOrientation counts the device as a tablet.
     */
    private val tabletMinSize = 7.0
    /**
     * Short side over long side. A screen less elongated than 9:16 (ratio above 0.5625) also
     * counts as a tablet.
     */
    private val tabletMinAspectRatio = 9.0/16.0

    /**
     * Back is handled in layers, and the first layer that applies consumes the press: an open play
     * queue (only while a request runs), the expanded now-playing panel, the right drawer, the
     * left drawer, the fragment stack, an i-Service root screen, and finally the double-press
     * exit.
     */
    override fun onBackPressed() {
        // While a request is in progress and the play queue is shown in the panel, back only
        // toggles the play queue off.
        if (HttpRequestPostJson.isAnyInProgress() && findViewById<ImageButton>(R.id.slidingPlaylistBtn).isSelected) {
            toggleSlidingPlaylist()
            return
        }

        if (findViewById<SlidingUpPanelLayout>(R.id.slidingLayout).panelState == SlidingUpPanelLayout.PanelState.EXPANDED) {
            findViewById<SlidingUpPanelLayout>(R.id.slidingLayout).panelState = SlidingUpPanelLayout.PanelState.COLLAPSED
            return
        }

        if (findViewById<DrawerLayout>(R.id.drawerLayout).isDrawerVisible(findViewById<NavigationView>(R.id.navigationViewRight))) {
            findViewById<DrawerLayout>(R.id.drawerLayout).closeDrawer(findViewById<NavigationView>(R.id.navigationViewRight))
            return
        }

        if (findViewById<DrawerLayout>(R.id.drawerLayout).isDrawerVisible(findViewById<NavigationView>(R.id.navigationView))) {
            hideMenu()
            return
        }

        // With more than one fragment, the top one is popped. With a single fragment, the press
        // either returns to the i-Service menu or arms the exit.
        if (fragmentSize > 1) {
            removeLastFragment()
        }
        else {
            // An i-Service screen at the root goes back to the i-Service list in the left drawer
            // instead of leaving the app.
            when (showingFragment) {
                is IServiceFragment,
                is IServiceQobuzFragment -> {
                    showMenu(NavigationMenuKind.iService)
                    return
                }
            }

            // Exit needs two presses within 3000 ms: the first shows the hint and sets exitFlag,
            // and the delayed runnable clears it again.
            if (exitFlag) {
                finish()
            }
            else {
                Util.toast(this, this.resources.getString(R.string.Back_Key_Message), Toast.LENGTH_LONG)
                exitFlag = true
                Handler().postDelayed(Runnable { exitFlag = false }, 3000)
            }
        }
    }

    /**
     * Pops the top fragment by removing the last entry of the child fragment list and showing the
     * one below it. For example, with three fragments index 2 is removed and index 1 shown. With
     * one fragment or none, iFragmentSize is 0 or less and nothing changes.
     */
    fun removeLastFragment() {
        val iFragmentSize = fragmentSize-1
        if (iFragmentSize > 0) {
            val fragments = mNavHostFragment.childFragmentManager.fragments
            // Committed with commitAllowingStateLoss, like every fragment transaction in this
            // class. It does not throw when run after onSaveInstanceState, but the change may be
            // lost if the activity is later restored.
            mNavHostFragment.childFragmentManager.beginTransaction()
                .remove(fragments[iFragmentSize])
                .show(fragments[iFragmentSize-1])
                .commitAllowingStateLoss()
        }
    }

    /**
     * Returned as a pair, so a caller gets the right drawer and the decoration that styles it in
     * one call.
     */
    val rightNavigationView: Pair<NavigationView,NavigationViewItemDecoration> get() {
        return Pair(findViewById(R.id.navigationViewRight),navigationViewRightItemDecoration)
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        if (requestCode == RESULT_OK) {
            WLog.e("onActivityResult : $resultCode")
            WLog.e("onActivityResult : ${data!!.getStringExtra("test")}")
        }
    }

    /**
     * Every resume binds DiscoveryService and starts listening for SSDP replies. The ?. calls do
     * nothing while discoveryService is null, and it is set only from onServiceConnected, which
     * binding reports asynchronously.
     */
    override fun onResume() {
        super.onResume()

        startDiscoveryService()
        discoveryServiceConn.discoveryService?.startSsdpListener()

        // With no saved device URL, the user must pick a device, so the list opens with
        // autoConnect off. Otherwise SSDP queries go out, and AppInfo is requested only when
        // urlcheck is "true". Because init clears urlcheck, a fresh activity with a saved URL only
        // sends the queries here.
        if (Util.loadSharedPreferences(applicationContext, "url") == null) {
            autoConnect = false
            openDeviceListDialog()
        }
        else {
            discoveryServiceConn.discoveryService?.sendSsdpQueries()
            if (Util.loadSharedPreferences(applicationContext, "urlcheck") == "true") {
                setHttpRequestMain()
            }
        }

        // Locked closed: the user cannot swipe either drawer open, but openDrawer calls such as
        // those from the drawer button still open them.
        findViewById<DrawerLayout>(R.id.drawerLayout).setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED)
    }

    /**
     * Reverses onResume: SSDP queries and the listener stop before the service is unbound, then
     * PauseDisconnectTask runs on its own thread instead of the UI thread.
     */
    override fun onPause() {
        super.onPause()

        discoveryServiceConn.discoveryService?.stopSendSsdpQueries()
        discoveryServiceConn.discoveryService?.stopSsdpListener()

        stopDiscoveryService()

        Thread(PauseDisconnectTask).start()
    }

    /**
     * Global's width and height are updated first, so the span-count recalculations that follow
     * use the new orientation's sizes.
     */
    override fun onConfigurationChanged(newConfig: Configuration) {
        super.onConfigurationChanged(newConfig)

        updateDevOrientation(newConfig)
        WLog.e("onConfigurationChanged")

        recalculateFragmentSpanCount()

        // Resets the playlist button to unselected and adds the panel listeners and button clicks
        // again.
        setSlidingInit()
        val includePlayList = findViewById<PlayQueueView>(R.id.includePlayList)
        // The play queue's span count is recalculated only when that view is visible.
        if (includePlayList.visibility == View.VISIBLE) {
            findViewById<PlayQueueView>(R.id.includePlayList).recalculateSpanCount()
        }
    }

    /**
     * Only the top fragment is told to recalculate, and only when it is a BaseFragment; hidden
     * fragments below it are left alone.
     */
    private fun recalculateFragmentSpanCount() {
        val list = mNavHostFragment.childFragmentManager.fragments
        if (list.lastOrNull() is BaseFragment) {
            val f = list.last() as BaseFragment
            f.recalculateSpanCount()
        }
    }

    /**
     * The layout must be set before init, because init looks up the nav host, drawers and sliding
     * views by id.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        setContentView(R.layout.activity_main)

        mContext = this
        init()
    }

    /**
     * Physical diagonal in inches, from pixel counts divided by the per-axis dpi. For 1080 × 2340
     * pixels at 420 dpi on both axes, the sides are 2.571 and 5.571 inches. Squared they give 6.61
     * and 31.04, and the root of 37.65 is about 6.14 inches, below tabletMinSize.
     */
    private fun getScreenSize(): Float {
        val dm = DisplayMetrics()
        val wm = windowManager
        wm.defaultDisplay.getMetrics(dm)

        val x = (dm.heightPixels/dm.ydpi).toDouble().pow(2.0)
        val y = (dm.widthPixels/dm.xdpi).toDouble().pow(2.0)

        return sqrt(x + y).toFloat()
    }

    /**
     * Ratio of the short physical side to the long one, so it lies in (0, 1] in either
     * orientation. The 1080 × 2340 example above gives 2.571 / 5.571 ≈ 0.46.
     */
    private fun getScreenAspectRatio(): Float {
        val dm = DisplayMetrics()
        val wm = applicationContext.getSystemService(Context.WINDOW_SERVICE) as WindowManager
        wm.defaultDisplay.getMetrics(dm)

        val width = (dm.widthPixels/dm.xdpi).toFloat()
        val height = (dm.heightPixels/dm.ydpi).toFloat()

        return min(width,height)/max(width,height)
    }

    private fun initializeDevOrientation() {
        //check if device is tablet
        val size = getScreenSize()
        // Either test is enough. The example phone fails both (6.14 < 7 and 0.46 ≤ 0.5625), so it
        // is locked to portrait. An 8-inch screen, or a 3:4 screen (ratio 0.75), counts as a
        // tablet and may rotate.
        var tablet = (size >= tabletMinSize || getScreenAspectRatio() > tabletMinAspectRatio)

        // The result is stored both in shared preferences under istablet and in Global.isTablet.
        Util.saveSharedPreferences_boolean(this, "istablet", tablet)
        Global.isTablet = tablet

        if (!tablet) {
            this.requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT
        }
    }

    /**
     * Stores orientation and display size in Global, swapping width and height as needed so width
     * is the long side in landscape and the short side in portrait. Sizes 1080 and 2340 give 2340
     * × 1080 in landscape and 1080 × 2340 in portrait.
     */
    private fun updateDevOrientation(conf: Configuration) {
        val height = Util.getDisplayHeight(this)
        val width = Util.getDisplayWidth(this)

        if (conf.orientation == Configuration.ORIENTATION_LANDSCAPE) {
            Global.orientation = Configuration.ORIENTATION_LANDSCAPE
            Global.displayWidth = Math.max(height,width)
            Global.displayHeight = Math.min(height,width)
        }
        else {
            Global.orientation = Configuration.ORIENTATION_PORTRAIT
            Global.displayWidth = Math.min(height,width)
            Global.displayHeight = Math.max(height,width)
        }
    }

    /**
     * Runs once from onCreate. Orientation and display sizes are set before any drawer or panel is
     * built.
     */
    private fun init() {
        WLog.SetPriority(Log.ASSERT)

        initializeDevOrientation()
        updateDevOrientation(resources.configuration)

        // urlcheck starts empty on every launch. Until something sets it to "true" again, as
        // OnDeviceSelected does, the connected-only menu items stay hidden and onResume skips the
        // AppInfo request.
        Util.saveSharedPreferences_string(applicationContext,"urlcheck","")

        mNavHostFragment = getSupportFragmentManager().findFragmentById(R.id.navHost) as NavHostFragment
        // FormView's category button shows its FilterView with this manager.
        Constants.FRG_MGR = supportFragmentManager

        // A null tint list keeps the menu icons in their own colours instead of the drawer's tint.
        findViewById<NavigationView>(R.id.navigationView).itemIconTintList = null
        findViewById<NavigationView>(R.id.navigationViewRight).itemIconTintList = null

        // The left drawer's decoration starts with an empty accent list. showMenu later changes
        // the accents through setAccentAtMenuId and setAccentItemIndices.
        navigationViewItemDecoration = NavigationViewItemDecoration(this,
            LinearLayoutManager(this).orientation,
            getColor(R.color.bgcolor_gray), true,
            getColor(R.color.more_red), arrayListOf(), true)

        navigationViewRightItemDecoration = NavigationViewItemDecoration(this,
            LinearLayoutManager(this).orientation,
            getColor(R.color.bgcolor_gray),false,
            getColor(R.color.more_red))

        (findViewById<NavigationView>(R.id.navigationView).getChildAt(0) as RecyclerView)
            .addItemDecoration(navigationViewItemDecoration)

        (findViewById<NavigationView>(R.id.navigationViewRight).getChildAt(0) as RecyclerView)
            .addItemDecoration(navigationViewRightItemDecoration)

        // Only the right drawer gets its listener here. showMenu sets the left drawer's listener
        // and swaps it for each menu kind.
        findViewById<NavigationView>(R.id.navigationViewRight).setNavigationItemSelectedListener(navigationViewSelectedRight)

        // The drawer button's selected state tracks only the left drawer. Both callbacks check
        // that drawer's visibility, so opening or closing the right drawer leaves the button
        // alone.
        findViewById<DrawerLayout>(R.id.drawerLayout).addDrawerListener(object: DrawerLayout.DrawerListener {
            override fun onDrawerSlide(drawerView: View, slideOffset: Float) {}

            override fun onDrawerStateChanged(newState: Int) {}

            override fun onDrawerClosed(drawerView: View) {
                if (!findViewById<DrawerLayout>(R.id.drawerLayout).isDrawerVisible(findViewById<NavigationView>(R.id.navigationView))) {
                    findViewById<LinearLayout>(R.id.drawerBtn).isSelected = false
                }
            }

            override fun onDrawerOpened(drawerView: View) {
                if (findViewById<DrawerLayout>(R.id.drawerLayout).isDrawerVisible(findViewById<NavigationView>(R.id.navigationView))) {
                    findViewById<LinearLayout>(R.id.drawerBtn).isSelected = true
                }
            }
        })

        // setSlidingInit also sets btnClick on the play buttons and the playlist button.
        setSlidingInit()

        findViewById<LinearLayout>(R.id.drawerBtn).setOnClickListener(btnClick)
        findViewById<ImageButton>(R.id.drawerBtnNowPlay).setOnClickListener(btnClick)
    }

    /**
     * Opens at most one DeviceListDialog at a time. A selected device is saved to shared
     * preferences, then setHttpRequestMain connects to it.
     */
    internal fun openDeviceListDialog() {
        if (deviceListDialog != null && deviceListDialog!!.isShowing()) {
            return
        }

        deviceListDialog = DeviceListDialog(this, discoveryServiceConn, object:
            DeviceListDialog.Callback {
            override fun OnDeviceSelected(device: Device) {
                // The description URL, MAC and name are stored for later launches. dev_macaddr is
                // also read by the power-on check in showMenu.
                setMenuConnectionTitle(device.caName)

                Util.saveSharedPreferences_string(applicationContext, "url", device.descriptionUrl)
                Util.saveSharedPreferences_string(applicationContext, "dev_macaddr", device.macAddr)
                Util.saveSharedPreferences_string(applicationContext, "dev_caname", device.caName)

                //set bcip, bcport
                Util.saveSharedPreferences_string(applicationContext, "urlcheck", "true")
                val str = device.descriptionUrl.split(":")
                Util.saveSharedPreferences_string(applicationContext, "ip", str[1].replace("//", ""))
                Util.saveSharedPreferences_string(applicationContext, "port", str[2])
                Util.saveSharedPreferences_string(applicationContext, "urlimg", (str[0] + ":" + str[1] + ":50006"))

                setHttpRequestMain()
            }
        })

        // Clearing the field on dismiss lets the next openDeviceListDialog create a fresh dialog.
        deviceListDialog!!.setOnDismissListener(object: DialogInterface.OnDismissListener {
            override fun onDismiss(di: DialogInterface?) {
                deviceListDialog = null
            }
        })

        deviceListDialog?.show()
    }

    /**
     * Passes a top listing menu pick to the MusicDBFragment beneath a stack of SubFragments. The
     * SubFragments are popped first, then the fragment now on top receives the menu id. Picks are
     * ignored while any request is running.
     */
    fun onTopListingMenuClicked(menuId: Int) {
        if (HttpRequestPostJson.isAnyInProgress()) {
            return
        }

        val fragment = showingFragment
        if (fragment != null) {
            val packageFragment = fragment.javaClass.name
            when (packageFragment) {
                SubFragment::class.java.name -> {
                    // removeFragmentStackByClassName executes its transaction at once, so
                    // showingFragment on the next line already returns the fragment below the
                    // SubFragments.
                    removeFragmentStackByClassName(SubFragment::class.java.name)

                    val lastFragment = showingFragment
                    if (lastFragment != null) {
                        val className = lastFragment.javaClass.name
                        when (className) {
                            MusicDBFragment::class.java.name -> (lastFragment as MusicDBFragment).onTopListingMenuClicked(menuId)
                            else -> throw NotImplementedError("An operation is not implemented: ${"this case should not happen"}")
                        }
                    }
                }
                else -> throw NotImplementedError("An operation is not implemented: ${"from Unknown fragment $packageFragment !!"}")
            }
        }
    }

    /**
     * Keeps only the bottom fragment at index 0: every fragment above it is removed and it is
     * shown again. With one fragment or none, nothing is committed.
     */
    private fun cleanFragment() {
        val num = fragmentSize
        val fragments = mNavHostFragment.childFragmentManager.fragments
        val transaction = mNavHostFragment.childFragmentManager.beginTransaction()
        if (num > 1) {
            for (i in 1 until num) {
                transaction.remove(fragments[i])
            }

            transaction.show(fragments[0])
            transaction.commitAllowingStateLoss()
        }
    }

    /**
     * Removes every fragment in the nav host, leaving an empty stack. It is skipped while the nav
     * host is not added.
     */
    internal fun cleanAllFragments() {
        if (mNavHostFragment.isAdded) {
            val fm = mNavHostFragment.childFragmentManager
            val transaction = fm.beginTransaction()
            for (fragment in fm.fragments) {
                if (fragment != null) {
                    transaction.remove(fragment)
                }
            }
            transaction.commitAllowingStateLoss()
        }
    }

    /**
     * Walks down from the top, removing SubFragment and MusicDBFragment entries, then shows the
     * first fragment of any other class and stops there. Matching is on exact class name, so
     * subclasses are not removed. If every fragment matches, all are removed and none is shown.
     */
    fun removeSubMusicDBFragment() {
        val fragments = mNavHostFragment.childFragmentManager.fragments
        val transaction = mNavHostFragment.childFragmentManager.beginTransaction()
        for (i in fragments.size-1 downTo 0) {
            when (fragments[i].javaClass.name) {
                SubFragment::class.java.name,
                MusicDBFragment::class.java.name -> transaction.remove(fragments[i])
                else ->  {
                    transaction.show(fragments[i])
                    break
                }
            }
        }

        transaction.commitAllowingStateLoss()
    }

    /**
     * Pops the selector screens. Walking from the top down, BaseFragments in selector mode are
     * removed; the first fragment that is not one is shown and ends the walk.
     */
    fun removeSelector() {
        val fragments = mNavHostFragment.childFragmentManager.fragments
        val transaction = mNavHostFragment.childFragmentManager.beginTransaction()
        for (i in fragments.size-1 downTo 0) {
            when (fragments[i]) {
                is BaseFragment -> {
                    if ((fragments[i] as BaseFragment).isSelectorMode) {
                        transaction.remove(fragments[i])
                        continue
                    }
                }
            }

            //this only runs when loop was not 'continued'
            transaction.show(fragments[i])
            break
        }

        transaction.commitAllowingStateLoss()
    }

    /**
     * Same top-down walk as removeSubMusicDBFragment, but for one given class name.
     * executePendingTransactions applies the change immediately, so a caller can read the new top
     * fragment right after the call.
     */
    private fun removeFragmentStackByClassName(className: String) {
        val fragments = mNavHostFragment.childFragmentManager.fragments
        val transaction = mNavHostFragment.childFragmentManager.beginTransaction()
        for (i in fragments.size-1 downTo 0) {
            if (fragments[i].javaClass.name == className) {
                transaction.remove(fragments[i])
            }
            else {
                transaction.show(fragments[i])
                break
            }
        }

        transaction.commitAllowingStateLoss()

        mNavHostFragment.childFragmentManager.executePendingTransactions()
    }

    /**
     * The top of the stack is the last entry of the child fragment list. Returns null before the
     * nav host is added or when it holds no fragments.
     */
    internal val showingFragment: Fragment?
        get() {
            if (mNavHostFragment.isAdded) {
                val fragments = mNavHostFragment.childFragmentManager.fragments
                if (fragments.isNotEmpty())
                    return fragments.last()
            }

            return null
        }

    /**
     * The bottom of the stack. setHttpRequestMain uses it to decide which root screen to keep
     * after connecting.
     */
    private fun getFirstFragment(): Fragment? {
        if (mNavHostFragment.isAdded) {
            val fragments = mNavHostFragment.childFragmentManager.fragments
            if (fragments.isNotEmpty())
                return fragments.first()
        }

        return null
    }

    /**
     * Unlike showingFragment, this does not check isAdded. It counts every fragment the child
     * manager holds, hidden ones included.
     */
    val fragmentSize: Int
        get() {
            return mNavHostFragment.childFragmentManager.fragments.size
        }

    /**
     * Replaces everything in the nav host container with one fragment, which becomes the new root.
     * The top-level menu picks go through here.
     */
    fun replaceFragment(fragment: Fragment) {
        mNavHostFragment.childFragmentManager
            .beginTransaction()
            .replace(R.id.navHost, fragment)
            .commitAllowingStateLoss()
    }

    /**
     * The MusicDB listing is the fallback root whenever a saved or current screen cannot be shown.
     */
    fun resetToMusicDBFragment() {
        replaceFragment(MusicDBFragment.newInstance(this, Bundle()))
    }

    /**
     * Removes everything below the top fragment and shows the top. The list must not be empty,
     * because the last index is read without a check.
     */
    fun removeAllExceptLastFragment() {
        val fragments = mNavHostFragment.childFragmentManager.fragments
        val transaction = mNavHostFragment.childFragmentManager.beginTransaction()
        for (i in 0 until fragments.size-1) {
            transaction.remove(fragments[i])
        }

        transaction.show(fragments[fragments.size-1])
        transaction.commitAllowingStateLoss()
    }

    /**
     * Pushes a fragment. Existing fragments are hidden rather than removed, so removeLastFragment
     * can later show the one below. setCustomAnimations is called after the hides, and it affects
     * only operations added after it, so only the add slides.
     */
    fun addAndShowFragment(fragment: Fragment) {
        WLog.e("fragment.javaClass.name : ${fragment.javaClass.name}")

        val fragmentTransaction = mNavHostFragment.childFragmentManager.beginTransaction()
        val fragments = mNavHostFragment.childFragmentManager.fragments
        val size = fragments.size
        for (i in 0 until size) {
            fragmentTransaction.hide(fragments[i])
        }

        fragmentTransaction.setCustomAnimations(
            R.anim.anim_slide_in_right,
            R.anim.anim_slide_out_left,
            R.anim.anim_slide_in_left,
            R.anim.anim_slide_out_right
        )
            .add(R.id.navHost, fragment)
            .commitAllowingStateLoss()
    }

    /**
     * Closes the right drawer if it is visible. Otherwise, a BaseFragment fills the context menu
     * through prepareTopContextMenuForShowing, and then the drawer opens.
     */
    fun toggleTopContextMenu(fragment: Fragment) {
        if (findViewById<DrawerLayout>(R.id.drawerLayout).isDrawerVisible(findViewById<NavigationView>(R.id.navigationViewRight))) {
            findViewById<DrawerLayout>(R.id.drawerLayout).closeDrawer(findViewById<NavigationView>(R.id.navigationViewRight))
        }
        else {
            if (fragment is BaseFragment) {
                fragment.prepareTopContextMenuForShowing()
            }

            findViewById<DrawerLayout>(R.id.drawerLayout).openDrawer(findViewById<NavigationView>(R.id.navigationViewRight))
        }
    }

    /**
     * Same toggle for callers that fill the right drawer themselves; prepareMenuFn runs only when
     * the drawer is opening.
     */
    fun toggleTopContextMenu(prepareMenuFn: () -> Unit) {
        if (findViewById<DrawerLayout>(R.id.drawerLayout).isDrawerVisible(findViewById<NavigationView>(R.id.navigationViewRight))) {
            findViewById<DrawerLayout>(R.id.drawerLayout).closeDrawer(findViewById<NavigationView>(R.id.navigationViewRight))
        }
        else {
            prepareMenuFn()

            findViewById<DrawerLayout>(R.id.drawerLayout).openDrawer(findViewById<NavigationView>(R.id.navigationViewRight))
        }
    }

    var currentCoverArt: String = ""

    /**
     * Receives background events from BgEventReceiver, which startCocktailService connects on a
     * worker thread.
     */
    val bgEventHandler: BgEventReceiver.EventHandler = BgEventHandlerImpl(this)

    /**
     * Maps an event name to its listeners. Listeners are compared by equality, so the same
     * function object must be passed to unregisterBgEventListener that was registered.
     */
    internal val bgEventListenerMap: HashMap<String, ArrayList<((JSONObject) -> Unit)>> = hashMapOf()

    /**
     * The first listener for an event creates its list; a listener already in the list is not
     * added twice.
     */
    fun registerBgEventListener(eventName: String, listener: ((JSONObject) -> Unit)) {
        if (bgEventListenerMap.contains(eventName)) {
            val list = bgEventListenerMap.get(eventName)!!
            if (!list.contains(listener)) {
                list.add(listener)
            }
        }
        else {
            bgEventListenerMap.put(eventName, arrayListOf(listener))
        }
    }

    /**
     * Unknown event names, and listeners not in the list, are ignored. A list that becomes empty
     * stays in the map.
     */
    fun unregisterBgEventListener(eventName: String, listener: ((JSONObject) -> Unit)) {
        if (bgEventListenerMap.contains(eventName)) {
            val list = bgEventListenerMap.get(eventName)!!
            list.remove(listener)
        }
    }

    /**
     * Connects BgEventReceiver to the saved ip and port with an Observe command, on a new thread.
     * Both preferences must be set: a missing value throws from !!, and a non-numeric port throws
     * from parseInt, inside that thread.
     */
    private fun startCocktailService() {
        val jsonSetObserve = JSONObject()
        jsonSetObserve.put("Cmd0", "Observe")

        Thread(Runnable {
            BgEventReceiver.connect(
                Util.loadSharedPreferences(applicationContext, "ip")!!,
                Integer.parseInt(Util.loadSharedPreferences(applicationContext, "port")!!),
                jsonSetObserve,
                bgEventHandler
            )
        }).start()
    }

    /**
     * Added to the service in onServiceConnected and removed in onServiceDisconnected.
     */
    val discoveryEventListener: DiscoveryService.DiscoveryEventListener = DiscoveryEventListenerImpl(this)

    internal val discoveryServiceConn = DiscoveryServiceConnection()

    /**
     * The connection object passed to bindService. Besides holding the service, it forwards
     * connect and disconnect to the callbacks registered through addCallback by other holders of
     * this object.
     */
    inner class DiscoveryServiceConnection : ServiceConnection {
        // Set only by onServiceConnected and cleared by onServiceDisconnected, so callers reach it
        // with ?..
        var discoveryService: DiscoveryService? = null
            private set

        private val nestedCallback = ArrayList<ServiceConnection>()

        fun addCallback(callback: ServiceConnection) {
            nestedCallback.add(callback)
        }

        fun removeCallback(callback: ServiceConnection) {
            nestedCallback.remove(callback)
        }

        // Nested callbacks are told before this activity's event listener is added to the service.
        // A null binder leaves everything unchanged.
        override fun onServiceConnected(name: ComponentName?, service: IBinder?) {
            if (service != null) {
                discoveryService = (service as DiscoveryService.MyBinder).getService()
                for (callback in nestedCallback) {
                    callback.onServiceConnected(name, service)
                }

                discoveryService?.addEventListener(discoveryEventListener)
            }
        }

        // The listener is removed before the reference is dropped, and then the nested callbacks
        // are told.
        override fun onServiceDisconnected(name: ComponentName?) {
            discoveryService?.removeEventListener(discoveryEventListener)
            discoveryService = null

            for (callback in nestedCallback) {
                callback.onServiceDisconnected(name)
            }
        }
    }

    /**
     * BIND_AUTO_CREATE creates the service if needed. BIND_ADJUST_WITH_ACTIVITY raises the service
     * process's importance based on whether this activity is visible. stopDiscoveryService in
     * onPause balances the bind.
     */
    private fun startDiscoveryService() {
        val intent = Intent(applicationContext, DiscoveryService::class.java)
        bindService(intent, discoveryServiceConn, Context.BIND_AUTO_CREATE or Context.BIND_ADJUST_WITH_ACTIVITY)
    }

    private fun stopDiscoveryService() {
        unbindService(discoveryServiceConn)
    }

    /**
     * Observer base for PlayStateManager. Each observer carries its own last known state alongside
     * the change callback.
     */
    abstract class PlayStateObserver {
        abstract var currentPlayState: String
        abstract fun onStateChange(newState: String)
    }

    /**
     * Holds the last play state string, "Stop" at first, and notifies observers on the UI thread
     * when it changes.
     */
    inner class PlayStateManager {
        /**
         * Public and settable. Assigning it directly changes the state without notifying
         * observers, unlike setPlayState.
         */
        var currentState: String = "Stop"

        private val observers = ArrayList<PlayStateObserver>()

        val playState: String get() {
            return currentState
        }

        /**
         * Repeated states are dropped, so observers hear each change once. The observer list is
         * copied under its lock and PlayStateNotifier gets the copy, so observers added or removed
         * meanwhile do not affect the pass in progress.
         */
        fun setPlayState(newState: String) {
            if (currentState == newState) {
                return
            }

            currentState = newState

            val copy = ArrayList<PlayStateObserver>()
            synchronized(observers) {
                copy.addAll(observers)
            }

            runOnUiThread(PlayStateNotifier(this, copy))
        }

        /**
         * Guarded by the same lock that setPlayState holds while copying the list.
         */
        fun addObserver(observer: PlayStateObserver) {
            synchronized(observers) {
                observers.add(observer)
            }
        }

        fun removeObserver(observer: PlayStateObserver) {
            synchronized(observers) {
                observers.remove(observer)
            }
        }
    }

    val playStateManager: PlayStateManager = PlayStateManager()

    /**
     * Connects to the saved device by posting Etc/AppInfo to its url. On success it reads the
     * feature flags, resets the now-playing bar and chooses a root screen. After a success, or a
     * reply reporting failure, startCocktailService runs. A transport error instead sets urlcheck
     * to "false" and reopens the device list.
     */
    internal fun setHttpRequestMain() {
        val jsonObj = JSONObject()
        jsonObj.put("Cmd0", "Etc")
        jsonObj.put("Cmd1", "AppInfo")

        WLog.e("setHttpRequestMain url : ${Util.loadSharedPreferences(applicationContext, "url")!!}")
        WLog.e("setHttpRequestMain : $jsonObj")

        HttpRequestPostJson(Util.loadSharedPreferences(applicationContext, "url")!!, 0, jsonObj, object: HttpRequestPostJson.HHttpRequestPostJsonListener {
            override fun httpRequestComplete(parsingJsonObj: JSONObject) {
                // success arrives as a string and is compared with "true".
                if (parsingJsonObj.optString("success") == "true") {
                    if (deviceListDialog != null && deviceListDialog!!.isShowing()) {
                        deviceListDialog?.dismiss()
                    }

                    // Missing flags count as disabled. The main menu and the root-screen checks
                    // below read them through Global.isFeatureEnabled.
                    Global.setFeatureEnabled("FmRadio", parsingJsonObj.optBoolean("FmRadio", false))
                    Global.setFeatureEnabled("Input", parsingJsonObj.optBoolean("Input", false))
                    Global.setFeatureEnabled("GroupPlay", parsingJsonObj.optBoolean("GroupPlay", false))

                    // Nothing is known to be playing right after connecting, so the panel is
                    // collapsed and locked and the bottom bar is cleared.
                    isPlayingOrPaused = false
                    findViewById<SlidingUpPanelLayout>(R.id.slidingLayout).panelState = SlidingUpPanelLayout.PanelState.COLLAPSED
                    findViewById<SlidingUpPanelLayout>(R.id.slidingLayout).isEnabled = false
                    findViewById<TextView>(R.id.bottomMusicBarTitle).text = ""
                    findViewById<TextView>(R.id.bottomMusicBarSubTitle).text = ""

                    // An existing root fragment is kept and reloaded, except that an
                    // FmDabRadioFragment or InputFragment whose feature is now off is replaced by
                    // MusicDB. Those two are matched before BaseFragment, so while their feature
                    // is on they are left as they are, without a reload.
                    val fragment = getFirstFragment()
                    if (fragment != null) {
                        when (fragment) {
                            is FmDabRadioFragment -> {
                                if (!Global.isFeatureEnabled("FmRadio")) {
                                    resetToMusicDBFragment()
                                }
                            }
                            is InputFragment -> {
                                if (!Global.isFeatureEnabled("Input")) {
                                    resetToMusicDBFragment()
                                }
                            }
                            is BaseFragment -> fragment.reload()
                            else -> resetToMusicDBFragment()
                        }
                    }
                    else {
                        // restore the listing that was shown last, MusicDB if unknown
                        val listing = try {
                            // controlview holds a MainMenuListing name saved by the menu handlers.
                            // valueOf throws on an unknown name, and that case, like a missing
                            // value, falls back to MusicDB.
                            val controlView = Util.loadSharedPreferences(applicationContext, "controlview")
                            if (controlView != null) {
                                try {
                                    MusicXDefs.MainMenuListing.valueOf(controlView)
                                }
                                catch (e: Exception) {
                                    MusicXDefs.MainMenuListing.MusicDB
                                }
                            }
                            else {
                                MusicXDefs.MainMenuListing.MusicDB
                            }
                        }
                        catch (e: Exception) {
                            MusicXDefs.MainMenuListing.MusicDB
                        }

                        when (listing) {
                            MusicXDefs.MainMenuListing.Playlist -> {
                                replaceFragment(PlayListFragment.newInstance(this@MainActivity, Bundle()))
                            }
                            MusicXDefs.MainMenuListing.Browser -> {
                                replaceFragment(BrowserFragment.newInstance(this@MainActivity, Bundle()))
                            }
                            MusicXDefs.MainMenuListing.InternetService -> {
                                // failed starts as true, so an exception while loading keeps it
                                // true and MusicDB is shown. The saved type must be in 1..8 and
                                // the name must not be blank.
                                var type = -1
                                var name: String? = "unknown"
                                var failed = true
                                try {
                                    type = Util.loadSharedPreferencesInt(applicationContext, "last_iservice_type")
                                    name = Util.loadSharedPreferences(applicationContext, "last_iservice_name")
                                    failed = (type !in 1..8) || name.isNullOrBlank()

                                    if (!failed) {
                                        // Same split as navigationIServiceViewSelected: the
                                        // iIServiceType_Qobuz type gets its own pushed fragment,
                                        // and every other type goes through
                                        // IServiceFragment.doAuth.
                                        if (type == IServiceFragment.iIServiceType_Qobuz) {
                                            addAndShowFragment(IServiceQobuzFragment.newInstance(this@MainActivity))
                                        }
                                        else {
                                            IServiceFragment.doAuth(this@MainActivity, type, name!!)
                                        }
                                    }
                                }
                                catch (e: Exception) {
                                    WLog.e("wrong iservice type $type, name $name")
                                }

                                if (failed) {
                                    resetToMusicDBFragment()
                                }
                            }
                            MusicXDefs.MainMenuListing.AudioCd -> {
                                // Any known CD state is accepted here, empty or not. The menu
                                // handler opens the CD screen only when devAudioCd is true.
                                if (Global.devAudioCd != null) {
                                    replaceFragment(AudioCdFragment.newInstance(this@MainActivity, Bundle()))
                                }
                                else {
                                    resetToMusicDBFragment()
                                }
                            }
                            // Input is restored without checking its feature flag, unlike FmRadio
                            // and DAB.
                            MusicXDefs.MainMenuListing.Input -> {
                                replaceFragment(InputFragment.newInstance(this@MainActivity))
                            }
                            MusicXDefs.MainMenuListing.FmRadio -> {
                                if (Global.isFeatureEnabled("FmRadio")) {
                                    replaceFragment(FmDabRadioFragment.newInstance(this@MainActivity, false))
                                }
                                else {
                                    resetToMusicDBFragment()
                                }
                            }
                            MusicXDefs.MainMenuListing.DAB -> {
                                if (Global.isFeatureEnabled("FmRadio")) {
                                    replaceFragment(FmDabRadioFragment.newInstance(this@MainActivity, true))
                                }
                                else {
                                    resetToMusicDBFragment()
                                }
                            }
                            else -> resetToMusicDBFragment()
                        }
                    }
                }
                else {
                    // A reported failure shows the device's msg, and startCocktailService still
                    // runs below.
                    Util.toast(applicationContext, parsingJsonObj.optString("msg"), Toast.LENGTH_LONG)
                }

                startCocktailService()
            }

            // Runs HttpRequestErrorDisconnect on a new thread and sets urlcheck to "false", so
            // showMenu hides the connected-only items. Then the device list reopens with
            // autoConnect on.
            override fun httpRequestError() {
                Thread(HttpRequestErrorDisconnect).start()
                Util.saveSharedPreferences_string(applicationContext, "urlcheck", "false")
                autoConnect = true
                openDeviceListDialog()
            }
        })
    }

    /**
     * Sends one transport command under Play/Play; btnClick passes Play, Pause, Stop, Next or
     * Prev. Only failures are reported, as a toast with the device's msg or with the request error
     * text.
     */
    private fun setHttpRequestPlayState(state: String) {
        val jsonObj = JSONObject()
        jsonObj.put("Cmd0", "Play")
        jsonObj.put("Cmd1", "Play")
        jsonObj.put("Play", state)

        HttpRequestPostJson(Util.loadSharedPreferences(applicationContext, "url")!!, 0, jsonObj, object: HttpRequestPostJson.HHttpRequestPostJsonListener {
            override fun httpRequestComplete(parsingJsonObj: JSONObject) {
                if (parsingJsonObj.optString("success") != "true") {
                    Util.toast(applicationContext, parsingJsonObj.optString("msg"), Toast.LENGTH_LONG)
                }
            }

            override fun httpRequestError() {
                Util.toast(applicationContext, this@MainActivity.resources.getString(R.string.Request_Error_Msg),
                    Toast.LENGTH_LONG)
            }
        })
    }

    /**
     * Same shape as setHttpRequestPlayState, with Cmd1 Record. Here success is read with
     * optBoolean, so a missing key counts as failure.
     */
    private fun setHttpRequestRecord() {
        val jsonObj = JSONObject()
        jsonObj.put("Cmd0", "Play")
        jsonObj.put("Cmd1", "Record")

        HttpRequestPostJson(Util.loadSharedPreferences(applicationContext, "url")!!, 0, jsonObj, object: HttpRequestPostJson.HHttpRequestPostJsonListener {
            override fun httpRequestComplete(parsingJsonObj: JSONObject) {
                if (!parsingJsonObj.optBoolean("success")) {
                    Util.toast(applicationContext, parsingJsonObj.optString("msg"), Toast.LENGTH_LONG)
                }
            }

            override fun httpRequestError() {
                Util.toast(applicationContext, this@MainActivity.resources.getString(R.string.Request_Error_Msg),
                    Toast.LENGTH_LONG)
            }
        })
    }

    /**
     * Main menu handler. Each listing pick saves its MainMenuListing name under controlview, which
     * setHttpRequestMain reads to restore the same screen after reconnecting. GroupPlay, PlayQueue
     * and the dialog items do not save it. While a request runs, picks are swallowed and the
     * drawer stays open.
     */
    private val navigationViewSelected = NavigationView.OnNavigationItemSelectedListener {
        if (HttpRequestPostJson.isAnyInProgress()) {
            return@OnNavigationItemSelectedListener true
        }

        when (it.itemId) {
            R.id.MusicDB -> {
                Util.saveSharedPreferences_string(applicationContext, "controlview", MusicXDefs.MainMenuListing.MusicDB.name)
                resetToMusicDBFragment()
            }
            R.id.AudioCD -> {
                // The pick does nothing unless devAudioCd is true, though the drawer still closes
                // below.
                if (Global.devAudioCd == true) {
                    Util.saveSharedPreferences_string(applicationContext, "controlview", MusicXDefs.MainMenuListing.AudioCd.name)
                    replaceFragment(AudioCdFragment.newInstance(this, Bundle()))
                }
            }
            R.id.Browser -> {
                Util.saveSharedPreferences_string(applicationContext, "controlview", MusicXDefs.MainMenuListing.Browser.name)
                replaceFragment(BrowserFragment.newInstance(this, Bundle()))
            }
            // iService and setup return before the close below, because showMenu reloads the left
            // drawer with the sub-menu and opens it.
            R.id.iService -> {
                showMenu(NavigationMenuKind.iService)
                return@OnNavigationItemSelectedListener true
            }
            R.id.Input -> {
                Util.saveSharedPreferences_string(applicationContext, "controlview", MusicXDefs.MainMenuListing.Input.name)
                replaceFragment(InputFragment.newInstance(this))
            }
            R.id.FmRadio -> {
                Util.saveSharedPreferences_string(applicationContext, "controlview", MusicXDefs.MainMenuListing.FmRadio.name)
                replaceFragment(FmDabRadioFragment.newInstance(this, false))
            }
            R.id.DAB -> {
                Util.saveSharedPreferences_string(applicationContext, "controlview", MusicXDefs.MainMenuListing.DAB.name)
                replaceFragment(FmDabRadioFragment.newInstance(this, true))
            }
            R.id.GroupPlay -> {
                replaceFragment(GroupPlayFragment.newInstance(this, Bundle()))
            }
            R.id.PlayQueue -> {
                showPlayQueue()
            }
            R.id.setup -> {
                showMenu(NavigationMenuKind.setup)
                return@OnNavigationItemSelectedListener true
            }
            R.id.PlayList -> {
                Util.saveSharedPreferences_string(applicationContext, "controlview", MusicXDefs.MainMenuListing.Playlist.name)
                replaceFragment(PlayListFragment.newInstance(this, Bundle()))
            }
            // A manual pick opens the list with autoConnect off.
            R.id.SelectDevice -> {
                autoConnect = false
                openDeviceListDialog()
            }
            R.id.WolPowerOn -> {
                openWolDialog()
            }
            R.id.PowerOff -> {
                openPoweroffDialog()
            }
            R.id.backgroundTasks -> {
                BackgroundTasksDialog(this).show()
            }
            R.id.AboutMusicXNeo -> {
                addAndShowFragment(AboutFragment())
            }
            else -> {
                Util.toast(applicationContext, "Coming soon...", Toast.LENGTH_LONG)
                return@OnNavigationItemSelectedListener true
            }
        }

        findViewById<DrawerLayout>(R.id.drawerLayout).closeDrawer(findViewById<NavigationView>(R.id.navigationView))

        true
    }

    /**
     * Setup sub-menu. Each listed item pushes a SetupFragment built from its menu id and closes
     * the drawer. Other ids return false, so the item is not shown as selected.
     */
    private val navigationSetupViewSelected = NavigationView.OnNavigationItemSelectedListener {
        when (it.itemId) {
            R.id.setup_musicdb,
            R.id.setup_cdripping,
            R.id.setup_audio,
            R.id.setup_network,
            R.id.setup_networkservice,
            R.id.setup_internetservice,
            R.id.setup_system,
            R.id.setup_time,
            R.id.setup_firmware,
            R.id.setup_bluetooth,
            R.id.setup_license -> {
                addAndShowFragment(SetupFragment.newInstance(it.itemId))

                hideMenu()
                true
            }
            else -> false
        }
    }

    /**
     * i-Service sub-menu. The item id minus ISERVICE_SETUP_TYPE_START is the service type, so an
     * id of START + 3 gives type 3, and the title is its name. Both are saved with InternetService
     * as controlview, so setHttpRequestMain can reopen this service after reconnecting.
     */
    private val navigationIServiceViewSelected = NavigationView.OnNavigationItemSelectedListener {
        // i-Service menu items are added with id Global.ISERVICE_SETUP_TYPE_START + type
        val type = it.itemId - Global.ISERVICE_SETUP_TYPE_START
        val name = it.title.toString()

        Util.saveSharedPreferences_string(applicationContext, "controlview", MusicXDefs.MainMenuListing.InternetService.name)
        Util.saveSharedPreferences_int(applicationContext, "last_iservice_type", type)
        Util.saveSharedPreferences_string(applicationContext, "last_iservice_name", name)

        if (type == IServiceFragment.iIServiceType_Qobuz) {
            //type 1 is Qobuz, which has its own fragment
            addAndShowFragment(IServiceQobuzFragment.newInstance(this))
        }
        else {
            IServiceFragment.doAuth(this, type, name)
        }

        hideMenu()
        true
    }

    /**
     * Right drawer handler. A BaseFragment on top handles the item itself, and the drawer closes
     * only when it reports the item as handled. Picks are swallowed while a request is in
     * progress.
     */
    private val navigationViewSelectedRight = NavigationView.OnNavigationItemSelectedListener {
        if (HttpRequestPostJson.isAnyInProgress()) {
            return@OnNavigationItemSelectedListener true
        }

        val fragment = showingFragment
        if (fragment != null) {
            val iMenuId = it.itemId
            val packageFragment = fragment.javaClass.name
                    when (fragment) {
                is BaseFragment -> {
                    val isHandled = fragment.handleTopContextMenu(it)
                    if (isHandled) {
                        findViewById<DrawerLayout>(R.id.drawerLayout).closeDrawer(findViewById<NavigationView>(R.id.navigationViewRight))
                    }
                }
                else -> {
                    WLog.e("navigationViewSelectedRight packageFragment : $packageFragment")
                    when (iMenuId) {
                        R.id.coverList, R.id.coverSmall, R.id.coverLarge -> {
                            throw NotImplementedError("An operation is not implemented: ${"these should be handled by $packageFragment"}")
                        }
                        // On a non-BaseFragment screen, playListCancel pops every fragment above
                        // the root through cleanFragment and closes the drawer.
                        R.id.playListCancel -> {
                            cleanFragment()
                            findViewById<DrawerLayout>(R.id.drawerLayout).closeDrawer(findViewById<NavigationView>(R.id.navigationViewRight))
                            return@OnNavigationItemSelectedListener true
                        }
                        R.id.clearPlay, R.id.playLast, R.id.playNext, R.id.playNow -> {
                            throw NotImplementedError("An operation is not implemented: ${"these should be handled by $packageFragment"}")
                        }
                        else -> {
                            Util.toast(applicationContext, "Coming soon...", Toast.LENGTH_LONG)
                            findViewById<DrawerLayout>(R.id.drawerLayout).closeDrawer(findViewById<NavigationView>(R.id.navigationViewRight))
                            return@OnNavigationItemSelectedListener true
                        }
                    }
                }
            }

            return@OnNavigationItemSelectedListener true
        }

        true
    }

    /**
     * One listener serves every bar and panel button; the button is identified by comparing the
     * clicked view with each id's view.
     */
    internal val btnClick : View.OnClickListener = object: View.OnClickListener{
        override fun onClick(v: View?) {
            // Both drawer buttons toggle the main menu; the now-play button also collapses the
            // panel first.
            if (v == findViewById<LinearLayout>(R.id.drawerBtn)) {
                toggleMenu(NavigationMenuKind.main)
            }
            else if (v == findViewById<ImageButton>(R.id.drawerBtnNowPlay)) {
                findViewById<SlidingUpPanelLayout>(R.id.slidingLayout).panelState = SlidingUpPanelLayout.PanelState.COLLAPSED
                toggleMenu(NavigationMenuKind.main)
            }
            else if (v == findViewById<ImageButton>(R.id.slidingPlaylistBtn)) {
                // The queue is opened from the panel, so it is told to go back to now-playing.
                findViewById<PlayQueueView>(R.id.includePlayList).setBackTo(PlayQueueView.BackTo.NowPlay)
                toggleSlidingPlaylist()
            }
            else if (v == findViewById<ImageButton>(R.id.slidingBottomPlayBtn) ||
                     v == findViewById<ImageButton>(R.id.bottomPlayBtn)) {
                // Both play buttons read the sliding button's selected state: selected sends
                // "Pause" and unselected sends "Play". The bar button and the panel button
                // therefore send the same request.
                val currentState = findViewById<ImageButton>(R.id.slidingBottomPlayBtn).isSelected
                val requestState = if (currentState) "Pause" else "Play"
                setHttpRequestPlayState(requestState)
            }
            else if (v == findViewById<ImageButton>(R.id.slidingBottomStopBtn)) {
                setHttpRequestPlayState("Stop")
            }
            else if (v == findViewById<ImageButton>(R.id.slidingBottomNextBtn) ||
                     v == findViewById<ImageButton>(R.id.bottomMusicBarNext)) {
                setHttpRequestPlayState("Next")
            }
            else if (v == findViewById<ImageButton>(R.id.slidingBottomPreviousBtn) ||
                     v == findViewById<ImageButton>(R.id.bottomMusicBarPrev)) {
                setHttpRequestPlayState("Prev")
            }
            else if (v == findViewById<ImageButton>(R.id.slidingBottomRecBtn)) {
                setHttpRequestRecord()
            }
        }
    }

    /**
     * Remembers the name so showMenu can restore it after rebuilding the main menu. The header is
     * updated now only if the main menu is the one loaded.
     */
    internal fun setMenuConnectionTitle(caName: String) {
        _menuConnectionTitle = caName
        if (mNavigationMenuLoaded == NavigationMenuKind.main) {
            val tv = findViewById<NavigationView>(R.id.navigationView).findViewById<TextView>(R.id.connectionTitle)
            tv?.text = _menuConnectionTitle
        }
    }
    /**
     * Empty until a device is chosen; while it is blank, showMenu shows the Connection label
     * instead.
     */
    private var _menuConnectionTitle: String = ""

    /**
     * Which content the left drawer holds; none means no menu has been loaded yet.
     */
    enum class NavigationMenuKind {
        none,
        main,
        iService,
        setup
    }

    /**
     * Set only by showMenu after it loads a menu. setMenuConnectionTitle checks it before touching
     * the header.
     */
    private var mNavigationMenuLoaded: NavigationMenuKind = NavigationMenuKind.none

    /**
     * Rebuilds the left drawer's menu for the given kind and installs that kind's item listener.
     * It then records the kind, closes the right drawer and opens the left one. none returns at
     * once and changes nothing.
     */
    private fun showMenu(navigationMenuKind: NavigationMenuKind) {
        when (navigationMenuKind) {
            NavigationMenuKind.main -> {
                findViewById<NavigationView>(R.id.navigationView).menu.clear()
                findViewById<NavigationView>(R.id.navigationView).inflateMenu(R.menu.menu)
                findViewById<NavigationView>(R.id.navigationView).setNavigationItemSelectedListener(navigationViewSelected)

                // When connected, the feature flags and the device state decide which items show.
                // When not connected (urlcheck not "true"), the listed items are hidden, and items
                // outside that list stay as the menu resource defines them.
                if (Util.loadSharedPreferences(applicationContext, "urlcheck") == "true") {
                    // A null devAudioCd hides the CD item; true or false sets its title to the
                    // available or the empty label.
                    if (Global.devAudioCd != null) {
                        if (Global.devAudioCd == true) {
                            findViewById<NavigationView>(R.id.navigationView).menu.findItem(R.id.AudioCD)
                                .title = getString(R.string.Audio_Cd_Available)
                        }
                        else {
                            findViewById<NavigationView>(R.id.navigationView).menu.findItem(R.id.AudioCD)
                                .title = getString(R.string.Audio_Cd_Empty)
                        }
                    }
                    else {
                        findViewById<NavigationView>(R.id.navigationView).menu.findItem(R.id.AudioCD)
                            .isVisible = false
                    }

                    // With FmRadio off, both FM and DAB are hidden. With it on, a devSigma of true
                    // hides only DAB.
                    if (!Global.isFeatureEnabled("FmRadio")) {
                        findViewById<NavigationView>(R.id.navigationView).menu.findItem(R.id.FmRadio).isVisible = false
                        findViewById<NavigationView>(R.id.navigationView).menu.findItem(R.id.DAB).isVisible = false
                    }
                    else if (Global.devSigma == true) {
                        findViewById<NavigationView>(R.id.navigationView).menu.findItem(R.id.DAB).isVisible = false
                    }

                    if (!Global.isFeatureEnabled("Input")) {
                        findViewById<NavigationView>(R.id.navigationView).menu.findItem(R.id.Input).isVisible = false
                    }

                    if (!Global.isFeatureEnabled("GroupPlay")) {
                        findViewById<NavigationView>(R.id.navigationView).menu.findItem(R.id.GroupPlay).isVisible = false
                    }

                    // Background tasks show only while TaskManager holds tasks, and that item is
                    // accented at the end of this branch.
                    findViewById<NavigationView>(R.id.navigationView).menu.findItem(R.id.backgroundTasks).isVisible = TaskManager.getTaskCount() > 0

                    // PlayQueue needs both a playing or paused state and Global.playQueueEnabled.
                    findViewById<NavigationView>(R.id.navigationView).menu.findItem(R.id.PlayQueue).isVisible = isPlayingOrPaused && Global.playQueueEnabled

                    val connectionTitle = findViewById<NavigationView>(R.id.navigationView).findViewById<TextView>(R.id.connectionTitle)
                    if (connectionTitle != null) {
                        if (_menuConnectionTitle.isNotBlank()) {
                            connectionTitle.text = _menuConnectionTitle
                        } else {
                            connectionTitle.text = getString(R.string.Connection)
                        }
                    }
                }
                else {
                    findViewById<NavigationView>(R.id.navigationView).menu.findItem(R.id.MusicDB).isVisible = false
                    findViewById<NavigationView>(R.id.navigationView).menu.findItem(R.id.AudioCD).isVisible = false
                    findViewById<NavigationView>(R.id.navigationView).menu.findItem(R.id.PlayList).isVisible = false
                    findViewById<NavigationView>(R.id.navigationView).menu.findItem(R.id.Browser).isVisible = false
                    findViewById<NavigationView>(R.id.navigationView).menu.findItem(R.id.iService).isVisible = false
                    findViewById<NavigationView>(R.id.navigationView).menu.findItem(R.id.Input).isVisible = false
                    findViewById<NavigationView>(R.id.navigationView).menu.findItem(R.id.FmRadio).isVisible = false
                    findViewById<NavigationView>(R.id.navigationView).menu.findItem(R.id.DAB).isVisible = false
                    findViewById<NavigationView>(R.id.navigationView).menu.findItem(R.id.backgroundTasks).isVisible = false
                    findViewById<NavigationView>(R.id.navigationView).menu.findItem(R.id.setup).isVisible = false
                    findViewById<NavigationView>(R.id.navigationView).menu.findItem(R.id.PlayQueue).isVisible = false
                    findViewById<NavigationView>(R.id.navigationView).menu.findItem(R.id.PowerOff).isVisible = false
                }

                // Power-on shows only when WOL devices are saved, and then only if one of them has
                // a MAC other than dev_macaddr or the app is not connected. With one saved device
                // that is the connected device, the item is hidden.
                val wolDevices = loadWolDevices()
                findViewById<NavigationView>(R.id.navigationView).menu.findItem(R.id.WolPowerOn).isVisible = if (wolDevices.isNotEmpty()) {
                    val macAddr = Util.loadSharedPreferences(this, "dev_macaddr")
                    wolDevices.any { it.first != macAddr } || (Util.loadSharedPreferences(this, "urlcheck") != "true")
                } else {
                    false
                }

                navigationViewItemDecoration.setAccentAtMenuId(intArrayOf(R.id.backgroundTasks), findViewById<NavigationView>(R.id.navigationView).menu)
            }
            NavigationMenuKind.iService -> {
                findViewById<NavigationView>(R.id.navigationView).menu.clear()

                //add internet iServices
                val iServiceIconMap = mapOf(
                    1 to R.drawable.is_1,
                    2 to R.drawable.is_2,
                    3 to R.drawable.is_3,
                    4 to R.drawable.is_4,
                    5 to R.drawable.is_5,
                    6 to R.drawable.is_6,
                    7 to R.drawable.is_7,
                    8 to R.drawable.is_8
                ).withDefault { R.drawable.music_note }

                // A null devIService leaves the sub-menu empty. Each entry becomes an item with id
                // ISERVICE_SETUP_TYPE_START plus its Type, and with its index as the order;
                // navigationIServiceViewSelected subtracts the same base. Type defaults to 0 when
                // absent.
                Global.devIService?.let {
                    for (i in 0 until it.length()) {
                        val obj = it.getJSONObject(i)
                        val type = obj.optInt("Type", 0)
                        var friendlyName = obj.optString("Name", "i-Service $i")
                        // The radio type always shows as "Internet Radio", whatever its Name.
                        if (type == IServiceFragment.iIServiceType_Radios) { //internet radio
                            friendlyName = "Internet Radio"
                        }
                        val menuItem = findViewById<NavigationView>(R.id.navigationView).menu.add(0, Global.ISERVICE_SETUP_TYPE_START + type, i, friendlyName)
                        // withDefault applies only through getValue, so types outside 1..8,
                        // including the default 0, get the music note icon.
                        val iconResId = iServiceIconMap.getValue(type)
                        menuItem.setIcon(applicationContext.getDrawable(iconResId))
                        menuItem.isVisible = true
                    }
                }

                findViewById<NavigationView>(R.id.navigationView).inflateMenu(R.menu.empty_menu)
                findViewById<NavigationView>(R.id.navigationView).setNavigationItemSelectedListener(navigationIServiceViewSelected)
                val connectionTitle = findViewById<NavigationView>(R.id.navigationView).findViewById<TextView>(R.id.connectionTitle)
                connectionTitle?.text = getString(R.string.Internet_Service)

                navigationViewItemDecoration.setAccentItemIndices(ArrayList())
            }
            NavigationMenuKind.setup -> {
                // Maps each setup menu id to the category name passed to IsSetupIdPresent.
                val settingsListingIdToSettingsCategory = hashMapOf(
                    R.id.setup_musicdb to "MUSICDB",
                    R.id.setup_cdripping to "CDRIPPING",
                    R.id.setup_audio to "AUDIO",
                    R.id.setup_network to "NETWORK",
                    R.id.setup_networkservice to "SERVICE",
                    R.id.setup_internetservice to "INTERNET",
                    R.id.setup_system to "SYSTEM",
                    R.id.setup_time to "TIME",
                    R.id.setup_firmware to "FIRMWARE",
                    R.id.setup_bluetooth to "BLUETOOTH",
                    R.id.setup_license to "LICENCE"
                ).withDefault { "" }

                findViewById<NavigationView>(R.id.navigationView).menu.clear()
                findViewById<NavigationView>(R.id.navigationView).inflateMenu(R.menu.menu_setup)
                for (i in 0 until findViewById<NavigationView>(R.id.navigationView).menu.size()) {
                    val item = findViewById<NavigationView>(R.id.navigationView).menu.getItem(i)
                    // Each setup item is shown only if IsSetupIdPresent accepts its category. Ids
                    // without a mapping get the default category through getValue.
                    val settingsCategory = settingsListingIdToSettingsCategory.getValue(item.itemId)
                    val isEnabled = IsSetupIdPresent(settingsCategory)
                    item.isVisible = isEnabled
                }

                findViewById<NavigationView>(R.id.navigationView).setNavigationItemSelectedListener(navigationSetupViewSelected)
                val connectionTitle = findViewById<NavigationView>(R.id.navigationView).findViewById<TextView>(R.id.connectionTitle)
                connectionTitle?.text = getString(R.string.Setup)

                navigationViewItemDecoration.setAccentItemIndices(ArrayList())
            }
            else -> {
                return
            }
        }

        mNavigationMenuLoaded = navigationMenuKind

        // Only one drawer is open at a time: the right one closes before the left one opens.
        findViewById<DrawerLayout>(R.id.drawerLayout).closeDrawer(findViewById<NavigationView>(R.id.navigationViewRight))

        findViewById<DrawerLayout>(R.id.drawerLayout).openDrawer(findViewById<NavigationView>(R.id.navigationView))
    }

    private fun hideMenu() {
        findViewById<DrawerLayout>(R.id.drawerLayout).closeDrawer(findViewById<NavigationView>(R.id.navigationView))
    }

    /**
     * Used by the drawer buttons: a visible left drawer closes; otherwise the given kind is loaded
     * and opened.
     */
    private fun toggleMenu(navigationMenuKind: NavigationMenuKind) {
        if (findViewById<DrawerLayout>(R.id.drawerLayout).isDrawerVisible(findViewById<NavigationView>(R.id.navigationView))) {
            hideMenu()
        }
        else {
            showMenu(navigationMenuKind)
        }
    }

    /**
     * Cross-fades between now-playing and the play queue inside the expanded panel; forceClose =
     * true always hides the queue. The playlist button is disabled for animationDuration (200 ms),
     * the same length as the fades, after which slidingPlaylistAnimator has updated its selected
     * state.
     */
    fun toggleSlidingPlaylist(forceClose: Boolean = false) {
        findViewById<ImageButton>(R.id.slidingPlaylistBtn).isEnabled = false
        val showSlidingLayout = !findViewById<ImageButton>(R.id.slidingPlaylistBtn).isSelected && !forceClose

        if (showSlidingLayout) {
            slidingPlaylistAnimator(true)
            // Panel touch is off while the queue shows, and back on when now-playing returns.
            slidingLayoutIsTouchEnabled(false)
        }
        else {
            slidingPlaylistAnimator(false)
            slidingLayoutIsTouchEnabled(true)
        }

        Handler().postDelayed(Runnable {
            findViewById<ImageButton>(R.id.slidingPlaylistBtn).isEnabled = true
        }, animationDuration.toLong())
    }

    /**
     * Sends Task and Progress events to TaskManager and ignores other Cmd0 values. A missing Cmd0
     * throws JSONException to the caller.
     */
    @Throws(JSONException::class)
    internal fun processTaskEvent(jsonObj: JSONObject) {
        when (jsonObj.getString("Cmd0")) {
            "Task" -> TaskManager.processTaskEvent(jsonObj)
            "Progress" -> TaskManager.processProgressEvent(jsonObj)

            else -> {}
        }

    }

    /**
     * Shows the bottom bar and collapses the panel. The collapse listener then resets the play
     * queue and the playlist button.
     */
    fun closeNowPlay() {
        findViewById<LinearLayout>(R.id.bottomMusicBarContainer).setVisibility(View.VISIBLE)
        findViewById<SlidingUpPanelLayout>(R.id.slidingLayout).panelState = SlidingUpPanelLayout.PanelState.COLLAPSED
    }

    /**
     * Fetches the device's task list. Only a JSONArray under Tasks is passed to TaskManager, so a
     * success without one changes nothing.
     */
    internal fun requestTaskList() {
        val obj = HttpRequestPostJson.buildJsonObjectCmd1(this, "Task", "List")
        HttpRequestPostJson.buildDefault(this, obj, object: HttpRequestPostJson.HHttpRequestPostJsonListener {
            override fun httpRequestError() {
                Util.toast(applicationContext, this@MainActivity.resources.getString(R.string.Request_Error_Msg),
                    Toast.LENGTH_LONG)
            }

            override fun httpRequestComplete(parsingJsonObj: JSONObject) {
                if (parsingJsonObj.optBoolean("success")) {
                    if (parsingJsonObj.opt("Tasks") is JSONArray) {
                        TaskManager.initWithTaskArray(parsingJsonObj.getJSONArray("Tasks"))
                    }
                }
                else {
                    Util.toast(this@MainActivity, parsingJsonObj.optString("msg", "unknown error"), Toast.LENGTH_LONG)
                }
            }
        })
    }

    /**
     * Handles a change in CD state. If the CD screen is on top and a CD is present, the screen
     * reloads and the menu closes. Otherwise a shown CD screen is cleared, and the main menu is
     * rebuilt and opened so the CD item shows the new state. Nothing happens without a top
     * fragment.
     */
    internal fun setupAudioCd() {
        val fragment = showingFragment
        if (fragment != null) {
            if (fragment is AudioCdFragment) {
                if (Global.devAudioCd == true) {
                    hideMenu()
                    fragment.reload()
                    return
                }
                else {
                    fragment.clearContent()
                }
            }

            showMenu(NavigationMenuKind.main)
        }
    }

    /**
     * Overrides the configuration before any resources load. Font scale is capped at 1.1, so a
     * system 1.3 becomes 1.1 and 0.9 stays 0.9. Orientation is left undefined.
     */
    override fun attachBaseContext(newBase: Context?) {
        super.attachBaseContext(newBase)

        val config = Configuration(newBase?.getResources()?.configuration)
        config.fontScale = min(1.1f,config.fontScale)
        config.orientation = Configuration.ORIENTATION_UNDEFINED
        applyOverrideConfiguration(config);
    }

    /**
     * Desc wins over msg. msg is shown only when it is not blank and is not "OK" in any letter
     * case. optString returns "" for missing keys, which counts as blank.
     */
    internal fun toastMsgDesc(parsingJsonObj: JSONObject) {
        val desc = parsingJsonObj.optString("Desc")
        val msg = parsingJsonObj.optString("msg")

        if (!desc.isNullOrBlank()) {
            Util.toast(this, desc, Toast.LENGTH_LONG)
        }
        else if (!msg.isNullOrBlank() && (msg.uppercase() != "OK")) {
            Util.toast(this, msg, Toast.LENGTH_LONG)
        }
    }

    /**
     * Reads the saved power-on list from the wol preference, stored as
     * {"Devices":[{"MacAddr","CaName","App"}]}. An entry is kept when its MacAddr is exactly 17
     * characters or its CaName is not blank. Any error, including an entry that is not an object,
     * returns an empty list rather than a partial one.
     */
    fun loadWolDevices(): ArrayList<Triple<String,String,Boolean>> {
        val list = ArrayList<Triple<String,String,Boolean>>()

        try {
            val wol = Util.loadSharedPreferences(this, "wol")
            if (wol != null) {
                val json = JSONObject(wol)
                val arr = json.optJSONArray("Devices")
                if (arr != null) {
                    for (i in 0 until arr.length()) {
                        val obj = arr.optJSONObject(i)

                        val macAddr = obj.optString("MacAddr")
                        val caName = obj.optString("CaName")
                        val app = obj.optBoolean("App",false)

                        if ((macAddr.length == 17) || caName.isNotBlank()) { //validation
                            list.add(Triple(macAddr,caName,app))
                        } else continue
                    }
                }
            }
        }
        catch (ex: Exception) {
            list.clear() //return empty list, don't return half-filled results
        }

        return list
    }

    /**
     * Writes the list in the same shape loadWolDevices reads, replacing the whole stored value.
     */
    fun saveWolDevices(wolDeviceList: ArrayList<Triple<String,String,Boolean>>) {
        val json = JSONObject()

        val jsonArr = JSONArray()
        for (device in wolDeviceList) {
            val jsonObj = JSONObject()
            jsonObj.put("MacAddr", device.first)
            jsonObj.put("CaName", device.second)
            jsonObj.put("App",device.third)

            jsonArr.put(jsonObj)
        }

        json.put("Devices", jsonArr)

        Util.saveSharedPreferences_string(this, "wol", json.toString())
    }

    /**
     * MAC matching ignores case. On a match, the stored MAC spelling is kept and only the name and
     * App change; otherwise the device is appended. Only the list in memory changes, so
     * saveWolDevices must be called to persist it.
     */
    fun wolDevicesAdd(wolDeviceList: ArrayList<Triple<String,String,Boolean>>, macAddr: String, caName: String, app: Boolean) {
        for (i in 0 until wolDeviceList.size) {
            if (wolDeviceList[i].first.uppercase() == macAddr.uppercase()) { //replace with new caName if MacAddr already in list
                wolDeviceList[i] = Triple(wolDeviceList[i].first, caName, app)
                return
            }
        }

        //if the MacAddr is not in the list yet, add it to the end
        wolDeviceList.add(Triple(macAddr, caName, app))
    }

    /**
     * Removes only the first entry whose MAC matches, ignoring case; with no match, the list is
     * unchanged.
     */
    fun wolDevicesRemove(wolDeviceList: ArrayList<Triple<String,String,Boolean>>, macAddr: String) {
        for (i in 0 until wolDeviceList.size) {
            if (wolDeviceList[i].first.uppercase() == macAddr.uppercase()) {
                wolDeviceList.removeAt(i)
                return
            }
        }
    }

    /**
     * Confirms power-off in a FormDialog, and PoweroffDialogAction handles the answer. The
     * Wake-on-LAN switch, initially Off, is offered unless devSigma is true.
     */
    private fun openPoweroffDialog() {
        val dlg = FormDialog(this, getString(R.string.Power_Off), getString(R.string.Power_Off))
        val fv = dlg.formView

        if (Global.devSigma != true) {
            fv.addSwitch(getString(R.string.Wake_On_Lan), "WakeOnLan", "Off")
            fv.alignLabels()
        }

        dlg.show(PoweroffDialogAction(this, dlg))
    }

    /**
     * After a device is woken, the callback reopens the device list with autoConnect on.
     */
    private fun openWolDialog() {
        val dlg = WOLDialog(this, {
            autoConnect = true
            openDeviceListDialog()
        })
        dlg.show()
    }

    /**
     * Acts only from the collapsed panel. It marks the queue to return to the listing, expands the
     * panel and fades the queue in.
     */
    fun showPlayQueue() {
        if (findViewById<SlidingUpPanelLayout>(R.id.slidingLayout).panelState == SlidingUpPanelLayout.PanelState.COLLAPSED) {
            findViewById<PlayQueueView>(R.id.includePlayList).setBackTo(PlayQueueView.BackTo.Listing)
            findViewById<SlidingUpPanelLayout>(R.id.slidingLayout).panelState =
                SlidingUpPanelLayout.PanelState.EXPANDED
            toggleSlidingPlaylist(forceClose = false)
        }
    }

    /**
     * Sets up the sliding panel. It is called from init and again from onConfigurationChanged, and
     * each call adds its listeners to the panel. The panel can be dragged only while
     * isPlayingOrPaused is true.
     */
    private fun setSlidingInit() {
        findViewById<ImageButton>(R.id.slidingPlaylistBtn).isSelected = false

        findViewById<SlidingUpPanelLayout>(R.id.slidingLayout).addPanelSlideListener(object: SlidingUpPanelLayout.PanelSlideListener {
            override fun onPanelSlide(panel: View?, slideOffset: Float) {
                // Fades the bottom bar as the panel slides: alpha is 1 minus the offset's
                // magnitude, so 0.25 gives 0.75. At ±1 or beyond, the bar is fully transparent.
                if ((slideOffset <= -1) || (slideOffset >= 1)) {
                    findViewById<LinearLayout>(R.id.bottomMusicBarContainer).setAlpha(0f)
                }
                else if (slideOffset == 0f) {
                    findViewById<LinearLayout>(R.id.bottomMusicBarContainer).setAlpha(1f)
                }
                else {
                    findViewById<LinearLayout>(R.id.bottomMusicBarContainer).setAlpha(1f-kotlin.math.abs(slideOffset))
                }
            }

            override fun onPanelStateChanged(
                panel: View?,
                previousState: SlidingUpPanelLayout.PanelState?,
                newState: SlidingUpPanelLayout.PanelState?
            ) {
                WLog.e("onPanelStateChanged newState : $newState")
                // DRAGGING shows the bar so it can fade. EXPANDED hides it and locks panel touch.
                // COLLAPSED restores now-playing, hides the queue, unselects the playlist button
                // and restores touch.
                if (newState == SlidingUpPanelLayout.PanelState.DRAGGING) {
                    findViewById<LinearLayout>(R.id.bottomMusicBarContainer).setVisibility(View.VISIBLE)
                }
                else if (newState == SlidingUpPanelLayout.PanelState.EXPANDED) {
                    findViewById<LinearLayout>(R.id.bottomMusicBarContainer).setVisibility(View.GONE)
                    findViewById<NowPlayView>(R.id.includeNowplay).updateCoverArtMode(false)
                    slidingLayoutIsTouchEnabled(false)
                }
                else if (newState == SlidingUpPanelLayout.PanelState.COLLAPSED) {
                    findViewById<NowPlayView>(R.id.includeNowplay).setAlpha(1f)
                    findViewById<NowPlayView>(R.id.includeNowplay).setVisibility(View.VISIBLE)
                    findViewById<PlayQueueView>(R.id.includePlayList).setVisibility(View.GONE) //close also sliding playlist if open
                    findViewById<ImageButton>(R.id.slidingPlaylistBtn).isSelected = false
                    slidingLayoutIsTouchEnabled(true)

                    // Re-applied on every collapse, so when nothing is playing or paused the panel
                    // cannot be dragged open again.
                    findViewById<SlidingUpPanelLayout>(R.id.slidingLayout).isEnabled = isPlayingOrPaused

                    findViewById<LinearLayout>(R.id.bottomMusicBarContainer).setVisibility(View.VISIBLE)
                }
            }
        })
        findViewById<SlidingUpPanelLayout>(R.id.slidingLayout).getViewTreeObserver().addOnGlobalLayoutListener(object: ViewTreeObserver.OnGlobalLayoutListener{
            override fun onGlobalLayout() {
                findViewById<NowPlayView>(R.id.includeNowplay).handleGlobalLayout()
            }
        })
        findViewById<SlidingUpPanelLayout>(R.id.slidingLayout).isEnabled = isPlayingOrPaused

        findViewById<ImageButton>(R.id.bottomPlayBtn).setOnClickListener(btnClick)
        findViewById<ImageButton>(R.id.slidingBottomPlayBtn).setOnClickListener(btnClick)
        findViewById<ImageButton>(R.id.slidingPlaylistBtn).setOnClickListener(btnClick)

        findViewById<NowPlayView>(R.id.includeNowplay).setSlidingInit()
    }

    fun slidingLayoutIsTouchEnabled(enabled: Boolean) {
        findViewById<SlidingUpPanelLayout>(R.id.slidingLayout).isTouchEnabled = enabled
    }

    /**
     * Both views fade over animationDuration in opposite directions. The incoming view is made
     * visible at alpha 0 before the start. The outgoing view becomes GONE, and the playlist
     * button's selected state changes, only when the queue animation ends; toggleSlidingPlaylist
     * reads that state on the next tap.
     */
    private fun slidingPlaylistAnimator(showSlidingPlaylist: Boolean) {
        val objAnimPlayQueue = if (showSlidingPlaylist) {
            ObjectAnimator.ofFloat(findViewById<PlayQueueView>(R.id.includePlayList), "alpha", 0f, 1f)
        }
        else {
            ObjectAnimator.ofFloat(findViewById<PlayQueueView>(R.id.includePlayList), "alpha", 1f, 0f)
        }
        val objAnimNowPlay = if (showSlidingPlaylist) {
            ObjectAnimator.ofFloat(findViewById<NowPlayView>(R.id.includeNowplay), "alpha", 1f, 0f)
        }
        else {
            ObjectAnimator.ofFloat(findViewById<NowPlayView>(R.id.includeNowplay), "alpha", 0f, 1f)
        }
        objAnimNowPlay.duration = animationDuration.toLong()

        WLog.e("slidingPlaylistAnimator showSlidingPlaylist=$showSlidingPlaylist")

        if (showSlidingPlaylist) {
            findViewById<PlayQueueView>(R.id.includePlayList).setAlpha(0f)
            findViewById<PlayQueueView>(R.id.includePlayList).setVisibility(View.VISIBLE)
        }
        else {
            findViewById<NowPlayView>(R.id.includeNowplay).setAlpha(0f)
            findViewById<NowPlayView>(R.id.includeNowplay).setVisibility(View.VISIBLE)
            findViewById<NowPlayView>(R.id.includeNowplay).updateCoverArtMode(false)
        }

        objAnimPlayQueue.duration = animationDuration.toLong()

        with(objAnimPlayQueue) {
            addListener(object : AnimatorListenerAdapter() {
                override fun onAnimationStart(animation: Animator?, isReverse: Boolean) {
                    super.onAnimationStart(animation, isReverse)
                }

                override fun onAnimationEnd(animation: Animator?) {
                    super.onAnimationEnd(animation)
                    if (showSlidingPlaylist) {
                        findViewById<NowPlayView>(R.id.includeNowplay).visibility = View.GONE
                    }
                    else {
                        findViewById<PlayQueueView>(R.id.includePlayList).visibility = View.GONE
                    }
                    findViewById<ImageButton>(R.id.slidingPlaylistBtn).isSelected = showSlidingPlaylist
                }
            })
            start()
            objAnimNowPlay.start()
        }
    }

    companion object {
        /**
         * Milliseconds for both fades, and for the playlist button's disable window in
         * toggleSlidingPlaylist.
         */
        private const val animationDuration = 200
    }
}
