package app.trial

import android.os.Handler
import android.os.Looper
import android.view.MenuItem

/** A menu and the presenter callback told when it closes or opens a submenu. */
open class MenuBuilder : ItemInvoker {
    @JvmField
    var callback: MenuPresenterCallback? = null

    open fun getRootMenu(): MenuBuilder = this

    fun close(allMenusAreClosing: Boolean) {
        callback?.onCloseMenu(this, allMenusAreClosing)
    }

    /** Only items with a submenu act here: the callback opens it. flags are the library's (4 keeps this menu open). */
    fun performItemAction(item: MenuEntry, flags: Int): Boolean {
        val subMenu = item.subMenu
        if (!item.isEnabled || subMenu == null) return false
        return callback?.onOpenSubMenu(subMenu) ?: false
    }

    override fun invokeItem(item: MenuEntry): Boolean = performItemAction(item, 0)
}

class SubMenuModel(@JvmField val parentMenu: MenuBuilder, @JvmField val item: MenuEntry) : MenuBuilder() {
    init {
        item.subMenu = this
    }

    override fun getRootMenu(): MenuBuilder = parentMenu.getRootMenu()
}

class MenuEntry {
    @JvmField
    var isEnabled = true

    @JvmField
    var subMenu: SubMenuModel? = null

    fun hasSubMenu(): Boolean = subMenu != null
}

/** Invokes a menu item (MenuBuilder.ItemInvoker). */
interface ItemInvoker {
    fun invokeItem(item: MenuEntry): Boolean
}

interface MenuPresenterCallback {
    fun onOpenSubMenu(menu: MenuBuilder): Boolean

    fun onCloseMenu(menu: MenuBuilder, allMenusAreClosing: Boolean)
}

interface MenuCallback {
    fun onMenuItemSelected(menu: MenuBuilder, item: MenuItem): Boolean

    fun onMenuModeChange(menu: MenuBuilder)
}

interface MenuHoverListener {
    fun onItemHoverEnter(menu: MenuBuilder, item: MenuEntry)

    fun onItemHoverExit(menu: MenuBuilder, item: MenuEntry)
}

/** A popup showing a menu and its open submenus in order, whose handler runs the delayed hover actions. */
class CascadingPopup {
    @JvmField
    val hoverHandler = Handler(Looper.getMainLooper())

    @JvmField
    val showingMenus = ArrayList<ShownMenu>()
}

class ShownMenu(@JvmField val menu: MenuBuilder)

/** Runs after a hover: closes the menu shown after the hovered one, then opens the item's submenu. The holder is not needed. */
class HoverRunnable(
    @Suppress("UNUSED_PARAMETER") holder: CompatHolder,
    private val next: ShownMenu?,
    private val item: MenuEntry,
    private val menu: MenuBuilder
) : Runnable {
    override fun run() {
        next?.menu?.close(false)
        if (item.isEnabled && item.hasSubMenu()) {
            menu.performItemAction(item, 4)
        }
    }
}
