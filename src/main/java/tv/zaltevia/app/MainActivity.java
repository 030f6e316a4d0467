/*
 * Starts the hybrid app's web view, tags its requests and sends off-site links elsewhere, then
 * decides whether to let the user in. onCreate configures the bridge's WebView through
 * onWebViewCreated and then starts GeoCheckTask. That task shows a spinner, queries the geo-check
 * endpoint on a background thread and removes the spinner. A refusal places a full-screen message
 * over the content and hides the WebView. All view changes go through runOnUiThread, so the
 * helpers can be called from any thread.
 */
package tv.zaltevia.app;

import android.content.Intent;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.getcapacitor.BridgeActivity;

import java.net.HttpURLConnection;
import java.net.URL;

/**
 * 主 Activity
 *
 * 继承 Capacitor BridgeActivity，实现：
 * 1. WebView 自定义 User-Agent（方便后台识别 App 端请求）
 * 2. 启动时通过 /api/geo-check 检测地区可用性
 */
public class MainActivity extends BridgeActivity {

    // 地区检测 API 端点
    private static final String GEO_CHECK_URL = System.getProperty("server.url", BuildConfig.SERVER_URL) + "/api/geo-check";
    // 远程服务器地址
    private static final String MAIN_URL = "https://video.example";
    // 自定义 User-Agent 后缀
    private static final String USER_AGENT_SUFFIX = " ZalteViaApp/1.0.0 (Android)";

    /**
     * Created lazily on the first showLoadingScreen call and reused afterwards; it is detached
     * from its parent rather than discarded.
     */
    private ProgressBar loadingIndicator;
    /**
     * Holds the most recent block overlay; each showGeoBlockScreen call builds a new one.
     */
    private FrameLayout geoBlockView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Runs after super.onCreate so the bridge and its WebView already exist.
        onWebViewCreated(getBridge().getWebView());

        // Runs in parallel with the page load, so the site may show briefly before a block screen
        // covers it.
        new GeoCheckTask().execute();
    }

    /**
     * 在 WebView 创建后注入自定义 UA
     */
    public void onWebViewCreated(WebView webView) {
        String originalUA = webView.getSettings().getUserAgentString();
        // The marker check keeps the suffix from being appended twice if this method runs again on
        // the same WebView.
        if (originalUA != null && !originalUA.contains("ZalteViaApp")) {
            webView.getSettings().setUserAgentString(originalUA + USER_AGENT_SUFFIX);
        }

        // 添加自定义 WebViewClient
        webView.setWebViewClient(new ZalteViaWebViewClient());
    }

    /**
     * 显示加载指示器
     */
    private void showLoadingScreen() {
        runOnUiThread(() -> {
            // The indicator is reused, so it must have no parent when this runs.
            if (loadingIndicator == null) {
                loadingIndicator = new ProgressBar(this, null, android.R.attr.progressBarStyleLarge);
                loadingIndicator.setIndeterminate(true);
            }
            FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(
                    FrameLayout.LayoutParams.WRAP_CONTENT,
                    FrameLayout.LayoutParams.WRAP_CONTENT,
                    android.view.Gravity.CENTER
            );
            ((FrameLayout) findViewById(android.R.id.content)).addView(loadingIndicator, params);
        });
    }

    /**
     * 隐藏加载指示器
     */
    private void hideLoadingScreen() {
        runOnUiThread(() -> {
            // Does nothing if the spinner was never created or has already been removed.
            if (loadingIndicator != null && loadingIndicator.getParent() != null) {
                ((FrameLayout) loadingIndicator.getParent()).removeView(loadingIndicator);
            }
        });
    }

    /**
     * 显示地区屏蔽提示
     */
    private void showGeoBlockScreen() {
        // Adds the overlay to the content root at full size, so it covers everything added before
        // it.
        runOnUiThread(() -> {
            FrameLayout root = findViewById(android.R.id.content);
            geoBlockView = new FrameLayout(this);
            geoBlockView.setBackgroundColor(Color.parseColor("#0a0a0f"));

            TextView message = new TextView(this);
            message.setText("此服务在您所在地区不可用");
            message.setTextColor(Color.WHITE);
            message.setTextSize(18);
            FrameLayout.LayoutParams textParams = new FrameLayout.LayoutParams(
                    FrameLayout.LayoutParams.WRAP_CONTENT,
                    FrameLayout.LayoutParams.WRAP_CONTENT,
                    android.view.Gravity.CENTER
            );
            geoBlockView.addView(message, textParams);

            FrameLayout.LayoutParams blockParams = new FrameLayout.LayoutParams(
                    FrameLayout.LayoutParams.MATCH_PARENT,
                    FrameLayout.LayoutParams.MATCH_PARENT
            );
            root.addView(geoBlockView, blockParams);

            // 隐藏 WebView
            if (getBridge() != null && getBridge().getWebView() != null) {
                // GONE removes the WebView from layout as well as hiding it.
                getBridge().getWebView().setVisibility(View.GONE);
            }
        });
    }

    /**
     * 异步地区检测任务
     */
    private class GeoCheckTask extends AsyncTask<Void, Void, Boolean> {

        @Override
        protected void onPreExecute() {
            // AsyncTask runs this on the UI thread before the network call starts.
            showLoadingScreen();
        }

        @Override
        protected Boolean doInBackground(Void... voids) {
            HttpURLConnection connection = null;
            try {
                URL url = new URL(GEO_CHECK_URL);
                connection = (HttpURLConnection) url.openConnection();
                connection.setRequestMethod("GET");
                // A connect or read that takes longer than 5 seconds throws and is caught below.
                connection.setConnectTimeout(5000);
                connection.setReadTimeout(5000);
                connection.setRequestProperty("User-Agent", "ZalteViaApp/1.0.0 GeoCheck");

                // The status alone decides the result. For example, 200 allows access, while 403
                // or 500 blocks.
                int responseCode = connection.getResponseCode();

                // 返回 true 表示允许访问，false 表示需要屏蔽
                return responseCode == HttpURLConnection.HTTP_OK;
            } catch (Exception e) {
                // 网络错误时默认允许访问
                return true;
            } finally {
                // connection stays null if the URL or openConnection failed, so disconnect is
                // skipped.
                if (connection != null) {
                    connection.disconnect();
                }
            }
        }

        @Override
        protected void onPostExecute(Boolean allowed) {
            // Always removes the spinner, whatever the result.
            hideLoadingScreen();

            // doInBackground never returns null, so unboxing here cannot fail.
            if (!allowed) {
                showGeoBlockScreen();
            }
        }
    }

    /**
     * 自定义 WebViewClient
     */
    private class ZalteViaWebViewClient extends WebViewClient {

        @Override
        public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
            // Only the host is compared, so scheme and path are ignored. The suffix test accepts
            // subdomains, but not a host such as xvideo.example. Other hosts open outside the app.
            String host = request.getUrl().getHost();

            // 允许站内域名内部跳转
            if (host != null && (host.equals("video.example") || host.endsWith(".video.example"))) {
                // false lets the WebView load the URL itself. For example, shop.video.example
                // stays inside the app.
                return false;
            }

            // The URL is handed to another app with ACTION_VIEW, and returning true stops the
            // WebView from loading it.
            startActivity(new Intent(Intent.ACTION_VIEW, request.getUrl()));
            return true;
        }

        @Override
        public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
            // Only passes the error to the base class, so no custom error page is shown.
            super.onReceivedError(view, request, error);
        }
    }
}
