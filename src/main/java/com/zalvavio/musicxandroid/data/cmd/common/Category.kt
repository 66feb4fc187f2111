/*
 * Categories that can be filtered on; Jackson writes each one as its value string, which here
 * matches the constant's name.
 */
package com.zalvavio.musicxandroid.data.cmd.common

import com.fasterxml.jackson.annotation.JsonValue

enum class Category(@get:JsonValue val value: String) {
    Album("Album"),
    AlbumArtist("AlbumArtist"),
    Artist("Artist"),
    Genre("Genre"),
    Composer("Composer"),
    Mood("Mood"),
    Folder("Folder")
}
