/*
 * Jackson-mapped playlist request where every field besides Cmd0 and Cmd1 is nullable, and each
 * secondary constructor fills one subset and passes null for the rest.
 */
package com.zalvavio.musicxandroid.data.cmd.play

import com.fasterxml.jackson.annotation.JsonInclude
import com.fasterxml.jackson.annotation.JsonProperty
import com.zalvavio.musicxandroid.data.cmd.BaseCmd

@JsonInclude(JsonInclude.Include.NON_NULL)
data class PlaylistCmd(
    @JsonProperty("Cmd0") override var Cmd0:String,
    @JsonProperty("Cmd1") override var Cmd1:String,
    @JsonProperty("Cmd2") var Cmd2:String?,
    @JsonProperty("Where") var Where:Int?,
    @JsonProperty("IDs") var IDs:List<Int>?,
    @JsonProperty("ID") var ID:Int?,
    @JsonProperty("Name") var Name:String?,
    @JsonProperty("PlsID") var PlsID:Int?
) : BaseCmd() {

    /**
     * Sets Cmd2, Name and PlsID; the other fields stay null and drop out of the JSON.
     */
    constructor(Cmd0:String, Cmd1:String, Cmd2:String?, Name: String?, PlsID: Int?) :
            this(Cmd0=Cmd0, Cmd1=Cmd1, Cmd2=Cmd2, Where=null, IDs=null, ID=null, Name=Name, PlsID=PlsID)

    /**
     * Sets Cmd2, IDs and ID only.
     */
    constructor(Cmd0:String, Cmd1:String, Cmd2:String?, IDs: List<Int>?, ID: Int?) :
            this(Cmd0=Cmd0, Cmd1=Cmd1, Cmd2=Cmd2, Where=null, IDs=IDs, ID=ID, Name=null, PlsID=null)

    /**
     * Sets Where instead of Cmd2; a bare null third argument is ambiguous with the constructor
     * above.
     */
    constructor(Cmd0:String, Cmd1:String, Where:Int?, IDs:List<Int>?, ID:Int?) :
            this(Cmd0=Cmd0, Cmd1=Cmd1, Cmd2=null, Where=Where, IDs=IDs, ID=ID, Name=null, PlsID=null)
}
