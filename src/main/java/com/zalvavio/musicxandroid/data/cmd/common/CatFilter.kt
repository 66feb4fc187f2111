/*
 * Filter on one category and an item ID, serialized by Jackson as Cat and ID.
 */
package com.zalvavio.musicxandroid.data.cmd.common

import com.fasterxml.jackson.annotation.JsonProperty

data class CatFilter(
        @get:JsonProperty("Cat") var cat: Category,
        @get:JsonProperty("ID") var ID: Int)
    : BaseFilter()
