/*
 * Callback interfaces for profile, diagnostic and menu-state results, plus a shared registry of
 * named entries and small iteration and text helpers.
 */
package app.trial

import java.io.Serializable

interface DiagnosticsCallback {
    fun onResultReceived(code: Int, data: Serializable?)

    fun onDiagnosticReceived(code: Int)
}

interface ProfileListener {
    fun onProfileResult(resultCode: Int, payload: Serializable?)
}

interface ResultSink {
    fun onStateChanged(menu: MenuBuilder, focused: Boolean)
}

interface NamedSource {
    fun shouldSkip(menu: MenuBuilder): Boolean
}

interface SerializableTarget

class ProfileEntry(val name: String, val aliases: Iterable<String>) {
    companion object {
        /** The entries ProfileInstallerHelper.findByAlias searches. */
        @JvmField
        val allEntries = ArrayList<ProfileEntry>()
    }
}

class Iterator2(private var index: Int, private val list: List<*>) : Iterator<Any?> {
    override fun hasNext(): Boolean = index < list.size

    /**
     * index advances only when an element is returned, and reading past the end throws
     * NoSuchElementException as Iterator requires.
     */
    override fun next(): Any? = if (hasNext()) list[index++] else throw NoSuchElementException()
}

object TextUtils2 {
    fun isBlank(text: CharSequence): Boolean = text.isBlank()
}
