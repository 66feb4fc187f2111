/*
 * Chooses between loading everything and loading a set count. The result goes to onConfig as -1
 * for all, or as the entered number. The count field is shown only while the partial option is
 * checked.
 */
package com.zalvavio.musicxandroid.dialog

import android.content.Context
import android.widget.CompoundButton
import android.widget.EditText
import android.widget.RadioButton
import com.zalvavio.musicxandroid.R

class LoadPartiallyDialog(context: Context, loadPartially: Int, private val onConfig: (Int) -> Unit)
    :BaseDialog(context, R.layout.dialog_loadpartially,
        context.getString(R.string.Load_Config), false, -1, -2) {

    init {
        // Zero or a negative value means load all. The count box is then prefilled with 1000 as a
        // suggestion.
        if (loadPartially <= 0) {
            val editText1 = findViewById<EditText>(R.id.editLoadCount)
            editText1.setText(1000.toString())
            val radio1 = findViewById<RadioButton>(R.id.radioLoadAll)
            radio1.isChecked = true
            val radio2 = findViewById<RadioButton>(R.id.radioLoadPartial)
            radio2.isChecked = false
        }
        else {
            val editText2 = findViewById<EditText>(R.id.editLoadCount)
            editText2.setText(loadPartially.toString())
            val radio3 = findViewById<RadioButton>(R.id.radioLoadAll)
            radio3.isChecked = false
            val radio4 = findViewById<RadioButton>(R.id.radioLoadPartial)
            radio4.isChecked = true
            val edt = findViewById<EditText>(R.id.editLoadCount)
            // The box is shown here because partial loading is already selected.
            edt.visibility = android.view.View.VISIBLE
        }
        val radio5 = findViewById<RadioButton>(R.id.radioLoadPartial)
        // Keeps the count box visible only while partial loading is checked.
        radio5.setOnCheckedChangeListener(object : CompoundButton.OnCheckedChangeListener {
            override fun onCheckedChanged(button: CompoundButton?, b: Boolean) {
                val edt = findViewById<EditText>(R.id.editLoadCount)
                edt.visibility = if (b) android.view.View.VISIBLE else android.view.View.GONE
            }
        })
    }

    override fun onApplyBtnClicked() {
        dismiss()
        var partially: Int
        val radio1 = findViewById<RadioButton>(R.id.radioLoadAll)
        if (radio1.isChecked) {
            partially = -1
        } else {
            val elc = findViewById<EditText>(R.id.editLoadCount)
            // Text that does not parse falls back to -1, the same as load all: "250" gives 250,
            // but "" or "abc" gives -1. A typed 0 or negative number is passed on unchanged.
            partially = elc.text.toString().toIntOrNull() ?: -1
        }
        onConfig.invoke(partially)
    }

    override fun onCancelBtnClicked() {
        dismiss()
    }

}
