/*
 * Lets page scripts store a position in the shared settings; the values are saved as strings under
 * latitude and longitude for newParams to send.
 */
package helpers;

import android.content.Context;
import android.webkit.JavascriptInterface;

/**
 * The JavaScript interface "w38s" of the app's web views. The position it is handed is sent with
 * the next requests (SettingsHelper.newParams).
 */
public class WebBridge {
    private final SettingsHelper settings;

    public WebBridge(Context context) {
        settings = new SettingsHelper(context);
    }

    @JavascriptInterface
    public void setLatLong(double latitude, double longitude) {
        // apply writes asynchronously, so the call returns without waiting for the disk.
        settings.prefs().edit()
                .putString("latitude", String.valueOf(latitude))
                .putString("longitude", String.valueOf(longitude))
                .apply();
    }
}
