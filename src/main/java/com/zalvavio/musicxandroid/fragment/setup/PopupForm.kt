/*
 * Builds a setup dialog from a JSON form description and returns the user's entries when the form
 * is confirmed. Each entry of the Inputs array becomes a row in the popup container, and each
 * input that carries a value also gets an InputFormHolder that holds its current value. Row
 * listeners write edits straight into their holder, so the holder list is the only state read on
 * confirm. Confirming copies each holder with a non-blank key into an object from
 * buildJsonObjectCmd1 with "Setup" and "Set", adds the form ID, and passes it with the configured
 * action number to the registered OnFormOkListener. The Ok and Cancel buttons appear only when the
 * form data describes them, and label widths are made equal once all rows exist.
 */
package com.zalvavio.musicxandroid.fragment.setup

import android.content.Context
import android.text.Editable
import android.text.InputType
import android.text.TextWatcher
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.AdapterView
import android.widget.ArrayAdapter
import android.widget.DatePicker
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.SeekBar
import android.widget.Spinner
import android.widget.Switch
import android.widget.TextView
import android.widget.TimePicker

import com.zalvavio.musicxandroid.R
import com.zalvavio.musicxandroid.common.HttpRequestPostJson.Companion.buildJsonObjectCmd1
import com.zalvavio.musicxandroid.common.Util.getTranslatedText
import com.zalvavio.musicxandroid.dialog.BaseDialog
import com.zalvavio.musicxandroid.fragment.SetupFragment

import java.util.ArrayList
import java.util.Calendar
import java.util.regex.Pattern

import kotlin.math.ceil

import org.json.JSONArray
import org.json.JSONObject

/**
 * Popup Dialog for Form
 */
class PopupForm(context: Context, private val formID: String, private val formData: JSONObject): BaseDialog(context, R.layout.setup_form_base, "", false, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT) {
    /**
     * One holder per input that carries a value, in the order of the Inputs array. Display and
     * label rows add none, and hidden inputs add one with no layout. onApplyBtnClicked reads only
     * this list.
     */
    private val inputFormHolderList: ArrayList<InputFormHolder> = ArrayList<InputFormHolder>()
    /**
     * Stays null until setFormOkListener is called; confirming without a listener only dismisses
     * the dialog.
     */
    private var formOkListener: OnFormOkListener? = null
    /**
     * Action number from the Ok object, passed unchanged to onOk; it stays 0 when the form has no
     * Ok entry or that entry lacks Action.
     */
    private var okAction = 0
    /**
     * Every row layout is added to this container. createForm empties it before building, and
     * alignLabels scans its direct children.
     */
    private val rootLayout: LinearLayout = findViewById<LinearLayout>(R.id.popup_container)

    /**
     * key is the JSON name used on submit and value is the current text form. When valueObject is
     * set, it is sent instead of value. layout is null for hidden inputs.
     */
    inner class InputFormHolder(val layout: LinearLayout?, val key: String, var value: String, var valueObject: JSONObject? = null)

    /**
     * Receives the assembled reply and the Ok action number after the dialog has been dismissed.
     */
    interface OnFormOkListener {
        fun onOk(formData: JSONObject, action: Int)
    }

    /**
     * Both buttons start hidden so only those named by the Ok and Cancel objects appear. The form
     * is built during construction, so formData must be complete before the dialog is created.
     */
    init {
        applyBtn.visibility = View.GONE
        cancelBtn.visibility = View.GONE
        createForm()
    }

    fun setFormOkListener(formOkListener: OnFormOkListener) {
        this.formOkListener = formOkListener
    }

    /**
     * Holders with blank keys are skipped, and when two holders share a key the later one
     * overwrites the earlier in sendData. Because createList always sets valueObject, a list row
     * is sent as its {Index, Value} object, while every other input sends its value string.
     */
    override fun onApplyBtnClicked() {
        dismiss()
        val sendData: JSONObject = buildJsonObjectCmd1(context, "Setup", "Set")
        sendData.put("ID", formID)
        sendData.put("Ok", true)
        for (h in inputFormHolderList) {
            if (h.key.isNotBlank()) {
                if (h.valueObject != null) {
                    sendData.put(h.key, h.valueObject)
                } else {
                    sendData.put(h.key, h.value)
                }
            }
        }
        formOkListener?.onOk(sendData, okAction)
    }

    override fun onCancelBtnClicked() {
        dismiss()
    }

    /**
     * The Name defaults apply only when the Ok or Cancel object exists but has no Name; a missing
     * object leaves that button hidden.
     */
    private fun createForm() {
        findViewById<TextView>(R.id.dialog_title).text = getTranslatedText(context, formData.optString("Title"))

        formData.optJSONObject("Ok")?.let { ok ->
            applyBtn.text = getTranslatedText(context, ok.optString("Name", "Ok"))
            applyBtn.visibility = View.VISIBLE
            okAction = ok.optInt("Action", 0)
        }

        formData.optJSONObject("Cancel")?.let { cancel ->
            cancelBtn.text = getTranslatedText(context, cancel.optString("Name", "Cancel"))
            cancelBtn.visibility = View.VISIBLE
        }

        // Clearing the holder list together with the views keeps them in step, so a rebuild cannot
        // leave stale holders that would still be submitted. Types not matched below, including a
        // missing Type read as -1, produce no row and no holder.
        formData.optJSONArray("Inputs")?.let { inputs: JSONArray ->
            inputFormHolderList.clear()
            rootLayout.removeAllViewsInLayout()
            for (i in 0 until inputs.length()) {
                val input = inputs.getJSONObject(i)
                when (input.optInt("Type", -1)) {
                    SetupFragment.iSetupInput_Disp -> createDisp(input)
                    SetupFragment.iSetupInput_Label -> createText(input)
                    SetupFragment.iSetupInput_Hidden -> createHidden(input)
                    SetupFragment.iSetupInput_Slider -> createSlider(input)
                    SetupFragment.iSetupInput_List -> createList(input)
                    SetupFragment.iSetupInput_IP -> createIP(input)
                    // Password and plain text share one builder, which reads Type again to pick
                    // the keyboard input type.
                    SetupFragment.iSetupInput_Password -> createEditableText(input)
                    SetupFragment.iSetupInput_Text -> createEditableText(input)
                    SetupFragment.iSetupInput_Time -> createTimePicker(input)
                    SetupFragment.iSetupInput_Switch -> createSwitch(input)
                    SetupFragment.iSetupInput_CurrDate -> createDatePicker(input)
                    // The time setting and the current-time input use the same picker row.
                    SetupFragment.iSetupInput_CurrTime -> createTimePicker(input)
                    else -> {}
                }
            }
            // Runs once after every row exists, so all visible labels are measured together.
            alignLabels()
        }
    }

    /**
     * Makes two passes over the direct children. The first finds the widest visible text_label by
     * measuring its text with that view's paint and rounding up. The second sets each visible
     * label to that width plus its own horizontal padding. For labels measuring 80.3 and 120.6
     * pixels the common width is 121, so a label with 8 pixels of padding on each side gets 137.
     * Hidden labels, such as a slider's without ShowLabel, are neither measured nor resized.
     */
    fun alignLabels() {
        //get width
        var width = 0
        var count = rootLayout.childCount
        for (i in 0 until count) {
            val layout = rootLayout.getChildAt(i)
            val textView = layout.findViewById<TextView>(R.id.text_label)
            textView?.let { tv ->
                if (tv.visibility == View.VISIBLE) {
                    val text = tv.text.toString()
                    val textWidth = tv.paint.measureText(text)
                    if (width < textWidth) {
                        width = ceil(textWidth).toInt()
                    }
                }
            }
        }
        //set width
        count = rootLayout.childCount
        for (i in 0 until count) {
            val layout = rootLayout.getChildAt(i)
            val textView = layout.findViewById<TextView>(R.id.text_label)
            textView?.let { tv ->
                if (tv.visibility == View.VISIBLE) {
                    val tvLayout = tv.layoutParams
                    tvLayout.width = tv.paddingLeft + tv.paddingRight + width
                }
            }
        }
    }

    /**
     * Read-only row showing the translated Value. It has no holder, so nothing from it is
     * submitted.
     */
    private fun createDisp(input: JSONObject) {
        val layout = LayoutInflater.from(context).inflate(R.layout.setup_form_01_disp, rootLayout, false) as LinearLayout
        rootLayout.addView(layout)
        val value = input.optString("Value", "???")
        val tvView = layout.findViewById<TextView>(R.id.text_view)
        tvView.text = getTranslatedText(context, value)
    }

    /**
     * Shows the translated Key beside the untranslated Value; like createDisp, it creates no
     * holder.
     */
    private fun createText(input: JSONObject) {
        val layout = LayoutInflater.from(context).inflate(R.layout.setup_form_02_label, rootLayout, false) as LinearLayout
        rootLayout.addView(layout)
        val key = input.optString("Key", "")
        val textLabel = layout.findViewById<TextView>(R.id.text_label)
        textLabel.visibility = View.VISIBLE
        textLabel.text = getTranslatedText(context, key)
        val value = input.optString("Value", "???")
        val textView = layout.findViewById<TextView>(R.id.text_view)
        textView.text = value
        textView.gravity = Gravity.CENTER_VERTICAL or Gravity.LEFT
        textView.textAlignment = View.TEXT_ALIGNMENT_VIEW_START
    }

    /**
     * The SeekBar range starts at zero, so the row maps progress to a value by offsetting with
     * Min. With Min 10 and Max 30, dif is 20, a missing Value defaults to 20 and progress starts
     * at 10. Dragging to progress 15 stores and shows 25.
     */
    private fun createSlider(input: JSONObject) {
        val layout = LayoutInflater.from(context).inflate(R.layout.setup_form_04_slider, rootLayout, false) as LinearLayout
        rootLayout.addView(layout)
        val key = input.optString("Key", "")
        val max = input.optInt("Max", 100)
        val min = input.optInt("Min", 0)
        val dif = max - min
        val value = input.optInt("Value", (dif / 2) + min)
        val inputFormHolder = InputFormHolder(layout, key, value.toString())
        inputFormHolderList.add(inputFormHolder)
        //label
        val textLabel = layout.findViewById<TextView>(R.id.text_label)
        // The label is shown only when ShowLabel is true; otherwise alignLabels ignores it.
        if (input.optBoolean("ShowLabel", false)) {
            textLabel.visibility = View.VISIBLE
            textLabel.text = getTranslatedText(context, key)
        }
        //slider
        val slider = layout.findViewById<SeekBar>(R.id.slider_view)
        slider.setMax(dif)
        //value
        val textValue: TextView = layout.findViewById(R.id.text_value)
        textValue.text = value.toString()
        //action
        slider.setProgress(value - min)
        //listener
        val onSeekBarChangeListener = object : SeekBar.OnSeekBarChangeListener {
            override fun onProgressChanged(seekBar: SeekBar?, progress: Int, fromUser: Boolean) {
                val current = progress + min
                inputFormHolder.value = current.toString()
                textValue.text = current.toString()
            }

            override fun onStartTrackingTouch(seekBar: SeekBar?) {}

            override fun onStopTrackingTouch(seekBar: SeekBar?) {}
        }
        slider.setOnSeekBarChangeListener(onSeekBarChangeListener)
    }

    /**
     * Values supplies the spinner text, and the optional Keys supplies the code submitted for each
     * position. The holder starts with the Value index as text and an {Index, Value} object for
     * that entry. Each selection replaces both, storing the key at that position when Keys exist
     * and otherwise the position number.
     */
    private fun createList(input: JSONObject) {
        val layout = LayoutInflater.from(context).inflate(R.layout.setup_form_05_list, rootLayout, false) as LinearLayout
        rootLayout.addView(layout)
        val key = input.optString("Key", "")
        val index = input.optInt("Value", 0)
        //load Values
        val values = ArrayList<String>()
        val alValues = input.optJSONArray("Values")
        // Values is required here, because the array is dereferenced directly.
        for (i in 0 until alValues.length()) values.add(alValues.getString(i))
        //load Keys
        var keys: ArrayList<String>? = null
        val alKeys: JSONArray? = input.optJSONArray("Keys")
        if (alKeys != null) {
            keys = ArrayList()
            for (i in 0 until alKeys.length()) keys!!.add(alKeys.getString(i))
        }
        val valueObject = JSONObject()
        valueObject.put("Index", index)
        // index must lie within Values, since it is used directly as a list position.
        valueObject.put("Value", values[index])
        val inputFormHolder = InputFormHolder(layout, key, index.toString(), valueObject)
        inputFormHolderList.add(inputFormHolder)
        //label
        val textLabel = layout.findViewById<TextView>(R.id.text_label)
        textLabel.visibility = View.VISIBLE
        // Unlike most other labelled rows, this label shows the raw key without translation.
        textLabel.text = key
        //listbox
        val adapter = ArrayAdapter(context, android.R.layout.simple_spinner_dropdown_item, values)
        val spinner = layout.findViewById<Spinner>(R.id.spinner_view)
        spinner.adapter = adapter
        spinner.setSelection(index)
        //listener
        spinner.onItemSelectedListener = object : AdapterView.OnItemSelectedListener {
            override fun onItemSelected(parent: AdapterView<*>?, view: View?, position: Int, id: Long) {
                val selected = JSONObject()
                selected.put("Index", position)
                selected.put("Value", values[position])
                inputFormHolder.valueObject = selected
                inputFormHolder.value = keys?.get(position) ?: position.toString()
            }

            override fun onNothingSelected(parent: AdapterView<*>?) {}
        }
    }

    private fun createIP(input: JSONObject) {
        val layout = LayoutInflater.from(context).inflate(R.layout.setup_form_06_ipaddr, rootLayout, false) as LinearLayout
        rootLayout.addView(layout)
        val key = input.optString("Key", "")
        val value = input.optString("Value", "0.0.0.0")
        val inputFormHolder = InputFormHolder(layout, key, value.toString())
        inputFormHolderList.add(inputFormHolder)
        val editText1 = layout.findViewById<EditText>(R.id.text_ip1)
        val editText2 = layout.findViewById<EditText>(R.id.text_ip2)
        val editText3 = layout.findViewById<EditText>(R.id.text_ip3)
        val editText4 = layout.findViewById<EditText>(R.id.text_ip4)
        var ipaddr = arrayOf("0", "0", "0", "0")
        try {
            val matcher = Pattern.compile("(\\d+).(\\d+).(\\d+).(\\d+)").matcher(value)
            if (matcher.find()) {
                ipaddr[0] = matcher.group(1)
                ipaddr[1] = matcher.group(2)
                ipaddr[2] = matcher.group(3)
                ipaddr[3] = matcher.group(4)
            }
        } catch (ignored: Exception) {
            // Any failure while matching resets all four parts to zero.
            ipaddr = arrayOf("0", "0", "0", "0")
        }
        editText1.setText(ipaddr[0])
        editText2.setText(ipaddr[1])
        editText3.setText(ipaddr[2])
        editText4.setText(ipaddr[3])
        //listener
        editText1.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}

            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {}

            override fun afterTextChanged(s: Editable?) {
                ipaddr[0] = editText1.text.toString()
                inputFormHolder.value = ipaddr.joinToString(".")
                if (ipaddr[0].length >= 3) editText2.requestFocus()
            }
        })
        editText2.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}

            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {}

            override fun afterTextChanged(s: Editable?) {
                ipaddr[1] = editText2.text.toString()
                inputFormHolder.value = ipaddr.joinToString(".")
                if (ipaddr[1].length >= 3) editText3.requestFocus()
            }
        })
        editText3.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}

            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {}

            override fun afterTextChanged(s: Editable?) {
                ipaddr[2] = editText3.text.toString()
                inputFormHolder.value = ipaddr.joinToString(".")
                if (ipaddr[2].length >= 3) editText4.requestFocus()
            }
        })
        editText4.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}

            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {}

            override fun afterTextChanged(s: Editable?) {
                ipaddr[3] = editText4.text.toString()
                inputFormHolder.value = ipaddr.joinToString(".")
            }
        })
    }

    /**
     * The holder starts with Value, or "???" when it is absent, and afterwards follows every edit
     * through afterTextChanged.
     */
    private fun createEditableText(input: JSONObject) {
        val layout = LayoutInflater.from(context).inflate(R.layout.setup_form_07_08_text, rootLayout, false) as LinearLayout
        rootLayout.addView(layout)
        val key = input.optString("Key", "")
        val value = input.optString("Value", "???")
        val inputFormHolder = InputFormHolder(layout, key, value.toString())
        inputFormHolderList.add(inputFormHolder)
        val textLabel = layout.findViewById<TextView>(R.id.text_label)
        textLabel.visibility = View.VISIBLE
        textLabel.text = getTranslatedText(context, key)
        val editText = layout.findViewById<EditText>(R.id.text_edit)
        editText.setText(input.optString("Value", "???"))
        editText.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}

            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {}

            override fun afterTextChanged(s: Editable?) {
                inputFormHolder.value = s.toString()
            }
        })
        //type 7 is a password field, anything else is plain text
        if (input.optInt("Type", SetupFragment.iSetupInput_Text) != SetupFragment.iSetupInput_Password) {
            editText.inputType = InputType.TYPE_CLASS_TEXT
        } else {
            editText.inputType = InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_VARIATION_PASSWORD
        }
    }

    /**
     * Accepts Value as hour:minute text. An hour outside 0–23, a minute outside 0–59, no match or
     * a parse error marks both parts invalid, and then both are taken from the current clock. So
     * "7:5" becomes 07:05, while "25:10" also discards the 10 and uses the present time.
     */
    private fun createTimePicker(input: JSONObject) {
        val layout = LayoutInflater.from(context).inflate(R.layout.setup_form_09_12_timepicker, rootLayout, false) as LinearLayout
        rootLayout.addView(layout)
        //Time Picker
        val timepicker = layout.findViewById<TimePicker>(R.id.timepicker_view)
        //current hour, minute
        var hour: Int
        var minute: Int
        val time = input.optString("Value")
        if (time.isNotBlank()) {
            try {
                val matcher = Pattern.compile("(\\d+):(\\d+)").matcher(time)
                if (matcher.find()) {
                    hour = matcher.group(1).toInt()
                    minute = matcher.group(2).toInt()
                } else {
                    hour = -1
                    minute = -1
                }
                hour = if (0 <= hour && hour <= 23) hour else  -1
                minute = if (0 <= minute && minute <=59) minute else  -1
            } catch (ignored: Exception) {
                hour = -1
                minute = -1
            }
        } else {
            hour = -1
            minute = -1
        }
        if (hour < 0 || minute < 0) {
            val calendar = Calendar.getInstance();
            hour = calendar.get(Calendar.HOUR_OF_DAY);//Hour 0 - 23
            minute = calendar.get(Calendar.MINUTE);// minute 0 - 59
        }
        //Time Format
        timepicker.setIs24HourView(false)
        //Set Current Hour, Minute
        timepicker.hour = hour
        timepicker.minute = minute
        // Set Data
        val key = input.optString("Key", "")
        // The value is read back from the picker so the stored text matches what the picker shows.
        val value = String.format("%02d:%02d", timepicker.hour, timepicker.minute)
        val inputFormHolder = InputFormHolder(layout, key, value)
        inputFormHolderList.add(inputFormHolder)
        // Listener
        timepicker.setOnTimeChangedListener { _, hourOfDay, minuteOfHour ->
            inputFormHolder.value = String.format("%02d:%02d", hourOfDay, minuteOfHour)
        }
    }

    /**
     * Always starts at today's date and never reads the input's Value. The holder stores a
     * zero-padded year-month-day string.
     */
    private fun createDatePicker(input: JSONObject) {
        val layout = LayoutInflater.from(context).inflate(R.layout.setup_form_11_datepicker, rootLayout, false) as LinearLayout
        rootLayout.addView(layout)
        // current date time
        val calendar = Calendar.getInstance();
        val year: Int = calendar.get(Calendar.YEAR)//year
        // Calendar.MONTH is zero-based, and so is the month DatePicker reports, so one is added
        // for the formatted month field: January is written as "01".
        val month = calendar.get(Calendar.MONTH)//mont 月は0から起算される
        val day = calendar.get(Calendar.DAY_OF_MONTH)//day 日
        // Set Data
        val key = input.optString("Key", "")
        val value = String.format("%04d-%02d-%02d", year, month + 1, day)
        val inputFormHolder = InputFormHolder(layout, key, value)
        inputFormHolderList.add(inputFormHolder)
        // Date Picker View
        val datePicker = layout.findViewById<DatePicker>(R.id.datepicker_view)
        // Show current date
        datePicker.init(year, month, day, DatePicker.OnDateChangedListener { _, selectedYear, selectedMonth, selectedDay ->
            inputFormHolder.value = String.format("%04d-%02d-%02d", selectedYear, selectedMonth + 1, selectedDay)
        })
    }

    /**
     * Only the exact string "On" counts as on, so "on", "1" or a missing Value all start as Off.
     * From then on the holder holds only "On" or "Off".
     */
    private fun createSwitch(input: JSONObject) {
        val layout = LayoutInflater.from(context).inflate(R.layout.setup_form_10_switch, rootLayout, false) as LinearLayout
        rootLayout.addView(layout)
        val key = input.optString("Key", "")
        val valuecur = input.optString("Value", "Off")
        val value = if (valuecur == "On") "On"  else "Off"
        val inputFormHolder = InputFormHolder(layout, key, value)
        inputFormHolderList.add(inputFormHolder)
        //label
        val textLabel = layout.findViewById<TextView>(R.id.text_label)
        textLabel.visibility = View.VISIBLE
        textLabel.text = getTranslatedText(context, key)
        //Switch button
        val switchView = layout.findViewById<Switch>(R.id.switch_view)
        switchView.isChecked = value == "On"
        //listener
        switchView.setOnCheckedChangeListener { _, isChecked ->
            inputFormHolder.value = if (isChecked) "On" else "Off"
        }
    }

    /**
     * Hidden inputs have no view but still get a holder, so their Value is sent back on submit
     * when Key is not blank; a missing Value is sent as "???".
     */
    private fun createHidden(input: JSONObject) {
        val key = input.optString("Key", "");
        val value = input.optString("Value", "???");
        val inputFormHolder = InputFormHolder(null, key, value.toString());
        inputFormHolderList.add(inputFormHolder);
    }
}
