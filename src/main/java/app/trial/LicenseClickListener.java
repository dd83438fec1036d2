/*
 * Handles the license submit click. It trims the typed key and shows a message if the key lacks
 * the expected prefix. Otherwise it disables both buttons, shows a progress message and hands the
 * key, the buttons and the status view to an ActivityUiTask. That task runs on the activity's
 * executor, so the online check stays off the UI thread.
 */
package app.trial;

import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.stitchbrush.crochet.MainActivity;

public final class LicenseClickListener implements View.OnClickListener {
    public final EditText licenseInput;
    public final TextView statusView;
    public final Button submitButton;
    public final Button cancelButton;
    public final MainActivity activity;

    public LicenseClickListener(
            MainActivity activity,
            EditText licenseInput,
            TextView statusView,
            Button submitButton,
            Button cancelButton) {
        this.activity = activity;
        this.licenseInput = licenseInput;
        this.statusView = statusView;
        this.submitButton = submitButton;
        this.cancelButton = cancelButton;
    }

    @Override
    public void onClick(View view) {
        // Trimming first lets a pasted key with surrounding spaces still pass the prefix check.
        String key = licenseInput.getText().toString().trim();

        /* 核验密钥格式 */
        if (!SupportUtils.hasOfficialPrefix(key)) {
            statusView.setText("请输入正式授权卡密。");
            return;
        }

        // If the activity cannot run UI work, the click is dropped and the buttons and status stay
        // unchanged.
        if (!activity.canRunUi()) {
            return;
        }

        /* 禁用按钮，并在后台联网核验 */
        submitButton.setEnabled(false);
        cancelButton.setEnabled(false);
        statusView.setText("正在联网核验...");
        // The task receives the same buttons and status view so it can report the result there.
        Runnable onlineTask = new ActivityUiTask(
                activity,
                key,
                submitButton,
                cancelButton,
                statusView);
        activity.executor.execute(onlineTask);
    }
}
