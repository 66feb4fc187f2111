/*
 * Wraps a dialog-style form layout: a title text, apply and cancel buttons, and a FormView child
 * with id formScrollView. Each add method looks up that FormView and passes its arguments through
 * unchanged, returning the FormView.FormEntryHolder it produces. The getters then scan
 * FormView.allFormEntries by key to read back what was entered. The layout holding these ids must
 * already be inflated into this view before any method here is called, since every call looks the
 * child up afresh.
 */
package com.zalvavio.musicxandroid.fragment.view

import android.content.Context
import android.util.AttributeSet
import android.widget.Button
import android.widget.LinearLayout
import android.widget.TextView

import com.zalvavio.musicxandroid.R
import com.zalvavio.musicxandroid.data.cmd.common.Category

/**
 * JvmOverloads generates the Java constructor overloads Android needs to inflate this view from
 * XML, with defaults filling any omitted trailing arguments.
 */
class OverlayFormView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = android.R.attr.scrollViewStyle,
    defStyleRes: Int = 0,
) : LinearLayout(context, attrs, defStyleAttr, defStyleRes) {

    /**
     * Lookup is repeated on every call rather than cached, so the current child with id
     * formScrollView is always used.
     */
    fun alignLabels() {
        findViewById<FormView>(R.id.formScrollView).alignLabels()
    }

    fun addText(key: String, value: String): FormView.FormEntryHolder {
        return findViewById<FormView>(R.id.formScrollView).addText(key, value)
    }

    fun addLabeledText(label: String, key: String, value: String): FormView.FormEntryHolder {
        return findViewById<FormView>(R.id.formScrollView).addLabeledText(label, key, value)
    }

    fun addHidden(key: String, value: String): FormView.FormEntryHolder {
        return findViewById<FormView>(R.id.formScrollView).addHidden(key, value)
    }

    /**
     * Range and starting value go to FormView as given; this wrapper does no clamping or checking
     * of minValue, maxValue or value.
     */
    fun addSeekBar(label: String, key: String, showLabel: Boolean, minValue: Int, maxValue: Int, value: Int): FormView.FormEntryHolder {
        return findViewById<FormView>(R.id.formScrollView).addSeekBar(label, key, showLabel, minValue, maxValue, value)
    }

    /**
     * index selects the initially chosen entry of values; onSelected, when given, is passed
     * through to FormView untouched.
     */
    fun addSpinner(label: String, key: String, values: ArrayList<String>, index: Int, onSelected: ((Int, String) -> Unit)? = null): FormView.FormEntryHolder {
        return findViewById<FormView>(R.id.formScrollView).addSpinner(label, key, values, index, onSelected)
    }

    fun addIpAddress(key: String, value: String): FormView.FormEntryHolder {
        return findViewById<FormView>(R.id.formScrollView).addIpAddress(key, value)
    }

    /**
     * The three addTextInput wrappers differ only in the FormView.TextInputType they pass: Normal,
     * Password or Digits.
     */
    fun addTextInputNormal(label: String, key: String, value: String): FormView.FormEntryHolder {
        return findViewById<FormView>(R.id.formScrollView).addTextInput(label, key, value, FormView.TextInputType.Normal)
    }

    fun addTextInputPassword(label: String, key: String, value: String): FormView.FormEntryHolder {
        return findViewById<FormView>(R.id.formScrollView).addTextInput(label, key, value, FormView.TextInputType.Password)
    }

    fun addTextInputDigits(label: String, key: String, value: String): FormView.FormEntryHolder {
        return findViewById<FormView>(R.id.formScrollView).addTextInput(label, key, value, FormView.TextInputType.Digits)
    }

    fun addTimePicker(key: String, value: String, militaryTime: Boolean = false): FormView.FormEntryHolder {
        return findViewById<FormView>(R.id.formScrollView).addTimePicker(key, value, militaryTime)
    }

    fun addDatePicker(key: String, value: String): FormView.FormEntryHolder {
        return findViewById<FormView>(R.id.formScrollView).addDatePicker(key, value)
    }

    fun addSwitch(label: String, key: String, value: String): FormView.FormEntryHolder {
        return findViewById<FormView>(R.id.formScrollView).addSwitch(label, key, value)
    }

    fun setImageClickHandler(holder: FormView.FormEntryHolder, onClick: () -> Unit) {
        findViewById<FormView>(R.id.formScrollView).setImageClickHandler(holder, onClick)
    }

    fun addImage(label: String, key: String, value: String, onClick: (() -> Unit)? = null): FormView.FormEntryHolder {
        return findViewById<FormView>(R.id.formScrollView).addImage(label, key, value, onClick)
    }

    fun addCategorySelector(label: String, key: String, value: String, category: Category, keyWithID: String? = null): FormView.FormEntryHolder {
        return findViewById<FormView>(R.id.formScrollView).addCategorySelector(label, key, value, category, keyWithID)
    }

    /**
     * onClickMore receives the current string and a callback taking a list, letting the caller
     * supply choices asynchronously.
     */
    fun addCustomSelector(
        label: String,
        key: String,
        value: String,
        editable: Boolean,
        onClickMore: (String, ((ArrayList<String>) -> Unit)) -> Unit,
        onSelected: ((String) -> Unit)? = null,
    ): FormView.FormEntryHolder {
        return findViewById<FormView>(R.id.formScrollView).addCustomSelector(label, key, value, editable, onClickMore, onSelected)
    }

    fun addFreqStepper(label: String, unit: String, key: String, value: Int, minValue: Int, maxValue: Int, stepValue: Int, fmtDiv: Int): FormView.FormEntryHolder {
        return findViewById<FormView>(R.id.formScrollView).addFreqStepper(label, unit, key, value, minValue, maxValue, stepValue, fmtDiv)
    }

    /**
     * The first entry whose key matches wins, so duplicate keys shadow later entries.
     */
    fun getStringValue(key: String): String? {
        findViewById<FormView>(R.id.formScrollView).allFormEntries.forEach { holder ->
            if (key == holder.key) {
                // Prefers the edited strValue and falls back to strOrgValue, so an untouched field
                // returns its original text, e.g. strValue null and strOrgValue "abc" gives "abc";
                // null results when both are null.
                return holder.strValue
                    ?: holder.strOrgValue
            }
        }

        // Reached when no entry has this key.
        return null
    }


    fun getIntValue(key: String): Int? {
        findViewById<FormView>(R.id.formScrollView).allFormEntries.forEach { holder ->
            if (key == holder.key) {
                // Same first-match and fallback rule as getStringValue, using intValue then
                // intOrgValue.
                return holder.intValue
                    ?: holder.intOrgValue
            }
        }

        return null
    }


    fun setTitle(title: String) {
        findViewById<TextView>(R.id.dialog_title).text = title
    }

    fun setApplyButton(title: String?, onClick: () -> Unit) {
        // A null title keeps the button's existing text, but the click listener is replaced on
        // every call.
        title?.let { findViewById<Button>(R.id.dialog_apply_btn).text = title }
        findViewById<Button>(R.id.dialog_apply_btn).setOnClickListener { onClick() }
    }

    fun setCancelButton(title: String?, onClick: (() -> Unit)?) {
        title?.let { findViewById<Button>(R.id.dialog_cancel_btn).text = title }
        // A null onClick leaves any listener already on the cancel button in place.
        onClick?.let { findViewById<Button>(R.id.dialog_cancel_btn).setOnClickListener { onClick() } }
    }

}
