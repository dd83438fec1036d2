// Stand-in for Capacitor's com.getcapacitor.WebViewLocalServer: serves the bridge script and puts its tag into HTML pages.
package com.getcapacitor;

import android.net.Uri;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;

public class WebViewLocalServer {
    static final String SCRIPT_PATH = "/native-bridge.js";
    static final String SCRIPT = "window.Capacitor={n:0,cb:{},"
            + "nativePromise:function(p,m,o){var c=String(++this.n),cb=this.cb;return new Promise(function(s,f){"
            + "cb[c]={s:s,f:f};androidBridge.postMessage(JSON.stringify({callbackId:c,pluginId:p,methodName:m,options:o||{}}));});},"
            + "fromNative:function(r){var c=this.cb[r.callbackId];if(c){delete this.cb[r.callbackId];r.success?c.s(r.data):c.f(r.error);}}};";

    private final Bridge bridge;

    public WebViewLocalServer(Bridge bridge) {
        this.bridge = bridge;
    }

    public WebResourceResponse shouldInterceptRequest(WebResourceRequest request) {
        Uri url = request.getUrl();
        // Every other request gives null and goes to the network, while Capacitor serves the app's
        // files from its assets for its own host.
        if (!bridge.getHost().equalsIgnoreCase(url.getHost()) || !SCRIPT_PATH.equals(url.getPath())) {
            return null;
        }
        return new WebResourceResponse("application/javascript", "UTF-8",
                new ByteArrayInputStream(SCRIPT.getBytes(StandardCharsets.UTF_8)));
    }

    public InputStream getJavaScriptInjectedStream(InputStream original) {
        String html;
        try {
            html = new String(original.readAllBytes(), StandardCharsets.UTF_8);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        // Capacitor writes the script's whole text inline, not a src tag pointing at a path it
        // serves.
        String tag = "<script src=\"" + SCRIPT_PATH + "\"></script>";
        int head = html.indexOf("</head>");
        html = head >= 0 ? html.substring(0, head) + tag + html.substring(head) : tag + html;
        return new ByteArrayInputStream(html.getBytes(StandardCharsets.UTF_8));
    }
}
