package app.trial

import android.icu.text.DecimalFormatSymbols
import android.text.PrecomputedText
import android.text.TextDirectionHeuristic
import android.text.TextPaint
import android.view.ActionMode
import android.view.View
import android.widget.TextView
import java.util.Locale

/** A span that is deleted whole when the cursor deletes next to it (EmojiSpan). */
open class SpanRange

object Api28Helper {
    fun setFirstBaselineToTopHeight(view: TextView, height: Int) {
        view.firstBaselineToTopHeight = height
    }

    fun getTextMetricsParams(view: TextView): PrecomputedText.Params = view.textMetricsParams

    fun getDigitStrings(symbols: DecimalFormatSymbols): Array<String> = symbols.digitStrings
}

object Api24Helper {
    fun getDecimalFormatSymbols(locale: Locale): DecimalFormatSymbols = DecimalFormatSymbols.getInstance(locale)
}

/** What text measurement depends on (PrecomputedTextCompat.Params). */
class TextMetricsParams(
    val textPaint: TextPaint,
    val textDirection: TextDirectionHeuristic,
    val breakStrategy: Int,
    val hyphenationFrequency: Int
) {
    constructor(params: PrecomputedText.Params) :
        this(params.textPaint, params.textDirection, params.breakStrategy, params.hyphenationFrequency)
}

/** A selection callback wrapped on SDK 26-27; it forwards every call to delegate. */
class WrappedCallback(val delegate: ActionMode.Callback, @Suppress("UNUSED_PARAMETER") view: TextView) :
    ActionMode.Callback by delegate

object Api26Helper {
    @JvmStatic
    fun setTooltipText(view: View, text: CharSequence?) {
        view.tooltipText = text
    }
}
