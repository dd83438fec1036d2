/*
 * Starts either the web app, when a stored trial session has not reached its end, or a
 * device-login overlay on top of the bridge's WebView. Network calls run on the single-thread
 * executor, and their results are handed back to the UI thread through runOnUiThread. The overlay
 * field holds at most one layer, because showOverlay closes the old one first, and
 * resumeWithSession removes it before reloading the page. The page calls into the activity through
 * AccountBridge. signature is a SHA-256 digest of the first signing certificate, or of the package
 * name when none can be read.
 */
package com.stitchbrush.crochet;

import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.JavascriptInterface;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import app.trial.ActivityUiTask;
import app.trial.ChatMessage;
import app.trial.DaySyncState;
import app.trial.TaskRunnable;
import app.trial.TrialAccountUtils;

import com.getcapacitor.BridgeActivity;

import org.json.JSONObject;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Locale;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * The app's start: the trial login screen, or the web app once a trial session is known. Overlays
 * (login screen, licence panel) sit above the bridge's WebView.
 */
public class MainActivity extends BridgeActivity {
    /**
     * With one thread, queued tasks run one after another in submission order. After shutdown in
     * onDestroy, new execute calls are rejected with RejectedExecutionException.
     */
    public final ExecutorService executor = Executors.newSingleThreadExecutor();
    public byte[] signature;
    /**
     * The first 16 hash characters, uppercased. A hash shorter than 16 makes substring throw, and
     * the catch then leaves the id empty.
     */
    public String accountId = "";
    public ChatMessage session;
    /**
     * True only between onResume and onPause.
     */
    public boolean active;
    public DaySyncState daySync;
    private FrameLayout overlay;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        signature = readSignature();
        try {
            accountId = TrialAccountUtils.deviceHash(this).substring(0, 16).toUpperCase(Locale.ROOT);
        } catch (Exception e) {
            accountId = "";
        }
        // A registered interface shows up in pages loaded after registration; the reload in
        // resumeWithSession makes a new page load.
        bridge.getWebView().addJavascriptInterface(new AccountBridge(this), "AccountBridge");
        ChatMessage stored = TrialAccountUtils.getTrialToken(this);
        // A trial whose estimated time has reached its end is not resumed.
        if (stored != null && stored.estimate < stored.trialUntil) {
            resumeWithSession(stored);
        } else {
            showLoginScreen();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        active = true;
    }

    @Override
    protected void onPause() {
        active = false;
        super.onPause();
    }

    @Override
    protected void onDestroy() {
        // daySync exists only once a session has been resumed.
        if (daySync != null) {
            daySync.stop();
        }
        // shutdown lets a queued or running login finish, but accepts no new tasks.
        executor.shutdown();
        super.onDestroy();
    }

    public boolean canRunUi() {
        return !isFinishing() && !isDestroyed();
    }

    /** Keeps the session, leaves the login screen for the web app and starts the usage-day sync. */
    public void resumeWithSession(ChatMessage chatMessage) {
        session = chatMessage;
        // The login overlay is removed before the reload, so the web app is visible when it loads.
        closeOverlay();
        bridge.reload();
        // Reused across calls, so a second session restarts the same sync with the new uid instead
        // of creating another.
        if (daySync == null) {
            daySync = new DaySyncState(this, executor);
        }
        daySync.start(chatMessage.uid);
    }

    /** The service's clock; 0 when it can't be had. */
    public long fetchNetworkTime() {
        try {
            // optLong returns 0 when the answer has no numeric time, so a missing field and a
            // failed request both give 0.
            return TrialAccountUtils.postToLoginServer("time", new JSONObject()).optLong("time");
        } catch (Exception e) {
            return 0L;
        }
    }

    private byte[] readSignature() {
        byte[] source = getPackageName().getBytes(StandardCharsets.UTF_8);
        try {
            Signature[] signatures = getPackageManager()
                    .getPackageInfo(getPackageName(), PackageManager.GET_SIGNATURES).signatures;
            // Only the first signature is used; when there is none, the package name bytes remain
            // the digest input.
            if (signatures != null && signatures.length > 0) {
                source = signatures[0].toByteArray();
            }
        } catch (PackageManager.NameNotFoundException e) {
            // No package record: the package name stands in.
        }
        try {
            // SHA-256 always yields 32 bytes, whichever source was hashed.
            return MessageDigest.getInstance("SHA-256").digest(source);
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    private void showLoginScreen() {
        LinearLayout card = createCard();
        card.addView(createTitleText("设备登录"));
        // The prompt depends on whether this device already has a local trial account.
        TextView message = createBodyText(TrialAccountUtils.hasLocalAccount(this)
                ? "登录以恢复本机的试用账号。" : "使用本机设备登录，开始 7 天试用。");
        Button login = createButton("登录", true);
        login.setOnClickListener(view -> startLogin(login, message));
        card.addView(login);
        card.addView(message);
        showOverlay(wrapInScroll(card));
    }

    private void startLogin(Button login, TextView message) {
        // Disabled so repeated taps can't queue several logins.
        login.setEnabled(false);
        login.setText("正在登录...");
        executor.execute(() -> {
            ChatMessage result = null;
            String text;
            try {
                JSONObject answer = TrialAccountUtils.loginWithFallback(this);
                if (answer.has("token")) {
                    // Only a token in the answer produces a session.
                    result = TrialAccountUtils.storeTrialToken(this, answer.getString("token"));
                }
                // text is filled on success too: without an error field it holds the fallback, so
                // ActivityUiTask gets both the result and a text.
                text = answer.optString("error", "登录失败");
            } catch (Exception e) {
                text = e.getMessage() != null ? e.getMessage() : e.toString();
            }
            // The views may be touched only on the UI thread, so the result is posted there.
            runOnUiThread(new ActivityUiTask(this, result, login, message, text));
        });
    }

    public LinearLayout createCard() {
        LinearLayout card = new LinearLayout(this);
        card.setOrientation(LinearLayout.VERTICAL);
        card.setBackground(buildRoundedBackground("#232326", 16, "#3f3f46"));
        card.setPadding(dp(20), dp(20), dp(20), dp(20));
        return card;
    }

    public TextView createTitleText(String text) {
        TextView title = createBodyText(text);
        title.setTextColor(Color.WHITE);
        title.setTextSize(20f);
        title.setTypeface(Typeface.DEFAULT, Typeface.BOLD);
        return title;
    }

    public TextView createBodyText(String text) {
        TextView body = new TextView(this);
        body.setText(text);
        body.setTextColor(Color.parseColor("#a1a1aa"));
        body.setTextSize(13f);
        body.setPadding(0, dp(4), 0, dp(8));
        return body;
    }

    public Button createButton(String text, boolean primary) {
        Button button = new Button(this);
        button.setText(text);
        button.setAllCaps(false);
        button.setTextColor(Color.WHITE);
        button.setBackground(primary ? buildRoundedBackground("#0284c7", 10, "#0ea5e9")
                : buildRoundedBackground("#323238", 10, "#52525b"));
        // -1 and -2 are MATCH_PARENT width and WRAP_CONTENT height.
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(-1, -2);
        params.bottomMargin = dp(8);
        button.setLayoutParams(params);
        return button;
    }

    public Drawable buildRoundedBackground(String fill, int radiusDp, String stroke) {
        GradientDrawable drawable = new GradientDrawable();
        drawable.setColor(Color.parseColor(fill));
        drawable.setCornerRadius(dp(radiusDp));
        drawable.setStroke(dp(1), Color.parseColor(stroke));
        return drawable;
    }

    public int dp(int value) {
        // For example, with density 2.75, dp(20) = round(55.0) = 55 and dp(1) = round(2.75) = 3.
        return Math.round(value * getResources().getDisplayMetrics().density);
    }

    public View wrapInScroll(View content) {
        ScrollView scroll = new ScrollView(this);
        scroll.setFillViewport(true);
        scroll.setPadding(dp(16), dp(16), dp(16), dp(16));
        scroll.addView(content);
        return scroll;
    }

    /** Replaces any overlay with a dimmed full-screen layer holding the given view. */
    public void showOverlay(View content) {
        closeOverlay();
        overlay = new FrameLayout(this);
        // ARGB with alpha 0xcc gives a mostly opaque black layer.
        overlay.setBackgroundColor(Color.parseColor("#cc000000"));
        // Clickable so taps on the dimmed area don't reach the WebView underneath.
        overlay.setClickable(true);
        // The content is centered at full width and its own height.
        overlay.addView(content, new FrameLayout.LayoutParams(-1, -2, Gravity.CENTER));
        // addContentView places the layer above the views already in the window.
        addContentView(overlay, new ViewGroup.LayoutParams(-1, -1));
    }

    public void closeOverlay() {
        if (overlay != null) {
            ((ViewGroup) overlay.getParent()).removeView(overlay);
            overlay = null;
        }
    }

    /** The page's bridge object, window.AccountBridge. */
    public static class AccountBridge {
        public final MainActivity mainActivity;

        public AccountBridge(MainActivity mainActivity) {
            this.mainActivity = mainActivity;
        }

        @JavascriptInterface
        public void openLicensePanel() {
            // JavaScript interface calls arrive off the UI thread, so the panel work is posted to
            // the UI thread as TaskRunnable kind 5.
            mainActivity.runOnUiThread(new TaskRunnable(5, this));
        }

        /** The signed account-link request for the page's challenge, as JSON, or the error's message. */
        @JavascriptInterface
        public String linkAccount(String challenge) {
            try {
                // Errors come back to the page as plain text instead of JSON, and as null when the
                // exception has no message.
                return TrialAccountUtils.buildAccountLinkRequest(mainActivity, challenge).toString();
            } catch (Exception e) {
                return e.getMessage();
            }
        }
    }
}
