/*
 * Turns the date picked in a DatePickerDialog into zero-padded year, month and day strings and
 * passes them to a Util.DialogDataPickerListener.
 */
package com.zalvavio.musicxandroid.common

import android.app.DatePickerDialog
import android.widget.DatePicker

internal class DialogDataPickerDateSetListener(private val listener: Util.DialogDataPickerListener):
    DatePickerDialog.OnDateSetListener {
    override fun onDateSet(view: DatePicker?,
                              year: Int, month: Int,
                              dayOfMonth: Int) {
        // The picker's months start at 0, so 1 is added before padding: month 0 and day 5 become
        // "01" and "05".
        var month = (month + 1).toString()
        var dayOfMonth = dayOfMonth.toString()
        if (month.length == 1) month = "0$month"
        if (dayOfMonth.length == 1) dayOfMonth = "0$dayOfMonth"
        listener.onDateSet(year.toString(), month, dayOfMonth)
    }
}
