/*
 * Describes one row of a settings or info list: a string resource label, whether it can be edited,
 * a type code from the constants below, and an optional category, display formatter and ID key.
 * The factory methods fix the editable flag and fill in only the fields that fit each kind of row,
 * leaving the rest null.
 */
package com.zalvavio.musicxandroid.fragment.view

import com.zalvavio.musicxandroid.data.cmd.common.Category

data class InfoItemSetting(
    val stringResId: Int, val editable: Boolean, val type: Int,
    val category: Category? = null, val displayFormatter: ((String) -> String)? = null,
    val keyWithID: String? = null
) {
    /**
     * Type codes for the type field; category and categoryWithID set typeSelectCategory
     * themselves.
     */
    companion object {
        const val typeString = 0
        const val typeNum = 1
        const val typeBoolean = 2
        const val typeSelectCategory = 3
        const val typeImage = 4

        fun editable(stringResId: Int, type: Int): InfoItemSetting {
            return InfoItemSetting(stringResId, true, type, null, null, null)
        }

        fun category(stringResId: Int, category: Category): InfoItemSetting {
            return InfoItemSetting(
                stringResId,
                true,
                typeSelectCategory,
                category,
                null,
                null
            )
        }

        /**
         * Same as category, but also stores keyWithID.
         */
        fun categoryWithID(
            stringResId: Int,
            category: Category,
            keyWithID: String
        ): InfoItemSetting {
            return InfoItemSetting(
                stringResId,
                true,
                typeSelectCategory,
                category,
                null,
                keyWithID
            )
        }

        /**
         * Only this factory sets displayFormatter, a string-to-string function, and it sets
         * editable to false.
         */
        fun readonly(
            stringResId: Int,
            type: Int,
            displayFormatter: ((String) -> String)? = null
        ): InfoItemSetting {
            return InfoItemSetting(
                stringResId,
                false,
                type,
                null,
                displayFormatter,
                null
            )
        }
    }
}
