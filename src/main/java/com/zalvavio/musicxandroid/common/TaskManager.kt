/*
 * Tracks server tasks by TaskID and relays their start, end and progress events, which arrive as
 * JSON, to registered listeners. processTaskEvent and processProgressEvent read "TaskID" and
 * "Cmd1", update the shared taskMap, and then call every listener whose taskId equals the event's
 * id, is TASKID_ALL, or is TASKID_NEW. A TASKID_NEW listener binds itself to the first task id it
 * sees. After an "End" event, listeners bound to that one task are unregistered, while TASKID_ALL
 * listeners stay registered. initWithTaskArray fills the map from a list of existing tasks without
 * notifying anyone.
 */
package com.zalvavio.musicxandroid.common

import android.util.SparseArray

import com.zalvavio.musicxandroid.WLog

import org.json.JSONArray
import org.json.JSONObject

object TaskManager {
    /**
     * A listener created with this id takes on the id of the first task event it receives and from
     * then on follows only that task.
     */
    const val TASKID_NEW = -2
    /**
     * A listener with this id receives events for every task and is never removed automatically.
     */
    const val TASKID_ALL = -1

    private val taskListeners = ArrayList<TaskListener>()
    private val progressListeners = ArrayList<ProgressListener>()

    /**
     * Holds known tasks by TaskID; SparseArray keeps its keys sorted, so getAllTask returns tasks
     * in ascending id order.
     */
    private val taskMap = SparseArray<Task>()

    fun processTaskEvent(jsonObj: JSONObject) {
        val taskId = jsonObj.optInt("TaskID", -1)
        // A missing TaskID defaults to -1, so events without an id and events with id 0 or below
        // are ignored; this also keeps event ids apart from the two negative listener sentinels.
        if (taskId <= 0) return

        when (jsonObj.optString("Cmd1")) {
            "Start" -> {
                val task = Task(taskId, jsonObj.optString("Desc"), jsonObj.optString("Name"))
                // A second "Start" for an id already in the map replaces the earlier Task.
                taskMap.put(taskId, task)
                // The loop walks a copy, so a listener can register or unregister listeners inside
                // its callback without disturbing the iteration.
                val itr = ArrayList(taskListeners).iterator()
                while (itr.hasNext()) {
                    val listener = itr.next()
                    when (listener.taskId) {
                        TASKID_NEW -> {
                            // Binding example: a TASKID_NEW listener that gets Start for task 7
                            // becomes a task-7 listener; a later Start for 8 reaches the else
                            // branch, where 8 != 7, so it is skipped.
                            listener.taskId = taskId
                            listener.onTaskStarted(task)
                        }
                        TASKID_ALL -> {
                            listener.onTaskStarted(task)
                        }
                        else -> {
                            if (listener.taskId == taskId) {
                                listener.onTaskStarted(task)
                            }
                        }
                    }
                }
                WLog.e(">>> TASK $taskId STARTED")
            }
            "End" -> {
                val task = taskMap.get(taskId)
                if (task != null) {
                    // A copy is walked: a listener may unregister itself (a dialog that closes).
                    val itr = ArrayList(taskListeners).iterator()
                    // This list collects only listeners tied to this task, so TASKID_ALL listeners
                    // survive the removal below.
                    val finishedListeners = mutableListOf<TaskListener>()
                    while (itr.hasNext()) {
                        val listener = itr.next()
                        when (listener.taskId) {
                            TASKID_NEW -> {
                                listener.taskId = taskId
                                listener.onTaskEnded(task, jsonObj)
                                finishedListeners.add(listener)
                            }
                            TASKID_ALL -> {
                                listener.onTaskEnded(task, jsonObj)
                            }
                            else -> {
                                if (listener.taskId == taskId) {
                                    listener.onTaskEnded(task, jsonObj)
                                    finishedListeners.add(listener)
                                }
                            }
                        }
                    }
                    // The removal happens after the loop and acts on the real list, not on the
                    // copy that was walked.
                    taskListeners.removeAll(finishedListeners)
                }
                // The id is removed even when it was unknown, but listeners are only called when a
                // Task was found.
                taskMap.remove(taskId)
                WLog.e("<<< TASK $taskId FINISHED")
            }
        }
    }

    /**
     * Fills the map with no listener callbacks; duplicate ids overwrite each other, and unlike the
     * event handlers there is no check for ids of 0 or below.
     */
    fun initWithTaskArray(jsonArray: JSONArray) {
        for (i in 0 until jsonArray.length()) {
            val taskObj = jsonArray.getJSONObject(i)
            val taskId = taskObj.optInt("TaskID", -1)
            // The apply block sets Name and Desc again and also copies the count and time
            // counters, which the constructor does not take.
            val task = Task(taskId, taskObj.optString("Desc"), taskObj.optString("Name")).apply {
                setName(taskObj.optString("Name"))
                setDesc(taskObj.optString("Desc"))
                setCount(taskObj.optInt("Count"))
                setTotal(taskObj.optInt("Total"))
                setCurrSec(taskObj.optInt("CurrSec"))
                setTotalSec(taskObj.optInt("TotalSec"))
            }
            taskMap.put(taskId, task)
        }
    }

    fun processProgressEvent(jsonObj: JSONObject) {
        val taskId = jsonObj.optInt("TaskID", -1)
        if (taskId <= 0) return

        when (jsonObj.optString("Cmd1")) {
            "Info" -> {
                // Progress for an unknown id creates and stores an empty Task, so progress is
                // tracked even before a "Start" arrives; a later "Start" replaces that Task.
                val task = if (taskMap.get(taskId) != null) {
                    taskMap.get(taskId)
                } else {
                    Task(taskId, "", "").apply {
                        taskMap.put(taskId, this)
                    }
                }
                // Task applies the progress payload to itself before any listener reads it.
                task.progress(jsonObj)

                val itr = ArrayList(progressListeners).iterator()
                while (itr.hasNext()) {
                    val listener = itr.next()
                    when (listener.taskId) {
                        TASKID_NEW -> {
                            listener.taskId = taskId
                            listener.onProgress(task)
                        }
                        TASKID_ALL -> {
                            listener.onProgress(task)
                        }
                        else -> {
                            if (listener.taskId == taskId) {
                                listener.onProgress(task)
                            }
                        }
                    }
                }
                WLog.e("<<< PROGRESS $taskId UPDATED")
            }
            "End" -> {
                // Unlike a task "End", this leaves the task in taskMap and only drops the progress
                // listeners bound to it.
                val task = taskMap.get(taskId)
                if (task != null) {
                    val itr = ArrayList(progressListeners).iterator()
                    val finishedListeners = mutableListOf<ProgressListener>()
                    while (itr.hasNext()) {
                        val listener = itr.next()
                        when (listener.taskId) {
                            TASKID_NEW -> {
                                listener.taskId = taskId
                                listener.onProgressEnded(task, jsonObj)
                                finishedListeners.add(listener)
                            }
                            TASKID_ALL -> {
                                listener.onProgressEnded(task, jsonObj)
                            }
                            else -> {
                                if (listener.taskId == taskId) {
                                    listener.onProgressEnded(task, jsonObj)
                                    finishedListeners.add(listener)
                                }
                            }
                        }
                    }
                    progressListeners.removeAll(finishedListeners)
                }
                WLog.e("<<< PROGRESS $taskId FINISHED")
            }
        }
    }

    fun getAllTask(): ArrayList<Task> {
        // Returns a new list, so changing it does not change the map, but the Task objects inside
        // are the same ones the map holds.
        return ArrayList<Task>().apply {
            val count = taskMap.size()
            for (i in 0 until count) {
                val task = taskMap.valueAt(i)
                add(task)
            }
        }
    }

    fun getTaskCount(): Int {
        return taskMap.size()
    }

    fun removeTask(taskId: Int) {
        taskMap.remove(taskId)
    }

    fun registerTaskListener(listener: TaskListener) {
        taskListeners.add(listener)
    }

    fun unregisterTaskListener(listener: TaskListener) {
        taskListeners.remove(listener)
    }

    fun registerProgressListener(listener: ProgressListener) {
        progressListeners.add(listener)
    }

    fun unregisterProgressListener(listener: ProgressListener) {
        progressListeners.remove(listener)
    }

    /**
     * taskId is a specific task id, TASKID_ALL or TASKID_NEW; TaskManager overwrites it when a
     * TASKID_NEW listener binds to a task.
     */
    abstract class TaskListener(var taskId: Int) {
        abstract fun onTaskStarted(task: Task)

        /**
         * jsonObj is the raw "End" event payload.
         */
        abstract fun onTaskEnded(task: Task, jsonObj: JSONObject? = null)
    }

    abstract class ProgressListener(var taskId: Int) {
        abstract fun onProgress(task: Task)

        abstract fun onProgressEnded(task: Task, jsonObj: JSONObject? = null)
    }
}
