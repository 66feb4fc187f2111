package com.zalvavio.musicxandroid.fragment.view

/**
 * Receives the value picked in a FilterView.
 */
interface onCategorySelected {
    fun onSelected(key: String)
}
