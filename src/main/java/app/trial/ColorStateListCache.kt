/*
 * Caches colour state lists inflated from XML, keyed by the resources and theme pair and then by
 * resource id, and wraps the platform calls for XML inflation and drawable lookup.
 */
package app.trial

import android.content.Context
import android.content.res.ColorStateList
import android.content.res.Configuration
import android.content.res.Resources
import android.content.res.XmlResourceParser
import android.graphics.drawable.Drawable
import android.util.SparseArray
import android.util.TypedValue

/**
 * As a data class, two keys are equal when their resources and theme are equal.
 */
data class CacheKey(val resources: Resources, val theme: Resources.Theme?)

/** Colour state lists inflated from XML, per [CacheKey] and resource id. */
object ColorStateListCache {
    val lock = Any()
    val cache = HashMap<CacheKey, SparseArray<Entry>>()
    val typedValue = ThreadLocal<TypedValue>()

    /** Stores a copy of the current configuration, so a later change is seen as one. */
    fun put(key: CacheKey, id: Int, value: ColorStateList, theme: Resources.Theme?) {
        // Writes hold lock, so the outer map and its SparseArrays are changed by one thread at a
        // time.
        synchronized(lock) {
            // The resources' configuration is copied rather than referenced, and a null theme is
            // stored as hash 0.
            cache.getOrPut(key) { SparseArray() }
                .put(id, Entry(value, Configuration(key.resources.configuration), theme?.hashCode() ?: 0))
        }
    }

    class Entry(val value: ColorStateList, val configuration: Configuration, val themeHash: Int)
}

object ColorStateListInflater {
    fun createFromXml(res: Resources, parser: XmlResourceParser, theme: Resources.Theme?): ColorStateList =
        ColorStateList.createFromXml(res, parser, theme)
}

object DrawableManager {
    fun get(): DrawableManager = this

    fun getDrawable(context: Context, resId: Int): Drawable? = context.getDrawable(resId)
}
