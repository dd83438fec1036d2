package app.trial;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.widget.ArrayAdapter;
import android.widget.LinearLayout;
import androidx.appcompat.view.menu.ActionMenuItemView;
import java.util.List;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class PopupForwardTest {
    private final Activity a = Robolectric.buildActivity(Activity.class).setup().get();
    private final LinearLayout root = new LinearLayout(a);

    private <T extends android.widget.ListPopupWindow> T popup(T p) {
        a.setContentView(root);
        p.setAnchorView(root);
        p.setAdapter(new ArrayAdapter<>(a, android.R.layout.simple_list_item_1, List.of("x")));
        return p;
    }

    @Test
    public void actionItemClickShowsItsSubmenuPopup() {
        ActionMenuItemView view = new ActionMenuItemView(a);
        MenuItemForwarder forwarder = new MenuItemForwarder(view);
        ActionBarHandle handle = popup(new ActionBarHandle(a));
        MenuItemHolderHelper presenter = new MenuItemHolderHelper();
        presenter.actionButtonPopup = new ActionBarItem(handle);
        MenuBuilder menu = new MenuBuilder();
        menu.callback = new MenuPresenterCallback() {
            public boolean onOpenSubMenu(MenuBuilder m) { handle.show(); return true; }
            public void onCloseMenu(MenuBuilder m, boolean all) {}
        };
        view.Oo = menu;
        view.ll = new MenuEntry();
        new SubMenuModel(menu, view.ll);
        assertNull(forwarder.getPopup());
        assertFalse(forwarder.onForwardingClick());
        view.o0O = new ActionMenuItemHolder(presenter);
        assertTrue(forwarder.onForwardingClick());
        assertTrue(forwarder.onForwardingTouch());
        assertFalse(handle.isShowing());
    }

    @Test
    public void overflowButtonShowsAfterPostAndHides() {
        MenuItemHolderHelper presenter = new MenuItemHolderHelper();
        ActionBarHandle handle = popup(new ActionBarHandle(a));
        presenter.overflowPopup = new ActionBarItem(handle);
        MenuItemForwarder forwarder = new MenuItemForwarder(new MenuItemContainer(a, presenter), new MenuItemContainer(a, presenter));
        assertTrue(forwarder.onForwardingClick());
        assertFalse(forwarder.onForwardingTouch());
        assertFalse(handle.isShowing());
        forwarder.onForwardingClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(handle.isShowing());
        assertTrue(forwarder.onForwardingTouch());
        assertFalse(handle.isShowing());
    }

    @Test
    public void spinnerClickShowsDropdownOnce() {
        DropDownSpinner spinner = new DropDownSpinner(a);
        PopupHelper dropdown = popup(spinner.spinnerPopup);
        root.addView(spinner);
        spinner.setTextDirection(4);
        PopupForwardingListener listener = new PopupForwardingListener(spinner, spinner, dropdown);
        assertSame(dropdown, listener.getPopup());
        assertTrue(listener.onForwardingClick());
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(dropdown.isShowing());
        assertEquals("s" + spinner.getTextDirection() + " a" + spinner.getTextAlignment(), "l" + dropdown.getListView().getTextDirection() + " a" + dropdown.getListView().getTextAlignment());
        assertTrue(listener.onForwardingClick());
        assertTrue(dropdown.isShowing());
    }
}
