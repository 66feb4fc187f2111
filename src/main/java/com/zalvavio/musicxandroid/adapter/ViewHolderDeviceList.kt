/*
 * Row holder for the device list, looking up its device name text view once when created.
 */
package com.zalvavio.musicxandroid.adapter

import android.view.View
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import com.zalvavio.musicxandroid.R

class ViewHolderDeviceList(itemView: View) :
    RecyclerView.ViewHolder(itemView) {
    val deviceName: TextView = itemView.findViewById(R.id.device_name)
}
