/*
 * Builds a text entry dialog with one or two fields on the dialog_simpleinput layout. At
 * construction it fills the first field, the optional labels, the optional second line and the
 * button captions. Callers register click listeners and read the fields through getInputText and
 * getInputText2, which return the live EditText contents. The shorter constructor passes null for
 * both second-line values.
 */
package com.zalvavio.musicxandroid.dialog

import android.content.Context
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.TextView

import com.zalvavio.musicxandroid.R

class SimpleInputDialog : BaseDialog {
    /**
     * Both listeners are optional, and when one is unset its button only dismisses.
     */
    private var applyBtnClickListener : View.OnClickListener? = null
    private var cancelBtnClickListener : View.OnClickListener? = null

    constructor(
        context: Context,
        title : String,
        defaultText : String,
        labelText : String?,
        defaultText2 : String?,
        labelText2 : String?,
        applyBtnName : String?,
        cancelBtnName : String?
    ): super(context, R.layout.dialog_simpleinput, title, false, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT) {
        val textEdit =
            findViewById<EditText>(R.id.text_editable)
        textEdit.setText(defaultText)

        if (labelText != null)  {
            findViewById<TextView>(R.id.text_label).visibility = View.VISIBLE
            findViewById<TextView>(R.id.text_label).text = labelText
        }
        else
            findViewById<TextView>(R.id.text_label).visibility = View.GONE

        // The second line is shown if either value is given. When both are null its visibility is
        // left as the layout sets it.
        if (defaultText2 != null || labelText2!= null)  {
            findViewById<LinearLayout>(R.id.simpleInputLine2).visibility = View.VISIBLE

            if (labelText2 != null) {
                findViewById<TextView>(R.id.text_label2).visibility = View.VISIBLE
                if (labelText2 != null)
                    findViewById<TextView>(R.id.text_label2).text = labelText2
            }

            if (defaultText2 != null)
                findViewById<EditText>(R.id.text_editable2).setText(defaultText2)
        }

        if (applyBtnName != null)
            applyBtn.text = applyBtnName

        if (cancelBtnName != null)
            cancelBtn.text = cancelBtnName
    }

    constructor(
        context: Context,
        title : String,
        defaultText : String,
        labelText : String?,
        applyBtnName : String?,
        cancelBtnName : String?
    ): this(context, title, defaultText, labelText, null, null, applyBtnName, cancelBtnName)

    fun setOnApplyBtnClickListener(listener : View.OnClickListener) {
        applyBtnClickListener = listener
    }

    fun setOnCancelBtnClickListener(listener : View.OnClickListener) {
        cancelBtnClickListener = listener
    }

    fun getInputText() : String {
        return findViewById<EditText>(R.id.text_editable).text.toString()
    }

    fun getInputText2() : String {
        // Returns the second field's text even when that line is not visible.
        return findViewById<EditText>(R.id.text_editable2).text.toString()
    }

    override fun onApplyBtnClicked() {
        // The listener runs before dismiss and receives the first EditText as its View argument,
        // not the button.
        applyBtnClickListener?.onClick(findViewById<EditText>(R.id.text_editable))
        dismiss()
    }

    override fun onCancelBtnClicked() {
        cancelBtnClickListener?.onClick(findViewById<EditText>(R.id.text_editable))
        dismiss()
    }
}
