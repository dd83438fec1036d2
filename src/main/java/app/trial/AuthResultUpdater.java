/*
 * Applies the outcome of a key check on the UI thread, and does nothing once the activity can no
 * longer run UI work. A null state, a disabled state or a null asset holder each shows a message
 * and re-enables both buttons so the check can be retried. Otherwise the key is saved, the
 * bridge's WebView client is replaced by one that serves the bundle with the state's token, grace
 * deadline and check interval, and the page is reloaded before the panel closes.
 */
package app.trial;

import android.widget.Button;
import android.widget.TextView;

import com.getcapacitor.Bridge;
import com.stitchbrush.crochet.MainActivity;

import org.json.JSONObject;

/**
 * Shows the outcome of a key check on the UI thread. On success it stores the key, serves the
 * bundle through a LocalAssetWebViewClient, reloads and closes the panel.
 */
public final class AuthResultUpdater implements Runnable {
    public final MainActivity activity;
    public final Button submitButton;
    public final Button cancelButton;
    public final LicenseState state;
    public final TextView statusView;
    public final String cdk;
    public final long networkTime;
    public final CompatHolder assets;

    public AuthResultUpdater(MainActivity activity, Button submitButton, Button cancelButton, LicenseState state,
            TextView statusView, String cdk, long networkTime, CompatHolder assets) {
        this.activity = activity;
        this.submitButton = submitButton;
        this.cancelButton = cancelButton;
        this.state = state;
        this.statusView = statusView;
        this.cdk = cdk;
        this.networkTime = networkTime;
        this.assets = assets;
    }

    @Override
    public void run() {
        if (!activity.canRunUi()) {
            return;
        }
        // The cases are tried in order: no state means network time was unavailable, a disabled
        // state shows its own reason, and null assets means the resources could not be decrypted.
        // failure is null only when all three checks pass.
        String failure = state == null ? "无法获取网络时间，请联网后重试。"
                : !state.enabled ? state.reason
                : assets == null ? "应用资源解密失败。" : null;
        if (failure != null) {
            submitButton.setEnabled(true);
            cancelButton.setEnabled(true);
            statusView.setText(failure);
            return;
        }
        // Mode 0 is Context.MODE_PRIVATE.
        activity.getSharedPreferences(SupportUtils.LICENSE_PREFS, 0).edit().putString("cdk", cdk).apply();
        Bridge bridge = activity.getBridge();
        // The key is passed as a quoted, escaped JSON string rather than as raw text.
        bridge.setWebViewClient(new LocalAssetWebViewClient(bridge, assets, JSONObject.quote(cdk), networkTime,
                state.token, state.graceUntil, state.checkInterval));
        // The reload comes after the new client is set, so the reloaded page is requested through
        // that client.
        bridge.reload();
        activity.closeOverlay();
    }
}
