/*
 * Shows a server-side list of recording schedules for one source filter and lets the user edit one
 * schedule or delete one or several. newInstance stores the filter and the activity's right-hand
 * navigation view, then onActivityCreated runs init, which builds the RecyclerView and title and
 * calls reload. reload posts a "RecordList" request, and the reply refills arrayList in place for
 * the adapter. Tapping a row opens an overlay form whose Save posts "RecordSet", while the context
 * menus post "RecordDel". Every successful change calls reload again. The adapter's checked-item
 * state decides whether the top context bar is shown.
 */
package com.zalvavio.musicxandroid.fragment

import android.content.Context
import android.os.Bundle
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.PopupWindow
import android.widget.TextView
import android.widget.Toast
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.zalvavio.musicxandroid.MainActivity
import com.zalvavio.musicxandroid.R
import com.zalvavio.musicxandroid.adapter.ListingAdapter
import com.zalvavio.musicxandroid.adapter.ListingAdapterInterface
import com.zalvavio.musicxandroid.adapter.ListingItemDecoration
import com.zalvavio.musicxandroid.adapter.RecordingSchedulesAdapter
import com.zalvavio.musicxandroid.common.Dictionary
import com.zalvavio.musicxandroid.common.HttpRequestPostJson
import com.zalvavio.musicxandroid.common.MusicXDefs
import com.zalvavio.musicxandroid.common.NavigationViewItemDecoration
import com.zalvavio.musicxandroid.common.Util
import com.zalvavio.musicxandroid.fragment.view.OverlayFormView
import java.text.SimpleDateFormat
import java.util.Calendar
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

class RecordingSchedulesFragment : BaseFragment() {
    /**
     * Backing rows handed to the adapter; requestRecordings clears and refills this same list
     * object rather than replacing it.
     */
    private val arrayList = ArrayList<Dictionary>()
    private lateinit var mAdapter: ListingAdapter
    private lateinit var gridLayoutManager: GridLayoutManager
    lateinit var filter: String
    private var nFreqMin: Int = 0
    private var nFreqMax: Int = 0
    private var nFreqStep: Int = 0

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {

        return inflater.inflate(R.layout.fragment_listing, container, false)
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)

        init()
    }

    private fun init() {
        setSorting(MusicXDefs.Sorting.Default)
        setCoverView(MusicXDefs.CoverView.List)

        val args = arguments
        if (args != null)
            // Falls back to "UnknownFilter" when the key is absent; this must run before
            // setupRecyclerViewAdapter and setTitle, because both read filter.
            filter = args.getString("filter", "UnknownFilter")

        requireView().findViewById<LinearLayout>(R.id.topContextMenu)
            .setOnClickListener(btnClick)

        setupRecyclerViewAdapter()
        setTitle()

        reload()
    }

    /**
     * Tapping the top context bar opens or closes MainActivity's right-side menu for this
     * fragment.
     */
    private val btnClick = View.OnClickListener { v: View? ->
        if (v == requireView().findViewById<LinearLayout>(R.id.topContextMenu)) {
            (activity as MainActivity?)!!.toggleTopContextMenu(this@RecordingSchedulesFragment)
        }
    }

    /**
     * Only "Dab" and "FmRadio" add a suffix, e.g. "Dab" gives Reserved_Record + " : " + DAB_Radio;
     * any other filter shows the bare title.
     */
    override fun setTitle() {
        var suffix: String = ""
        when (this.filter) {
            "Dab" -> suffix = " : " + mainActivity.getString(R.string.DAB_Radio)
            "FmRadio" -> suffix = " : " + mainActivity.getString(R.string.FM_Radio)
        }
        val title = mainActivity.getString(R.string.Reserved_Record) + suffix

        requireView().findViewById<TextView>(R.id.textviewTitle).text = title
    }

    /**
     * Nothing is requested until a non-blank "url" preference exists, so the list stays as it was.
     */
    override fun reload(onComplete: (() -> Unit)?) {
        if (Util.loadSharedPreferences(
                requireContext(),
                "url"
            ).isNullOrBlank()
        ) return

        requestRecordings()
    }

    private fun getGridLayoutManager(): GridLayoutManager {
        // One span makes the grid behave as a single vertical list, and the empty
        // recalculateSpanCount keeps it that way.
        return GridLayoutManager(activity, 1, LinearLayoutManager.VERTICAL, false)
    }

    private fun installAdapterToRecyclerView() {
        mAdapter = getNewAdapter()
        requireView().findViewById<RecyclerView>(R.id.mRecyclerView).adapter = mAdapter
        // The adapter is attached to the RecyclerView first and then given a reference to it.
        mAdapter.setRecyclerView(requireView().findViewById(R.id.mRecyclerView))
    }

    private fun setupRecyclerViewAdapter() {
        gridLayoutManager = getGridLayoutManager()
        requireView().findViewById<RecyclerView>(R.id.mRecyclerView).layoutManager = gridLayoutManager
        requireView().findViewById<RecyclerView>(R.id.mRecyclerView).addItemDecoration(
            ListingItemDecoration(mainActivity, gridLayoutManager, R.drawable.divider_1dp_lightgray)
        )
        installAdapterToRecyclerView()
    }

    private fun getNewAdapter(): ListingAdapter {
        val context: Context = mainActivity.applicationContext
        // Once any row is checked, the list is in selection mode: taps toggle checks instead of
        // opening the editor. The top bar is shown exactly while at least one row stays checked.
        val listener = object : ListingAdapterInterface {
            override fun onClick(pos: Int, v: View) {
                if (mAdapter.hasCheckedItems()) {
                    mAdapter.toggleChecked(pos)
                    requireView().findViewById<LinearLayout>(R.id.topContextMenu).visibility =
                        (if (!mAdapter.hasCheckedItems()) View.GONE else View.VISIBLE)
                } else {
                    onItemClick(pos, v)
                }
            }

            override fun onClickMore(pos: Int, v: View) {
                onItemContextMenuClick(pos, v)
            }

            // A long press ends selection mode if it is active; otherwise it starts selection with
            // the pressed row.
            override fun onLongClick(pos: Int) {
                if (mAdapter.hasCheckedItems()) {
                    mAdapter.clearCheckedItems()
                    requireView().findViewById<LinearLayout>(R.id.topContextMenu).visibility =
                        View.GONE
                } else {
                    mAdapter.toggleChecked(pos)
                    requireView().findViewById<LinearLayout>(R.id.topContextMenu).visibility = View.VISIBLE
                }
            }

            // Rows cannot be reordered here, so moves are ignored.
            override fun onItemMoved(fromPosition: Int, toPosition: Int) {}
        }

        return RecordingSchedulesAdapter(
            context,
            R.layout.row_layout,
            arrayList, listener, filter
        )
    }

    override fun recalculateSpanCount() {}

    override fun clearCheckedItems() {
        mAdapter.clearCheckedItems()
        requireView().findViewById<LinearLayout>(R.id.topContextMenu).visibility = View.GONE
    }

    private fun onItemClick(pos: Int, v: View) {

        this.showScheduleEditor(pos)
    }

    private fun onItemContextMenuClick(pos: Int, v: View) {

        // Builds a popup with only Edit and Delete visible; any other item id shows a placeholder
        // toast, and every selection reports itself as handled.
        val popWin: PopupWindow? =
            buildItemContextPopupNavView(
                R.menu.recsched_itemctx,
                { menu: Menu, _: NavigationViewItemDecoration ->
                    setMenuVisible(
                        arrayListOf(R.id.menu_itemctx_edit, R.id.menu_itemctx_delete),
                        menu
                    )
                },
                { menuItem: MenuItem ->
                    when (menuItem.itemId) {
                        R.id.menu_itemctx_edit -> this@RecordingSchedulesFragment.showScheduleEditor(
                            pos
                        )
                        R.id.menu_itemctx_delete -> this@RecordingSchedulesFragment.requestDelSchedule(
                            pos
                        )
                        else -> Util.toast(mainActivity, "Coming soon...", Toast.LENGTH_LONG)
                    }
                    true
                })

        if (popWin != null) {
            popWin.setOnDismissListener { mAdapter.setItemCtxMenuAnchorVisible(pos, false) }
            showItemContextPopupWindow(
                requireView().findViewById<RecyclerView>(R.id.mRecyclerView),
                pos,
                popWin
            )

            mAdapter.setItemCtxMenuAnchorVisible(pos, true)
        }
    }

    override fun loadTopContextMenu() {
        // Clearing first keeps repeated loads from stacking duplicate menu items.
        topContextNavView.menu.clear()
        topContextNavView.inflateMenu(R.menu.recsched_topmenu)
    }

    override fun prepareTopContextMenuForShowing() {
        // Delete is offered in the top menu only while some rows are checked.
        topContextNavView.menu.findItem(R.id.menu_itemctx_delete).isVisible =
            mAdapter.hasCheckedItems()
    }

    @Throws(JSONException::class)
    override fun handleTopContextMenu(menuItem: MenuItem): Boolean {
        // Only Delete acts on the top menu; every item still returns true as handled.
        when (menuItem.itemId) {
            R.id.menu_itemctx_delete -> this@RecordingSchedulesFragment.requestDelSchedules()
        }
        return true
    }

    private fun requestRecordings(){
        // Posts the "RecordList" command scoped to the current filter.
        val jobj = HttpRequestPostJson.buildJsonObjectCmd1(mainActivity, this.filter, "RecordList")

        HttpRequestPostJson.buildDefault(mainActivity, jobj, object: HttpRequestPostJson.HHttpRequestPostJsonListener {
            override fun httpRequestComplete(parsingJsonObj: JSONObject) {
                toastMsgDesc(parsingJsonObj)
                if (parsingJsonObj.optBoolean("success")) {
                    val result = parsingJsonObj.opt("Result")

                    // The list changes only when the reply succeeds and Result is a JSON array.
                    // Checks are cleared and the top bar is hidden, because old positions no
                    // longer match the new rows.
                    if (result is JSONArray) {
                        arrayList.clear()
                        arrayList.addAll(getArrayDictFromListing(result))
                        mAdapter.clearCheckedItems(false)
                        requireView().findViewById<LinearLayout>(R.id.topContextMenu).visibility = View.GONE
                        mAdapter.notifyDataSetChanged()
                    }
                }
                // An empty list after the reply closes this screen with "not found". This covers
                // an empty Result, and also a failed first load. A failed reload that leaves
                // earlier rows keeps the screen open.
                if (arrayList.size == 0) {
                    Util.toast(mainActivity, "not found", Toast.LENGTH_LONG)
                    mainActivity.removeLastFragment()
                }
            }

            // A transport error always closes the screen, even if rows were shown.
            override fun httpRequestError() {
                Util.toast(mainActivity, "not found", Toast.LENGTH_LONG)
                mainActivity.removeLastFragment()
            }
        })
    }

    private fun showScheduleEditor(pos: Int) {
        var formView = LayoutInflater.from(mainActivity).inflate(
            R.layout.overlay_form,
            requireView().findViewById<FrameLayout>(R.id.overlayWindow),
            false
        ) as OverlayFormView

        // Reads the row fields Top, Active, Date, Duration and ID from the selected dictionary.
        val info = this.arrayList[pos]

        formView.addText("Name", info.getString("Top"))

        formView.addSwitch(
            mainActivity.getString(R.string.Active),
            "Active",
            if (info.getString("Active") == "true") "On" else "Off"
        )

        // This single formatter is re-patterned in place by each apply, so every parse or format
        // uses the pattern set most recently and the call order matters.
        val df = SimpleDateFormat().apply { applyPattern("yyyy-MM-dd HH:mm") }
        // A stored Date that does not match "yyyy-MM-dd HH:mm" starts the pickers at the current time.
        val curTime = (try { df.parse(info.getString("Date")) } catch (e: Exception) { null } ?: Calendar.getInstance().time).time

        formView.addText("SelectDate", mainActivity.getString(R.string.Select_Date))
        formView.addDatePicker("Date", df.apply { applyPattern("yyyy-MM-dd") }.format(curTime))

        formView.addText("SelectTime", mainActivity.getString(R.string.Select_Time))
        // The pattern is left at "HH:mm", which the duration picker below also formats with.
        formView.addTimePicker("Time", df.apply { applyPattern("HH:mm") }.format(curTime))

        formView.addText("RecordingTime", mainActivity.getString(R.string.Recording_Time))
        // Starting at midnight and adding Duration minutes turns a minute count into a clock
        // value, e.g. Duration 90 becomes 01:30 on the picker.
        val cal = Calendar.getInstance().apply {
            set(1900, 1, 1, 0, 0)
            add(Calendar.MINUTE, info.getStringToInt("Duration"))
        }
        formView.addTimePicker(
            "Length",
            df.format(cal.time), true
        )

        formView.setTitle(mainActivity.getString(R.string.Reserved_Record_Set))

        formView.setApplyButton(mainActivity.getString(R.string.Save)) {
            val activeChecked = formView.getStringValue("Active") == "On"

            // Date and time are recombined as "yyyy-MM-dd HH:mm" to get the requested start
            // instant.
            val strDate = formView.getStringValue("Date")!!
            val strTime = formView.getStringValue("Time")!!
            val calSet = Calendar.getInstance().apply {
                time = df.apply { applyPattern("yyyy-MM-dd HH:mm") }.parse("$strDate $strTime")
            }
            val nowPlusFiveMin = Calendar.getInstance().apply {
                add(Calendar.MINUTE, 5)
            }

            val wantDurationStr = formView.getStringValue("Length")

            // Turns the picker's "HH:mm" back into minutes, e.g. "01:30" gives 1*60+30 = 90.
            val duration = Calendar.getInstance().let {
                it.time = df.apply { applyPattern("HH:mm") }.parse(wantDurationStr!!)
                it.get(Calendar.HOUR_OF_DAY) * 60 + it.get(Calendar.MINUTE)
            }

            // The recording must start at least five minutes from now
            if (calSet.before(nowPlusFiveMin)) {
                Util.toast(mainActivity, mainActivity.getString(R.string.Recording_Time_Error_Msg), Toast.LENGTH_LONG)
                // Returns from the Save handler only, leaving the form open so the user can
                // correct the time.
                return@setApplyButton
            }

            // Sends ID as the row's string, Time as "yyyy-MM-dd HH:mm", Duration in minutes and
            // Active as a boolean.
            val jobj =
                HttpRequestPostJson.buildJsonObjectCmd1(mainActivity, this.filter, "RecordSet")
            jobj.put("ID", info.getString("ID"))
            jobj.put("Time", "$strDate $strTime")
            jobj.put("Duration", duration)
            jobj.put("Active", activeChecked)

            // The overlay closes and the list reloads only once the result handler runs.
            HttpRequestPostJson.buildDefault(mainActivity, jobj, newHttpResultHandler {
                requireView().findViewById<FrameLayout>(R.id.overlayWindow).visibility = View.GONE
                requireView().findViewById<FrameLayout>(R.id.overlayWindow).removeAllViews()
                reload()
            })
        }

        // Cancel discards the form without any request; removing its views lets the next editor
        // start on an empty overlay.
        formView.setCancelButton(mainActivity.getString(R.string.Cancel)) {
            requireView().findViewById<FrameLayout>(R.id.overlayWindow).visibility = View.GONE
            requireView().findViewById<FrameLayout>(R.id.overlayWindow).removeAllViews()
        }

        formView.alignLabels()

        requireView().findViewById<FrameLayout>(R.id.overlayWindow).addView(formView)
        requireView().findViewById<FrameLayout>(R.id.overlayWindow).visibility = View.VISIBLE
    }

    private fun requestDelSchedule(pos: Int) {
        // Deletes use the "Etc" command group whatever the filter is; a single delete sends the
        // row's ID as an integer.
        val jobj = HttpRequestPostJson.buildJsonObjectCmd1(mainActivity, "Etc", "RecordDel")
        jobj.put("ID", arrayList[pos].getStringToInt("ID"))

        HttpRequestPostJson.buildDefault(mainActivity, jobj, newHttpResultHandler { reload() })
    }

    @Throws(JSONException::class)
    private fun requestDelSchedules() {
        if (mAdapter.hasCheckedItems()) {
            val jobj = HttpRequestPostJson.buildJsonObjectCmd1(mainActivity, "Etc", "RecordDel")
            // Bulk delete sends the integer IDs of all checked rows under "IDs"; with no rows
            // checked, no request is sent.
            val ids = dictGetIntList(this.mAdapter.getCheckedDictArray(), "ID")
            jobj.put("IDs", JSONArray(ids))
            HttpRequestPostJson.buildDefault(mainActivity, jobj, newHttpResultHandler { reload() })
        }
    }

    companion object {
        /**
         * Stores the filter in arguments for init and sets mainActivity and the top context view
         * from the activity's right navigation pair, before the fragment's lifecycle methods use
         * them.
         */
        fun newInstance(mainActivity: MainActivity, filter: String): RecordingSchedulesFragment {
            return RecordingSchedulesFragment().apply {
                arguments = Bundle().apply{
                    putString("filter", filter)
                }
                this.mainActivity = mainActivity
                val (navView, decoration) = mainActivity.rightNavigationView
                topContextNavView = navView
                menuRightDividerItemDecoration = decoration
            }
        }
    }
}
