/*
 * Accepts typed or pasted text only when every character is an ASCII letter or digit.
 */
package com.zalvavio.musicxandroid.common

import android.text.InputFilter
import android.text.Spanned

import java.util.regex.Pattern

/*
 * 특정문자(한글) 입력 방지
 */
internal object EnglishNumberInputFilter : InputFilter {
    override fun filter(
        source: CharSequence?,
        start: Int,
        end: Int,
        dest: Spanned?,
        dstart: Int,
        dend: Int
    ): CharSequence? {
        val ps = Pattern.compile("^[a-zA-Z0-9]+\$")
        // Returning null keeps the input and returning the empty string drops it. The whole source
        // must match, so "ab1" is kept while "a-b" is dropped entirely.
        return if (!ps.matcher(source).matches()) "" else null
    }
}
