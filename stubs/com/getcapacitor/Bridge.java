// Stand-in for Capacitor's com.getcapacitor.Bridge: ties the WebView (host "localhost") to its client, local server and message handler.
package com.getcapacitor;

import android.app.Activity;
import android.webkit.WebView;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class Bridge {
    private final Activity activity;
    private final WebView webView;
    private final WebViewLocalServer localServer = new WebViewLocalServer(this);
    private final ExecutorService taskExecutor = Executors.newSingleThreadExecutor(r -> {
        Thread thread = new Thread(r, "CapacitorPlugins");
        thread.setDaemon(true);
        return thread;
    });
    private BridgeWebViewClient webViewClient;

    public Bridge(Activity activity, WebView webView) {
        this.activity = activity;
        this.webView = webView;
        webView.getSettings().setJavaScriptEnabled(true);
        setWebViewClient(new BridgeWebViewClient(this));
        webView.addJavascriptInterface(new MessageHandler(this), "androidBridge");
    }

    /**
     * This is fixed here, while Capacitor takes the host name from its config and uses localhost
     * only as the default.
     */
    public String getHost() {
        return "localhost";
    }

    public WebView getWebView() {
        return webView;
    }

    public Activity getActivity() {
        return activity;
    }

    public WebViewLocalServer getLocalServer() {
        return localServer;
    }

    public void setWebViewClient(BridgeWebViewClient client) {
        webViewClient = client;
        webView.setWebViewClient(client);
    }

    public BridgeWebViewClient getWebViewClient() {
        return webViewClient;
    }

    public void reload() {
        webView.loadUrl("https://" + getHost() + "/");
    }

    /**
     * Capacitor posts tasks to a handler thread; this stub's single daemon executor also runs them
     * one at a time, in order.
     */
    public void execute(Runnable runnable) {
        taskExecutor.execute(runnable);
    }
}
