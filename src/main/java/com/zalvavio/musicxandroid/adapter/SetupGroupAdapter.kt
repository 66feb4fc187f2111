/*
 * Backs a RecyclerView list of setup rows and turns taps on those rows into popups, dialogs or
 * POST requests to the server. onBindViewHolder reads each row's type bits to choose how its value
 * is shown. A tap goes through createInputPopup, which picks one handler by the first matching
 * bit. Most handlers build a request with HttpRequestPostJson; a successful reply goes to
 * handleJsonResult, which may open a form or form selector, or otherwise calls the handler set by
 * setOnChangeHandler. The adapter also keeps the current play state, which both enables rows and
 * gates clicks, plus the layout's original title padding.
 */
package com.zalvavio.musicxandroid.adapter

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Toast

import androidx.recyclerview.widget.RecyclerView

import com.zalvavio.musicxandroid.MainActivity
import com.zalvavio.musicxandroid.R
import com.zalvavio.musicxandroid.common.Global
import com.zalvavio.musicxandroid.common.HttpRequestPostJson
import com.zalvavio.musicxandroid.common.Util
import com.zalvavio.musicxandroid.dialog.FormDialog
import com.zalvavio.musicxandroid.dialog.ProgressDialog
import com.zalvavio.musicxandroid.dialog.ProgressDialogResultListener
import com.zalvavio.musicxandroid.fragment.BrowserFragment
import com.zalvavio.musicxandroid.fragment.SetupFragment
import com.zalvavio.musicxandroid.fragment.setup.PopupForm
import com.zalvavio.musicxandroid.fragment.setup.PopupList
import com.zalvavio.musicxandroid.fragment.setup.PopupSelector

import java.util.ArrayList

import org.json.JSONArray
import org.json.JSONObject

/**
 * The adapter keeps and changes the caller's ArrayList directly; it does not copy it, so any
 * change made through setSetupItemDataList is also visible to the caller.
 */
class SetupGroupAdapter(
    val context: Context,
    private val setupItemDataList:ArrayList<SetupItemData>
    ) : RecyclerView.Adapter<ViewHolderSetupItem>(){
    /**
     * Resolved once in init and used for toasts, volume state, fragment hosting and the file
     * selector.
     */
    private val mainActivity: MainActivity
    /**
     * Used both when a row is bound, to set its enabled look, and at click time, to decide whether
     * a tap opens anything.
     */
    private var currentPlayState : String

    /**
     * Stays null until setOnChangeHandler is called, and the ?. calls skip the notification until
     * then.
     */
    private var onChangeHandler : SetupFragment.SetupChangedHandler? = null
    /**
     * The left padding from the row layout, kept so rows without the sub bit can be put back to it
     * after a recycled holder was indented.
     */
    private var titlePaddingLeft = 0

    init {
        // The !! throws if Util.getMainActivity returns null, so the adapter can only be built
        // from a context that resolves to MainActivity.
        mainActivity = Util.getMainActivity(context)!!
        currentPlayState = mainActivity.playStateManager.playState
    }

    /**
     * Only stores the state and does not rebind. Rows already shown keep their enabled look until
     * they are bound again, but clicks read the new value at once.
     */
    public fun setPlayState(playState : String){
        currentPlayState = playState
    }

    override fun getItemCount(): Int {
        return setupItemDataList.size
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int) : ViewHolderSetupItem {
        val inflaterView = LayoutInflater.from(parent.context).inflate(R.layout.row_setup_item,
            parent,
            false)
        val holder = ViewHolderSetupItem(inflaterView)
        // A freshly inflated holder has not been through setPadding yet, so this reads the value
        // from the XML. Reading it from a bound holder could pick up the 50dp sub indent instead.
        titlePaddingLeft = holder.textTitle.paddingLeft
        return holder
    }

    override fun onBindViewHolder(holder : ViewHolderSetupItem, position: Int) {
        val itemData = setupItemDataList.get(position)
        holder.type = itemData.type
        // The listener captures the bind-time position and reads currentPlayState when the tap
        // happens.
        holder.contentLayout.setOnClickListener(object : View.OnClickListener{
            override fun onClick(v: View?) {
                if(holder.isClickable(currentPlayState))
                    createInputPopup(holder, position)
            }
        })
        holder.textTitle.text = Util.getTranslatedText(context, itemData.name)
        // Rows with type bit value 32 show the volume as "vol/max". The volume is read from the
        // row JSON with a default of 30 and clamped to 0..max. For example, with max 80, Volume 95
        // shows "95" clamped to "80/80", and with max 20 and no Volume key the default 30 shows as
        // "20/20".
        if(Util.hasAnyBits(itemData.type, 32)){
            val max = Global.getMaxVolume(context)
            val vol = Math.min(max, Math.max(0, itemData.jsonObj.optInt("Volume", 30)))
            holder.textContent.text = "${vol}/${max}"
            if(holder.textContent.visibility != View.VISIBLE)
                holder.textContent.visibility = View.VISIBLE
        }else if(Util.hasAnyBits(itemData.type, SetupFragment.iAppSetupType_Mask_HideValue)){
            holder.textContent.text = ""
            if(holder.textContent.visibility != View.GONE)
                holder.textContent.visibility = View.GONE
        }else if(itemData.value.isNotBlank()){
            var name : String? = null
            var keys = itemData.keys
            // For select rows, the stored value is looked up among the keys and the values entry
            // at the same index is shown. For example, keys ["a","b"] with values ["Low","High"]
            // and value "b" show "High". The loop does not break, so if keys repeat, the last
            // match wins. If no entry matches, the fallbacks below are tried in order.
            if(Util.hasAnyBits(itemData.type, SetupFragment.iAppSetupType_Enum_Select) && keys != null){
                for(i in 0 until keys.length()){
                    if(keys.optString(i) == itemData.value){
                        var values = itemData.values
                        if(values != null){
                            name = values?.optString(i, null)
                        }
                        if(name == null)
                            name = keys.optString(i, null)
                    }
                }
                //  ไม่เจอ
                if(name == null){
                    // If there is no match, the first display value is used. If that is missing,
                    // the first key is used. If both are missing, the raw value is shown.
                    name = itemData.values?.optString(0, null)
                }
                if(name == null)
                    name = keys.optString(0, null)
                if(name == null)
                    name = itemData.value
                holder.textContent.text = Util.getTranslatedText(holder.textContent.context, name)
            }else{
                // Rows without the select bit, or select rows without keys, show the translated
                // raw value.
                holder.textContent.text = Util.getTranslatedText(holder.textContent.context, itemData.value)
            }
            if(holder.textContent.visibility != View.VISIBLE)
                holder.textContent.visibility = View.VISIBLE
        }else{
            holder.textContent.text = ""
            if(holder.textContent.visibility != View.GONE)
                holder.textContent.visibility = View.GONE
        }
        // iAppSetupType_Mask_Sub indents the title by 50dp. Rows without it get the left padding
        // from the layout.
        if(Util.hasAnyBits(itemData.type, SetupFragment.iAppSetupType_Mask_Sub)){
            val padding = Util.dpToPx(context, 50f)
            holder.textTitle.setPadding(padding, holder.textTitle.paddingTop, holder.textTitle.paddingRight, holder.textTitle.paddingBottom)
        }else{
            holder.textTitle.setPadding(titlePaddingLeft, holder.textTitle.paddingTop, holder.textTitle.paddingRight, holder.textTitle.paddingBottom)
        }
        // Runs last so the enabled look matches currentPlayState on every bind, including on
        // recycled holders.
        holder.updateEnableState(currentPlayState)
    }

    /**
     * Replaces the list contents in place and rebinds every row.
     */
    public fun setSetupItemDataList(itemDataList : ArrayList<SetupItemData>){
        this.setupItemDataList.clear()
        this.setupItemDataList.addAll(itemDataList)
        notifyDataSetChanged()
    }

    /**
     * The order of checks sets the precedence when a type has several bits. For example, a type
     * with both bit 32 and the select bit opens the volume dialog. A type with none of these bits
     * does nothing on tap.
     */
    public fun createInputPopup(holder: ViewHolderSetupItem, position: Int){
        val itemData = setupItemDataList[position]
        if(Util.hasAnyBits(itemData.type, 32)){
            createVolumePopup(holder, position)
        }else if(Util.hasAnyBits(itemData.type, SetupFragment.iAppSetupType_Enum_Select)){
            createSelectPopup(holder, position)
        }else if(Util.hasAnyBits(itemData.type, SetupFragment.iAppSetupType_Mask_List)){
            createListPopup(holder, position)
        }else if(Util.hasAnyBits(itemData.type, SetupFragment.iAppSetupType_Mask_Browser)){
            createBrowserPopup(holder, position)
        }else if(Util.hasAnyBits(itemData.type, SetupFragment.iAppSetupType_Mask_Exec)){
            doExec(holder, position)
        }else if(Util.hasAnyBits(itemData.type, SetupFragment.iAppSetupType_Mask_Event)){
            doEvent(holder, position)
        }else if(Util.hasAnyBits(itemData.type, SetupFragment.iAppSetupType_Mask_FormSelect)){
            doFormSelect(holder, position)
        }
    }

    /**
     * A non-blank "Desc" always wins over "msg". A "msg" is shown only when it is not "OK" in any
     * letter case, so a plain success reply makes no toast.
     */
    private fun toastMsgDesc(parsingJsonObj: JSONObject){
        val desc = parsingJsonObj.optString("Desc")
        var msg = parsingJsonObj.optString("msg")
        if(desc.isNotBlank()){
            Util.toast(mainActivity, desc, Toast.LENGTH_LONG)
        }else if(msg.isNotBlank()){
            var msgUC = msg.uppercase()
            if(msgUC != "OK")
                Util.toast(mainActivity, msg, Toast.LENGTH_LONG)
        }
    }

    /**
     * Shared reply handler. It toasts any message first, then runs onSuccess only when "success"
     * reads as true through optBoolean; the other handlers in this adapter compare optString with
     * "true" instead. A network error shows the generic error toast.
     */
    internal fun newHttpResultHandler(onSuccess: ((JSONObject) -> Unit)? = null): HttpRequestPostJson.HHttpRequestPostJsonListener {
        return object : HttpRequestPostJson.HHttpRequestPostJsonListener{
            override fun httpRequestComplete(parsingJsonObj: JSONObject) {
                toastMsgDesc(parsingJsonObj)
                if (parsingJsonObj.optBoolean("success")) {
                    onSuccess?.invoke(parsingJsonObj)
                }
            }
            override fun httpRequestError() {
                Util.toast(mainActivity, mainActivity.getString(R.string.Request_Error_Msg), Toast.LENGTH_LONG)
            }
        }
    }

    /**
     * Builds a two-slider form, with both sliders ranging from 0 to 100. The max volume starts
     * from the value Global.getMaxVolume returns, and the volume starts from the row value clamped
     * to that max.
     */
    public fun createVolumePopup(holder: ViewHolderSetupItem, position: Int){
        val itemData = setupItemDataList[position]
        val dlg = FormDialog(context, context.getString(R.string.Max_Volume), context.getString(R.string.Ok))
        val max = Global.getMaxVolume(context)
        val vol = Math.min(max, Math.max(0, itemData.jsonObj.optInt("Volume", 30)))
        //  add control from here
        val maxVolumeRowHolder = dlg.formView.addSeekBar(context.getString(R.string.Max_Volume), "MaxVolume", true, 0, 100, max)
        val volumeRowHolder = dlg.formView.addSeekBar(context.getString(R.string.Volume), "Volume", true, 0, 100, vol)
        //  keep volume within max volume
        dlg.formView.setOnProgressChangedHandler(maxVolumeRowHolder, 0, 100) { progress: Int ->
            var vol = dlg.getIntValue("Volume")!!
            if(progress < vol){
                volumeRowHolder.setModifiedValueFn?.invoke(progress)
            }
        }
        // Raising the volume above the max snaps it back to the max, so the saved volume never
        // exceeds the saved max.
        dlg.formView.setOnProgressChangedHandler(volumeRowHolder, 0, 100) { progress: Int ->
            var max = dlg.getIntValue("MaxVolume")!!
            if(progress > max){
                volumeRowHolder.setModifiedValueFn?.invoke(max)
            }
        }
        dlg.show {
            val maxVol = dlg.getIntValue("MaxVolume")!!
            val vol = dlg.getIntValue("Volume")!!
            // The max is only saved on the device. The request carries only Volume under
            // Play/SetVol, and the change handler runs only when the reply reports success.
            Global.saveMaxVolume(context, maxVol)
            var jsonObj = HttpRequestPostJson.buildJsonObjectCmd1(context, "Play", "SetVol")
            jsonObj.put("Volume", vol)
            HttpRequestPostJson.buildLoadingNow(context, jsonObj, newHttpResultHandler { onChangeHandler?.onChange() }).start()
            true
        }
    }

    /**
     * Routes a successful reply. A single "Form" opens that form. A "Forms" array opens a selector
     * anchored on the row, with the row's shown text as the current choice; with a null holder, a
     * "Forms" reply does nothing at all. Any other reply counts as a finished change.
     */
    internal fun handleJsonResult(holder: ViewHolderSetupItem?, formID: String, parsingJsonObj: JSONObject){
        var form = parsingJsonObj.optJSONObject("Form")
        if(form != null){
            createFormPopup(formID, form)
        }else{
            val forms = parsingJsonObj.optJSONArray("Forms")
            if(forms != null){
                holder?.let {
                    createFormSelectPopup(
                        formID,
                        forms,
                        it.textContent.text.toString(),
                        it.contentLayout
                    )
                }
            }else{
                onChangeHandler?.onChange()
            }
        }
    }

    public fun createSelectPopup(holder: ViewHolderSetupItem, position: Int){
        val itemData = setupItemDataList[position]
        // Opens nothing when the row has no display values or the list is empty.
        val values = itemData.values ?: return
        if(values.length() == 0)
            return
        val list = ArrayList<String>()
        for(i in 0 until values.length()){
            // getString and getInt throw JSONException for entries they cannot convert, so all
            // three arrays must hold convertible entries.
            list.add(values.getString(i))
        }
        val listDisables = ArrayList<Int>()
        val disables = itemData.disables
        if(disables != null){
            for(i in 0 until disables.length()){
                listDisables.add(disables.getInt(i))
            }
        }
        val keysList = ArrayList<String>()
        val keys = itemData.keys
        if(keys != null){
            for(i in 0 until keys.length()){
                keysList.add(keys.getString(i))
            }
        }
        // The display values, the disabled indexes and the keys are passed as parallel lists, so
        // index i in each refers to the same option.
        val popup = PopupSelector(context, itemData.value, list, listDisables, keysList)
        popup.height = ViewGroup.LayoutParams.WRAP_CONTENT
        popup.width = ViewGroup.LayoutParams.MATCH_PARENT
        popup.isOutsideTouchable = false
        popup.isFocusable = true
        popup.setOnSelectListener(object : PopupSelector.OnSelectListener{
            override fun onSelect(value: String, key: String, position: Int) {
                popup.dismiss()
                val jsonObj = HttpRequestPostJson.buildJsonObjectCmd1(
                    context, "Setup", "Set");
                jsonObj.put("ID", itemData.ID)
                // The key is sent when the option has one; otherwise the display text itself is
                // sent as the value.
                if(key.isNotBlank())
                    jsonObj.put("Value", key)
                else
                    jsonObj.put("Value", value)
                HttpRequestPostJson.buildLoadingNow(context, jsonObj, object : HttpRequestPostJson.HHttpRequestPostJsonListener{
                    override fun httpRequestComplete(parsingJsonObj: JSONObject) {
                        val success = parsingJsonObj.optString("success")
                        // A reply whose "success" is not "true" is dropped without a toast, unlike
                        // the browser and exec paths.
                        if(success == "true") {
                            handleJsonResult(holder, itemData.ID, parsingJsonObj)
                        }
                    }
                    override fun httpRequestError() {
                        Util.toast(context.applicationContext, context.resources.getString(R.string.Request_Error_Msg), Toast.LENGTH_LONG)
                    }
                }).start()
            }
        })
        popup.showAsDropDown(holder.contentLayout)
    }

    public fun createListPopup(holder: ViewHolderSetupItem, position: Int){
        val itemData = setupItemDataList[position]
        // Everything after setup is left to PopupList, which gets the row's content view and the
        // whole row data; load() starts it.
        val popList = PopupList(context, holder.contentLayout, itemData)
        popList.height = ViewGroup.LayoutParams.WRAP_CONTENT
        popList.width = ViewGroup.LayoutParams.MATCH_PARENT
        popList.isOutsideTouchable = false
        popList.isFocusable = true
        popList.load()
    }

    public fun createBrowserPopup(holder: ViewHolderSetupItem, position: Int){
        val itemData = setupItemDataList[position]
        // An empty "Ext" is passed when the row has none.
        val ext = itemData.jsonObj.optString("Ext", "")

        val fragment = BrowserFragment.newFileSelector(
            mainActivity,
            ext
        ){root, dict ->
            val mainActivity = Util.getMainActivity(context)!!
            // The selector is removed before the request is sent, so it is already closed when the
            // reply arrives.
            mainActivity.removeSelector()
            val jsonObj = HttpRequestPostJson.buildJsonObjectCmd1(context, "Setup", "Set")
            jsonObj.put("ID", itemData.ID)
            // The chosen entry's Path is joined to the selector root with a slash. For example,
            // root "/music" and Path "a/b.mp3" give "/music/a/b.mp3".
            jsonObj.put("Path", "$root/${dict!!.getString("Path")}")
            HttpRequestPostJson.buildLoadingNow(context, jsonObj, object : HttpRequestPostJson.HHttpRequestPostJsonListener{
                override fun httpRequestComplete(parsingJsonObj: JSONObject) {
                    val success = parsingJsonObj.optString("success")
                    if(success == "true"){
                        handleJsonResult(holder, itemData.ID, parsingJsonObj)
                    }else{
                        Util.toast(context.applicationContext, parsingJsonObj.optString("msg"), 2)
                    }
                }
                override fun httpRequestError() {
                    Util.toast(context.applicationContext, context.resources.getString(R.string.Request_Error_Msg), Toast.LENGTH_LONG)
                }
            }).start()
        }
        mainActivity.addAndShowFragment(fragment)
    }

    public fun doExec(holder: ViewHolderSetupItem, position: Int){
        val itemData = setupItemDataList[position]
        val jsonForm = itemData.form
        // A row that carries its own form opens that form locally, and no request is sent.
        if(jsonForm != null){
            createFormPopup(itemData.ID, jsonForm)
            return
        }
        val jsonObj = HttpRequestPostJson.buildJsonObjectCmd1(context, "Setup", "Set")
        jsonObj.put("ID", itemData.ID)
        HttpRequestPostJson.buildLoadingNow(context, jsonObj, object : HttpRequestPostJson.HHttpRequestPostJsonListener{
            override fun httpRequestComplete(parsingJsonObj: JSONObject) {
                val success = parsingJsonObj.optString("success")
                if(success == "true"){
                    handleJsonResult(holder, itemData.ID, parsingJsonObj)
                }else{
                    Util.toast(context.applicationContext, parsingJsonObj.optString("msg"), 2)
                }
            }
            override fun httpRequestError() {
                Util.toast(context.applicationContext, context.resources.getString(R.string.Request_Error_Msg), Toast.LENGTH_LONG)
            }
        }).start()
    }

    /**
     * Shows the progress dialog before sending the request. On success this handler leaves the
     * dialog open, and only the failure and error paths dismiss it here.
     */
    public fun doEvent(holder: ViewHolderSetupItem, position: Int){
        // The dialog is built with a null result listener, so this path never reaches
        // handleJsonResult.
        val dlg = ProgressDialog(context, null)
        dlg.show()
        val itemData = setupItemDataList[position]
        val jsonObj = HttpRequestPostJson.buildJsonObjectCmd1(context, "Setup", "Set")
        jsonObj.put("ID", itemData.ID)
        HttpRequestPostJson.buildLoadingNow(context, jsonObj, object : HttpRequestPostJson.HHttpRequestPostJsonListener{
            override fun httpRequestComplete(parsingJsonObj: JSONObject) {
                val success = parsingJsonObj.optString("success")
                if(success != "true"){
                    dlg.dismiss()
                    Util.toast(context.applicationContext, parsingJsonObj.optString("msg"), Toast.LENGTH_LONG)
                }
            }
            override fun httpRequestError() {
                dlg.dismiss()
                Util.toast(context.applicationContext, context.resources.getString(R.string.Request_Error_Msg), Toast.LENGTH_LONG)
            }
        }).start()
    }

    fun doFormSelect(holder: ViewHolderSetupItem, position: Int){
        val itemData = setupItemDataList[position]
        // Does nothing unless the row has a forms array and a non-blank current value.
        val forms = itemData.forms ?: return
        if(itemData.value.isBlank())
            return
        createFormSelectPopup(itemData.ID, forms, itemData.value, holder.contentLayout)
    }

    public fun createFormSelectPopup(formID: String, forms: JSONArray, currentValue: String, anchor: View){
        val formNames = ArrayList<String>()
        for(i in 0 until forms.length()){
            var form = forms.getJSONObject(i)
            val title = form.optString("Title")
            formNames.add(Util.getTranslatedText(context, title))
        }
        // Empty disable and key lists mean every title can be chosen, and onSelect gets a blank
        // key.
        val popup = PopupSelector(context, currentValue, formNames, ArrayList(), ArrayList())
        popup.height = ViewGroup.LayoutParams.WRAP_CONTENT
        popup.width = ViewGroup.LayoutParams.MATCH_PARENT
        popup.isOutsideTouchable = false
        popup.isFocusable = true
        popup.setOnSelectListener(object : PopupSelector.OnSelectListener{
            override fun onSelect(value: String, key: String, position: Int) {
                popup.dismiss()
                val form = forms.getJSONObject(position)
                val title = form.optString("Title")
                // The translated title at the chosen index is compared with the shown text, and
                // the form opens only when they agree.
                if(Util.getTranslatedText(context, title) == value)
                    createFormPopup(formID, form)
            }
        })
        popup.showAsDropDown(anchor)
    }

    public fun createFormPopup(formID: String, form: JSONObject){
        // PopupForm builds the form from the JSON and reports OK through onOk, along with the form
        // data and one of the button actions.
        val formPopup = PopupForm(context, formID, form)
        formPopup.setFormOkListener(object : PopupForm.OnFormOkListener{
            override fun onOk(formData: JSONObject, action: Int) {
                // Stays null unless the action is Event, so the ?.dismiss calls below do nothing
                // for Request.
                var dlgLoading : ProgressDialog? = null
                // iSetupBtnAction_Event shows a progress dialog before sending. Its result goes
                // through handleJsonResult with no holder, and onChange runs when it completes
                // without JSON.
                if(action == SetupFragment.iSetupBtnAction_Event){
                    val dialog = ProgressDialog(context, object : ProgressDialogResultListener{
                        override fun onComplete(jsonObject: JSONObject?) {
                            if(jsonObject != null){
                                handleJsonResult(null, formID, jsonObject)
                                return
                            }
                            onChangeHandler?.onChange()
                        }
                    })
                    dlgLoading = dialog
                    dialog.show()
                }

                // Actions Request and Event both post formData as built by the form. On success
                // the dialog from Event is left open here, and only the failure paths dismiss it.
                if(action == SetupFragment.iSetupBtnAction_Event || action == SetupFragment.iSetupBtnAction_Request){
                    HttpRequestPostJson.buildLoadingNow(context, formData, object : HttpRequestPostJson.HHttpRequestPostJsonListener{
                        override fun httpRequestComplete(parsingJsonObj: JSONObject) {
                            val success = parsingJsonObj.optString("success")
                            if(success == "true"){
                                handleJsonResult(null, formID, parsingJsonObj)
                            }else{
                                dlgLoading?.dismiss()
                                Util.toast(context.applicationContext, parsingJsonObj.optString("msg"), Toast.LENGTH_LONG)
                            }
                        }
                        override fun httpRequestError() {
                            dlgLoading?.dismiss()
                            Util.toast(context.applicationContext, context.resources.getString(R.string.Request_Error_Msg), Toast.LENGTH_LONG)
                        }
                    }).start()
                }else if(action == SetupFragment.iSetupBtnAction_OpenWeb){
                    // The URL comes from the form definition, not from the data the user entered.
                    // Any action other than Event, Request or OpenWeb does nothing.
                    var url = form.optString("Url")
                    // iSetupBtnAction_OpenWeb opens only http or https URLs. The resolveActivity
                    // check skips the launch when no app can handle the link, so startActivity is
                    // not reached without a target.
                    if(url.startsWith("https://") || url.startsWith("http://")){
                        var intent = Intent(Intent.ACTION_VIEW)
                        intent.data = Uri.parse(url)
                        if(intent.resolveActivity(context.packageManager) != null){
                            context.startActivity(intent)
                        }
                    }
                }
            }
        })
        formPopup.show()
    }

    /**
     * Replaces any earlier handler; only the last one set is called.
     */
    public fun setOnChangeHandler(handler: SetupFragment.SetupChangedHandler){
        this.onChangeHandler = handler
    }
}
