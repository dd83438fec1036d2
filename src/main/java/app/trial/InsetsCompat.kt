package app.trial

import android.view.View
import android.view.WindowInsets
import android.widget.FrameLayout

/** Window insets (WindowInsetsCompat) over the platform's, equal by value. */
data class InsetsCompat(val impl: WindowInsets) {
    @Suppress("DEPRECATION")
    fun getSystemWindowInsetTop(): Int = impl.systemWindowInsetTop
}

interface InsetsListener {
    fun onApplyWindowInsets(view: View, insets: InsetsCompat): InsetsCompat
}

/** A CoordinatorLayout child's layout params. */
class CoordinatorParams : FrameLayout.LayoutParams {
    constructor(width: Int, height: Int) : super(width, height)

    /** Takes over another child's frame params (size, margins, gravity). */
    constructor(source: FrameLayout.LayoutParams) : super(source)
}

interface PageChangeListener {
    fun onPageSelected(position: Int)

    fun onPageScrolled(position: Int, offset: Float)
}
