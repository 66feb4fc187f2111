package com.zalvavio.musicxandroid.data.cmd

/**
 * Subclasses supply the two command name fields.
 */
abstract class BaseCmd {
    abstract var cmd0: String
    abstract var cmd1: String
}
