/*
 * Jackson-mapped play request that adds Cmd2, Where, Path and an optional Indexes list to the Cmd0
 * and Cmd1 it overrides from BaseCmd.
 */
package com.zalvavio.musicxandroid.data.cmd.play

import com.fasterxml.jackson.annotation.JsonInclude
import com.fasterxml.jackson.annotation.JsonProperty
import com.zalvavio.musicxandroid.data.cmd.BaseCmd

import java.util.ArrayList

/**
 * A null Indexes is omitted from the JSON.
 */
@JsonInclude(JsonInclude.Include.NON_NULL)
data class BrowserPlayPlsCmd(
    @JsonProperty("Cmd0") override var Cmd0:String,
    @JsonProperty("Cmd1") override var Cmd1:String,
    @JsonProperty("Cmd2") var Cmd2:String,
    @JsonProperty("Where") var Where:Int,
    @JsonProperty("Path") var Path:String,
    @JsonProperty("Indexes") var Indexes:ArrayList<Int>?
) : BaseCmd() {
}
