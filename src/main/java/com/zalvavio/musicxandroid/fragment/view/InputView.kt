/*
 * A list view that shows device inputs as two-column text rows separated by dividers, and sends a
 * play command for whichever row is tapped. Once inflated, it installs a one-column grid layout
 * and a divider, then reload builds its rows from the shared Global.devInput array, but only when
 * a non-blank "url" preference is saved. Tapping a row posts a "Play"/"Input" request carrying the
 * row's position, and the JSON reply or failure is reported with a toast.
 */
package com.zalvavio.musicxandroid.fragment.view

import android.content.Context
import android.graphics.Canvas
import android.graphics.drawable.Drawable
import android.util.AttributeSet
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import android.widget.Toast
import androidx.recyclerview.widget.DividerItemDecoration
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.zalvavio.musicxandroid.R
import com.zalvavio.musicxandroid.common.Global
import com.zalvavio.musicxandroid.common.HttpRequestPostJson
import com.zalvavio.musicxandroid.common.Util
import org.json.JSONArray
import org.json.JSONObject

class InputView @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null, defStyle: Int = 0)
    : RecyclerView(context, attrs, defStyle) {

    /**
     * Assigned in onFinishInflate; mAdapter is assigned only when reload finds a saved URL.
     */
    private lateinit var gridLayoutManager: GridLayoutManager
    private lateinit var mAdapter: InputAdapter

    /**
     * A single span in vertical orientation lays rows out like a plain list, and keeps the
     * divider's spanCount <= 1 branch active.
     */
    private fun getGridLayoutManager(): GridLayoutManager {
        return GridLayoutManager(context, 1, LinearLayoutManager.VERTICAL, false)
    }

    class InputHolder(itemView: View) : ViewHolder(itemView), OnClickListener {
        val textLeft = itemView.findViewById<TextView>(R.id.text_left)
        val textRight = itemView.findViewById<TextView>(R.id.text_right)

        init {
            itemView.setOnClickListener(this)
        }

        /**
         * The row position equals the index in Global.devInput, because reload adds entries in
         * array order.
         */
        override fun onClick(v: View?) {
            val jsonObjCmd = HttpRequestPostJson.buildJsonObjectCmd1(itemView.context, "Play", "Input")
            jsonObjCmd.put("Index", adapterPosition)
            HttpRequestPostJson.buildDefault(itemView.context, jsonObjCmd, newHttpResultHandler())
        }

        /**
         * Desc wins over msg. For example, Desc "" with msg "ok" gives no toast, because msg is
         * compared after uppercasing.
         */
        private fun toastMsgDesc(parsingJsonObj: JSONObject) {
            val desc = parsingJsonObj.optString("Desc")
            val msg = parsingJsonObj.optString("msg")
            if (desc.isNotBlank()) {
                Util.toast(itemView.context, desc, Toast.LENGTH_LONG)
            } else if (msg.isNotBlank()) {
                if (msg.uppercase() != "OK") {
                    Util.toast(itemView.context, msg, Toast.LENGTH_LONG)
                }
            }
        }
        /**
         * With onSuccess left null, as in onClick, a reply only produces the toast.
         */
        private fun newHttpResultHandler(
            onSuccess: ((JSONObject) -> Unit)? = null,
        ) =
            object: HttpRequestPostJson.HHttpRequestPostJsonListener {
                override fun httpRequestComplete(parsingJsonObj: JSONObject) {
                    toastMsgDesc(parsingJsonObj)
                    // The toast above runs whatever the value of "success"; only the callback
                    // depends on it.
                    if(parsingJsonObj.optBoolean("success"))
                        onSuccess?.invoke(parsingJsonObj)
                }
                override fun httpRequestError() {
                    Util.toast(itemView.context, itemView.context.getString(R.string.Request_Error_Msg), Toast.LENGTH_LONG)
                }
            }
    }

    /**
     * Each Pair holds the Left and Right strings of one input, in display order.
     */
    class InputAdapter(private val inputs: ArrayList<Pair<String, String>>) : RecyclerView.Adapter<InputHolder>() {
        override fun getItemCount() = inputs.size

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): InputHolder {
            val view = LayoutInflater.from(parent.context).inflate(R.layout.row_input, parent, false)
            return InputHolder(view)
        }

        override fun onBindViewHolder(holder: InputHolder, position: Int) {
            holder.textLeft.text = inputs[position].first
            holder.textRight.text = inputs[position].second
        }

    }

    class InputItemDecoration : DividerItemDecoration {
        private val context: Context
        private val gridLayoutManager: GridLayoutManager
        private val mDrawable: Drawable

        constructor(context: Context, gridLayoutManager: GridLayoutManager, dividerId: Int) : super(context, gridLayoutManager.orientation) {
            this.context = context
            this.gridLayoutManager = gridLayoutManager
            // The !! makes construction throw if the divider drawable cannot be loaded.
            mDrawable = context.getDrawable(dividerId)!!
        }

        override fun onDraw(c: Canvas, parent: RecyclerView, state: RecyclerView.State) {
            var child: View?
            // No divider is drawn below the last child
            val childCount = parent.childCount - 1
            // This counts attached child views, not adapter items. With 5 visible rows, dividers
            // go under children 0 to 3. With 0 or 1 child, the range is empty.
            for (i in 0 until childCount) {
                child = parent.getChildAt(i)
                if (child != null) {
                    if (gridLayoutManager.spanCount <= 1) {
                        val params = child.layoutParams as RecyclerView.LayoutParams
                        // The divider starts just below the child's bottom margin and is as tall
                        // as the drawable's intrinsic height.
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

    override fun onFinishInflate() {
        super.onFinishInflate()
        // The layout manager must exist before the decoration, which keeps a reference to it to
        // read its span count.
        gridLayoutManager = getGridLayoutManager()
        addItemDecoration(InputItemDecoration(context, gridLayoutManager, R.drawable.divider_1dp_lightgray))
        layoutManager = gridLayoutManager
        // Rows are filled straight after inflation, so the view needs Global.devInput and the URL
        // preference in place by then.
        reload()
    }

    fun reload() {

        // Inputs are only listed once a device URL has been saved
        val url: String? = Util.loadSharedPreferences(context, "url")
        // Without a saved URL, the current adapter, if any, is left as it is.
        if (!url.isNullOrBlank()) {
            val userInputList: JSONArray? = Global.devInput
            // A null Global.devInput still installs an empty adapter, which clears any rows shown
            // before.
            val data = ArrayList<Pair<String, String>>(userInputList?.length() ?: 0)
            if (userInputList != null) {
                var i = 0
                while (i < userInputList.length()) {
                    val jsonObj = userInputList.getJSONObject(i)
                    // optString yields an empty string for a missing "Left" or "Right" key, so
                    // incomplete entries still show as rows.
                    data.add(Pair<String, String>(jsonObj.optString("Left"), jsonObj.optString("Right")))
                    i++
                }
            }
            mAdapter = InputAdapter(data)
            adapter = mAdapter
        }
    }
}
