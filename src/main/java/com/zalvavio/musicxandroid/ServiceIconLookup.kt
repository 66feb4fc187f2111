/*
 * Maps every service id to the same drawable, ignoring its argument.
 */
package com.zalvavio.musicxandroid

internal object ServiceIconLookup : (Int) -> Int {
    override fun invoke(id: Int): Int {
        return R.drawable.is_1
    }
}
