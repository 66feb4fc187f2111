/*
 * Binds a list of strings to rows of the popup list and colors each row by whether its position is
 * disabled or its entry matches the current value. Every tap is forwarded to the handler given at
 * construction, with the row's entry, disabled flag, key and position. The lists are matched by
 * index: valueList sets the row count, disableList holds positions, and keyList may be shorter.
 */
package com.zalvavio.musicxandroid.fragment.setup

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import androidx.recyclerview.widget.RecyclerView

import com.zalvavio.musicxandroid.R
import com.zalvavio.musicxandroid.common.Util

import java.util.ArrayList

class PopupSelectorAdapter(
    private val value:String  ,valueList:ArrayList<String> ,  disableList: ArrayList<Int> ,
    keyList:ArrayList<String> , onClickHandler : OnItemClickedHandler)
    : RecyclerView.Adapter<PopupSelectorViewHolder>(){

    interface OnItemClickedHandler{
        fun onClick(value: String , disabled:Boolean , key:String, position: Int)
    }
    private  val onClickHandler = onClickHandler
    private val valueList = valueList
    private val disableList = disableList
    private val keyList = keyList

    override fun getItemCount()  = valueList.size
    override fun onBindViewHolder(holder: PopupSelectorViewHolder, position: Int) {
        holder.textView.text = Util.getTranslatedText(holder.textView.context , valueList[position]);
        // Reset first because holders are reused; a holder disabled for an earlier row would
        // otherwise stay disabled.
        holder.textView.isEnabled = true
        // Disabled takes precedence over the current-value highlight, and the comparison uses the
        // raw entry rather than the translated text.
        if(disableList.contains(position)==true) {
            holder.textView.isEnabled = false
            holder.textView.setTextColor(holder.textView.context.getColor(R.color.bgcolor_gray))
        }
        else if(value ==  valueList[position]){
            holder.textView.setTextColor(holder.textView.context.getColor(android.R.color.holo_red_light))
        }
        else{
            holder.textView.setTextColor(holder.textView.context.getColor(android.R.color.black))
        }
        holder.textView.setOnClickListener(object : View.OnClickListener{
            override fun onClick(v: View?) {
                val key: String
                // Rows past the end of keyList get an empty key; with 2 keys, position 2 fails 2
                // >= 3.
                if(keyList.size >= position+1){
                    key = keyList[position]
                }
                else{
                    key=""
                }
                onClickHandler.onClick(valueList[position] , disableList.contains(position) , key , position)
            }
        })

    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): PopupSelectorViewHolder {
        val view =  LayoutInflater.from(parent.context).inflate(R.layout.row_setup_select_item , parent , false)
        return PopupSelectorViewHolder(view);
    }

}
