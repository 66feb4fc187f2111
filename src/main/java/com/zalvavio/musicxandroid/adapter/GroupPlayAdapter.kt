/*
 * Renders a list of group-play devices as RecyclerView rows and turns taps on a row into a
 * settings dialog whose controls send JSON commands. mDevList is the shared state: row 0 is the
 * reference device, rows with a non-null server are drawn as indented clients, and mDevList[0]
 * supplies the name and MAC used for join and remove actions. Each request method posts a command
 * through HttpRequestPostJson, and on a successful reply it updates the matching item and calls
 * notifyDataSetChanged to rebind the rows. Failed replies and transport errors only show a toast.
 * setDevList must supply the list before rows bind, and other rows' dialogs read mDevList[0], so
 * row 0 must exist.
 */
package com.zalvavio.musicxandroid.adapter

import android.content.Context
import android.graphics.Color
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.Toast

import androidx.recyclerview.widget.RecyclerView

import com.bumptech.glide.load.resource.drawable.DrawableTransitionOptions
import com.bumptech.glide.request.RequestOptions
import com.zalvavio.musicxandroid.GlideApp
import com.zalvavio.musicxandroid.MainActivity
import com.zalvavio.musicxandroid.R
import com.zalvavio.musicxandroid.common.Global
import com.zalvavio.musicxandroid.common.HttpRequestPostJson
import com.zalvavio.musicxandroid.common.Util
import com.zalvavio.musicxandroid.dialog.FormDialog

import kotlin.math.max
import kotlin.math.min

import org.json.JSONObject

class GroupPlayAdapter(private val context: Context) : RecyclerView.Adapter<ViewHolderGroupPlayItem>() {
    /**
     * The !! makes construction throw if no MainActivity can be resolved from the context. The
     * activity supplies the current cover art and the Wake-on-LAN device store used after
     * power-off.
     */
    private val mainActivity: MainActivity = Util.getMainActivity(context)!!
    /**
     * Backs every row, and index 0 has a special role throughout. It is public and mutable, so any
     * outside change to it needs its own notify call before the rows reflect it.
     */
    public val mDevList: ArrayList<GroupPlayItemData> = ArrayList()

    override fun getItemCount(): Int = mDevList.size

    /**
     * Clears and refills the same list object instead of replacing it, so any subList views are
     * only valid until the next call. It then rebinds every row.
     */
    fun setDevList(devList: ArrayList<GroupPlayItemData>) {
        mDevList.clear()
        mDevList.addAll(devList)
        notifyDataSetChanged();
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolderGroupPlayItem {
        val view: View = LayoutInflater.from(parent.context).inflate(R.layout.row_groupplay, parent, false)
        return ViewHolderGroupPlayItem(view)
    }

    /**
     * Builds the subtitle from status, channel and volume, for example "Server / Left / Vol 40".
     * Any status other than client or server shows "Idle", and any channel other than left or
     * right shows "Stereo".
     */
    private fun updateTextContent(holder: ViewHolderGroupPlayItem) {
        val textList = ArrayList<String>()

        textList.add(when (holder.gpDev!!.groupPlayStatus) {
            GroupPlayItemData.eGPStatusClient -> "Client"
            GroupPlayItemData.eGPStatusServer -> "Server"
            else -> "Idle"
        })

        textList.add(when (holder.gpDev!!.activeChannel) {
            GroupPlayItemData.eGPChLeft -> "Left"
            GroupPlayItemData.eGPChRight -> "Right"
            else -> "Stereo"
        })
        textList.add("Vol " + holder.gpDev!!.volume.toString());

        holder.textContent.text = textList.joinToString(" / ")
    }

    override fun onBindViewHolder(holder: ViewHolderGroupPlayItem, position: Int) {
        val gpDev = mDevList[position]
        // Enabled rows stay transparent. Disabled rows get a black overlay at alpha 85 of 255,
        // which dims them.
        holder.contentLayout.setBackgroundColor(if (gpDev.enabled) Color.TRANSPARENT else Color.argb(85, 0, 0, 0))
        holder.gpDev = gpDev

        // Passes the position captured at bind time, and the dialog looks up mDevList[position]
        // when the row is tapped.
        holder.contentLayout.setOnClickListener {
            createPopupMenu(holder, position);
        }

        holder.textTitle.text = gpDev.caName
        updateTextContent(holder)

        val params = holder.contentLayout.layoutParams as LinearLayout.LayoutParams
        // Rows with a server are indented 15dp so that clients appear nested under the list.
        params.leftMargin = Util.dpToPx(context, if (gpDev.server != null) 15.0f else 0.0f)
        holder.contentLayout.layoutParams = params

        // Only row 0 and rows with a server show the current cover art, and only when it is
        // non-empty. For example, row 2 with a null server gets the noart drawable.
        if ((position != 0 && gpDev.server == null) || mainActivity.currentCoverArt.isEmpty()) {
            holder.imageView.setImageDrawable(context.resources.getDrawable(R.drawable.noart))
        } else {
            // The glideSignature is part of Glide's cache key, so the same cover URL is fetched
            // again when that signature changes.
            GlideApp.with(holder.imageView.context)
                    .load(mainActivity.currentCoverArt)
                    .signature(Global.glideSignature)
                    .apply(RequestOptions().centerCrop())
                    .transition(DrawableTransitionOptions.withCrossFade())
                    .into(holder.imageView)
        }

        // Rows other than row 0 get mute controls only when they have a server. Row 0 gets them
        // unless its status is eGPStatusIdle.
        if ((position != 0 || gpDev.groupPlayStatus == GroupPlayItemData.eGPStatusIdle) && gpDev.server == null) {
            holder.muteControl.visibility = View.GONE;
        } else {
            holder.muteControl.visibility = View.VISIBLE;
            // Exactly one of the two icons is visible, chosen by the muted flag.
            if (gpDev.muted) {
                holder.imageMute.visibility = View.VISIBLE;
                holder.imageUnmute.visibility = View.GONE;
            } else {
                holder.imageMute.visibility = View.GONE;
                holder.imageUnmute.visibility = View.VISIBLE;
            }
        }

        // Sends the opposite of the current flag. The row changes only after the device confirms,
        // through requestMute's success branch.
        holder.muteControl.setOnClickListener {
            requestMute(gpDev, !gpDev.muted);
        }
    }

    /**
     * Every row gets the enable and autojoin switches. Row 0 and client rows also get volume,
     * channel and mute controls, plus power-off options. Other rows only get an "add to row 0"
     * switch, and only while they are enabled.
     */
    fun createPopupMenu(holder: ViewHolderGroupPlayItem, position: Int) {
        val data = mDevList[position];
        val dialog = FormDialog(context, data.caName, context.getString(R.string.Ok), context.getString(R.string.Close))
        // The apply button is hidden because each control sends its request as soon as it changes.
        dialog.applyBtn.visibility = View.GONE
        dialog.formView.addSwitch(context.getString(R.string.GroupPlay_Enabled), "enable", if (data.enabled) "On" else "Off") { isSelected -> requestEnable(data, isSelected) }
        dialog.formView.addSwitch(context.getString(R.string.Autojoin_Enabled), "autojoin", if (data.autoJoinEnabled) "On" else "Off") { isSelected -> requestAutojoin(data, isSelected) }

        if ((position == 0 || data.server != null)) {
            if (position == 0) {
                dialog.formView.addSeekBar(context.getString(R.string.All_Volume), "allVol", true, 0, 100, data.volume) { progress ->
                    run {
                        // The delta is measured from row 0's stored volume. For example, with a
                        // stored 40 and a slider at 55, +15 is sent. data.volume changes only
                        // after a successful reply, so the next delta is still measured from 40
                        // until then.
                        val delta = progress - data.volume;
                        requestAllVolumeDelta(delta);
                    };
                }
            } else {
                dialog.formView.addSeekBar(context.getString(R.string.Volume), "vol", true, 0, 100, data.volume) { progress -> requestVolume(data, progress) }
            }

            val channelsList = ArrayList<String>()
            channelsList.add(context.getString(R.string.Stereo))
            channelsList.add(context.getString(R.string.Left_Channel))
            channelsList.add(context.getString(R.string.Right_Channel))
            // The spinner order Stereo, Left, Right must match activeChannel, because that value
            // is used as the preselected index and the chosen index is sent back unchanged.
            dialog.formView.addSpinner(context.getString(R.string.Channels), "ch", channelsList, data.activeChannel) { index, _ -> requestChannel(data, index) }

            dialog.formView.addSwitch(context.getString(R.string.Mute), "mute", if (data.muted) "On" else "Off") { isSelected -> requestMute(data, isSelected) }

            if (position != 0) {
                // Turning this switch on sends an empty Join value to detach the client. The
                // dialog closes whether the switch was turned on or off.
                dialog.formView.addSwitch(context.getString(R.string.Remove_from_1, mDevList[0].caName), "join", "Off") { isSelected ->
                    run {
                        if (isSelected) requestJoinMe(data, false)
                        dialog.hide();
                    }
                }
            }

            if (position == 0 && mDevList.size > 1) {
                // subList is a view over mDevList, and the filtered lists below are independent
                // snapshots taken when the dialog opens.
                val otherDevList = mDevList.subList(1, mDevList.size)
                val clientDevs = otherDevList.filter { it.server != null }
                // Powering off all clients is offered only while row 0 reports eGPStatusServer and
                // at least one other row has a server.
                if (data.groupPlayStatus == GroupPlayItemData.eGPStatusServer && clientDevs.isNotEmpty()) {
                    dialog.formView.addSwitch(context.getString(R.string.Poweroff_All_Clients), "poweroffCli", "Off") { isSelected ->
                        run {
                            dialog.hide()
                            if (isSelected) openPoweroffDialog(clientDevs);
                        }
                    }
                }

                // These are the rows other than row 0 that have no server.
                val otherNonClientDevs = otherDevList.filter { it.server == null }
                if (otherNonClientDevs.isNotEmpty()) {
                    dialog.formView.addSwitch(context.getString(R.string.Poweroff_Others), "poweroffOth", "Off") { isSelected ->
                        run {
                            dialog.hide()
                            if (isSelected) openPoweroffDialog(otherNonClientDevs);
                        }
                    }
                }
            } else if (position != 0) {
                // A client row can power off only itself, and the dialog closes before the
                // confirmation dialog opens.
                dialog.formView.addSwitch(context.getString(R.string.Power_Off), "poweroff", "Off") { isSelected ->
                    run {
                        dialog.hide()
                        if (isSelected) openPoweroffDialog(data);
                    }
                }
            }
        } else {
            if (data.enabled) {
                // Sends row 0's MAC address to this device so that it joins row 0. Turning the
                // switch off does nothing.
                dialog.formView.addSwitch(context.getString(R.string.Add_to_1, mDevList[0].caName), "join", "Off") { isSelected ->
                    run {
                        if (isSelected) {
                            requestJoinMe(data, true)
                            dialog.hide();
                        }
                    }
                }
            }
        }

        // Called after all fields are added so that the labels align across the whole form.
        dialog.formView.alignLabels();
        dialog.show()
    }

    /**
     * Posts directly to the device's own location instead of using buildLoadingNow. The Join value
     * is row 0's MAC address to join, or an empty string to leave. A successful reply does not
     * change any item, so the row stays as it is until the list is set again.
     */
    fun requestJoinMe(dev: GroupPlayItemData, bJoin: Boolean) {
        val str_url = "http://" + dev.location
        val json_cmd = HttpRequestPostJson.buildJsonObjectCmd1(context, "GroupPlay", "Join")
        json_cmd.put("Join", if (bJoin) mDevList[0].macAddr else "")

        val str_json_cmd = json_cmd.toString()
        val http_request = HttpRequestPostJson(context, str_url, HttpRequestPostJson.ENCODER_TYPE_UTF8, str_json_cmd, object : HttpRequestPostJson.HHttpRequestPostJsonListener {
            override fun httpRequestComplete(parsingJsonObj: JSONObject) {
                val success: Boolean = parsingJsonObj.optBoolean("success")
                if (!success) {
                    Util.toast(context, context.getString(R.string.Request_Error_Msg), Toast.LENGTH_LONG);
                }
            }

            override fun httpRequestError() {
                Util.toast(context, context.getString(R.string.Request_Error_Msg), Toast.LENGTH_LONG);
            }
        }, 100)
        http_request.start()
    }

    /**
     * Sends a relative change for all devices, and on success applies the same change to every row
     * locally. Each result is clamped to 0..100, so 95 with +10 becomes 100 and 3 with -5 becomes
     * 0.
     */
    fun requestAllVolumeDelta(volDelta: Int) {
        val json_cmd = HttpRequestPostJson.buildJsonObjectCmd1(context, "GroupPlay", "AllVolume")
        json_cmd.put("VolumeDelta", volDelta)
        HttpRequestPostJson.buildLoadingNow(context, json_cmd, object : HttpRequestPostJson.HHttpRequestPostJsonListener {
            override fun httpRequestComplete(parsingJsonObj: JSONObject) {
                val success: Boolean = parsingJsonObj.optBoolean("success")
                if (!success) {
                    Util.toast(context, context.getString(R.string.Request_Error_Msg), Toast.LENGTH_LONG);
                } else {
                    for (data in mDevList) {
                        data.volume = min(100, max(0, data.volume + volDelta))
                    }
                    notifyDataSetChanged();
                }
            }

            override fun httpRequestError() {
                Util.toast(context, context.getString(R.string.Request_Error_Msg), Toast.LENGTH_LONG);
            }
        }).start()
    }

    /**
     * Identifies the device by MAC address. On success the local volume is set to the requested
     * value, not to a value read from the reply.
     */
    fun requestVolume(dev: GroupPlayItemData, vol: Int) {
        val json_cmd = HttpRequestPostJson.buildJsonObjectCmd1(context, "GroupPlay", "DevVolume")
        json_cmd.put("Device", dev.macAddr)
        json_cmd.put("Volume", vol)
        HttpRequestPostJson.buildLoadingNow(context, json_cmd, object : HttpRequestPostJson.HHttpRequestPostJsonListener {
            override fun httpRequestComplete(parsingJsonObj: JSONObject) {
                val success: Boolean = parsingJsonObj.optBoolean("success")
                if (!success) {
                    Util.toast(context, context.getString(R.string.Request_Error_Msg), Toast.LENGTH_LONG);
                } else {
                    dev.volume = vol
                    notifyDataSetChanged();
                }
            }

            override fun httpRequestError() {
                Util.toast(context, context.getString(R.string.Request_Error_Msg), Toast.LENGTH_LONG);
            }
        }).start()
    }

    /**
     * Sends the spinner index as "Channels" and, on success, stores that same index in
     * activeChannel.
     */
    fun requestChannel(dev: GroupPlayItemData, ch: Int) {
        val json_cmd = HttpRequestPostJson.buildJsonObjectCmd1(context, "GroupPlay", "Channel")
        json_cmd.put("Device", dev.macAddr)
        json_cmd.put("Channels", ch)
        HttpRequestPostJson.buildLoadingNow(context, json_cmd, object : HttpRequestPostJson.HHttpRequestPostJsonListener {
            override fun httpRequestComplete(parsingJsonObj: JSONObject) {
                val success: Boolean = parsingJsonObj.optBoolean("success")
                if (!success) {
                    Util.toast(context, context.getString(R.string.Request_Error_Msg), Toast.LENGTH_LONG);
                } else {
                    dev.activeChannel = ch
                    notifyDataSetChanged();
                }
            }

            override fun httpRequestError() {
                Util.toast(context, context.getString(R.string.Request_Error_Msg), Toast.LENGTH_LONG);
            }
        }).start()
    }

    /**
     * Both the row's mute icon and the dialog switch call this method. The local flag flips only
     * after the device confirms.
     */
    fun requestMute(dev: GroupPlayItemData, mute: Boolean) {
        val json_cmd = HttpRequestPostJson.buildJsonObjectCmd1(context, "GroupPlay", "Mute")
        json_cmd.put("Device", dev.macAddr)
        json_cmd.put("Mute", mute)
        HttpRequestPostJson.buildLoadingNow(context, json_cmd, object : HttpRequestPostJson.HHttpRequestPostJsonListener {
            override fun httpRequestComplete(parsingJsonObj: JSONObject) {
                val success: Boolean = parsingJsonObj.optBoolean("success")
                if (!success) {
                    Util.toast(context, context.getString(R.string.Request_Error_Msg), Toast.LENGTH_LONG);
                } else {
                    dev.muted = mute
                    notifyDataSetChanged();
                }
            }

            override fun httpRequestError() {
                Util.toast(context, context.getString(R.string.Request_Error_Msg), Toast.LENGTH_LONG);
            }
        }).start()
    }

    /**
     * Posts to the device's own location. The enabled flag, which controls the row dimming and the
     * "add" switch, is updated only on success.
     */
    fun requestEnable(dev: GroupPlayItemData, enable: Boolean) {
        val str_url = "http://" + dev.location
        val json_cmd = HttpRequestPostJson.buildJsonObjectCmd1(context, "GroupPlay", "Enable")
        json_cmd.put("Enable", enable)

        val str_json_cmd = json_cmd.toString()
        val http_request = HttpRequestPostJson(context, str_url, HttpRequestPostJson.ENCODER_TYPE_UTF8, str_json_cmd, object : HttpRequestPostJson.HHttpRequestPostJsonListener {
            override fun httpRequestComplete(parsingJsonObj: JSONObject) {
                val success: Boolean = parsingJsonObj.optBoolean("success")
                if (!success) {
                    Util.toast(context, context.getString(R.string.Request_Error_Msg), Toast.LENGTH_LONG);
                } else {
                    dev.enabled = enable
                    notifyDataSetChanged();
                }
            }

            override fun httpRequestError() {
                Util.toast(context, context.getString(R.string.Request_Error_Msg), Toast.LENGTH_LONG);
            }
        }, 100)
        http_request.start()
    }

    /**
     * Uses the "Join" command with an "Autojoin" key, posted to the device itself. Unlike
     * requestJoinMe, a successful reply updates the local flag.
     */
    fun requestAutojoin(dev: GroupPlayItemData, autojoin: Boolean) {
        val str_url = "http://" + dev.location
        val json_cmd = HttpRequestPostJson.buildJsonObjectCmd1(context, "GroupPlay", "Join")
        json_cmd.put("Autojoin", autojoin)

        val str_json_cmd = json_cmd.toString()
        val http_request = HttpRequestPostJson(context, str_url, HttpRequestPostJson.ENCODER_TYPE_UTF8, str_json_cmd, object : HttpRequestPostJson.HHttpRequestPostJsonListener {
            override fun httpRequestComplete(parsingJsonObj: JSONObject) {
                val success: Boolean = parsingJsonObj.optBoolean("success")
                if (!success) {
                    Util.toast(context, context.getString(R.string.Request_Error_Msg), Toast.LENGTH_LONG);
                } else {
                    dev.autoJoinEnabled = autojoin
                    notifyDataSetChanged();
                }
            }

            override fun httpRequestError() {
                Util.toast(context, context.getString(R.string.Request_Error_Msg), Toast.LENGTH_LONG);
            }
        })
        http_request.start()
    }

    /**
     * Wraps a single device in a list so that it goes through the same multi-device flow.
     */
    fun openPoweroffDialog(dev: GroupPlayItemData) {
        val devList = ArrayList<GroupPlayItemData>();
        devList.add(dev);
        openPoweroffDialog(devList);
    }

    // Shows "Desc" if present, otherwise "msg" unless it is just "OK"
    private fun toastMsgDesc(parsingJsonObj: JSONObject) {
        val strDesc = parsingJsonObj.optString("Desc")
        val strMsg: String = parsingJsonObj.optString("msg")
        // isBlank treats a value made only of whitespace as absent, and optString yields an empty
        // string for a missing key. So "Desc" wins whenever it has any text.
        if (!strDesc.isBlank()) {
            Util.toast(context, strDesc, Toast.LENGTH_LONG)
        } else if (!strMsg.isBlank() && (strMsg.uppercase() != "OK")) {
            Util.toast(context, strMsg, Toast.LENGTH_LONG)
        }
    }

    /**
     * Confirms the power-off for a set of devices, then sends a Setup/PowerOff command to each
     * one's location independently. Once every request has answered, the devices that succeeded
     * are recorded in the activity's Wake-on-LAN store.
     */
    fun openPoweroffDialog(devList: List<GroupPlayItemData>) {
        val dialog = FormDialog(context, context.getString(R.string.Power_Off), context.getString(R.string.Power_Off))
        dialog.formView.addText("devices", devList.map { it.caName }.joinToString())
        dialog.formView.addSwitch(context.getString(R.string.Wake_On_Lan), "WakeOnLan", "Off")

        dialog.show {
            // A missing switch value is treated as "Off".
            val bWakeOnLan = (dialog.getStringValue("WakeOnLan") ?: "Off") == "On";

            // Both lists are shared by all the listeners created in the loop. Completion is
            // detected by counting the entries in them, not by tracking which devices have
            // answered.
            val succeededPoweroffList = ArrayList<GroupPlayItemData>(devList.size)
            val failedPoweroffList = ArrayList<GroupPlayItemData>(devList.size)

            for (data in devList) {
                val json_cmd = JSONObject()
                json_cmd.put("Cmd0", "Setup")
                json_cmd.put("Cmd1", "PowerOff")

                val str_url = "http://" + data.location
                // The same WOL choice is sent to every device in the batch.
                json_cmd.put("WOL", bWakeOnLan)

                val str_json_cmd = json_cmd.toString()
                val http_request = HttpRequestPostJson(context, str_url, HttpRequestPostJson.ENCODER_TYPE_UTF8, str_json_cmd, object : HttpRequestPostJson.HHttpRequestPostJsonListener {
                    override fun httpRequestComplete(parsingJsonObj: JSONObject) {
                        val success: Boolean = parsingJsonObj.optBoolean("success")
                        if (success) {
                            succeededPoweroffList.add(data)
                        } else {
                            failedPoweroffList.add(data);
                        }
                        handleCompletion()
                    }

                    override fun httpRequestError() {
                        Util.toast(context, data.caName + " not available.", Toast.LENGTH_LONG);
                        // A transport error counts as a failure, so the total can still reach
                        // devList.size and the store is still saved.
                        failedPoweroffList.add(data)
                        handleCompletion()
                    }

                    fun handleCompletion() {
                        // Runs the save only on the last callback. For example, with 3 devices, 2
                        // successes and 1 failure trigger it on the third response. With an empty
                        // devList no request is sent, so nothing is saved.
                        if (succeededPoweroffList.size + failedPoweroffList.size == devList.size) {
                            // all device request completed
                            val wolDevices: ArrayList<Triple<String, String, Boolean>> = mainActivity.loadWolDevices()
                            // Only devices that confirmed power-off are added, each with the
                            // chosen WOL flag. Failed devices are left out of the store.
                            for (data in succeededPoweroffList) {
                                mainActivity.wolDevicesAdd(wolDevices, data.macAddr, data.caName, bWakeOnLan);
                            }
                            mainActivity.saveWolDevices(wolDevices)
                        }
                    }
                })

                http_request.start()
            }

            // The confirm handler returns true to the dialog once all requests have been started,
            // without waiting for any replies.
            true
        }
    }
}
