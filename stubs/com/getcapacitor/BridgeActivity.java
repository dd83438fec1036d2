// Stand-in for Capacitor's com.getcapacitor.BridgeActivity: an activity hosting one WebView and its Bridge.
package com.getcapacitor;

import android.app.Activity;
import android.os.Bundle;
import android.webkit.WebView;

public class BridgeActivity extends Activity {
    protected Bridge bridge;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        WebView webView = new WebView(this);
        bridge = new Bridge(this, webView);
        setContentView(webView);
    }

    public Bridge getBridge() {
        return bridge;
    }
}
