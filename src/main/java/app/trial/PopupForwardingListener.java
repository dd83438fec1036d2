/*
 * Touch forwarder for a spinner. getPopup always yields the popup given at construction. Starting
 * to forward shows the spinner's popup with its text direction and alignment, unless the internal
 * popup is already showing, and always reports success.
 */
package app.trial;

public final class PopupForwardingListener extends PopupTouchForwarder {
    public final DropdownPopup popup;
    public final DropDownSpinner spinner;

    public PopupForwardingListener(DropDownSpinner spinner, DropDownSpinner source, DropdownPopup popup) {
        super(source);
        this.spinner = spinner;
        this.popup = popup;
    }

    @Override
    public final ShowableListMenu getPopup() {
        return popup;
    }

    @Override
    public final boolean onForwardingStarted() {
        if (!spinner.getInternalPopup().isShowing()) {
            spinner.spinnerPopup.show(spinner.getTextDirection(), spinner.getTextAlignment());
        }
        return true;
    }
}
