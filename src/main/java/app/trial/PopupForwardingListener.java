package app.trial;

public final class PopupForwardingListener extends PopupTouchForwarder {
    public final PopupHelper popup;
    public final DropDownSpinner spinner;

    /**
     * The first spinner gets the forwarded click and shows its popup; the second is the view the
     * forwarder watches for touches.
     */
    public PopupForwardingListener(DropDownSpinner dropDownSpinner, DropDownSpinner dropDownSpinner2, PopupHelper answerSheetPopup) {
        super(dropDownSpinner2);
        this.spinner = dropDownSpinner;
        this.popup = answerSheetPopup;
    }

    @Override
    public final PopupMenuView getPopup() {
        return popup;
    }

    @Override
    public final boolean onForwardingClick() {
        DropDownSpinner spinnerActivity = spinner;
        // Show only when the popup is hidden; the click is claimed either way.
        if (!spinnerActivity.getInternalPopup().isShowing()) {
            spinnerActivity.spinnerPopup.show(spinnerActivity.getTextDirection(), spinnerActivity.getTextAlignment());
        }
        return true;
    }
}
