/*
 * Gives every app dialog a shared frame: a transparent window of the given size, a title, apply
 * and cancel buttons, and the subclass layout inflated into the frame's content area. Subclasses
 * supply only the content layout and the two button handlers. Each instance gets a process-wide id
 * from an atomic counter. show stores the dialog in a static map under that id and dismiss removes
 * it, so dismissAll can close every registered dialog at once.
 */
package com.zalvavio.musicxandroid.dialog

import android.app.Dialog
import android.content.Context
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.view.WindowManager
import android.widget.Button
import android.widget.LinearLayout
import android.widget.TextView

import com.zalvavio.musicxandroid.R

import java.util.concurrent.atomic.AtomicInteger

abstract class BaseDialog(context: Context,
                          contentResource: Int,
                          dialogTitle: String,
                          canceledOnTouchOutside: Boolean = false,
                          width: Int = WindowManager.LayoutParams.MATCH_PARENT,
                          height: Int = WindowManager.LayoutParams.MATCH_PARENT,
                          private val autoDismissOnDisconnect: Boolean=true)
    : Dialog(context) {
    /**
     * Both buttons are looked up lazily, on first access; init touches them after setContentView,
     * so they resolve against the frame layout.
     */
    val applyBtn by lazy { findViewById<Button>(R.id.dialog_apply_btn) }
    val cancelBtn by lazy { findViewById<Button>(R.id.dialog_cancel_btn) }
    abstract fun onApplyBtnClicked()
    abstract fun onCancelBtnClicked()
    /**
     * This init is the content and build function before the Dialog.show()
     */
    init {
        window!!.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
        setCanceledOnTouchOutside(canceledOnTouchOutside)
        setContentView(R.layout.base_dialog_layout)

        window!!.also {
            val layoutParams=WindowManager.LayoutParams()
            // The window's current attributes are copied first so that only width and height
            // change.
            layoutParams.copyFrom(it.attributes)
            layoutParams.width = width
            layoutParams.height = height
            it.attributes =layoutParams
        }
        //adjust content view of Dialog
        if (contentResource != 0) {
            val contentLayout = findViewById<LinearLayout>(R.id.dialog_content)
            layoutInflater.inflate(contentResource, contentLayout, true)
        }
        findViewById<TextView>(R.id.dialog_title).text=dialogTitle
        applyBtn.setOnClickListener{onApplyBtnClicked()}
        cancelBtn.setOnClickListener{onCancelBtnClicked()}
    }
    private val baseDialogId = dialogIdCounter.getAndIncrement()
    override fun show() {
        super.show()
        registerDialog(this)
    }
    override fun dismiss() {
        unregisterDialog(this)
        super.dismiss()
    }
    companion object {
        private val marginRight=5
        private val marginLeft=10
        private val marginTop=10
        private val marginBottom=5
        private val dialogIdCounter = AtomicInteger(1)
        private val dialogMap = HashMap<Int, BaseDialog>()
        private fun registerDialog(dialog:BaseDialog) {
            // Showing the same dialog again overwrites its own entry, so each dialog appears in
            // the map at most once.
            dialogMap.put(dialog.baseDialogId, dialog)
        }
        private fun unregisterDialog(dialog:BaseDialog) {
            dialogMap.remove(dialog.baseDialogId)
        }
        fun dismissAll(onDisconnect:Boolean) {
            // Ids are gathered first because dismiss calls unregisterDialog, which removes entries
            // from dialogMap. Removing while iterating its keys would throw
            // ConcurrentModificationException.
            val removeDialogIDList = ArrayList<Int>()
            dialogMap.keys.forEach { dialogId->
                if(onDisconnect) {
                    // When onDisconnect is true, dialogs built with autoDismissOnDisconnect false
                    // are left open; otherwise every registered dialog is a candidate.
                    if(dialogMap[dialogId]!!.autoDismissOnDisconnect)
                        removeDialogIDList.add(dialogId)
                } else
                    removeDialogIDList.add(dialogId)
            }
            removeDialogIDList.forEach {
                // Only dialogs that are still showing are dismissed; any others stay in the map.
                if(dialogMap[it]!!.isShowing) dialogMap[it]!!.dismiss()
            }
        }
        private fun getStatusBarHeight(context: Context): Int {
            // getIdentifier returns 0 when the resource is not found, and in that case the height
            // is reported as 0.
            val resourceId: Int = context.resources.getIdentifier("status_bar_height", "dimen", "android")
            return if (resourceId > 0) context.resources.getDimensionPixelSize(resourceId) else 0
        }
        private fun getNavigationBarHeight(context: Context): Int {
            val resourceId =
                context.resources.getIdentifier("navigation_bar_height", "dimen", "android")
            return if (resourceId > 0) context.resources.getDimensionPixelSize(resourceId) else 0
        }
    }
}
