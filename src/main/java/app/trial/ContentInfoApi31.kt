package app.trial

import android.content.ClipData
import android.content.ClipDescription
import android.net.Uri
import android.os.Bundle
import android.view.ContentInfo
import android.view.inputmethod.InputContentInfo
import android.widget.EditText
import android.widget.TextView

object ContentInfoApi31 {
    fun newBuilder(clip: ClipData, source: Int): ContentInfo.Builder = ContentInfo.Builder(clip, source)

    fun setFlags(builder: ContentInfo.Builder, flags: Int) {
        builder.setFlags(flags)
    }

    fun setLinkUri(builder: ContentInfo.Builder, uri: Uri) {
        builder.setLinkUri(uri)
    }

    fun setExtras(builder: ContentInfo.Builder, extras: Bundle) {
        builder.setExtras(extras)
    }
}

/** Content being inserted (ContentInfoCompat), read through compat. */
class ContentPayload(@JvmField val compat: ContentInfoAccess)

interface ContentInfoAccess {
    fun getWrapped(): ContentInfo

    fun getClip(): ClipData

    fun getSource(): Int

    fun getFlags(): Int
}

interface ContentInfoBuilderAccess {
    fun build(): ContentPayload

    fun setFlags(flags: Int)

    fun setLinkUri(uri: Uri)

    fun setExtras(extras: Bundle)
}

class TextViewHelper(@JvmField val view: TextView)

class EditTextHelper(@JvmField val editText: EditText, @JvmField val maxEmojiCount: Int)

/** Content from an input method (InputContentInfoCompat) on API 25+: the platform's own. */
class InputContentApi25(contentUri: Uri, description: ClipDescription, linkUri: Uri?) {
    @JvmField
    val info = InputContentInfo(contentUri, description, linkUri)
}

/** The same below API 25: the three values kept. */
class InputContentBase(@JvmField val contentUri: Uri, @JvmField val description: ClipDescription, @JvmField val linkUri: Uri?)
