/*
 * Tests CompatHolder built in mode 0 as a menu callback that forwards to the target it wraps,
 * along with the touch-forwarding listeners that open menu popups. The menu helper gives each
 * MenuBuilder a callback that appends its name and the event to log, and that can show a popup on
 * open. Each assertion on log therefore fixes which menu heard what, and in which order. idle
 * advances the main looper clock so delayed posts can be timed.
 */
package app.trial;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.view.MenuItem;
import android.widget.ListPopupWindow;
import androidx.appcompat.view.menu.ActionMenuItemView;
import androidx.appcompat.widget.ActionMenuView;
import java.time.Duration;
import java.util.List;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenuItem;

@RunWith(RobolectricTestRunner.class)
public class MenuCompatTest {
    private final List<String> log = new java.util.ArrayList<>();
    private final Activity a = Robolectric.buildActivity(Activity.class).setup().get();

    private MenuBuilder menu(String name, ListPopupWindow shows) {
        var m = new MenuBuilder();
        m.callback = new MenuPresenterCallback() {
            public boolean onOpenSubMenu(MenuBuilder s) { log.add(name + " open"); if (shows != null) shows.show(); return true; }
            public void onCloseMenu(MenuBuilder s, boolean all) { log.add(name + " close " + all); }
        };
        return m;
    }

    private <T extends ListPopupWindow> T anchored(T p) {
        // A ListPopupWindow needs an anchor view before show, and the decor view of the set-up
        // activity provides one.
        p.setAnchorView(a.getWindow().getDecorView());
        return p;
    }

    private void idle(long ms) { shadowOf(a.getMainLooper()).idleFor(Duration.ofMillis(ms)); }

    @Test
    public void presenterOpensAndClosesSubmenus() {
        var root = menu("root", null);
        var sub = new SubMenuModel(new SubMenuModel(root, new MenuEntry()), new MenuEntry());
        var presenter = new ActionMenuPresenter();
        presenter.menu = root;
        presenter.callback = menu("presenter", null).callback;
        var holder = new CompatHolder(0, presenter);
        // The root menu is not a submenu, so nothing is forwarded and nothing is logged.
        assertFalse(holder.onOpenSubMenu(root));
        assertTrue(holder.onOpenSubMenu(sub));
        // Closing with all set first closes the root of the submenu chain with false, then tells
        // the presenter's callback with true.
        holder.onCloseMenu(sub, true);
        assertEquals(List.of("presenter open", "root close false", "presenter close true"), log);
    }

    @Test
    public void hoverOpensSubmenuAfter200msAndExitCancels() {
        var root = menu("root", null);
        var item = new MenuEntry();
        new SubMenuModel(root, item);
        var popup = new CascadingPopup();
        popup.showingMenus.addAll(List.of(new ShownMenu(root), new ShownMenu(menu("next", null))));
        var holder = new CompatHolder(0, popup);
        holder.onItemHoverEnter(root, item);
        // Leaving the item before the delay cancels the pending open, so the 300 ms idle logs
        // nothing.
        holder.onItemHoverExit(root, item);
        idle(300);
        holder.onItemHoverEnter(root, item);
        idle(199);
        assertTrue(log.isEmpty());
        // At exactly 200 ms, the menu shown after root is closed and the submenu is opened through
        // root's callback.
        idle(1);
        assertEquals(List.of("next close false", "root open"), log);
    }

    @Test
    public void itemSelectionAndModeChange() {
        var bar = new ActionBarController(new ActionBarController.Container(a));
        bar.windowCallback = new WindowCallbackWrapper(new Activity() {
            @Override public boolean onOptionsItemSelected(MenuItem i) { return log.add("window " + i.getItemId()); }
        });
        var toolbar = new ToolbarMenuHost(() -> log.add("host"), new ActionBarMenuClicker(bar));
        var view = new ActionMenuView(a);
        var holder = new CompatHolder(0, view);
        var item = new RoboMenuItem(7);
        var m = new MenuBuilder();
        // The view has no click listener yet, so the selection is not handled.
        assertFalse(holder.onMenuItemSelected(m, item));
        view.mOnMenuItemClickListener = new ToolbarItemClickBridge(toolbar);
        // The bridge runs the toolbar host's runnable and then the action bar, whose window
        // callback passes id 7 to the activity.
        assertTrue(holder.onMenuItemSelected(m, item));
        toolbar.mOnMenuItemClickListener = null;
        // With the toolbar listener removed, the host runnable still runs but the selection is
        // reported as unhandled.
        assertFalse(holder.onMenuItemSelected(m, item));
        view.mMenuBuilderCallback = new MenuCallback() {
            public boolean onMenuItemSelected(MenuBuilder b, MenuItem i) { return false; }
            public void onMenuModeChange(MenuBuilder b) { log.add("mode"); }
        };
        // Mode changes go to the view's menu builder callback.
        holder.onMenuModeChange(m);
        assertEquals(List.of("host", "window 7", "host", "mode"), log);
    }

    @Test
    public void touchForwardingShowsAndHidesPopups() {
        var view = new ActionMenuItemView(a);
        var forwarder = new MenuItemForwarder(view);
        var handle = anchored(new MenuPopup(a));
        var presenter = new ActionMenuPresenter();
        presenter.actionButtonPopup = new MenuPopupHelper(handle);
        view.mItemInvoker = menu("m", handle);
        view.mItemData = new MenuEntry();
        new SubMenuModel((MenuBuilder) view.mItemInvoker, view.mItemData);
        // Without a popup callback on the item view, forwarding cannot start.
        assertFalse(forwarder.onForwardingStarted());
        view.mPopupCallback = new ActionMenuPopupCallback(presenter);
        assertTrue(forwarder.onForwardingStarted());
        assertTrue(forwarder.onForwardingStopped());
        assertFalse(handle.isShowing());
        presenter.overflowPopup = presenter.actionButtonPopup;
        var overflow = new MenuItemForwarder(new OverflowMenuButton(a, presenter), new OverflowMenuButton(a, presenter));
        assertTrue(overflow.onForwardingStarted());
        // Stopping before the looper runs reports false; the popup only shows after idle(0), and
        // stopping then dismisses it.
        assertFalse(overflow.onForwardingStopped());
        idle(0);
        assertTrue(handle.isShowing());
        assertTrue(overflow.onForwardingStopped());
        assertFalse(handle.isShowing());
        var spinner = new DropDownSpinner(a);
        var listener = new PopupForwardingListener(spinner, spinner, anchored(spinner.spinnerPopup));
        assertTrue(listener.onForwardingStarted());
        // Starting again while the spinner's popup is already up still reports true.
        assertTrue(listener.onForwardingStarted());
        assertTrue(listener.getPopup().isShowing());
    }
}
