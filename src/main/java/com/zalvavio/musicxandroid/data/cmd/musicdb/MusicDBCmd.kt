/*
 * Builds a music database command that Jackson serializes to JSON, with each getter's JsonProperty
 * giving a capitalized key. The primary constructor takes all sixteen fields. Each secondary
 * constructor fills a subset and passes null for the rest. Because null fields are dropped from
 * the output, the chosen constructor decides which keys are sent. Cmd0 and Cmd1 override members
 * of BaseCmd.
 */
package com.zalvavio.musicxandroid.data.cmd.musicdb

import com.fasterxml.jackson.annotation.JsonInclude
import com.fasterxml.jackson.annotation.JsonProperty
import com.zalvavio.musicxandroid.data.cmd.BaseCmd
import com.zalvavio.musicxandroid.data.cmd.common.BaseFilter
import com.zalvavio.musicxandroid.data.cmd.common.CatOrder

/**
 * NON_NULL leaves any null property out of the JSON entirely, rather than writing it as null.
 */
@JsonInclude(JsonInclude.Include.NON_NULL)
data class MusicDBCmd(
    @get:JsonProperty("Cmd0")
    override var Cmd0: String,

    @get:JsonProperty("Cmd1")
    override var Cmd1: String,

    @get:JsonProperty("Cmd2")
    var cmd2: String?,

    @get:JsonProperty("Where")
    var where: Int?,

    @get:JsonProperty("EventID")
    var eventID: Int?,

    @get:JsonProperty("SongOrder")
    var songOrder: Int?,

    @get:JsonProperty("CatOrder")
    var catOrder: CatOrder?,

    @get:JsonProperty("EtcOrder")
    var etcOrder: String?,

    @get:JsonProperty("Cat")
    var cat: String?,

    @get:JsonProperty("ID")
    var iD: Int?,

    @get:JsonProperty("IDs")
    var iDs: MutableList<Int>?,

    @get:JsonProperty("Years")
    var years: MutableList<Int>?,

    @get:JsonProperty("CdNumbers")
    var cdNumbers: MutableList<Int>?,

    @get:JsonProperty("Filters")
    var filters: List<BaseFilter>?,

    @get:JsonProperty("PlsID")
    var plsID: Int?,

    @get:JsonProperty("Path")
    var path: String?
) : BaseCmd() {

    /**
     * Query form: Cmd2 and where are non-null here, so Cmd2 and Where are always serialized.
     * EventID, ID, CdNumbers, PlsID and Path stay null and are omitted.
     */
    constructor(
        Cmd0: String,
        Cmd1: String,
        Cmd2: String,
        where: Int,
        songOrder: Int?,
        order: CatOrder?,
        etcOrder: String?,
        cat: String?,
        ids: MutableList<Int>?,
        years: MutableList<Int>?,
        filters: List<BaseFilter>?,
    ) : this(
        Cmd0,
        Cmd1,
        Cmd2,
        where,
        null,
        songOrder,
        order,
        etcOrder,
        cat,
        null,
        ids,
        years,
        null,
        filters,
        null,
        null
    )

    /**
     * Called with only the two command strings, the object serializes just the Cmd0 and Cmd1 keys.
     * partEventID is emitted under EventID.
     */
    constructor(
        Cmd0: String,
        Cmd1: String,
        Cmd2: String? = null,
        partEventID: Int? = null
    ) : this(
        Cmd0,
        Cmd1,
        Cmd2,
        null,
        partEventID,
        null,
        null,
        null,
        null,
        null,
        null,
        null,
        null,
        null,
        null,
        null
    )
}
