// Stand-in for androidx.appcompat.view.menu.ActionMenuItemView: an action item's view with its popup callback, item invoker and item as public fields.
package androidx.appcompat.view.menu;

import android.content.Context;
import android.view.View;

import app.trial.ActionMenuItemRef;
import app.trial.ActionMenuPresenter;
import app.trial.MenuEntry;

public class ActionMenuItemView extends View {
    public ActionMenuItemRef mPopupCallback;
    public ActionMenuPresenter mItemInvoker;
    public MenuEntry mItemData;

    public ActionMenuItemView(Context context) {
        super(context);
    }
}
