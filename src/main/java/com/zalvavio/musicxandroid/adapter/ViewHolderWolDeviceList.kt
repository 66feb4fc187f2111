/*
 * Holds the name view of one device row and whether that row was bound as the connected device.
 */
package com.zalvavio.musicxandroid.adapter

import android.view.View
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import com.zalvavio.musicxandroid.R

class ViewHolderWolDeviceList(itemView: View) : RecyclerView.ViewHolder(itemView) {
    val deviceName = itemView.findViewById<TextView>(R.id.device_name)
    var connected : Boolean = false
}
