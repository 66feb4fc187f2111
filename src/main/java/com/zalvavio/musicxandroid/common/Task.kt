/*
 * Holds a task's ID, description and name, plus progress fields that the shown code updates only
 * as a whole from JSON or one by one through the setters. Each private property has a
 * getter/setter pair. progress overwrites every progress field in one call, while TaskID, Desc and
 * Name change only through their setters.
 */
package com.zalvavio.musicxandroid.common

import org.json.JSONObject

/**
 * Until progress or a setter runs, Title and Disp are empty, the three flags are false and all
 * four counters are 0.
 */
class Task (taskID: Int, desc: String, name: String) {
    private var TaskID: Int = taskID
    private var Desc : String = desc
    private var Name : String = name
    private var Title : String = ""
    private var Back = false
    private var Stop = false
    private var Skip = false
    private var Count = 0
    private var Total = 0
    private var CurrSec = 0
    private var TotalSec = 0
    private var Disp = ""

    fun getTaskID() : Int {
        return TaskID
    }

    fun setTaskID(taskID: Int) {
        TaskID = taskID
    }

    fun getDesc() : String {
        return Desc
    }

    fun setDesc(desc: String) {
        Desc = desc
    }

    fun getName() : String {
        return Name
    }

    fun setName(name: String) {
        Name = name
    }

    fun getTitle() : String {
        return Title
    }

    fun setTitle(title: String) {
        Title = title
    }

    fun getBack() : Boolean {
        return Back
    }

    fun setBack(back: Boolean) {
        Back = back
    }

    fun getStop() : Boolean {
        return Stop
    }

    fun setStop(stop: Boolean) {
        Stop = stop
    }

    fun getSkip() : Boolean {
        return Skip
    }

    fun setSkip(skip: Boolean) {
        Skip = skip
    }

    fun getCount() : Int {
        return Count
    }

    fun setCount(count: Int) {
        Count = count
    }

    fun getTotal() : Int {
        return Total
    }

    fun setTotal(total: Int) {
        Total = total
    }

    fun getCurrSec() : Int {
        return CurrSec
    }

    fun setCurrSec(currSec: Int) {
        CurrSec = currSec
    }

    fun getTotalSec() : Int {
        return TotalSec
    }

    fun setTotalSec(totalSec: Int) {
        TotalSec = totalSec
    }

    fun getDisp() : String {
        return Disp
    }

    fun setDisp(disp: String) {
        Disp = disp
    }

    /**
     * Uses org.json's opt getters, so a missing key resets its field to "", false or 0 instead of
     * keeping the old value. Every progress field is overwritten on each call.
     */
    fun progress(jsonObj: JSONObject) {
        Title = jsonObj.optString("Title")
        Back = jsonObj.optBoolean("Back")
        Stop = jsonObj.optBoolean("Stop")
        Skip = jsonObj.optBoolean("Skip")
        Count = jsonObj.optInt("Count")
        Total = jsonObj.optInt("Total")
        CurrSec = jsonObj.optInt("CurrSec")
        TotalSec = jsonObj.optInt("TotalSec")
        Disp = jsonObj.optString("Disp")
    }
}
