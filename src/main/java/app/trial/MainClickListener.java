/*
 * One click listener serves two buttons, and its kind picks the action.
 */
package app.trial;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.view.View;

import com.stitchbrush.crochet.MainActivity;

/** Kind 0 closes the overlay (back); kind 1 copies the device code to the clipboard. */
public final class MainClickListener implements View.OnClickListener {
    public final MainActivity activity;
    public final int kind;

    public MainClickListener(MainActivity activity, int kind) {
        this.activity = activity;
        this.kind = kind;
    }

    @Override
    public void onClick(View view) {
        if (kind == 1) {
            ClipboardManager clipboard = activity.getSystemService(ClipboardManager.class);
            // The clip carries accountId as plain text, which is empty when the device hash
            // couldn't be read.
            clipboard.setPrimaryClip(ClipData.newPlainText("设备码", activity.accountId));
        } else {
            // Every kind other than 1 closes the overlay.
            activity.closeOverlay();
        }
    }
}
