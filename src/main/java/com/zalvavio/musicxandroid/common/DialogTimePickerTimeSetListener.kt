/*
 * Turns the time picked in a TimePickerDialog into two-digit hour and minute strings for a
 * Util.DialogTimePickerListener.
 */
package com.zalvavio.musicxandroid.common

import android.app.TimePickerDialog
import android.widget.TimePicker

internal class DialogTimePickerTimeSetListener(private val listener: Util.DialogTimePickerListener) :
    TimePickerDialog.OnTimeSetListener {
    override fun onTimeSet(view: TimePicker?, hourOfDay: Int, minute: Int) {
        var hour = hourOfDay.toString()
        var minute = minute.toString()
        // Single digits get a leading zero, so 9:05 gives "09" and "05". hourOfDay runs from 0 to
        // 23, so midnight is "00".
        if (hour.length == 1) hour = "0$hour"
        if (minute.length == 1) minute = "0$minute"
        listener.onTimeSet(hour, minute)
    }
}
