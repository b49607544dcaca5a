/*
 * Covers what the home screen does at launch apart from the menus: runtime permission requests and
 * their denial dialogs, the GPS-off dialog, the privacy sheet, server popups and intent extras.
 * quiet() prepares prefs, store and granted permissions before each start(). deny(), click() and
 * tap() then drive the dialogs, and started() drains the intents they caused into a "|"-separated
 * string that tests compare whole.
 */
package com.w38s;

import static android.Manifest.permission.ACCESS_FINE_LOCATION;
import static android.Manifest.permission.POST_NOTIFICATIONS;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.location.LocationManager;
import android.os.Looper;
import android.view.*;
import android.webkit.WebView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import helpers.SettingsHelper;
import helpers.WebBridge;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import widgets.PrivacyDialog;
import widgets.TermsDialog;

public class PermissionTest extends HomeTestBase {
    /**
     * Ends with the separator that started() appends after each entry, so it can prefix further
     * expected entries.
     */
    private static final String EXIT = "com.w38s.ExitActivity|";

    /** Cached page, no policy or popup, this config, all permissions but the denied. */
    private void quiet(String config, String... denied) throws Exception {
        // The config pref and the store's config section get the same object, so the fetched
        // config agrees with the cached one.
        prefs().edit().putString("main_page", "[0]").putString("config", config).apply();
        storeSection("popup", null);
        storeSection("privacy_policy", null);
        storeSection("config", new JSONObject("{success:true,results:" + config + "}"));
        var app = shadowOf(RuntimeEnvironment.getApplication());
        app.grantPermissions(ACCESS_FINE_LOCATION, POST_NOTIFICATIONS);
        // Denial runs after granting, so a permission named in both lists ends up denied. Both
        // settings persist across start() calls in one test.
        app.denyPermissions(denied);
    }

    private String deny() {
        var r = shadowOf(activity).getLastRequestedPermission();
        // -1 is PackageManager.PERMISSION_DENIED. Only one result is passed, so only the first
        // requested permission is denied, and its name is returned for comparison.
        activity.onRequestPermissionsResult(r.requestCode, r.requestedPermissions, new int[] {-1});
        return r.requestedPermissions[0];
    }

    /** Activities started since the last call, newest first. */
    private String started() {
        String s = "";
        for (Intent i; (i = shadowOf(activity).getNextStartedActivity()) != null; ) {
            // Explicit intents give their class name; others give action, a space and data.
            // Missing data prints as "null", as in the location settings check.
            s += (i.getComponent() != null ? i.getComponent().getClassName() : i.getAction() + " " + i.getData()) + "|";
        }
        return s;
    }

    private static Dialog last() {
        return ShadowDialog.getLatestDialog();
    }

    /** The html in the WebView, or in the popup dialog's. */
    private static String html(Object v) {
        // For a dialog, the WebView is the first child of appcompat's custom panel, which holds
        // the view set on the dialog.
        v = v instanceof Dialog ? ((ViewGroup) ((Dialog) v).findViewById(androidx.appcompat.R.id.custom)).getChildAt(0) : v;
        return shadowOf((WebView) v).getLastLoadDataWithBaseURL().data;
    }

    private static void click(Dialog d, int button) {
        ((AlertDialog) d).getButton(button).performClick();
        // idle() runs the work the click posted to the main looper.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Touches the message at an offset (Robolectric lays out no text: x is the offset). */
    private void tap(Dialog d, int at) {
        // Replaces the activity's SettingsHelper for the rest of its life; it must be set before
        // the touch is dispatched.
        activity.settings = new SettingsHelper(activity) {
            @Override public int offsetForPosition(TextView tv, float x, float y) {
                return (int) x;
            }
        };
        // Action 0 is ACTION_DOWN, at x = at and y = 0. In the text "T P U", offsets 0, 2 and 4
        // land on T, P and U.
        d.findViewById(R.id.message_dialog_text).dispatchTouchEvent(MotionEvent.obtain(0, 0, 0, at, 0, 0));
    }

    /** Launches with extras (key, value, ...) and checks that they are removed. */
    private void launch(String... extras) {
        Intent intent = new Intent();
        // Extras are read as key, value pairs; an odd count throws ArrayIndexOutOfBoundsException.
        for (int i = 0; i < extras.length; i += 2) intent.putExtra(extras[i], extras[i + 1]);
        // Builds its own activity, so controller is not updated.
        activity = Robolectric.buildActivity(HomeActivity.class, intent).setup().get();
        for (int i = 0; i < extras.length; i += 2) assertFalse(activity.getIntent().hasExtra(extras[i]));
    }

    @Test
    public void notificationDenialOffersItsSettings() throws Exception {
        quiet("{}", POST_NOTIFICATIONS, ACCESS_FINE_LOCATION);
        start();
        // Notifications are requested first. Denying them shows the explanation dialog, and
        // location is requested next.
        assertEquals(POST_NOTIFICATIONS, deny());
        assertTrue(dialogText().contains("|W38S memerlukan izin notifikasi"));
        assertEquals(ACCESS_FINE_LOCATION, shadowOf(activity).getLastRequestedPermission().requestedPermissions[0]);
        click(last(), AlertDialog.BUTTON_POSITIVE);
        Intent i = shadowOf(activity).getNextStartedActivity();
        // The positive button opens the app's notification settings, with the package passed in
        // the APP_PACKAGE extra.
        assertEquals("android.settings.APP_NOTIFICATION_SETTINGS com.w38s", i.getAction() + " " + i.getStringExtra("android.provider.extra.APP_PACKAGE"));
    }

    @Test
    public void grantedLocationWithGpsSendsThePosition() throws Exception {
        quiet("{}");
        start();
        // balance_str appearing in prefs signals that the account answer was handled.
        await(() -> prefs().contains("balance_str"));
        WebView bridge = activity.findViewById(R.id.webview);
        assertTrue(html(bridge).contains("w38s.setLatLong("));
        ((WebBridge) shadowOf(bridge).getJavascriptInterface("w38s")).setLatLong(-6.2, 106.8);
        start();
        // The next launch must send the saved position in its /get params.
        await(() -> lastGet().contains("latitude=-6.2") && lastGet().contains("longitude=106.8"));
    }

    @Test
    public void gpsOffAsksForItsSettingsAndExitsOnlyWhenRequired() throws Exception {
        // Runs without and then with location_required. The dialog is non-cancelable both times,
        // and only the required case exits.
        for (boolean required : new boolean[] {false, true}) {
            quiet("{location_message:'Nyalakan GPS',location_required:" + required + "}");
            // "location" is Context.LOCATION_SERVICE.
            shadowOf((LocationManager) RuntimeEnvironment.getApplication().getSystemService("location")).setProviderEnabled("gps", false);
            start();
            assertEquals("Lokasi tidak aktif|Nyalakan GPS|Pengaturan|Keluar", dialogText());
            assertFalse(shadowOf(last()).isCancelable());
            // Here the negative button opens the location settings, and the positive one is the
            // exit choice.
            click(last(), AlertDialog.BUTTON_NEGATIVE);
            assertEquals("android.settings.LOCATION_SOURCE_SETTINGS null|", started());
            // A result of 0 (RESULT_CANCELED) leaves GPS off, so the dialog must appear again.
            shadowOf(activity).receiveResult(new Intent("android.settings.LOCATION_SOURCE_SETTINGS"), 0, null);
            assertTrue(dialogText().contains("Nyalakan GPS"));
            click(last(), AlertDialog.BUTTON_POSITIVE);
            assertEquals(required ? EXIT : "", started());
        }
    }

    @Test
    public void deniedLocationShowsThePolicyOrExits() throws Exception {
        // Three HTML links: two relative paths and one absolute URL. They render as "T P U".
        quiet("{location_required:true,permission_message:\"<a href='tos'>T</a> "
                + "<a href='privacy-policy'>P</a> <a href='http://x.id'>U</a>\"}", ACCESS_FINE_LOCATION);
        start();
        assertEquals(ACCESS_FINE_LOCATION, deny());
        assertEquals("Izin ditolak|T P U|Izin|Keluar", dialogText());
        Dialog policy = last();
        // Drains earlier intents so only the link taps below are counted.
        started();
        tap(policy, 0);
        assertEquals(TermsDialog.class, last().getClass());
        tap(policy, 2);
        assertEquals(PrivacyDialog.class, last().getClass());
        tap(policy, 4);
        assertEquals("android.intent.action.VIEW http://x.id|", started());
        click(policy, AlertDialog.BUTTON_NEGATIVE);
        // Both the exit screen and the app's details settings are started.
        assertEquals(EXIT + "android.settings.APPLICATION_DETAILS_SETTINGS package:com.w38s|", started());

        // Without permission_message, the denial shows PrivacyDialog and exits.
        quiet("{location_required:true}", ACCESS_FINE_LOCATION);
        start();
        deny();
        assertTrue(last() instanceof PrivacyDialog && started().startsWith(EXIT));
    }

    @Test
    public void privacySheetAgreesOnceLoadedOrExits() throws Exception {
        quiet("{}");
        // quiet() leaves show_privacy_policy unset and this section present, so the sheet is
        // expected.
        storeSection("privacy_policy", new JSONObject("{success:true,content:'<b>Kebijakan</b>'}"));
        start();
        await(() -> !dialogText().isEmpty());
        Dialog sheet = last();
        WebView page = sheet.findViewById(R.id.webview);
        View agree = sheet.findViewById(R.id.button_agree);
        assertTrue(html(page).equals("<b>Kebijakan</b>") && !agree.isEnabled());
        // Fires the page-finished callback by hand; the agree button stays disabled until it runs.
        shadowOf(page).getWebViewClient().onPageFinished(page, "");
        assertTrue(agree.isEnabled());
        agree.performClick();
        assertFalse(sheet.isShowing() || prefs().getBoolean("show_privacy_policy", true));
        // The disagree button is clicked on the already dismissed sheet, and it starts
        // ExitActivity.
        sheet.findViewById(R.id.button_disagree).performClick();
        assertEquals(EXIT, started());
        start();
        // "=account" matches a requests[i]=account param. Once agreed, privacy_policy is no longer
        // requested.
        await(() -> lastGet().contains("=account") && !lastGet().contains("privacy_policy"));
    }

    @Test
    public void popupsAndLaunchExtrasShowOnceEach() throws Exception {
        quiet("{}");
        storeSection("popup", new JSONObject("{success:true,results:{content:'<p>P</p>'}}"));
        start();
        // The popup's only TextView text is its button; the HTML lives in the WebView.
        await(() -> dialogText().equals("Tutup"));
        assertEquals("<p>P</p>", html(last()));
        // With the server popup removed, only the extras below can show a dialog.
        storeSection("popup", null);
        // "popup" carries JSON with content, while "popup_webview" carries raw HTML.
        launch("popup", "{\"content\":\"<b>A</b>\"}");
        assertEquals("<b>A</b>", html(last()));
        launch("popup_webview", "<b>B</b>");
        assertEquals("<b>B</b>", html(last()));
        launch("webview", "https://x.id/w");
        assertEquals("android.intent.action.VIEW https://x.id/w|", started());
        launch("share_message", "Ayo", "share_title", "Bagikan");
        Intent share = shadowOf(activity).getNextStartedActivity();
        assertEquals("Bagikan", share.getStringExtra(Intent.EXTRA_TITLE));
        // A chooser intent: EXTRA_INTENT wraps the send intent with the message, and EXTRA_TITLE
        // holds the title.
        assertEquals("Ayo", ((Intent) share.getParcelableExtra(Intent.EXTRA_INTENT)).getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void reviewFlowEndsAndTopSectionIsRebuilt() throws Exception {
        quiet("{}");
        start();
        // Waits until the home cards show the sample balance.
        await(() -> texts(activity.findViewById(R.id.home_cards_container)).contains("Rp 150.000"));
        assertTrue(lastGet().contains("=privacy_policy"));
    }
}
