/*
 * Shows a dialog with a filter box above a list of names, both built in code. The second
 * constructor stores the context, category, title, starting text and listener in fields.
 * onCreateDialog builds the views and calls requestNames. Its reply fills allNames, and
 * applyFilter then copies the names that match into shownNames, the list the adapter shows. Every
 * edit of the box runs applyFilter again. Tapping a row sends that name to the listener and closes
 * the dialog.
 */
package com.zalvavio.musicxandroid.fragment.view

import android.app.AlertDialog
import android.app.Dialog
import android.content.Context
import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.widget.ArrayAdapter
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.ListView
import android.widget.Toast
import androidx.fragment.app.DialogFragment
import com.zalvavio.musicxandroid.R
import com.zalvavio.musicxandroid.common.HttpRequestPostJson
import com.zalvavio.musicxandroid.common.MusicXDefs
import com.zalvavio.musicxandroid.common.Util
import com.zalvavio.musicxandroid.data.cmd.common.Category
import com.zalvavio.musicxandroid.fragment.sql.SqlQueryBuilder
import org.json.JSONObject

/**
 * Picks an existing value of a category (album, artist, genre...) from the music library. The
 * values are asked for once; the list shows those that contain the filter text, which starts as
 * the text typed in the form. The chosen name goes to the listener. A blank title shows the
 * category name.
 */
class FilterView() : DialogFragment() {

    /**
     * Only the second constructor sets ctx and category; onCreateDialog and requestNames both read
     * them.
     */
    private lateinit var ctx: Context
    private lateinit var category: Category
    private var title = ""
    private var filterText = ""
    /**
     * Stays null when the fragment was made with the no-argument constructor, which is how
     * onCreate tells a system recreation apart.
     */
    private var listener: onCategorySelected? = null

    /**
     * Keeps its values in plain fields, not in the arguments bundle, so they are gone after the
     * system recreates the fragment.
     */
    constructor(ctx: Context, category: Category, title: String, filterText: String, listener: onCategorySelected) : this() {
        this.ctx = ctx
        this.category = category
        this.title = title
        this.filterText = filterText
        this.listener = listener
    }

    /**
     * allNames holds every name in the reply. shownNames is the adapter's own list, so applyFilter
     * changes it in place; a new list would leave the adapter showing the old one.
     */
    private val allNames = ArrayList<String>()
    private val shownNames = ArrayList<String>()
    private lateinit var adapter: ArrayAdapter<String>
    private lateinit var filterEdit: EditText

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Recreated by the system, it no longer has the form that it picks for, so it closes.
        if (listener == null) {
            // With showsDialog off, onCreateDialog is not called, so ctx, which was never set, is
            // not read.
            showsDialog = false
            dismiss()
        }
    }

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        filterEdit = EditText(ctx)
        filterEdit.setSingleLine()
        // The text is set before the watcher is added, so this first text does not call
        // applyFilter while adapter is still uninitialized.
        filterEdit.setText(filterText)
        filterEdit.addTextChangedListener(object : TextWatcher {
            override fun afterTextChanged(s: Editable) {
                // Filters only the names already loaded; typing sends no new request.
                applyFilter()
            }
            override fun beforeTextChanged(s: CharSequence, start: Int, count: Int, after: Int) {}
            override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) {}
        })

        adapter = ArrayAdapter(ctx, android.R.layout.simple_list_item_1, shownNames)
        val listView = ListView(ctx)
        listView.adapter = adapter
        // The position counts rows of the filtered shownNames, not of allNames.
        listView.setOnItemClickListener { _, _, position, _ ->
            listener!!.onSelected(shownNames[position])
            dismiss()
        }

        val layout = LinearLayout(ctx)
        layout.orientation = LinearLayout.VERTICAL
        layout.addView(filterEdit)
        layout.addView(listView)

        // The reply comes later through the listener. The filter then uses whatever text the box
        // holds at that time.
        requestNames()

        return AlertDialog.Builder(ctx)
            .setTitle(if (title.isBlank()) category.value else title)
            .setView(layout)
            .setNegativeButton(android.R.string.cancel, null)
            .create()
    }

    /**
     * Same category query as the library listings, sorted by name, every row at once.
     */
    private fun requestNames() {
        // valueOf needs category.value to match the name of a Listing constant exactly; any other
        // value throws IllegalArgumentException.
        val sql = SqlQueryBuilder.buildCategoryQuery(
            MusicXDefs.Listing.valueOf(category.value), MusicXDefs.Sorting.AtoZ, null, null, 0, 0)
        val jsonParam = HttpRequestPostJson.buildJsonObjectCmd1(ctx, "Query", "Song")
        jsonParam.put("As", true)
        // Al is true only for the Album category.
        jsonParam.put("Al", category == Category.Album)
        jsonParam.put("Sql", sql)

        HttpRequestPostJson.buildDefault(ctx, jsonParam, object : HttpRequestPostJson.HHttpRequestPostJsonListener {
            override fun httpRequestComplete(parsingJsonObj: JSONObject) {
                // On failure the server's msg is shown and the list is left as it was.
                if (!parsingJsonObj.optBoolean("success")) {
                    Util.toast(ctx.applicationContext, parsingJsonObj.optString("msg"), Toast.LENGTH_LONG)
                    return
                }
                // With no Result array nothing is added, and the list stays empty.
                val result = parsingJsonObj.optJSONArray("Result") ?: return
                for (i in 0 until result.length())
                    // Each row's Top field is taken as the name; a row without it adds an empty
                    // string, and duplicates are kept.
                    allNames.add(result.getJSONObject(i).optString("Top"))
                applyFilter()
            }

            override fun httpRequestError() {
                Util.toast(ctx.applicationContext, ctx.resources.getString(R.string.Request_Error_Msg), Toast.LENGTH_LONG)
            }
        })
    }

    private fun applyFilter() {
        // Surrounding spaces are dropped before matching. An empty text matches every name,
        // because every string contains "". For example "lo" matches both "Hello" and "LOW".
        val text = filterEdit.text.toString().trim()
        shownNames.clear()
        shownNames.addAll(allNames.filter { it.contains(text, ignoreCase = true) })
        adapter.notifyDataSetChanged()
    }
}
