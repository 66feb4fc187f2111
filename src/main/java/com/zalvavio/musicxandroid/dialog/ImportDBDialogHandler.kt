/*
 * Receives the import options chosen in ImportDBDialog.
 */
package com.zalvavio.musicxandroid.dialog

interface ImportDBDialogHandler {
    fun onImport(bCopy: Boolean, bDirNameAsArtist: Boolean)
}
