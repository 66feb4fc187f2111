/*
 * Maps any service number to the same fixed string, ignoring its argument.
 */
package com.zalvavio.musicxandroid

internal object MenuIdLookup : (Int) -> String {
    override fun invoke(service: Int): String {
        return "NON_EXISTENT_SETUPMENU"
    }
}
