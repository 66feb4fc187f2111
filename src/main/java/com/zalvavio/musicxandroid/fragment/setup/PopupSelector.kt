/*
 * Shows a popup window holding a vertical list of choices and reports the row the user taps. The
 * constructor inflates the layout, connects a RecyclerView to a PopupSelectorAdapter built from
 * the passed lists, and adds a divider decoration. A tap goes from the adapter's row listener to
 * the handler here. The handler drops disabled rows and passes the rest to the listener from
 * setOnSelectListener. That listener may be set after construction, since it is read only when a
 * tap arrives.
 */
package com.zalvavio.musicxandroid.fragment.setup

import android.content.Context
import android.graphics.Canvas
import android.view.LayoutInflater
import android.view.View
import android.widget.PopupWindow

import androidx.recyclerview.widget.DividerItemDecoration
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.zalvavio.musicxandroid.R

import java.util.ArrayList

/**
 * valuelist gives the row texts, disableList holds row positions that cannot be chosen, and
 * keylist supplies a key per row by the same index.
 */
class PopupSelector (context: Context, defaultValue:String , valuelist:ArrayList<String> , disableList: ArrayList<Int>, keylist:ArrayList<String>): PopupWindow(context){
    interface OnSelectListener{
        fun onSelect(value:String , key:String , position: Int )
    }
    private var onSelectListener: OnSelectListener? = null
    fun setOnSelectListener (onSelectListener: OnSelectListener){
        this.onSelectListener = onSelectListener
    }

    private val recyclerView : RecyclerView
    private val adapter : PopupSelectorAdapter
    /**
     * Taps with the disabled flag set stop here, so the listener only hears about enabled rows;
     * with no listener set, taps do nothing.
     */
    private val onItemClickedHandler = object : PopupSelectorAdapter.OnItemClickedHandler{
        override fun onClick(value: String, disabled: Boolean, key:String , position: Int) {
            if(disabled != true) {
                onSelectListener?.onSelect(value , key ,position)
            }
        }
    }

    init {
        val view = LayoutInflater.from(context).inflate(R.layout.setup_popup_select , null)
        this.contentView = view
        recyclerView = view.findViewById(R.id.setup_select_recyclerview)
        recyclerView.layoutManager = LinearLayoutManager(context,RecyclerView.VERTICAL , false)
        adapter = PopupSelectorAdapter(defaultValue ,valuelist , disableList , keylist , onItemClickedHandler )
        recyclerView.adapter = adapter
        recyclerView.addItemDecoration(
            MyItemDecoration(
                context.applicationContext,
                LinearLayoutManager(context).orientation ,
                R.drawable.divider_1dp_lightgray
            )
        )
    }

    // 自作の区切り線decorator（最後の行の下には描かない）
    private inner class MyItemDecoration (applicationcontext: Context , orientation:Int , dividerId:Int): DividerItemDecoration(applicationcontext, orientation){
        private val mDrawable = applicationcontext.getDrawable(dividerId)!!
        override fun onDraw(c: Canvas, parent: RecyclerView, state: RecyclerView.State) {
            val count = parent.childCount
            // Stops at count-2 so the last visible child gets no line below it; for 4 children i
            // runs 0 to 2, and with zero or one child the range is empty.
            for( i in 0..(count-2) step 1){
                val child : View = parent.getChildAt(i) ?: continue
                val params = child.layoutParams as RecyclerView.LayoutParams
                val top = child.bottom + params.bottomMargin
                val bottom = top + mDrawable.intrinsicHeight
                mDrawable.setBounds(child.left , top , child.right , bottom)
                mDrawable.draw(c)
            }
        }
    }


}
