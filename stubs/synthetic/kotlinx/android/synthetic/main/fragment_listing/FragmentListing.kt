// Stands in for the removed kotlin-android-extensions compiler plugin (kotlinx.android.synthetic),
// which does not run on Kotlin 2. It declares by hand the view properties the plugin generated for
// layout fragment_listing, only those SubFragment and FmDabRadioFragment use; each finds its view
// by R.id in the fragment's view.
package kotlinx.android.synthetic.main.fragment_listing

import android.widget.EditText
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.TextView
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.RecyclerView
import com.zalvavio.musicxandroid.R
import com.zalvavio.musicxandroid.fragment.view.RecyclerViewIndexBar

val Fragment.mRecyclerView: RecyclerView
    get() = requireView().findViewById(R.id.mRecyclerView)

val Fragment.mRecyclerViewIndexBar: RecyclerViewIndexBar
    get() = requireView().findViewById(R.id.mRecyclerViewIndexBar)

val Fragment.textviewTitle: TextView
    get() = requireView().findViewById(R.id.textviewTitle)

val Fragment.searchTitle: EditText
    get() = requireView().findViewById(R.id.searchTitle)

val Fragment.topContextMenu: LinearLayout
    get() = requireView().findViewById(R.id.topContextMenu)

val Fragment.overlayWindow: FrameLayout
    get() = requireView().findViewById(R.id.overlayWindow)
