/*
 * Shows and manages the server's radio station list: DAB when isDab is set, otherwise FM. It does
 * this by sending JSON POST commands whose first word, cmd0, is "Dab" or "FmRadio". newInstance
 * must set mainActivity, isDab and cmd0 before the fragment is attached, because init reaches them
 * after the activity is created. requestStations and processEvent both feed setTable, which
 * refills arrayList; the adapter holds that same list, and positions in it are the Index values
 * sent back to the server. isSeekInProgress is set and cleared from seek events and requests, and
 * it decides which menu entries are offered and which menu actions are ignored.
 */
package com.zalvavio.musicxandroid.fragment

import android.os.Bundle
import android.view.LayoutInflater
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import androidx.recyclerview.widget.GridLayoutManager
import com.zalvavio.musicxandroid.MainActivity
import com.zalvavio.musicxandroid.R
import com.zalvavio.musicxandroid.adapter.FmDabRadioAdapter
import com.zalvavio.musicxandroid.adapter.ListingAdapter
import com.zalvavio.musicxandroid.adapter.ListingAdapterInterface
import com.zalvavio.musicxandroid.adapter.ListingItemDecoration
import com.zalvavio.musicxandroid.common.Dictionary
import com.zalvavio.musicxandroid.common.HttpRequestPostJson
import com.zalvavio.musicxandroid.common.MusicXDefs
import com.zalvavio.musicxandroid.common.Util
import com.zalvavio.musicxandroid.dialog.SimpleInputDialog
import com.zalvavio.musicxandroid.fragment.view.OverlayFormView
import java.text.SimpleDateFormat
import java.util.Calendar
import kotlinx.android.synthetic.main.fragment_listing.*
import org.json.JSONArray
import org.json.JSONObject

class FmDabRadioFragment : BaseFragment() {

    companion object {
        /**
         * Every field is assigned directly on the new instance; the arguments Bundle stays empty,
         * so mode and activity links live only in these fields.
         */
        fun newInstance(mainActivity: MainActivity, isDab: Boolean): FmDabRadioFragment {
            val fragment = FmDabRadioFragment()
            fragment.arguments = Bundle()
            fragment.mainActivity = mainActivity
            // rightNavigationView is destructured into its two components, the menu view and its
            // divider decoration.
            val (navView, decoration) = mainActivity.rightNavigationView
            fragment.topContextNavView = navView
            fragment.menuRightDividerItemDecoration = decoration
            fragment.isDab = isDab
            fragment.cmd0 = if (isDab) "Dab" else "FmRadio"
            return fragment
        }
    }

    /**
     * Backing list shared by reference with the adapter; setTable clears and refills it in place
     * so the adapter sees new rows without being replaced.
     */
    private val arrayList = arrayListOf<Dictionary>()

    private lateinit var defaultTitle: String
    var isDab: Boolean = false
    private var isSeekInProgress: Boolean = false // seeking
    private lateinit var cmd0: String
    /**
     * FM frequency bounds in the units of a station's "Left" value times 100 (e.g. "98.5" gives
     * 9850); they stay 0 until a response passes the check in setTable.
     */
    private var nFreqMin: Int = 0
    private var nFreqMax: Int = 0
    private var nFreqStep: Int = 0

    /**
     * Left empty so the list keeps its single column.
     */
    override fun recalculateSpanCount() {}

    /**
     * Only the top context menu button is handled here; other views fall through the when.
     */
    private val btnClick = View.OnClickListener {
        when (it) {
            topContextMenu -> {
                (activity as MainActivity).toggleTopContextMenu(this@FmDabRadioFragment)
            }
        }
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?,  savedInstanceState: Bundle?): View? {
        // Inflate the layout for this fragment
        return inflater.inflate(R.layout.fragment_listing, container, false)
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        // init touches layout views, so it runs only after onCreateView has inflated them.
        init()
    }

    private fun init() {
        setSorting(MusicXDefs.Sorting.Default)
        setCoverView(MusicXDefs.CoverView.List)

        topContextMenu.setOnClickListener(btnClick)

        setupRecyclerViewAdapter()
        setTitle()
        reload()
    }

    override fun setTitle() {
        this.defaultTitle = if (isDab) mainActivity!!.getString(R.string.DAB_Radio) else mainActivity!!.getString(R.string.FM_Radio)
        textviewTitle.text = defaultTitle
    }

    override fun reload(onComplete: (() -> Unit)?) {
        val url = Util.loadSharedPreferences(requireContext(), "url")
        // Without a saved server url no request is sent and the list keeps its current rows.
        if (url.isNullOrBlank()) {
            return
        }
        requestStations()
    }


    /////////////////
    // RecyclerView /
    //////////////////

    private lateinit var mAdapter: ListingAdapter

    private lateinit var gridLayoutManager: GridLayoutManager

    private fun getGridLayoutManager(): GridLayoutManager {
        // A span count of 1 makes the grid a plain vertical list.
        return GridLayoutManager(activity, 1, GridLayoutManager.VERTICAL, false)
    }

    private fun installAdapterToRecyclerView() {
        mAdapter = getNewAdapter()

        // The adapter is attached first and then given the RecyclerView.
        mRecyclerView.adapter = mAdapter
        mAdapter.setRecyclerView(mRecyclerView)
    }

    private fun setupRecyclerViewAdapter() {
        gridLayoutManager = getGridLayoutManager()
        mRecyclerView.layoutManager = gridLayoutManager
        mRecyclerView.addItemDecoration(ListingItemDecoration(mainActivity!!, gridLayoutManager, R.drawable.divider_1dp_lightgray))
        installAdapterToRecyclerView()
    }

    private fun getNewAdapter(): ListingAdapter {
        // Routes adapter callbacks back into this fragment's click handlers.
        val lai = object : ListingAdapterInterface {

            override fun onClick(pos: Int, it: View) {
                onItemClick(pos, it)
            }

            override fun onClickMore(pos: Int, it: View) {
                onItemContextMenuClick(pos, it)
            }

            override fun onLongClick(pos: Int) {
                // A long press ends selection mode when any row is checked; otherwise it starts
                // selection with this row.
                if (mAdapter.hasCheckedItems()) clearCheckedItems()
                else mAdapter.toggleChecked(pos)
            }

            override fun onItemMoved(fromPosition: Int, toPosition: Int) {
                TODO("this should not be called")
            }
        }

        return FmDabRadioAdapter(mainActivity!!.applicationContext,
            R.layout.row_layout,
            arrayList,
            lai,
            isDab,
            enableItemContextMenu = true)
    }

    private fun onItemClick(pos: Int, view: View) {
        // While rows are checked, taps only change the selection instead of playing.
        if (mAdapter.hasCheckedItems()) {
            mAdapter.toggleChecked(pos)
        } else {
            requestPlayRadio(pos)
        }
    }

    private fun onItemContextMenuClick(pos: Int, view: View) {
        // The first lambda marks the entries to show; during a seek it marks none, so no item
        // actions are offered. DAB rows get Rename and FM rows get Edit.
        val popup = buildItemContextPopupNavView(R.menu.radio_itemctx,
            { menu, _ ->
                val ids = arrayListOf<Int>()
                if (!isSeekInProgress) {
                    ids.add(R.id.play)
                    ids.add(R.id.menu_itemctx_delete)
                    if (isDab)
                        ids.add(R.id.menu_itemctx_rename)
                    else
                        ids.add(R.id.menu_itemctx_edit)
                    ids.add(R.id.reservedRecordSet)
                    setMenuVisible(ids, menu!!)
                }
            },
            { item ->
                when (item?.itemId) {
                    R.id.play -> {
                        requestPlayRadio(pos)
                    }
                    R.id.menu_itemctx_delete -> {
                        requestDelStation(pos)
                    }
                    R.id.menu_itemctx_edit -> {
                        showEdit(pos)
                    }
                    R.id.menu_itemctx_rename -> {
                        showRename(pos)
                    }
                    R.id.reservedRecordSet -> {
                        showReserveRecordSet(pos)
                    }
                    else -> Util.toast(mainActivity!!, "Coming soon...", 1)
                }
                // Every selection, including the placeholder toast, reports the item as handled.
                true
            }
        )
        // The popup may be null, in which case nothing is shown and the anchor stays hidden.
        popup?.let {
            // The dismiss listener undoes the anchor highlight that is switched on below once the
            // popup is shown.
            it.setOnDismissListener { mAdapter.setItemCtxMenuAnchorVisible(pos, false) }

            showItemContextPopupWindow(mRecyclerView, pos, popup)
            mAdapter.setItemCtxMenuAnchorVisible(pos, true)
        }
    }

    override fun clearCheckedItems() {
        mAdapter.clearCheckedItems()
    }


    /////////////////
    // Util        /
    ////////////////

    override fun loadTopContextMenu() {
        // Clearing first stops repeated loads from stacking duplicate menu entries.
        topContextNavView.menu.clear()
        topContextNavView.inflateMenu(R.menu.radio_topmenu)
    }

    override fun prepareTopContextMenuForShowing() {
        val ids = arrayListOf<Int>()

        // While seeking only Stop Seek is left visible. Otherwise Add appears for FM only, and
        // Delete appears only when rows are checked.
        if (isSeekInProgress) {
            ids.add(R.id.stopSeek)
        } else {
            ids.add(R.id.clearAndSeekAll)
            ids.add(R.id.seekAll)
            if (!isDab)
                ids.add(R.id.addStation)
            if (mAdapter.hasCheckedItems())
                ids.add(R.id.delStation)
            ids.add(R.id.reservedRecordList)
        }
        setMenuVisibleExclusive(ids, topContextNavView.menu)
    }

    override fun handleTopContextMenu(menuItem: MenuItem): Boolean {
        when (menuItem.itemId) {
            // Each action re-checks isSeekInProgress because the menu may have been prepared
            // before the seek state changed; an ignored action still counts as handled.
            R.id.clearAndSeekAll, R.id.seekAll -> {
                if (isSeekInProgress) {
                    return true
                }
                doSeek(menuItem.itemId)
            }
            R.id.stopSeek -> {
                if (!isSeekInProgress) {
                    return true
                }
                doStopSeek()
            }
            R.id.delStation -> {
                if (isSeekInProgress) {
                    return true
                }
                if (mAdapter.hasCheckedItems()) {
                    // All checked positions go out in one Del request as an "Indexes" array.
                    requestDelStations(mAdapter.getCheckedItems_2())
                }
            }
            R.id.addStation -> {
                if (isSeekInProgress) {
                    return true
                }
                showAddStation()
            }
            R.id.reservedRecordList -> showReserveRecordList()
            else -> Util.toast(mainActivity!!, "Coming soon...", 1)
        }
        return true
    }


    /////////////////
    // Handle JSON /
    ////////////////

    fun processEvent(jsonEvent: JSONObject) {
        // A blank "Cmd1" drops the event. Every event except "Progress" may carry a station list
        // for setTable, and every non-blank event then refreshes the title.
        val cmd = jsonEvent.optString("Cmd1")

        if (cmd.isNullOrBlank()) {
            return
        }
        else if (cmd != "Progress") {
            setTable(jsonEvent)
        }
        setTitleLabel(jsonEvent)
    }

    /**
     * A null argument skips parsing and only redraws the title from the current seek state. A
     * "Seek" event whose Name is non-blank shows a toast, e.g. Freq "98.5" and Name "Jazz" give
     * "Found : 98.5 - Jazz"; if a seek is already running it returns before the title is touched.
     */
    private fun setTitleLabel(parsingJsonObj: JSONObject?) {
        var msg = ""
        parsingJsonObj?.let {
            val cmd = it.optString("Cmd1")
            when (cmd) {
                "Seek" -> {
                    val name = it.optString("Name")
                    val freq = it.optString("Freq")
                    if (!name.isBlank()) {
                        if (!freq.isBlank() && name != freq) {
                            Util.toast(mainActivity!!, "${mainActivity!!.getString(R.string.Found)} : $freq - $name", 1)
                        }
                        else {
                            Util.toast(mainActivity!!, "${mainActivity!!.getString(R.string.Found)} : $name", 1)
                        }
                        if (isSeekInProgress) {
                            return
                        }
                        isSeekInProgress = true
                    }
                }
                "Progress" -> {
                    isSeekInProgress = true
                    // Unlike the optString calls above, getString throws a JSONException when
                    // "Name" is absent.
                    msg = it.getString("Name")
                }
                "SeekStop" -> isSeekInProgress = false
                else -> { /* do nothing */ }
            }
        }
        // The title is the Seeking string while a seek runs, otherwise defaultTitle, followed by "
        // : msg" when a Progress name is present.
        val title = (if (isSeekInProgress) mainActivity!!.getString(R.string.Seeking) else defaultTitle) + (if (msg.isBlank()) "" else " : $msg")
        textviewTitle.text = title
    }


    /////////////////
    // Http Reqeust/
    ////////////////

    private fun requestStations() {
        val json = HttpRequestPostJson.buildJsonObjectCmd1(mainActivity, cmd0, "List")
        // Sets the "App" flag on the List request; the reply goes through setTable like pushed
        // events.
        json.put("App", true)
        HttpRequestPostJson.buildDefault(mainActivity, json, newHttpResultHandler { parsingJsonObj -> setTable(parsingJsonObj) })
    }

    private fun setTable(parsingJsonObj: JSONObject) {
        if (!isDab) {
            // New bounds are taken only as a consistent set, e.g. 8750/10800/10 is accepted, but a
            // missing FreqMin (0) or a zero step leaves the previous values in place.
            parsingJsonObj.optInt("FreqMin", 0).let { nMin ->
                parsingJsonObj.optInt("FreqMax", 0).let { nMax ->
                    parsingJsonObj.optInt("FreqStep", 0).let { nStep ->
                        if (1 <= nMin && nMax >= nMin && nStep > 0) {
                            nFreqMin = nMin
                            nFreqMax = nMax
                            nFreqStep = nStep
                        }
                    }
                }
            }
        }
        // Responses without a "Result" array leave the list and selection untouched.
        if (parsingJsonObj.opt("Result") is JSONArray) {
            val result = parsingJsonObj.optJSONArray("Result")
            val listingList = getArrayDictFromListing(result)

            arrayList.clear()
            arrayList.addAll(listingList)
            // The selection is cleared because checked positions would otherwise point at
            // different rows of the new list.
            mAdapter.clearCheckedItems(false)
            mAdapter.notifyDataSetChanged()
        }
    }

    private fun doSeek(menuItemId: Int) {
        val json = HttpRequestPostJson.buildJsonObjectCmd1(mainActivity, cmd0, "Seek")
        // "Clear" is true only for Clear-and-Seek-All; plain Seek All sends false.
        json.put("Clear", (menuItemId == R.id.clearAndSeekAll))
        HttpRequestPostJson.buildDefault(mainActivity, json, newHttpResultHandler {
            // On a successful reply the seek state is set right away rather than waiting for a
            // "Seek" or "Progress" event.
            isSeekInProgress = true
            mAdapter.clearCheckedItems()
            setTitleLabel(null)
        })
    }

    private fun doStopSeek() {
        // In DAB mode cmd0 is already "Dab", so both branches give cmd0.
        val json = HttpRequestPostJson.buildJsonObjectCmd1(mainActivity, (if (isDab) "Dab" else cmd0), "SeekStop")
        HttpRequestPostJson.buildDefault(mainActivity, json, newHttpResultHandler(null))
    }

    private fun requestPlayRadio(pos: Int) {
        // The argument order is reversed from the other requests: "Play" comes first and cmd0
        // second.
        val json = HttpRequestPostJson.buildJsonObjectCmd1(mainActivity, "Play", cmd0)
        json.put("Index", pos)
        HttpRequestPostJson.buildDefault(mainActivity, json, newHttpResultHandler(null))
    }

    private fun requestDelStation(pos: Int) {
        val json = HttpRequestPostJson.buildJsonObjectCmd1(mainActivity, cmd0, "Del")
        json.put("Index", pos)
        HttpRequestPostJson.buildDefault(mainActivity, json, newHttpResultHandler(null))
    }

    /**
     * The boxed Int array is wrapped into a JSONArray of indexes.
     */
    private fun requestDelStations(checkedItems: Array<Int>) {
        val json = HttpRequestPostJson.buildJsonObjectCmd1(mainActivity, cmd0, "Del")
        json.put("Indexes", JSONArray(checkedItems))
        HttpRequestPostJson.buildDefault(mainActivity, json, newHttpResultHandler(null))
    }

    private fun showEdit(pos: Int) {
        // Editing applies only to FM rows; DAB rows use showRename.
        if (isDab)
            return;
        var nFreq: Int = nFreqMin
        var strName = "My Radio"
        if (pos >= 0) {
            strName = (if (arrayList[pos].has("Right")) arrayList[pos].getString("Right") else "My Radio").ifBlank { "My Radio" }
            // The row's "Left" text is scaled by 100 and clamped to the bounds, e.g. "98.5" gives
            // 9850. Unparsable text becomes 0 and is then raised to nFreqMin.
            nFreq = (((arrayList[pos].getString("Left").toFloatOrNull() ?: 0f) * 100).toInt()).coerceAtLeast(nFreqMin).coerceAtMost(nFreqMax)
        }
        showAddStation(strName, nFreq, pos)
    }

    /**
     * The default arguments open the form in Add mode; a pos of 0 or more opens it in Edit mode
     * for that row and sends Set with its Index.
     */
    private fun showAddStation(strName: String = "My Radio", nFreq: Int = nFreqMin, pos: Int = -1) {
        val overlayFormView = LayoutInflater.from(mainActivity).inflate(R.layout.overlay_form , overlayWindow, false) as OverlayFormView

        overlayFormView.addTextInputNormal(mainActivity!!.getString(R.string.Name), "Name", strName)
        // The stepper works in the same units as nFreqMin through nFreqMax and is given 100 as its
        // last argument beside the MHz label.
        overlayFormView.addFreqStepper(mainActivity!!.getString(R.string.Freq), "MHz", "Freq", nFreq, nFreqMin, nFreqMax, nFreqStep, 100)

        val resId = if (pos >= 0) R.string.Edit else R.string.Add
        overlayFormView.setTitle(mainActivity!!.getString(resId))
        overlayFormView.setApplyButton(mainActivity!!.getString(resId))
        {
            val vFreq = overlayFormView.getIntValue("Freq")!!
            val vName = overlayFormView.getStringValue("Name")!!
            // An out-of-range frequency or a blank name does nothing and leaves the form open.
            if ((nFreqMin <= vFreq) && (nFreqMax >= vFreq) && vName.isNotBlank()) {
                val json = HttpRequestPostJson.buildJsonObjectCmd1(mainActivity, cmd0, if (pos >= 0) "Set" else "Add")
                json.put("Name", vName)
                // The frequency is sent ten times larger, e.g. 9850 goes out as 98500.
                json.put("Freq", vFreq * 10)
                if (pos >= 0)
                    json.put("Index", pos)
                HttpRequestPostJson.buildDefault(mainActivity, json, newHttpResultHandler {
                    // The overlay is closed and the list reloaded only when the server reply
                    // succeeds.
                    overlayWindow.visibility = View.GONE
                    overlayWindow.removeAllViews()
                    reload()
                })
            }
        }
        overlayFormView.setCancelButton(mainActivity!!.getString(R.string.Cancel)) {
            overlayWindow.visibility = View.GONE
            overlayWindow.removeAllViews()
        }
        overlayFormView.alignLabels()
        overlayWindow.addView(overlayFormView)
        overlayWindow.visibility = View.VISIBLE
    }

    private fun showRename(pos: Int) {
        // getString throws if the row has no "Right" key.
        val oldName = arrayList[pos].getString("Right")
        val simpleInputDialog = SimpleInputDialog(mainActivity!!, mainActivity!!.resources.getString(R.string.Rename), oldName,
            null, mainActivity!!.resources.getString(R.string.Rename), null)
        simpleInputDialog.setOnApplyBtnClickListener(View.OnClickListener {
            // The dialog passes its EditText as the clicked view, so the cast reads the typed
            // name.
            val newName = (it as EditText).text.toString()
            if (newName.isNotBlank()) {
                requestRename(pos, newName)
            }
        })
        simpleInputDialog.show()
    }

    private fun requestRename(pos: Int, name: String) {
        val json = HttpRequestPostJson.buildJsonObjectCmd1(mainActivity, cmd0, "Set")
        json.put("Index", pos)
        json.put("Name", name)
        HttpRequestPostJson.buildDefault(mainActivity, json, newHttpResultHandler(null))
    }

    /**
     * The form's defaults are a start ten minutes from now and a length of 00:05. The "Active"
     * switch returns "On" or "Off".
     */
    private fun showReserveRecordSet(pos: Int) {
        val overlayFormView = LayoutInflater.from(mainActivity).inflate(R.layout.overlay_form , overlayWindow, false) as OverlayFormView
        val arrayObj = arrayList[pos]
        overlayFormView.addText("Name", arrayObj.getString("Right"))
        overlayFormView.addSwitch(mainActivity!!.getString(R.string.Active), "Active", "Off")

        val format = SimpleDateFormat()
        format.applyPattern("yyyy-MM-dd")
        val cal = Calendar.getInstance()
        cal.add(Calendar.MINUTE, 10)
        overlayFormView.addText("SelectDate", mainActivity!!.getString(R.string.Select_Date))
        var strDate = format.format(cal.time)
        overlayFormView.addDatePicker("Date", strDate)

        overlayFormView.addText("SelectTime", mainActivity!!.getString(R.string.Select_Time))
        var strTime = "%02d:%02d".format(cal[Calendar.HOUR_OF_DAY], cal[Calendar.MINUTE]);
        overlayFormView.addTimePicker("Time", strTime)

        overlayFormView.addText("RecordingTime", mainActivity!!.getString(R.string.Recording_Time))
        val strRecordTime = "00:05"
        overlayFormView.addTimePicker("Length", strRecordTime, true)

        overlayFormView.setTitle(mainActivity!!.getString(R.string.Reserved_Record_Set))
        overlayFormView.setApplyButton(mainActivity!!.getString(R.string.Save))
        {
            val active = (overlayFormView.getStringValue("Active") == "On")
            strDate = overlayFormView.getStringValue("Date")!!
            strTime = overlayFormView.getStringValue("Time")!!
            // The same SimpleDateFormat is re-patterned for each parse, so the order of
            // applyPattern and parse calls matters.
            format.applyPattern("yyyy-MM-dd HH:mm")
            val selectedTime = Calendar.getInstance()
            selectedTime.time = format.parse("$strDate $strTime")
            val now = Calendar.getInstance()
            now.add(Calendar.MINUTE, 5)
            val strLength = overlayFormView.getStringValue("Length")
            format.applyPattern("HH:mm")
            val recordingTimeCal = Calendar.getInstance()
            recordingTimeCal.time = format.parse(strLength)
            // The "Length" picker value becomes minutes, e.g. "01:30" gives 90.
            val duration =
                recordingTimeCal[Calendar.HOUR_OF_DAY] * 60 +
                recordingTimeCal[Calendar.MINUTE]
            // A start earlier than five minutes from now is rejected with a toast and the form
            // stays open.
            if (selectedTime.before(now)) {
                Util.toast(mainActivity!!, mainActivity!!.getString(R.string.Recording_Time_Error_Msg), 1)
            } else {
                val json = HttpRequestPostJson.buildJsonObjectCmd1(mainActivity, cmd0, "RecordSet")
                json.put("Name", arrayObj.getString("Right"))
                json.put("Time", "$strDate $strTime")
                json.put("Duration", duration)
                json.put("Active", active)
                // DAB stations are identified by list position. FM stations are identified by
                // "Left" times 100, e.g. "98.5" gives 9850, and not by the ten-times value sent on
                // Add.
                if (isDab)
                    json.put("Index", pos)
                else
                    json.put("Freq", (arrayObj.getString("Left").toFloat() * 100).toInt())
                HttpRequestPostJson.buildDefault(mainActivity, json, newHttpResultHandler {
                    overlayWindow.visibility = View.GONE
                    overlayWindow.removeAllViews()
                })
            }
        }
        overlayFormView.setCancelButton(mainActivity!!.getString(R.string.Cancel)) {
            overlayWindow.visibility = View.GONE
            overlayWindow.removeAllViews()
        }
        overlayFormView.alignLabels()
        overlayWindow.addView(overlayFormView)
        overlayWindow.visibility = View.VISIBLE
    }

    private fun showReserveRecordList() {
        // The schedule list is opened in a separate fragment with the same command prefix.
        val recordingSchedulesFragment = RecordingSchedulesFragment.newInstance(mainActivity!!, cmd0)
        mainActivity!!.addAndShowFragment(recordingSchedulesFragment)
    }
}
