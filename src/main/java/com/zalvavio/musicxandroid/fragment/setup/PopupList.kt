/*
 * Shows a drop-down popup listing the values a server returns for one setup item. The constructor
 * inflates the layout and prepares a vertical RecyclerView with a divider decoration, but nothing
 * appears until load() is called. load() posts a Setup/Set command carrying the item's ID. Only a
 * successful reply whose Result is a JSON array fills the list and shows the popup under anchor;
 * other replies and request errors end in a toast.
 */
package com.zalvavio.musicxandroid.fragment.setup

import android.annotation.SuppressLint
import android.content.Context
import android.graphics.Canvas
import android.graphics.drawable.Drawable
import android.view.LayoutInflater
import android.view.ViewGroup
import android.widget.PopupWindow
import androidx.recyclerview.widget.DividerItemDecoration
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.zalvavio.musicxandroid.R
import com.zalvavio.musicxandroid.adapter.SetupItemData
import com.zalvavio.musicxandroid.common.HttpRequestPostJson
import com.zalvavio.musicxandroid.common.Util
import org.json.JSONArray
import org.json.JSONObject

class PopupList(
    private val context: Context,
    private val anchor: ViewGroup?,
    private val itemData: SetupItemData
) : PopupWindow(context) {
    private val recyclerView: RecyclerView

    init {
        val inflater = LayoutInflater.from(context)
        @SuppressLint("InflateParams") val view = inflater.inflate(R.layout.setup_popup_select, null)
        contentView = view
        recyclerView = view.findViewById(R.id.setup_select_recyclerview)
        recyclerView.layoutManager = LinearLayoutManager(context, RecyclerView.VERTICAL, false)
        recyclerView.addItemDecoration(MyItemDecoration(context.applicationContext, LinearLayoutManager(context).orientation, R.drawable.divider_1dp_lightgray))
    }

    fun load() {

        // Starts from the common command object and adds the setup item's ID to the request.
        val jsonObject = HttpRequestPostJson.buildJsonObjectCmd1(
            context,
            "Setup",
            "Set"
        ).also { it.put("ID", itemData.ID) }
        HttpRequestPostJson.buildDefault(
            context.applicationContext,
            jsonObject,
            object : HttpRequestPostJson.HHttpRequestPostJsonListener {
                override fun httpRequestComplete(parsingJsonObj: JSONObject) {
                    val success: Boolean = parsingJsonObj.optBoolean("success")
                    // Success alone is not enough: Result must also be a JSON array, or the reply
                    // takes the failure path.
                    if (success && parsingJsonObj.opt("Result") is JSONArray) {
                        val items = parsingJsonObj.optJSONArray("Result")
                        val values = ArrayList<String>()
                        var i=0
                        // Each entry is read as a string in array order, so the rows keep the
                        // server's order.
                        while (i < items.length() ) {
                            values.add(items.getString(i))
                            i++
                        }
                        val adapter = PopupListAdapter(values, itemData.rightAlign)
                        recyclerView.adapter = adapter
                        // The popup opens only here, after the adapter holds the values.
                        showAsDropDown(anchor)

                    } else {
                        // A failure reply's msg is shown when present, otherwise the generic
                        // No_Result text.
                        Util.toast(context, parsingJsonObj.optString("msg", context.getString(R.string.No_Result)), 2)
                    }
                }

                override fun httpRequestError() {
                    Util.toast(context, context.getString(R.string.No_Result), 2)
                }
            }
        )
    }

    private inner class MyItemDecoration(applicationContext: Context, orientation: Int, divider: Int) :
        DividerItemDecoration(applicationContext, orientation) {
        /**
         * The divider resource must resolve to a drawable, or the !! throws while the popup is
         * being built.
         */
        private val mDrawable: Drawable = applicationContext.getDrawable(divider)!!
        /**
         * Replaces the base drawing. Below each child except the last, it paints the divider
         * across the child's width, starting at the bottom margin edge and extending down by the
         * drawable's intrinsic height. With three visible children the loop runs for indices 0 and
         * 1; with zero or one child it draws nothing.
         */
        override fun onDraw(c: Canvas, parent: RecyclerView, state: RecyclerView.State) {
            //add divider for all children except for the last one
            for (i in 0 until parent.childCount - 1) {
                val child = parent.getChildAt(i)
                if (child != null) {
                    val params = child.layoutParams as RecyclerView.LayoutParams
                    val top = child.bottom + params.bottomMargin
                    val bottom = top + mDrawable.intrinsicHeight
                    val left = child.left
                    val right = child.right
                    mDrawable.setBounds(left, top, right, bottom)
                    mDrawable.draw(c)
                }
            }
        }

    }
}
