/*
 * Filter on one year, serialized by Jackson under the key Year.
 */
package com.zalvavio.musicxandroid.data.cmd.common

import com.fasterxml.jackson.annotation.JsonProperty

data class YearFilter(@get:JsonProperty("Year") var year: Int)
    : BaseFilter()
