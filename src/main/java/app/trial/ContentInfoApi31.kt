/*
 * Wraps the API 31 ContentInfo.Builder calls in plain functions and declares the interfaces that
 * compat content goes through: one reads a built ContentInfo and the other sets fields and builds
 * a ContentPayload.
 */
package app.trial

import android.content.ClipData
import android.net.Uri
import android.os.Bundle
import android.view.ContentInfo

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

/**
 * Gives the platform ContentInfo that a payload wraps, along with its clip, source and flags.
 */
interface ContentInfoAccess {
    fun getWrapped(): ContentInfo

    fun getClip(): ClipData

    fun getSource(): Int

    fun getFlags(): Int
}

/**
 * Flags, link URI and extras are set first, and then build returns the payload.
 */
interface ContentInfoBuilderAccess {
    fun build(): ContentPayload

    fun setFlags(flags: Int)

    fun setLinkUri(uri: Uri)

    fun setExtras(extras: Bundle)
}
