/*
 * Holds a FormView inside a dialog. It can relabel the apply and cancel buttons and reads entry
 * values by key. An optional apply handler decides whether the dialog closes.
 */
package com.zalvavio.musicxandroid.dialog

import android.content.Context
import com.zalvavio.musicxandroid.R
import com.zalvavio.musicxandroid.fragment.view.FormView

class FormDialog(context: Context, dialogTitle: String, applyBtnText: String?, cancelBtnText: String? = null)
    :BaseDialog(context, R.layout.dialog_form, dialogTitle, false, -1, -2) {

    /**
     * Returns false to keep the dialog open. A result of true or null, or no handler at all,
     * closes it.
     */
    private var onApplyBtnHandler: (()-> Boolean?)? = null

    val formView: FormView
        get() = findViewById<FormView>(R.id.formScrollView)

    init {
        // Blank or null labels keep the layout's default text.
        if (applyBtnText != null && applyBtnText.isNotBlank()) applyBtn.text = applyBtnText
        if (cancelBtnText != null && cancelBtnText.isNotBlank()) cancelBtn.text = cancelBtnText
    }

    override fun onApplyBtnClicked() {
        // For example, a handler returning false keeps the dialog open, while null falls back to
        // true and dismisses it.
        if(onApplyBtnHandler?.invoke()?:true) dismiss()
    }

    override fun onCancelBtnClicked() {
        dismiss()
    }

    fun show(onApplyBtnHandler: ()-> Boolean?) {
        this.onApplyBtnHandler = onApplyBtnHandler
        show()
    }

    /**
     * Returns the first entry whose key matches, using its edited value and otherwise its original
     * value. Returns null if no key matches.
     */
    fun getStringValue(key: String): String?
    {
        val formView = findViewById<FormView>(R.id.formScrollView)
        for (holder in formView.allFormEntries) {
            if(key == holder.key) {
                return holder.strValue?:holder.strOrgValue
            }
        }
        return null
    }

    fun getIntValue(key: String): Int?
    {
        val formView = findViewById<FormView>(R.id.formScrollView)
        for (holder in formView.allFormEntries) {
            if(key == holder.key) {
                return holder.intValue?:holder.intOrgValue
            }
        }
        return null
    }
}
