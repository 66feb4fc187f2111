package com.zalvavio.musicxandroid.fragment.view

import androidx.fragment.app.FragmentManager

class Constants {
    companion object {
        /**
         * The activity's fragment manager, set when MainActivity starts. FormView's category
         * button shows its FilterView with it.
         */
        var FRG_MGR: FragmentManager? = null
    }
}
