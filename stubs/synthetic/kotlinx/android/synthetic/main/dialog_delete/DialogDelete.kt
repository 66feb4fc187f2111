// Stands in for the removed kotlin-android-extensions compiler plugin (kotlinx.android.synthetic),
// which does not run on Kotlin 2. It declares by hand the view property the plugin generated for
// layout dialog_delete, only the one DeleteDialog uses; it finds its view by R.id in the dialog.
package kotlinx.android.synthetic.main.dialog_delete

import android.app.Dialog
import android.widget.TextView
import com.zalvavio.musicxandroid.R

val Dialog.contents: TextView
    get() = findViewById(R.id.contents)
