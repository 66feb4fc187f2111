/*
 * Timer task that advances the now-playing position by one second per run. Each tick adds 1000 ms
 * to myPlayTime, then on the UI thread bumps the progress bar by 1000 when duration is positive
 * and passes duration and time to the now-playing view.
 */
package com.zalvavio.musicxandroid

import android.widget.ProgressBar

import com.zalvavio.musicxandroid.view.NowPlayView

import java.util.TimerTask

class NowPlaySetDataTask // Now play bar.
    (private val handler: BgEventHandler, private val duration: Long, var myPlayTime: Long) :
    TimerTask() {

    override fun run() {
        myPlayTime += 1000
        handler.activity
            .runOnUiThread ()
        {
            if (duration > 0)
                handler.activity.findViewById<ProgressBar>(R.id.progressBar).progress =
                    handler.activity.findViewById<ProgressBar>(R.id.progressBar).progress + 1000
            handler.activity.findViewById<NowPlayView>(R.id.includeNowplay).setPlayTimeByTimer(duration, myPlayTime)
        }
    }
}
