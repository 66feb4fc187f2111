/*
 * Gives every listing the same title, the Music_DB string resource, whatever listing it receives.
 */
package com.zalvavio.musicxandroid.fragment

import com.zalvavio.musicxandroid.R
import com.zalvavio.musicxandroid.common.MusicXDefs

object MusicDBMainTitleMap: (MusicXDefs.Listing) -> Int {
    override fun invoke(it: MusicXDefs.Listing): Int {
        return R.string.Music_DB
    }
}
