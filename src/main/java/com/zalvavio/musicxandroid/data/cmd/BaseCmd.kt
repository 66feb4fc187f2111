/*
 * Base for commands, each carrying the two fields Cmd0 and Cmd1.
 */
package com.zalvavio.musicxandroid.data.cmd

abstract class BaseCmd {
    abstract var Cmd0: String
    abstract var Cmd1: String
}
