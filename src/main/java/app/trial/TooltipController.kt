/*
 * Shows a tooltip for a view in a popup, below API 26. Two shared statics keep at most one delayed
 * show pending and one tooltip showing across all anchors. Each hover move on an anchor with no
 * popup reschedules the show through setPendingHandler, which first cancels the previous pending
 * post. The tooltip therefore appears only after the pointer stays still for the long-press
 * timeout. A long click shows it at once, and hover exit or another tooltip's show hides it.
 */
package app.trial

import android.view.MotionEvent
import android.view.View
import android.view.ViewConfiguration
import android.view.ViewGroup
import android.widget.PopupWindow
import android.widget.TextView

/**
 * A view's tooltip below API 26 (TooltipCompatHandler): shown in a popup on long click or once a hover
 * rests, hidden when the hover leaves.
 */
class TooltipController(@JvmField val anchor: View, private val text: CharSequence?) :
    View.OnLongClickListener,
    View.OnHoverListener {
    private val showRunnable = Runnable { show() }
    private var popup: PopupWindow? = null

    init {
        // These replace any long-click and hover listeners already set on the anchor.
        anchor.setOnLongClickListener(this)
        anchor.setOnHoverListener(this)
    }

    override fun onLongClick(v: View): Boolean {
        show()
        // Returning true consumes the long click.
        return true
    }

    override fun onHover(v: View, event: MotionEvent): Boolean {
        when (event.action) {
            // A move while a popup is open does nothing. Otherwise each move restarts the delay,
            // because the earlier post is removed first.
            MotionEvent.ACTION_HOVER_MOVE -> if (popup == null) setPendingHandler(this)
            MotionEvent.ACTION_HOVER_EXIT -> hide()
        }
        // Returning false leaves hover events to the view's own handling too.
        return false
    }

    private fun show() {
        setPendingHandler(null)
        // Hides whichever tooltip is showing, which may belong to another anchor, so only one is
        // visible.
        activeHandler?.hide()
        activeHandler = this
        val label = TextView(anchor.context).also { it.text = text }
        popup = PopupWindow(label, ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT)
            .also { it.showAsDropDown(anchor) }
    }

    fun hide() {
        if (activeHandler === this) activeHandler = null
        popup?.dismiss()
        popup = null
        // Clears the pending show only when it is this controller's, so another anchor's scheduled
        // show survives.
        if (pendingHandler === this) setPendingHandler(null)
    }

    companion object {
        @JvmField
        var pendingHandler: TooltipController? = null

        @JvmField
        var activeHandler: TooltipController? = null

        /** Cancels the pending handler's delayed show and schedules the new one's. */
        @JvmStatic
        fun setPendingHandler(handler: TooltipController?) {
            // Removing the old runnable before posting keeps a superseded anchor from showing
            // later.
            pendingHandler?.let { it.anchor.removeCallbacks(it.showRunnable) }
            pendingHandler = handler
            handler?.anchor?.postDelayed(handler.showRunnable, ViewConfiguration.getLongPressTimeout().toLong())
        }
    }
}
