package app.trial

import android.content.ClipDescription
import android.net.Uri
import android.view.inputmethod.InputContentInfo
import android.widget.EditText
import android.widget.TextView

/** CompatHolder's kind 12 target; kept only. */
class TextViewHelper(@JvmField val view: TextView)

/** CompatHolder's kind 11 target; kept only. */
class EditTextHelper(@JvmField val editText: EditText, @JvmField val mode: Int)

/** Content from an input method (InputContentInfoCompat) on API 25+: the platform's own. */
class InputContentApi25(contentUri: Uri, description: ClipDescription, linkUri: Uri?) {
    @JvmField
    val info = InputContentInfo(contentUri, description, linkUri)
}

/** The same below API 25: the three values kept. */
class InputContentBase(@JvmField val contentUri: Uri, @JvmField val description: ClipDescription, @JvmField val linkUri: Uri?)
