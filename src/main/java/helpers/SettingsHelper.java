/*
 * Central access to the "settings" SharedPreferences. The server config is stored as one JSON
 * string and parsed again on each getValue, while the main page, products and payments are stored
 * as raw JSON strings. It also derives URLs from the stored base URL, opens them, and prepares web
 * views with the WebBridge. Config readers such as Policies and the colour checks all go through
 * getValue.
 */
package helpers;

import com.w38s.R;

import config.Policies;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.webkit.WebView;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The app's settings: stored values, the server's config, API and page URLs, and web views. Every
 * value lives in one SharedPreferences.
 */
public class SettingsHelper {
    public final Context context;

    public SettingsHelper(Context context) {
        this.context = context;
    }

    public SharedPreferences prefs() {
        // Each call returns the same named preferences, so writes through one helper are seen by
        // every other SettingsHelper.
        return context.getSharedPreferences("settings", Context.MODE_PRIVATE);
    }

    /** Stores the config section's results, when the response has them. */
    public void saveSettings(JSONObject data) throws JSONException {
        // A response without config leaves the stored one in place; if config or its results is
        // not a JSON object, getJSONObject throws.
        if (data.has("config") && data.getJSONObject("config").has("results")) {
            prefs().edit().putString("config", data.getJSONObject("config").getJSONObject("results").toString()).apply();
        }
    }

    /** A key of the stored config, or def when the config or the key is missing. */
    public Object getValue(String key, Object def) {
        try {
            // The config is parsed on every call, so values always come from the last save; stored
            // text that is not valid JSON yields def.
            return getJsonValue(key, new JSONObject(prefs().getString("config", "{}")), def);
        } catch (JSONException e) {
            return def;
        }
    }

    public Object getJsonValue(String key, JSONObject obj, Object def) {
        // A key that is present with a JSON null value returns that null marker, not def.
        return obj.has(key) ? obj.opt(key) : def;
    }

    public String cachedHome() {
        return prefs().getString("main_page", "[]");
    }

    public void saveMainPage(JSONArray mainPage) {
        prefs().edit().putString("main_page", mainPage.toString()).apply();
    }

    public void saveProducts(JSONArray products) {
        prefs().edit().putString("products", products.toString()).apply();
    }

    public void savePayments(JSONArray payments) {
        prefs().edit().putString("payments", payments.toString()).apply();
    }

    public void savePaymentGroup(JSONObject paymentGroup) {
        prefs().edit().putString("payment_group", paymentGroup.toString()).apply();
    }

    /** New request params, carrying the position that the web bridge stored. */
    public Map<String, Object> newParams() {
        Map<String, Object> params = new HashMap<>();
        // WebBridge writes latitude and longitude together, so checking one key covers both; both
        // are sent as strings.
        if (prefs().contains("latitude")) {
            params.put("latitude", prefs().getString("latitude", ""));
            params.put("longitude", prefs().getString("longitude", ""));
        }
        return params;
    }

    public String baseUrl() {
        return prefs().getString("base_url", context.getString(R.string.base_url));
    }

    public String apiUrl(String svc) {
        return baseUrl() + svc;
    }

    /** A relative URL resolves against the base URL; an absolute one stays. */
    public String resolveUrl(String url) {
        // A value that starts with a scheme, such as "https:" or "mailto:", is returned unchanged;
        // "/img/a.png" becomes the base URL followed by "img/a.png", so the base URL is expected
        // to end with a slash.
        return url.matches("^[a-zA-Z][a-zA-Z0-9+.-]*:.*") ? url : baseUrl() + url.replaceFirst("^/", "");
    }

    public void openUrl(String url) {
        context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(resolveUrl(url))));
    }

    /** Restricted mode: configured colours are ignored. */
    public boolean isRestricted() {
        // Only a JSON boolean true enables it.
        return Boolean.TRUE.equals(getValue("disable_colors", false));
    }

    public String backgroundColor() {
        Object color = getValue("background_color", null);
        return color == null ? null : color.toString();
    }

    public boolean hasPermission(String permission) {
        return ContextCompat.checkSelfPermission(context, permission) == PackageManager.PERMISSION_GRANTED;
    }

    public void setupWebView(Activity activity, WebView webView, WebBridge bridge) {
        webView.getSettings().setJavaScriptEnabled(true);
        webView.getSettings().setDomStorageEnabled(true);
        webView.getSettings().setGeolocationEnabled(true);
        // Page scripts reach the bridge as the global object w38s.
        webView.addJavascriptInterface(bridge, "w38s");
    }

    /** Shows html in the web view, with the bridge, relative links resolving against the base URL. */
    public void loadHtml(Activity activity, WebView webView, String html, WebBridge bridge) {
        setupWebView(activity, webView, bridge);
        webView.loadDataWithBaseURL(baseUrl(), html, "text/html", "utf-8", null);
    }

    public int offsetForPosition(TextView textView, float x, float y) {
        return textView.getOffsetForPosition(x, y);
    }

    public Policies services() {
        return new Policies(this);
    }
}
