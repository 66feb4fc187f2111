/*
 * Sort order for a category name, serialized as Cat and Order; Jackson leaves null properties out
 * of the JSON.
 */
package com.zalvavio.musicxandroid.data.cmd.common

import com.fasterxml.jackson.annotation.JsonInclude
import com.fasterxml.jackson.annotation.JsonProperty

@JsonInclude(JsonInclude.Include.NON_NULL)
data class CatOrder(
        @get:JsonProperty("Cat") var Cat: String,
        @get:JsonProperty("Order") var Order: Int)
