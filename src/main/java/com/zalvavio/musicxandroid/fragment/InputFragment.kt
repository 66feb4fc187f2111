/*
 * A fragment for the input screen, inflated from fragment_input, that hides the shared top context
 * menu and leaves most BaseFragment hooks empty. newInstance wires in the activity and its right
 * navigation view before the view exists. onActivityCreated then sets the title and hides the
 * menu. reload forwards to the InputView only when a "url" preference holds text.
 */
package com.zalvavio.musicxandroid.fragment

import android.os.Bundle
import android.view.LayoutInflater
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.TextView
import com.google.android.material.navigation.NavigationView
import com.zalvavio.musicxandroid.MainActivity
import com.zalvavio.musicxandroid.R
import com.zalvavio.musicxandroid.common.NavigationViewItemDecoration
import com.zalvavio.musicxandroid.common.Util
import com.zalvavio.musicxandroid.fragment.view.InputView

class InputFragment: BaseFragment() {
    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(R.layout.fragment_input, container, false)
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        init()
    }
    override fun clearCheckedItems() {

    }

    private fun init() {
        setTitle()
        // The top context menu stays hidden here, which matches the empty menu built by
        // loadTopContextMenu.
        val topContextMenu = requireView().findViewById<LinearLayout>(R.id.topContextMenu)
        topContextMenu.visibility = View.GONE
    }

    override fun prepareTopContextMenuForShowing() {

    }

    override fun loadTopContextMenu() {
        val menu = topContextNavView.menu
        // The navigation view belongs to the activity, so clearing it drops any items already
        // placed in it.
        menu.clear()
    }

    override fun handleTopContextMenu(menuItem: MenuItem): Boolean {
        // Every item is reported as handled, with no action taken.
        return true
    }

    override fun setTitle() {
        val contextTitle = requireView().findViewById<TextView>(R.id.textviewTitle)
        contextTitle.text = mainActivity.getString(R.string.Input)
    }

    override fun reload(onComplete: (() -> Unit)?) {
        val url = Util.loadSharedPreferences(requireContext(), "url")
        // This is true only for a non-blank stored "url". A null, empty or whitespace value gives
        // false, so nothing reloads.
        val somethingLoaded = url.isNullOrBlank()?.not()
        if (somethingLoaded!!) {
            requireView().findViewById<InputView>(R.id.inputView).reload()
        }
    }

    override fun recalculateSpanCount() {

    }

    companion object {
        fun newInstance(mainActivity: MainActivity): InputFragment {
            val fragment = InputFragment()
            fragment.arguments = Bundle()
            fragment.mainActivity = mainActivity

            // The pair is unpacked into the navigation view and its divider decoration.
            // loadTopContextMenu reads the navigation view, so it must be assigned here.
            val (first, second) = mainActivity.rightNavigationView
            fragment.topContextNavView = first
            fragment.menuRightDividerItemDecoration = second

            return fragment
        }
    }

}
