/*
 * Shows a dialog that mirrors one TaskManager task's progress and lets the user send Skip,
 * Background/Quit or Stop commands for it to the server. The init block hooks a progress listener
 * and a task listener into TaskManager, and onStop removes them again, so callbacks reach the
 * dialog only while it is showing. Each progress callback goes through setProgress, which
 * refreshes the views, shows buttons as the task allows them, and takes the task id from the first
 * update when none was given. Button clicks post JSON commands to the URL stored in shared
 * preferences and dismiss the dialog when the reply arrives.
 */
package com.zalvavio.musicxandroid.dialog

import android.content.Context
import android.view.View
import android.view.ViewGroup
import android.widget.ProgressBar
import android.widget.TextView
import android.widget.Toast

import com.zalvavio.musicxandroid.R
import com.zalvavio.musicxandroid.common.Global
import com.zalvavio.musicxandroid.common.HttpRequestPostJson
import com.zalvavio.musicxandroid.common.Task
import com.zalvavio.musicxandroid.common.TaskManager
import com.zalvavio.musicxandroid.common.Util

import org.json.JSONObject

/**
 * Shows a TaskManager task's progress. A taskId of TaskManager.TASKID_NEW means the id is unknown
 * and is taken from the first progress update.
 */
class ProgressDialog(
    context: Context,
    private val resultListener: ProgressDialogResultListener?,
    taskId: Int = TaskManager.TASKID_NEW,
    private val requestQuitOnSetBackground: Boolean = true
) : BaseDialog(
    context,
    R.layout.dialog_progress,
    context.getString(R.string.Progress),
    false,
    ViewGroup.LayoutParams.MATCH_PARENT,
    ViewGroup.LayoutParams.WRAP_CONTENT,
    false
) {
    /**
     * Last seen skip, stop and background flags, kept so setProgress can tell when the button set
     * has changed.
     */
    private var skippable = false
    private var stoppable = false
    private var background = false
    /**
     * Starts as the constructor value and is replaced by the first update's id when that value is
     * TaskManager.TASKID_NEW.
     */
    private var taskId: Int
    private val progressBar: ProgressBar = findViewById(R.id.progressBar)
    private val progressText: TextView = findViewById(R.id.progressText)

    /**
     * Built with the constructor's taskId, not the field, so a later change to the field does not
     * reach this listener.
     */
    private val progressListener = object: TaskManager.ProgressListener(taskId){
        override fun onProgress(task: Task) {
            setProgress(task)
        }

        override fun onProgressEnded(task: Task, jsonObject: JSONObject?) {
            // A task that can go to the background keeps the dialog open when its progress ends,
            // and only onTaskEnded closes it.
            if (!task.getBack()){
                dismiss()
                resultListener?.onComplete(jsonObject)
            }
        }
    }

    private val taskListener = object: TaskManager.TaskListener(taskId){
        override fun onTaskStarted(task: Task) {

        }

        // The result listener is told after the dialog is dismissed, whatever the task's
        // background flag.
        override fun onTaskEnded(task: Task, jsonObject: JSONObject?) {
            dismiss()
            resultListener?.onComplete(jsonObject)
        }
    }

    init {
        this.taskId = taskId
        // Both buttons stay hidden until a progress update says the task allows skip, stop or
        // background.
        applyBtn.visibility = View.GONE
        cancelBtn.visibility = View.GONE

        TaskManager.registerProgressListener(progressListener)
        TaskManager.registerTaskListener(taskListener)
    }

    /**
     * Formats seconds as [h:]mm:ss, leaving out hours when there are none; 3725 gives "1:02:05"
     * and 125 gives "02:05".
     */
    private fun formatHrMinSec(s: Int): String {
        var sec = s

        val sb = StringBuilder()

        val hour = sec / 3600
        if (hour == 0) {
            // Hr display not required
        } else {
            sb.append(hour).append(':')
            sec = sec % 3600
        }

        val mins = sec / 60
        sb.append(String.format("%02d:", mins))
        sb.append(String.format("%02d", sec % 60))

        return sb.toString()
    }

    fun setProgress(task: Task){
        findViewById<TextView>(R.id.dialog_title).text = task.getTitle()
        progressBar.max = task.getTotal()
        progressBar.progress = task.getCount()
        progressText.text = task.getDisp()

        // Elapsed Time
        if (task.getCurrSec() > 0){
            findViewById<TextView>(R.id.currTime).let {
                it.text = formatHrMinSec(task.getCurrSec())
            }
        }
        else{
            findViewById<TextView>(R.id.currTime).let {
                it.text = ""
            }
        }

        // Total time
        if (task.getTotalSec() > 0){
            findViewById<TextView>(R.id.totalTime).let {
                it.text = formatHrMinSec(task.getTotalSec())
            }
        }
        else{
            findViewById<TextView>(R.id.totalTime).let {
                it.text = ""
            }
        }

        // Buttons are set only when a flag differs from the stored one, and this block only ever
        // makes them visible.
        if (task.getSkip() != skippable || task.getStop() != stoppable || task.getBack() != background){
            // Only update button text if the buttons changed
            if (task.getStop()){
                cancelBtn.visibility = View.VISIBLE
                cancelBtn.text = context.getString(R.string.Stop)
            }

            // Background takes the apply button before Skip, so a task with both flags shows
            // Background.
            if (task.getBack()){
                applyBtn.visibility = View.VISIBLE
                applyBtn.text = context.getString(R.string.Background)
            }
            else if (task.getSkip() ){
                applyBtn.visibility = View.VISIBLE
                applyBtn.text = context.getString(R.string.Skip)
            }

            skippable = task.getSkip()
            stoppable = task.getStop()
            background = task.getBack()
        }
        // The first update fills in an unknown id, which the button commands below need.
        if (taskId == TaskManager.TASKID_NEW){
            taskId = task.getTaskID()
        }
    }

    override fun onApplyBtnClicked() {
        // Backgrounding without a quit request closes only the dialog and sends nothing, so the
        // task keeps running.
        if (background && !requestQuitOnSetBackground) {
            dismiss()
            return
        }

        // Commands are sent only for a non-negative task id, and otherwise the click does nothing.
        if (taskId >= 0){
            // Background or Skip
            val jsonRequest = JSONObject()
            jsonRequest.put("EventID", Global.getEventId(context.applicationContext))
            jsonRequest.put("TaskID", taskId)
            jsonRequest.put("Cmd0", "Task")

            // If skippable is True and the button is not Background, send Skip
            // Otherwise, send Quit
            if (skippable && !background){
                jsonRequest.put("Cmd1", "Skip")
            }
            else {
                jsonRequest.put("Cmd1", "Quit")
            }

            HttpRequestPostJson(Util.loadSharedPreferences(context.applicationContext, "url")!!, HttpRequestPostJson.ENCODER_TYPE_UTF8, jsonRequest, object :
                HttpRequestPostJson.HHttpRequestPostJsonListener {
                override fun httpRequestComplete(parsingJsonObj: JSONObject) {
                    val resp = parsingJsonObj.optString("success")

                    // The dialog is dismissed on success and on failure, so a failed command
                    // closes it too, after a toast.
                    if (resp == "true") {
                        dismiss()
                    }
                    else {
                        Util.toast(context.applicationContext, "Background/Skip failed", Toast.LENGTH_LONG)
                        dismiss()
                    }
                }

                override fun httpRequestError() {
                    Util.toast(context.applicationContext, context.resources.getString(R.string.Request_Error_Msg), Toast.LENGTH_LONG)
                    dismiss()
                }

            })
        }
    }

    override fun onCancelBtnClicked() {
        // Stop needs a known non-negative id, the same as the apply button.
        if (taskId >= 0){
            // Stop
            val jsonRequest = JSONObject()
            jsonRequest.put("EventID", Global.getEventId(context.applicationContext))
            jsonRequest.put("TaskID", taskId)
            jsonRequest.put("Cmd0", "Task")
            jsonRequest.put("Cmd1", "Stop")

            HttpRequestPostJson(Util.loadSharedPreferences(context.applicationContext, "url")!!, HttpRequestPostJson.ENCODER_TYPE_UTF8, jsonRequest, object :
                HttpRequestPostJson.HHttpRequestPostJsonListener {
                override fun httpRequestComplete(parsingJsonObj: JSONObject) {
                    val resp = parsingJsonObj.optString("success")

                    if (resp == "true") {
                        dismiss()
                        // Only a confirmed Stop removes the task from TaskManager, and a failed
                        // one just closes the dialog.
                        TaskManager.removeTask(taskId)
                    }
                    else {
                        Util.toast(context.applicationContext, "Stop failed", Toast.LENGTH_LONG)
                        dismiss()
                    }
                }

                override fun httpRequestError() {
                    Util.toast(context.applicationContext, context.resources.getString(R.string.Request_Error_Msg), Toast.LENGTH_LONG)
                    dismiss()
                }

            })
        }
    }

    /**
     * Unregistering here stops callbacks from reaching a dialog that is no longer shown.
     */
    override fun onStop() {
        super.onStop()

        TaskManager.unregisterProgressListener(progressListener)
        TaskManager.unregisterTaskListener(taskListener)
    }
}
