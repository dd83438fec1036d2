// Stand-in for androidx.appcompat.view.menu.ActionMenuItemView: an action item's view with its popup callback, item invoker and item as public fields.
package androidx.appcompat.view.menu;

import android.content.Context;
import android.view.View;

import app.trial.PopupCallback;
import app.trial.ItemInvoker;
import app.trial.MenuEntry;

public class ActionMenuItemView extends View {
    public PopupCallback mPopupCallback;
    public ItemInvoker mItemInvoker;
    public MenuEntry mItemData;

    public ActionMenuItemView(Context context) {
        super(context);
    }
}
