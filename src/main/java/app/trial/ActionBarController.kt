package app.trial

import android.animation.Animator
import android.content.Context
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import androidx.appcompat.widget.ActionBarOverlayLayout

/** The window's action bar (WindowDecorActionBar): its container and overlay, the current action mode and the window callback. */
class ActionBarController(@JvmField val container: Container) {
    @JvmField
    var overlayShown = false

    @JvmField
    var overlayView: View? = null

    @JvmField
    var animator: Animator? = null

    @JvmField
    var actionModeCallback: ActionModeCallback? = null

    @JvmField
    var actionMode: ActionModeBase? = null

    @JvmField
    var overlayLayout: ActionBarOverlayLayout? = null

    lateinit var windowCallback: WindowCallbackWrapper

    /** Holds the bar; while transitioning its children take no focus. */
    class Container(context: Context) : FrameLayout(context) {
        fun setTransitioning(transitioning: Boolean) {
            descendantFocusability = if (transitioning) ViewGroup.FOCUS_BLOCK_DESCENDANTS else ViewGroup.FOCUS_AFTER_DESCENDANTS
        }
    }
}

fun interface ActionModeCallback {
    fun onDestroyActionMode(mode: ActionModeBase?)
}

object ViewInsets {
    @JvmStatic
    fun requestApplyInsets(view: View) = view.requestApplyInsets()
}
