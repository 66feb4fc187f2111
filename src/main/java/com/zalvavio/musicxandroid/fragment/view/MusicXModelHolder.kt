package com.zalvavio.musicxandroid.fragment.view

/**
 * State shared between the views of a form, e.g. the frequency text that FormView's frequency
 * stepper watcher and its buttons both read and write.
 */
object MusicXModelHolder {
    val musicXModel = MusicXModel()
}

class MusicXModel {
    var freqStr: String = ""
}
