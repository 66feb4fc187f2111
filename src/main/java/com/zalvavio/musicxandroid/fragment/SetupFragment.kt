/*
 * Shows one server-side settings group as a scrollable list and refreshes it from the server
 * whenever something changes. newInstance or setPage picks the menu id and its group name before
 * the fragment is attached. onActivityCreated then runs init, which builds the list, adapter,
 * divider and play-state observer and ends with reload. reload posts a JSON request to the URL
 * stored in shared preferences, and on success createSetupPage turns the "Result" array into
 * SetupItemData rows for the adapter. The adapter also receives mSetupChangedHandler, so any
 * change it reports triggers reload again, while onStart and onStop attach and detach the
 * observer.
 */
package com.zalvavio.musicxandroid.fragment

import android.content.Context
import android.graphics.Canvas
import android.graphics.drawable.Drawable
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import android.widget.Toast
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.DividerItemDecoration
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.zalvavio.musicxandroid.MainActivity
import com.zalvavio.musicxandroid.R
import com.zalvavio.musicxandroid.adapter.SetupGroupAdapter
import com.zalvavio.musicxandroid.adapter.SetupItemData
import com.zalvavio.musicxandroid.adapter.ViewHolderSetupItem
import com.zalvavio.musicxandroid.common.Global
import com.zalvavio.musicxandroid.common.HttpRequestPostJson
import com.zalvavio.musicxandroid.common.Util
import org.json.JSONObject

class SetupFragment : Fragment(){
    /**
     * Callback handed to the adapter, which calls onChange to have the whole group fetched again.
     */
    interface SetupChangedHandler{
        fun onChange()
    }
    /**
     * Draws the given drawable as a divider under each child, spanning the child's width. For
     * example, a child with bottom 200, bottomMargin 4 and a drawable of intrinsic height 1 gets
     * bounds top 204 and bottom 205.
     */
    private inner class MyItemDecoration(applicationContext: Context, orientation: Int, dividerId:Int) : DividerItemDecoration(applicationContext,orientation) {
        private val mDrawable: Drawable

        init {
            // The !! throws if the drawable id cannot be resolved.
            mDrawable = applicationContext.getDrawable(dividerId)!!
        }

        /**
         * Goes through parent.childCount, so only child views currently attached to the
         * RecyclerView get a divider, not every adapter item.
         */
        override fun onDraw(c: Canvas, parent: RecyclerView, state: RecyclerView.State) {
            val childCount = parent.childCount
            for (i in 0 until childCount) {
                val child = parent.getChildAt(i)

                if (child != null) {
                    // The cast assumes every child carries RecyclerView layout params.
                    val params = child.layoutParams as RecyclerView.LayoutParams

                    val top = child.bottom + params.bottomMargin
                    val bottom = top + mDrawable.intrinsicHeight
                    val left = child.left
                    val right = child.right
                    mDrawable.setBounds(left, top, right, bottom)
                    mDrawable.draw(c)
                }
            }
        }
    }

    /**
     * Passed to the adapter in createSetupPage, so every change the adapter reports leads to a
     * full reload of the current group.
     */
    private val mSetupChangedHandler: SetupChangedHandler = object : SetupChangedHandler {
        override fun onChange() {
            reload()
        }
    }

    /**
     * Assigned in init. onStart and onStop depend on it, and that holds because onActivityCreated
     * runs before onStart.
     */
    private lateinit var playStateObserver: MainActivity.PlayStateObserver
    private lateinit var adapter: SetupGroupAdapter
    /**
     * This default and setupGroup must name the same group; setPage keeps them in step through
     * menuGroupMap.
     */
    private var setupMenu: Int = R.id.setup_musicdb
    private var setupGroup: String = setup_musicdb

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.fragment_setup, container, false)
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        val backView = requireView().findViewById<View>(R.id.nav_back_btn)
        // The back button is wired only when MainActivity reports more than one fragment;
        // otherwise it is hidden.
        if((requireActivity() as MainActivity).fragmentSize > 1){
            backView.setOnClickListener {
                (requireActivity() as MainActivity).onBackPressed()
            }
        }else{
            backView.visibility = View.GONE
        }

        init()
    }

    override fun onStart() {
        super.onStart()
        val playStateManager = (requireActivity() as MainActivity).playStateManager
        playStateManager.addObserver(playStateObserver)
    }

    override fun onStop() {
        super.onStop()
        val playStateManager = (requireActivity() as MainActivity).playStateManager
        playStateManager.removeObserver(playStateObserver)
    }

    private fun init(){
        // The !! throws if setupMenu has no title entry, but both the default and any value
        // accepted by setPage are keys of menuTitleMap.
        val title = requireContext().getString(R.string.Setup) + " : " + requireContext().getString(menuTitleMap[setupMenu]!!)
        val titleView = requireView().findViewById<TextView>(R.id.textviewTitle)
        titleView.text = title

        val context = requireContext()
        val setupList = ArrayList<SetupItemData>()
        // The adapter starts with an empty list, and rows appear only once reload gets a
        // successful response.
        adapter = SetupGroupAdapter(context, setupList)
        val recyclerView = requireView().findViewById<RecyclerView>(R.id.setupRecyclerView)
        recyclerView.adapter = adapter
        val llm = LinearLayoutManager(requireContext(), RecyclerView.VERTICAL, false)
        requireView().findViewById<RecyclerView>(R.id.setupRecyclerView).layoutManager = llm;

        // The orientation comes from a new LinearLayoutManager, whose default is vertical,
        // matching llm.
        requireView().findViewById<RecyclerView>(R.id.setupRecyclerView).addItemDecoration(MyItemDecoration(requireContext().applicationContext, LinearLayoutManager(requireContext()).orientation, R.drawable.divider_1dp_lightgray))

        playStateObserver = object : MainActivity.PlayStateObserver() {
            // Starts from the manager's current state, so a first callback that repeats that state
            // does nothing.
            override var currentPlayState: String =  (requireActivity() as MainActivity).playStateManager.playState

            override fun onStateChange(newState: String) {
                // On a real change, the adapter learns the state for rows bound later. The
                // already-bound visible holders are updated directly because they are not rebound.
                if(currentPlayState != newState){
                    adapter.setPlayState(newState)
                    val recyclerView = requireView().findViewById<RecyclerView>(R.id.setupRecyclerView)

                    for(i in 0..recyclerView.childCount-1){
                        val childView = requireView().findViewById<RecyclerView>(R.id.setupRecyclerView).getChildAt(i)
                        childView?.let {
                            // The cast assumes every attached child is a ViewHolderSetupItem.
                            val holder = requireView().findViewById<RecyclerView>(R.id.setupRecyclerView).getChildViewHolder(it)
                            (holder as ViewHolderSetupItem).updateEnableState(newState)
                        }
                    }
                }
                // Stored even when unchanged, so the next comparison is against the latest state.
                currentPlayState = newState
            }
        }

        // 초기 설정
        adapter.setPlayState((requireActivity() as MainActivity).playStateManager.playState)

        //init 일때 갱신이 될 때까지 보여주지 않음.
        reload()
    }

    companion object{
        /**
         * setPage runs before the fragment is attached, so init and reload see the chosen menu and
         * group.
         */
        fun newInstance(menuId: Int): SetupFragment {
            val fragment = SetupFragment()
            fragment.setPage(menuId)
            return fragment
        }
        /**
         * Group names sent as "ID" in the request; menuGroupMap links each menu id to one of
         * these.
         */
        const val setup_musicdb = "MUSICDB"
        const val setup_cdripping = "CDRIPPING"
        const val setup_audio ="AUDIO"
        const val setup_network = "NETWORK"
        const val setup_network_service = "SERVICE"
        const val setup_internet_service = "INTERNET"
        const val setup_system = "SYSTEM"
        const val setup_time = "TIME"
        const val setup_firmware = "FIRMWARE"
        const val setup_bluetooth = "BLUETOOTH"
        const val setup_license = "LICENCE"

        /**
         * Input kind codes, one per control layout described beside it.
         */
        const val iSetupInput_Disp = 1                  // Disp : < Label >< Data >
        const val iSetupInput_Label = 2                 // Label : < Label >
        const val iSetupInput_Hidden = 3                // Hidden : < ...
        const val iSetupInput_Slider = 4                // Slider : < Label >< < ><------------o-----------------> >< Data >
        const val iSetupInput_List = 5                  // List : < Label ><List><Button 제거 명칭은 List지만 Ctrl 처럼 구성>
        const val iSetupInput_IP = 6                    // IP : IP Control
        const val iSetupInput_Password = 7              // Password
        const val iSetupInput_Text = 8                  // Text
        const val iSetupInput_Time = 9                  // Time
        const val iSetupInput_Switch = 0xA              // Switch
        const val iSetupInput_CurrDate = 0xB
        const val iSetupInput_CurrTime = 0xC

        /**
         * Button action codes; iSetupBtnAction_Max equals the highest code, 4.
         */
        const val iSetupBtnAction_None = 0              // Btn 없음
        const val iSetupBtnAction_Request = 1           // Cmd0 의 Cmd1 로 전송 후 Dispose
        const val iSetupBtnAction_Event = 2             // 변수 : Cmd0,Cmd1 Cmd0, Cmd1 를 Event로 전송 후 Dispose
        const val iSetupBtnAction_OpenWeb = 3           // Open Web
        const val iSetupBtnAction_Cancel = 4            // Not Cannel, Just Dispose
        const val iSetupBtnAction_Max = 4

        /**
         * Bit flags that can be combined; iAppSetupType_Enum_Select is 0x1 or 0x2, which is 0x3.
         */
        const val iAppSetupType_Mask_Enum = 0x1;         // List for Option 개념 < Label >< < >< Value >> 형태의 Text Mode
        const val iAppSetupType_Mask_Select = 0x2;       // List for Select 개념 < Label >< < Value 0 > o < Value 1> o ....
        const val iAppSetupType_Mask_List = 0x4;         // List for Option 개념 < Memo > < > Value Btn 클릭시 Selct Dlg
        const val iAppSetupType_Mask_Exec = 0x8;         // Memo 가 Null 이면 < 행위 > Button , Memo 가 있다면 < (Memo) > Button
        const val iAppSetupType_Enum_Select = (iAppSetupType_Mask_Enum or iAppSetupType_Mask_Select)

        const val iAppSetupType_Mask_FormSelect = 0x10        // 따로 처리
        const val iAppSetupType_Mask_App = 0x20               // App 에서 관리되는 값들, 서버로 Request 보내는 데 서버용 변환 필요 없음
        const val iAppSetupType_Mask_Sub = 0x40;
        const val iAppSetupType_Mask_PlayDisable = 0x80;
        const val iAppSetupType_Mask_Disable = 0x100;
    // 0x100, 0x200 부터 Ctrl의 Setup에서의 사용 용도로 붙임
        const val iAppSetupType_Mask_HideValue = 0x200;
        const val iAppSetupType_Mask_Event = 0x800;           // Mask_Group 과 같이 사용될 수 있고, Option과도 같이 사용될 수 있다.
        const val iAppSetupType_Mask_Browser = 0x400;         // Mask_Group 과 같이 사용될 수 있음.



        // menu id => menu label(resource id)
        private val menuTitleMap = hashMapOf(
            R.id.setup_musicdb to R.string.Music_DB,
            R.id.setup_cdripping to R.string.Cd_Ripping,
            R.id.setup_audio to R.string.Audio,
            R.id.setup_network to R.string.Network,
            R.id.setup_networkservice to R.string.Network_Service,
            R.id.setup_internetservice to R.string.Internet_Service,
            R.id.setup_system to R.string.System,
            R.id.setup_time to R.string.Time,
            R.id.setup_firmware to R.string.Firmware,
            R.id.setup_bluetooth to R.string.Bluetooth,
            R.id.setup_license to R.string.License)
        // menu id => server page id(setup group)
        private val menuGroupMap = hashMapOf(
            R.id.setup_musicdb to setup_musicdb,
            R.id.setup_cdripping to setup_cdripping,
            R.id.setup_audio to setup_audio,
            R.id.setup_network to setup_network,
            R.id.setup_networkservice to setup_network_service,
            R.id.setup_internetservice to setup_internet_service,
            R.id.setup_system to setup_system,
            R.id.setup_time to setup_time,
            R.id.setup_firmware to setup_firmware,
            R.id.setup_bluetooth to setup_bluetooth,
            R.id.setup_license to setup_license)
    }

    /**
     * The !! throws NullPointerException for a menu id missing from menuGroupMap.
     */
    fun setPage(setupMenu: Int){
        this.setupMenu = setupMenu
        setupGroup = menuGroupMap[setupMenu]!!
    }

    private fun reload(){
        val urlStr = Util.loadSharedPreferences(requireContext(),"url")
        // With no stored server URL nothing is requested, and the list keeps whatever it last
        // showed.
        if(urlStr.isNullOrBlank()){
            return
        }

        // Request body: the group name, an event id from Global, and the command pair Setup and
        // Group.
        val requestJsonData = JSONObject()
        requestJsonData.put("ID", setupGroup)
        requestJsonData.put("EventID", Global.getEventId(requireContext().applicationContext))
        requestJsonData.put("Cmd0", "Setup")
        requestJsonData.put("Cmd1", "Group")
        // Read a second time with the application context; the blank check above means it is
        // non-null here.
        val url = Util.loadSharedPreferences(requireContext().applicationContext,"url")!!
        HttpRequestPostJson(url,HttpRequestPostJson.ENCODER_TYPE_UTF8,requestJsonData,object :
            HttpRequestPostJson.HHttpRequestPostJsonListener {
            override fun httpRequestComplete(parsingJsonObj: JSONObject) {
                // success is compared as the string "true". optString gives an empty string when
                // the key is missing, so a missing key counts as failure.
                if(parsingJsonObj.optString("success") == "true"){
                    createSetupPage(parsingJsonObj)
                }else{
                    // If the fragment is detached, context is null and the toast is skipped.
                    Util.toast(context?.applicationContext ?: return,"Not available",Toast.LENGTH_LONG)
                }
            }
            override fun httpRequestError() {
                // Same detached check as above, before the resource string is read.
                val ctx = context ?: return
                Util.toast(ctx.applicationContext,ctx.resources.getString(R.string.Request_Error_Msg),Toast.LENGTH_LONG)
            }
        })
    }

    private fun createSetupPage(jsonObj: JSONObject){
        // make item data list
        val list = ArrayList<SetupItemData>()
        // A missing "Result" gives an empty list, which clears the adapter.
        val resultJsonArr = jsonObj.optJSONArray("Result")
        resultJsonArr?.let{
            // getJSONObject throws if an element is not a JSON object.
            for(idx in 0..it.length() - 1){
                val itemObj = it.getJSONObject(idx)
                list.add(SetupItemData.from(itemObj))
            }
        }
        // set data
        adapter.setSetupItemDataList(list)
        // Set after every load; it always gets the same handler instance.
        adapter.setOnChangeHandler(mSetupChangedHandler)
    }
}
