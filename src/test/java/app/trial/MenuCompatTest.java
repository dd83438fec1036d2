package app.trial;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.MenuItem;
import android.view.Window;
import androidx.appcompat.widget.ActionMenuView;
import java.lang.reflect.Proxy;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenuItem;

@RunWith(RobolectricTestRunner.class)
public class MenuCompatTest {
    private final List<String> log = new ArrayList<>();

    private MenuPresenterCallback record(String name) {
        return new MenuPresenterCallback() {
            public boolean onOpenSubMenu(MenuBuilder m) { log.add(name + " open"); return true; }
            public void onCloseMenu(MenuBuilder m, boolean all) { log.add(name + " close " + all); }
        };
    }

    @Test
    public void presenterOpensAndClosesSubmenus() {
        MenuBuilder root = new MenuBuilder();
        root.callback = record("root");
        SubMenuModel sub = new SubMenuModel(new SubMenuModel(root, new MenuEntry()), new MenuEntry());
        MenuItemHolderHelper presenter = new MenuItemHolderHelper();
        presenter.menu = root;
        presenter.callback = record("presenter");
        CompatHolder holder = new CompatHolder(0, presenter);
        assertFalse(holder.onOpenSubMenu(root));
        assertTrue(holder.onOpenSubMenu(sub));
        holder.onCloseMenu(sub, true);
        assertEquals(List.of("presenter open", "root close false", "presenter close true"), log);
        presenter.callback = null;
        assertFalse(holder.onOpenSubMenu(sub));
    }

    @Test
    public void hoverOpensSubmenuAfter200msAndExitCancels() {
        MenuBuilder root = new MenuBuilder();
        root.callback = record("root");
        MenuEntry item = new MenuEntry();
        SubMenuModel shown = new SubMenuModel(root, new MenuEntry());
        shown.callback = record("shown");
        new SubMenuModel(root, item);
        CascadingPopup popup = new CascadingPopup();
        popup.showingMenus.add(new ShownMenu(root));
        popup.showingMenus.add(new ShownMenu(shown));
        CompatHolder holder = new CompatHolder(0, popup);
        holder.onItemHoverEnter(root, item);
        holder.onItemHoverExit(root, item);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
        assertTrue(log.isEmpty());
        holder.onItemHoverEnter(new MenuBuilder(), item);
        holder.onItemHoverEnter(root, item);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(199));
        assertTrue(log.isEmpty());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1));
        assertEquals(List.of("shown close false", "root open"), log);
    }

    @Test
    public void selectedItemReachesWindowCallbackAndModeChangePassesOn() {
        MenuItem[] got = {null};
        Window.Callback window = (Window.Callback) Proxy.newProxyInstance(getClass().getClassLoader(),
                new Class<?>[] {Window.Callback.class}, (p, m, a) -> (got[0] = (MenuItem) a[1]) != null);
        ActionBarController bar = new ActionBarController(new ActionBarController.Container(RuntimeEnvironment.getApplication()));
        bar.windowCallback = new WindowCallbackWrapper(window);
        ToolbarMenuHost toolbar = new ToolbarMenuHost(() -> log.add("host"), new ActionBarMenuClicker(bar));
        ActionMenuView view = new ActionMenuView(RuntimeEnvironment.getApplication());
        CompatHolder holder = new CompatHolder(0, view);
        MenuItem item = new RoboMenuItem(7);
        assertFalse(holder.onMenuItemSelected(new MenuBuilder(), item));
        view.mOnMenuItemClickListener = new ToolbarItemClickBridge(toolbar);
        assertTrue(holder.onMenuItemSelected(new MenuBuilder(), item));
        assertSame(item, got[0]);
        toolbar.mOnMenuItemClickListener = null;
        assertFalse(holder.onMenuItemSelected(new MenuBuilder(), item));
        assertEquals(List.of("host", "host"), log);
        MenuBuilder menu = new MenuBuilder();
        view.mMenuBuilderCallback = new MenuCallback() {
            public boolean onMenuItemSelected(MenuBuilder m, MenuItem i) { return false; }
            public void onMenuModeChange(MenuBuilder m) { log.add("mode " + (m == menu)); }
        };
        holder.onMenuModeChange(menu);
        assertEquals("mode true", log.get(2));
    }
}
