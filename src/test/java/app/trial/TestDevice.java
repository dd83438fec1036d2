package app.trial;

import android.provider.Settings;

import app.trial.stubs.AccountService;
import app.trial.stubs.AndroidKeyStoreProvider;

import javax.net.ssl.HttpsURLConnection;

import org.robolectric.RuntimeEnvironment;

/** The device's part for runs and tests: key store, ANDROID_ID and trust of the local account service. */
public final class TestDevice {
    public static final String ANDROID_ID = "5d3c0a7e91b2f468";
    private static AccountService service;

    /** Sets everything up; a null androidId leaves the device without one. */
    public static AccountService setUp(String androidId) throws Exception {
        AndroidKeyStoreProvider.install();
        Settings.Secure.putString(RuntimeEnvironment.getApplication().getContentResolver(),
                Settings.Secure.ANDROID_ID, androidId);
        if (service == null) {
            service = AccountService.start();
        }
        System.setProperty("trial.service.url", service.baseUrl());
        HttpsURLConnection.setDefaultSSLSocketFactory(service.sslContext().getSocketFactory());
        return service;
    }
}
