/*
 * Saves a scheduled recording from the overlay form: it parses the chosen date and time, rejects a
 * start earlier than five minutes from now, converts the HH:mm length to minutes and posts a
 * RecordSet command with the item's details. In edit mode the item's existing ID is sent and the
 * fragment reloads once the result handler runs; in both modes that handler closes the overlay.
 */
package com.zalvavio.musicxandroid.fragment

import android.view.View
import android.widget.FrameLayout
import android.widget.Toast
import com.zalvavio.musicxandroid.R
import com.zalvavio.musicxandroid.common.HttpRequestPostJson
import com.zalvavio.musicxandroid.common.Util
import com.zalvavio.musicxandroid.fragment.view.OverlayFormView
import java.text.SimpleDateFormat
import java.util.Calendar

//Save Reserve record to Airable
class ReserveRecordSetListener(
    private val fragment: IServiceFragment,
    private val view: OverlayFormView,
    private val dateFormat: SimpleDateFormat,
    private val item: IServiceItem,
    private val isEditMode: Boolean
) : () -> Unit {

    override fun invoke() {
        // Any value other than exactly "On" sends Active as false.
        val onOff = view.getStringValue("Active") == "On"

        val mDate = view.getStringValue("Date")!!
        val mTime = view.getStringValue("Time")!!

        // The shared dateFormat is re-patterned in place, so the parse order matters and the
        // caller's instance is left on HH:mm afterwards.
        dateFormat.applyPattern("yyyy-MM-dd HH:mm")

        val selectedCal = Calendar.getInstance()
        selectedCal.time = dateFormat.parse("$mDate $mTime")

        val nowPlusFiveMin = Calendar.getInstance()
        nowPlusFiveMin.add(Calendar.MINUTE, 5)

        var length = view.getStringValue("Length")
        dateFormat.applyPattern("HH:mm")

        val lengthCal = Calendar.getInstance()
        lengthCal.time = dateFormat.parse(length)

        // For example, a Length of "01:30" parses to hour 1, minute 30 and becomes "90".
        length = "${lengthCal.get(Calendar.HOUR_OF_DAY) * 60 + lengthCal.get(Calendar.MINUTE)}"

        // A start exactly five minutes from now passes; anything earlier only shows a toast and
        // sends nothing.
        if (selectedCal.before(nowPlusFiveMin)) {
            Util.toast(
                fragment.mainActivity,
                fragment.mainActivity.getString(R.string.Recording_Time_Error_Msg),
                Toast.LENGTH_LONG
            )
        } else {
            val reserveRecJson = HttpRequestPostJson.buildJsonObjectCmd1(
                fragment.mainActivity,
                "Airable",
                "RecordSet"
            )
            reserveRecJson.put("Name", item.top)
            reserveRecJson.put("Time", "$mDate $mTime")
            reserveRecJson.put("Duration", length.toInt())
            reserveRecJson.put("Active", onOff)
            reserveRecJson.put("LogoUrl", item.art)
            reserveRecJson.put("Url", item.url)
            reserveRecJson.put("Desc", item.bot1)

            if (isEditMode) {
                reserveRecJson.put("ID", item.jsonObj.optInt("ID"))
            }
            val listener = fragment.newHttpResultHandler {
                fragment.requireView().findViewById<FrameLayout>(R.id.overlayWindow).visibility =
                    View.GONE
                fragment.requireView().findViewById<FrameLayout>(R.id.overlayWindow).removeAllViews()
                if (isEditMode) {
                    fragment.reload()
                }
            }
            HttpRequestPostJson.buildDefault(fragment.mainActivity, reserveRecJson, listener)
        }
    }
}
