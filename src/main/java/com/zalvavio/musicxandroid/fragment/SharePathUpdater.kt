package com.zalvavio.musicxandroid.fragment

import com.zalvavio.musicxandroid.fragment.view.FormView
import kotlin.jvm.internal.Ref

// A helper to compose and set the UNC path
class SharePathUpdater(private val serverIpMap: HashMap<String, String>, private val pathHolder: Ref.ObjectRef<FormView.FormEntryHolder?>) : (String, String) -> Unit{
    override fun invoke(server: String, share: String) {
        val ip = serverIpMap[server] ?: ""
        // An unknown or blank IP clears the path instead of building one.
        val path = if (ip.isBlank()) "" else "\\\\$ip\\$share"

        // pathHolder must be filled before the first call, or this throws.
        val holder = pathHolder.element
            ?: throw UninitializedPropertyAccessException("lateinit property pathHolder has not been initialized")
        (holder.setModifiedValueFn)?.invoke(path)
    }
}
