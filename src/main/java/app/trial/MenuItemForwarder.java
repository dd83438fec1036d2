/*
 * Feeds touch forwarding from a menu button into its popup through the PopupTouchForwarder hooks,
 * with mode choosing between an action item view and an overflow button. For an action item, the
 * popup comes from the presenter's action-button popup, and forwarding starts by invoking the
 * item. For the overflow button, the presenter's overflow menu is shown and hidden directly.
 */
package app.trial;

import android.view.View;

import androidx.appcompat.view.menu.ActionMenuItemView;

public final class MenuItemForwarder extends PopupTouchForwarder {
    // 0 forwards for an ActionMenuItemView, 1 for an OverflowMenuButton
    public final int mode;
    public final View view;

    public MenuItemForwarder(ActionMenuItemView actionMenuItemView) {
        super(actionMenuItemView);
        this.mode = 0;
        this.view = actionMenuItemView;
    }

    @Override
    public final ShowableListMenu getPopup() {
        switch (this.mode) {
            case 0:
                // Each link in the chain may be absent; a missing popup callback or action-button
                // popup yields null rather than an exception.
                PopupCallback item = ((ActionMenuItemView) this.view).mPopupCallback;
                MenuPopup popup = null;
                if (item != null) {
                    ActionMenuPopupCallback callback = (ActionMenuPopupCallback) item;
                    MenuPopupHelper actionButtonPopup = callback.presenter.actionButtonPopup;
                    if (actionButtonPopup != null) {
                        popup = actionButtonPopup.getPopup();
                    }
                }
                return popup;
            default:
                MenuPopupHelper overflowPopup = ((OverflowMenuButton) this.view).presenter.overflowPopup;
                if (overflowPopup == null) {
                    return null;
                }
                return overflowPopup.getPopup();
        }
    }

    @Override
    public final boolean onForwardingStarted() {
        switch (this.mode) {
            case 0:
                ActionMenuItemView itemView = (ActionMenuItemView) this.view;
                ItemInvoker itemInvoker = itemView.mItemInvoker;
                // Returns true only when invoking the item succeeded and left a popup showing;
                // otherwise it returns false.
                if (itemInvoker != null && itemInvoker.invokeItem(itemView.mItemData)) {
                    ShowableListMenu menuPopup = getPopup();
                    if (menuPopup != null && menuPopup.isShowing()) {
                        return true;
                    }
                }
                return false;
            default:
                ((OverflowMenuButton) this.view).presenter.showOverflowMenu();
                return true;
        }
    }

    @Override
    public boolean onForwardingStopped() {
        switch (this.mode) {
            case 1:
                ActionMenuPresenter presenter = ((OverflowMenuButton) this.view).presenter;
                // While an open runnable is still posted, the menu is left as is and false is
                // returned.
                if (presenter.postedOpenRunnable != null) {
                    return false;
                }
                presenter.hideOverflowMenu();
                return true;
            default:
                // The action-item mode keeps the base class behaviour when forwarding stops.
                return super.onForwardingStopped();
        }
    }

    /**
     * The first button's presenter is used for the popup; the second is the view watched for
     * touches.
     */
    public MenuItemForwarder(OverflowMenuButton owner, OverflowMenuButton source) {
        super(source);
        this.mode = 1;
        this.view = owner;
    }
}
