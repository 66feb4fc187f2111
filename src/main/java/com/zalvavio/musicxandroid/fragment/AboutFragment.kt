package com.zalvavio.musicxandroid.fragment

import android.os.Bundle
import android.util.TypedValue
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.TextView
import androidx.fragment.app.Fragment
import com.zalvavio.musicxandroid.R

/**
 * The drawer's About screen: the app's name and, when the package has one, its version.
 * The view is built in code, so it needs no layout of its own.
 */
class AboutFragment : Fragment() {

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        val context = requireContext()
        val versionName = context.packageManager.getPackageInfo(context.packageName, 0).versionName

        return LinearLayout(context).apply {
            orientation = LinearLayout.VERTICAL
            gravity = Gravity.CENTER
            layoutParams = ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT)

            addView(TextView(context).apply {
                text = getString(R.string.app_name)
                setTextSize(TypedValue.COMPLEX_UNIT_SP, 24f)
                gravity = Gravity.CENTER
            })
            if (versionName != null) {
                addView(TextView(context).apply {
                    text = "Version $versionName"
                    gravity = Gravity.CENTER
                })
            }
        }
    }
}
