/*
 * Jackson-mapped play request whose fields use the exact JSON keys shown, with Cmd0 and Cmd1
 * overriding BaseCmd.
 */
package com.zalvavio.musicxandroid.data.cmd.play

import com.fasterxml.jackson.annotation.JsonInclude
import com.fasterxml.jackson.annotation.JsonProperty
import com.zalvavio.musicxandroid.data.cmd.BaseCmd

/**
 * Null Dirs or Files are left out of the serialized JSON entirely.
 */
@JsonInclude(JsonInclude.Include.NON_NULL)
data class BrowserPlayCmd(
    @JsonProperty("Cmd0") override var Cmd0:String,
    @JsonProperty("Cmd1") override var Cmd1:String,
    @JsonProperty("Where") var Where:Int,
    @JsonProperty("SubDir") var SubDir:Boolean,
    @JsonProperty("Root") var Root:String,
    @JsonProperty("Dirs") var Dirs:List<String>?,
    @JsonProperty("Files") var Files:List<String>?
) : BaseCmd() {
}
