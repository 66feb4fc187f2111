/*
 * Lists the running background tasks as rows that track each task's progress, for as long as the
 * dialog is on screen. onStart sends a request to join all tasks, adds one row per task the
 * TaskManager already holds, and registers taskListener. After that, each new task is joined and
 * gets its own row, and each ended task loses its row. The dialog closes itself once the last row
 * is gone. onStop reverses this: it quits all tasks, unregisters the listener and removes every
 * row, which also unregisters each row's progress listener.
 */
package com.zalvavio.musicxandroid.dialog

import android.content.Context
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.TextView
import android.widget.Toast

import com.zalvavio.musicxandroid.R
import com.zalvavio.musicxandroid.common.HttpRequestPostJson
import com.zalvavio.musicxandroid.common.Task
import com.zalvavio.musicxandroid.common.TaskManager
import com.zalvavio.musicxandroid.common.Util

import org.json.JSONObject

class BackgroundTasksDialog(context: Context)
    : BaseDialog(context, R.layout.dialog_background_tasks, context.getString(R.string.Background_Tasks), false, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT) {
    private val tasksLayout: LinearLayout = findViewById(R.id.tasks_layout)
    val taskListener =object : TaskManager.TaskListener(TaskManager.TASKID_ALL) {
        override fun onTaskStarted(task: Task) {
            // The task is joined on the server before its row is added, in the same order onStart
            // uses for all tasks.
            requestJoin(task.getTaskID(), true)
            addTaskView(task)
        }

        override fun onTaskEnded(task: Task, result_json: JSONObject?) {
            // findLast returns the last holder with this task id, if any. removeView also takes
            // that holder out of taskViewHolders, so the size check below sees the new count.
            taskViewHolders.findLast{it.taskId == task.getTaskID()}?.removeView()
            if(taskViewHolders.size == 0 )
                dismiss()
        }

    }
    /**
     * Building a holder attaches its row to tasksLayout, fills in the row and registers a progress
     * listener. Only removeView undoes these steps, so every holder must be removed through it.
     */
    inner class TaskViewHolder(private val rootLayout:LinearLayout, task:Task) {
        val taskId=task.getTaskID()
        private val nameView=rootLayout.findViewById<TextView>(R.id.text_task_name)
        private val descView=rootLayout.findViewById<TextView>(R.id.text_task_desc)
        private val progressView=rootLayout.findViewById<ProgressBar>(R.id.progress_task)
        private val progressListener=object:TaskManager.ProgressListener(task.getTaskID()) {
            override fun onProgress(task: Task) {
                updateView(task)
            }

            override fun onProgressEnded(task: Task, result_json: JSONObject?) { }
        }
        init {
            tasksLayout.addView(rootLayout)
            updateView(task)
            TaskManager.registerProgressListener(progressListener)
            rootLayout.setOnClickListener{
                // Tapping a row opens a ProgressDialog for that task's id.
                ProgressDialog(context, null, taskId, false).show()
            }
        }

        fun updateView(task: Task) {
            nameView.text=task.getName()
            descView.text=task.getDesc()
            // If the total is zero or less, the bar keeps its current max and progress and only
            // the text fields change.
            if(task.getTotal() > 0) {
                progressView.max = task.getTotal()
                progressView.progress = task.getCount()
            }
        }
        fun removeView() {
            TaskManager.unregisterProgressListener(progressListener)
            tasksLayout.removeView(rootLayout)
            taskViewHolders.remove(this)
        }
    }
    private val taskViewHolders = ArrayList<TaskViewHolder>()

    init {
        // The apply button is hidden and the cancel button reads Close; both handlers below simply
        // dismiss.
        applyBtn.visibility=View.GONE
        cancelBtn.text=context.getString(R.string.Close)
    }
    override fun onApplyBtnClicked() {
        dismiss()
    }

    override fun onCancelBtnClicked() {
        dismiss()
    }

    override fun onStart() {
        super.onStart()
        requestJoin(null, true)
        TaskManager.getAllTask().forEach {
            addTaskView(it)
        }
        TaskManager.registerTaskListener(taskListener)
    }
    override fun onStop() {
        requestJoin(null, false)
        TaskManager.unregisterTaskListener(taskListener)
        // The holders are copied first because removeView removes each one from taskViewHolders.
        // Looping over the live list while it shrinks would throw ConcurrentModificationException.
        val oldTaskViewHolders=ArrayList<TaskViewHolder>()
        oldTaskViewHolders.addAll(taskViewHolders)
        oldTaskViewHolders.forEach { it.removeView() }
    }
    private fun addTaskView(task: Task) {
        val rowLayout=layoutInflater.inflate(R.layout.row_task, tasksLayout, false) as LinearLayout
        taskViewHolders.add(TaskViewHolder(rowLayout, task))
    }
    // a null taskID joins or quits all tasks
    private fun requestJoin(taskID:Int?, bJoin:Boolean) {
        // For example, requestJoin(7, true) sends cmd "Join" with "TaskID" 7, and
        // requestJoin(null, false) sends cmd "Quit" with "All" true.
        val cmd = if(bJoin) "Join" else "Quit"
        val param = HttpRequestPostJson.buildJsonObjectCmd1(context, "Task", cmd)
        if(taskID == null) {
            param.put("All", true)
        } else
            param.put("TaskID", taskID)

        HttpRequestPostJson.buildDefault(context, param, object :HttpRequestPostJson.HHttpRequestPostJsonListener {
            override fun httpRequestComplete(parsingJsonObj: JSONObject) {
                // A reply with "success" missing or false counts as a failure and shows its "msg",
                // or "unknown error" if there is none.
                if(!parsingJsonObj.optBoolean("success"))
                    Util.toast(context, parsingJsonObj.optString("msg", "unknown error"), Toast.LENGTH_LONG)
            }

            override fun httpRequestError() {
                Util.toast(context, context.getString(R.string.Request_Error_Msg), Toast.LENGTH_LONG)
            }
        })
    }
}
