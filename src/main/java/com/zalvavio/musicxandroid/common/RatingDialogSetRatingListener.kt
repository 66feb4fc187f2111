/*
 * Closes a rating dialog on its confirm button and passes the rating from the RatingBar given at
 * construction to the optional callback's onSetRating.
 */
package com.zalvavio.musicxandroid.common

import android.content.DialogInterface
import android.widget.RatingBar

import com.zalvavio.musicxandroid.WLog

internal class RatingDialogSetRatingListener(private val callBack: Util.RatingBarDialogCallback?,private val ratingBar: RatingBar)
    : DialogInterface.OnClickListener {
    override fun onClick(dialog: DialogInterface, which: Int) {
        if (Util.debug) WLog.d("--------------ratingDialog.onClick_1----------------")
        dialog.dismiss()
        if (null != callBack) {
            // The rating is read after dismiss, as a Float such as 3.5.
            callBack.onSetRating(dialog, ratingBar.rating)
        }
    }
}
