// Stand-in for Capacitor's BridgeActivity, whose Android library can't be had here: onCreate
// builds the Bridge, a WebView set as the content that loads the server.url given by the app's
// assets/capacitor.config.json.
package com.getcapacitor;

import android.app.Activity;
import android.os.Bundle;
import android.webkit.WebView;

import org.json.JSONObject;

import java.io.InputStream;
import java.nio.charset.StandardCharsets;

public class BridgeActivity extends Activity {

    private Bridge bridge;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        WebView webView = new WebView(this);
        setContentView(webView);
        bridge = new Bridge(webView);
        try (InputStream config = getAssets().open("capacitor.config.json")) {
            String json = new String(config.readAllBytes(), StandardCharsets.UTF_8);
            webView.loadUrl(new JSONObject(json).getJSONObject("server").getString("url"));
        } catch (Exception e) {
            throw new IllegalStateException("capacitor.config.json has no server.url", e);
        }
    }

    public Bridge getBridge() {
        return bridge;
    }
}
