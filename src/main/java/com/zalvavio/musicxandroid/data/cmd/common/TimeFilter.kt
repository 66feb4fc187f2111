/*
 * Time range filter; a null Start or End leaves that side open, and FilterUtil fills it with Unix
 * seconds.
 */
package com.zalvavio.musicxandroid.data.cmd.common

import com.fasterxml.jackson.annotation.JsonProperty

data class TimeFilter(
        @get:JsonProperty("Start") val start: Long?,
        @get:JsonProperty("End") val end: Long?)
    : BaseFilter()
