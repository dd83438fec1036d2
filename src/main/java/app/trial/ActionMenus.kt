package app.trial

import android.content.Context
import android.os.Handler
import android.os.Looper
import android.view.MotionEvent
import android.view.View
import android.view.Window
import android.widget.ListPopupWindow
import android.widget.Spinner

/** An action menu's presenter: its menu and callback, and its overflow and action-button popups. */
class ActionMenuPresenter {
    @JvmField
    var menu: MenuBuilder? = null

    @JvmField
    var callback: MenuPresenterCallback? = null

    @JvmField
    var overflowPopup: MenuPopupHelper? = null

    @JvmField
    var actionButtonPopup: MenuPopupHelper? = null

    @JvmField
    var postedOpenRunnable: Runnable? = null

    private val handler = Handler(Looper.getMainLooper())

    /** Posts the overflow popup's show, unless it is showing or already posted. */
    fun showOverflowMenu() {
        val popup = overflowPopup?.getPopup()
        if (popup == null || popup.isShowing || postedOpenRunnable != null) return
        val open = Runnable {
            postedOpenRunnable = null
            popup.show()
        }
        postedOpenRunnable = open
        handler.post(open)
    }

    /** Cancels a posted show, or else dismisses the overflow popup. */
    fun hideOverflowMenu() {
        val posted = postedOpenRunnable
        if (posted != null) {
            handler.removeCallbacks(posted)
            postedOpenRunnable = null
        } else {
            overflowPopup?.getPopup()?.dismiss()
        }
    }
}

/** Shows a menu in a popup. */
class MenuPopupHelper(private val popup: MenuPopup) {
    fun getPopup(): MenuPopup = popup
}

/** A menu popup. */
open class MenuPopup(context: Context) : ListPopupWindow(context), ShowableListMenu

/** A spinner's dropdown. */
class DropdownPopup(context: Context) : ListPopupWindow(context), ShowableListMenu {
    fun show(textDirection: Int, textAlignment: Int) {
        show()
        listView?.textDirection = textDirection
        listView?.textAlignment = textAlignment
    }
}

/** A spinner whose dropdown is a DropdownPopup anchored to it (AppCompatSpinner). */
class DropDownSpinner(context: Context) : Spinner(context) {
    @JvmField
    val spinnerPopup = DropdownPopup(context).also { it.anchorView = this }

    fun getInternalPopup(): DropdownPopup = spinnerPopup
}

/** The popup callback of an action item (ActionMenuItemView.PopupCallback). */
abstract class PopupCallback

class ActionMenuPopupCallback(@JvmField val presenter: ActionMenuPresenter) : PopupCallback()

/** The overflow button of an action menu. */
class OverflowMenuButton(context: Context, @JvmField val presenter: ActionMenuPresenter) : View(context)

/** A popup that can be shown and dismissed. */
interface ShowableListMenu {
    fun isShowing(): Boolean

    fun show()

    fun dismiss()
}

/**
 * Hands a drag from a view to its popup (ForwardingListener): a touch that moves out of the view starts
 * forwarding (onForwardingStarted shows the popup), and lifting it stops forwarding (onForwardingStopped
 * dismisses it). The events themselves are not passed to the popup.
 */
abstract class PopupTouchForwarder(private val src: View) : View.OnTouchListener {
    private var forwarding = false

    abstract fun getPopup(): ShowableListMenu?

    open fun onForwardingStarted(): Boolean {
        val popup = getPopup()
        if (popup != null && !popup.isShowing()) popup.show()
        return true
    }

    open fun onForwardingStopped(): Boolean {
        val popup = getPopup()
        if (popup != null && popup.isShowing()) popup.dismiss()
        return true
    }

    override fun onTouch(v: View, event: MotionEvent): Boolean {
        val action = event.actionMasked
        if (forwarding) {
            if (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL) forwarding = !onForwardingStopped()
            return true
        }
        val outside = event.x < 0 || event.y < 0 || event.x >= src.width || event.y >= src.height
        forwarding = action == MotionEvent.ACTION_MOVE && outside && onForwardingStarted()
        return forwarding
    }
}

/** The toolbar's listener for its ActionMenuView's item clicks (Toolbar's menu-view listener). */
class ToolbarItemClickBridge(@JvmField val toolbar: ToolbarMenuHost)

/** What that listener reads of the toolbar: its menu host, called first, and its own item-click listener. */
class ToolbarMenuHost(@JvmField val mMenuHostHelper: MenuHost, @JvmField var mOnMenuItemClickListener: Any?)

/** The toolbar's menu host; [onMenuItemSelected] is called on each item selection and is given no item. */
fun interface MenuHost {
    fun onMenuItemSelected()
}

/** The action bar's item-click listener: hands the item to the window callback. */
class ActionBarMenuClicker(@JvmField val actionBar: ActionBarController)

class WindowCallbackWrapper(@JvmField val wrapped: Window.Callback)
