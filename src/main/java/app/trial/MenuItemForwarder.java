package app.trial;

import android.view.View;

import androidx.appcompat.view.menu.ActionMenuItemView;

public final class MenuItemForwarder extends PopupTouchForwarder {
    // 0 forwards for an ActionMenuItemView, 1 for a MenuItemContainer
    public final int mode;
    public final View view;

    public MenuItemForwarder(ActionMenuItemView actionMenuItemView) {
        super(actionMenuItemView);
        this.mode = 0;
        this.view = actionMenuItemView;
    }

    @Override
    public final PopupMenuView getPopup() {
        switch (this.mode) {
            case 0:
                // Yields null when the item or its popup is absent, leaving nothing to forward to.
                ActionMenuItemRef item = ((ActionMenuItemView) this.view).o0O;
                ActionBarHandle popup = null;
                if (item != null) {
                    ActionMenuItemHolder actionMenuItemHolder = (ActionMenuItemHolder) item;
                    ActionBarItem item2 = actionMenuItemHolder.presenter.actionButtonPopup;
                    if (item2 != null) {
                        popup = item2.getPopup();
                    }
                }
                return popup;
            default:
                ActionBarItem item3 = ((MenuItemContainer) this.view).presenter.overflowPopup;
                if (item3 == null) {
                    return null;
                }
                return item3.getPopup();
        }
    }

    @Override
    public final boolean onForwardingClick() {
        switch (this.mode) {
            case 0:
                ActionMenuItemView view = (ActionMenuItemView) this.view;
                ActionMenuPresenter actionMenuPresenter = view.Oo;
                // The click is claimed only if the item was invoked and its popup is now showing.
                if (actionMenuPresenter != null && actionMenuPresenter.invokeItem(view.ll)) {
                    PopupMenuView menuPopup = getPopup();
                    if (menuPopup != null && menuPopup.isShowing()) {
                        return true;
                    }
                }
                return false;
            default:
                View view2 = this.view;
                ((MenuItemContainer) view2).presenter.showOverflowMenu();
                return true;
        }
    }

    @Override
    public boolean onForwardingTouch() {
        switch (this.mode) {
            case 1:
                MenuItemHolderHelper helper = ((MenuItemContainer) this.view).presenter;
                // While an open is still posted, report the touch unhandled; otherwise hide the
                // overflow menu and claim it.
                if (helper.postedOpenRunnable != null) {
                    return false;
                }
                helper.hideOverflowMenu();
                return true;
            default:
                return super.onForwardingTouch();
        }
    }

    /**
     * The first container's presenter is used for the popup; the second is the view watched for
     * touches.
     */
    public MenuItemForwarder(MenuItemContainer menuItemContainer, MenuItemContainer menuItemContainer2) {
        super(menuItemContainer2);
        this.mode = 1;
        this.view = menuItemContainer;
    }
}
