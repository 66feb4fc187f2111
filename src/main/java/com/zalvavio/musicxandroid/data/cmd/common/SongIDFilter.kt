/*
 * Filter that matches one song, serialized by Jackson under the key SongID.
 */
package com.zalvavio.musicxandroid.data.cmd.common

import com.fasterxml.jackson.annotation.JsonProperty

data class SongIDFilter(@get:JsonProperty("SongID") var songID: Int)
    : BaseFilter()
