/*
 * Asks whether an import copies the files and whether folder names serve as artists. Both switches
 * are persisted in shared preferences and passed to the handler.
 */
package com.zalvavio.musicxandroid.dialog

import android.content.Context
import android.widget.Switch
import com.zalvavio.musicxandroid.R
import com.zalvavio.musicxandroid.common.Util

class ImportDBDialog(context: Context, val resultHandler: ImportDBDialogHandler):
    BaseDialog(context, R.layout.dialog_import_to_db_options,
        context.getString(R.string.Import_to_DB_Options), false, -1, -2) {

    private var bCopy: Boolean
    private var bDirNameAsArtist: Boolean

    init {
        applyBtn.text = context.resources.getString(R.string.Import)

        // The stored flag means "move", so copy is its inverse: with nothing saved, false gives
        // copy = true.
        bCopy = !Util.loadSharedPreferencesBoolean(context, "browser_importmove")
        bDirNameAsArtist = Util.loadSharedPreferencesBoolean(context, "browser_importdirname")
        val switch1 = findViewById<Switch>(R.id.switch_copy)
        switch1.isChecked = bCopy
        val switch2 = findViewById<Switch>(R.id.switch_folder)
        switch2.isChecked = bDirNameAsArtist
    }

    override fun onApplyBtnClicked() {
        val switch1 = findViewById<Switch>(R.id.switch_copy)
        bCopy = switch1.isChecked
        val switch2 = findViewById<Switch>(R.id.switch_folder)
        bDirNameAsArtist = switch2.isChecked
        // Saved inverted, to match how it is read in init.
        Util.saveSharedPreferences_boolean(context, "browser_importmove", !bCopy)
        Util.saveSharedPreferences_boolean(context, "browser_importdirname", this.bDirNameAsArtist)
        // The handler gets the switch values just saved, then the dialog closes.
        resultHandler.onImport(bCopy, bDirNameAsArtist)
        dismiss()
    }

    override fun onCancelBtnClicked() {
        dismiss()
    }
}
