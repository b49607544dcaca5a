/*
 * Runs the home screen. On creation it applies cached appearance settings, asks for notification
 * permission and then location permission, builds the drawer and bottom bar, and renders the home
 * sections from the cached main page. Two server requests drive the content: fetchHomeData pulls
 * products, main page and menus and re-renders, while fetchAccountData pulls account data that
 * AccountLoadCallback applies. Replies are cached in shared preferences under fixed keys, and
 * loadTopMenu turns those caches into the first home section. pendingRequest records which
 * permission request or settings screen is awaiting a result, so the launcher callbacks know which
 * step comes next.
 */
package com.w38s;

import config.ButtonSet;
import config.Policies;

import helpers.ApiClient;
import helpers.MenuNavigator;
import helpers.MenuRenderer;
import helpers.Toasts;
import helpers.WebBridge;

import android.Manifest;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.provider.Settings;
import android.text.Html;
import android.text.Spanned;
import android.text.style.URLSpan;
import android.util.Base64;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.webkit.GeolocationPermissions;
import android.webkit.PermissionRequest;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.activity.OnBackPressedCallback;
import androidx.activity.result.ActivityResult;
import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.appcompat.app.ActionBarDrawerToggle;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.Toolbar;
import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.google.android.material.appbar.AppBarLayout;
import com.google.android.material.bottomnavigation.BottomNavigationView;
import com.google.android.material.bottomsheet.BottomSheetBehavior;
import com.google.android.material.bottomsheet.BottomSheetDialog;
import com.google.android.material.button.MaterialButton;
import com.google.android.material.navigation.NavigationView;
import com.google.android.material.textfield.TextInputEditText;

import java.util.Map;
import java.util.Objects;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import progress.LoadingDialog;

import screens.ScreenHost;

import sections.BalanceHeader;
import sections.FooterView;
import ui.home.HomeSectionView;
import sections.MenuData;
import sections.TopMenuV5;

import widgets.DialogBuilder;
import widgets.FormView;
import widgets.MessageHelper;
import widgets.PrivacyDialog;
import widgets.TermsDialog;

/**
 * Also serves as the drawer's item listener. Several fields are package-private because
 * AccountLoadCallback reads and writes them directly.
 */
public class HomeActivity extends BaseActivity implements NavigationView.OnNavigationItemSelectedListener {
    Toolbar toolbar;
    AppBarLayout appBar;
    RelativeLayout customHeader;
    /**
     * Set by the first back press and cleared by resetBackPress two seconds later. A second press
     * inside that window exits the app.
     */
    boolean exitPending = false;
    Menu navigationMenu;
    ActivityResultLauncher<String[]> permissionLauncher;
    ActivityResultLauncher<Intent> settingsLauncher;
    /**
     * -1 means nothing is awaited. Otherwise it holds a code that the permission and settings
     * callbacks compare against to decide what to do with a result.
     */
    int pendingRequest = -1;
    /**
     * Stored in pendingRequest while the notification permission request started in onCreate is
     * open.
     */
    static int defaultRequestCode;
    /**
     * These codes are only compared with pendingRequest and are never handed to the system.
     */
    final int locationSettingsCode = 21;
    final int notificationSettingsCode = 22;
    final int locationPermissionCode = 23;

    BottomNavigationView bottomNavigation;
    SwipeRefreshLayout swipeRefresh;

    /**
     * Set in onCreate when a stored background image was applied, and passed to the balance header
     * section.
     */
    boolean hasBackground = false;
    TextView userNameView;
    TextView userEmailView;
    MenuItem actionMenuItem;

    /**
     * Provides the location and permission dialog texts and the exit guard that is checked before
     * most exits.
     */
    Policies.AppPolicy policy;

    /**
     * Starts the location chain. If fine location is already granted, it checks that GPS is on.
     * Otherwise it records locationPermissionCode and asks for the permission, so
     * handlePermissionResults takes its location branch.
     */
    private void initViews() {
        // An open notification request comes first: its result starts this again.
        if (pendingRequest == defaultRequestCode) return;
        if (settings.hasPermission(Manifest.permission.ACCESS_FINE_LOCATION)) {
            checkLocationEnabled();
        } else {
            pendingRequest = locationPermissionCode;
            permissionLauncher.launch(new String[] {Manifest.permission.ACCESS_FINE_LOCATION});
        }
    }

    /**
     * Rebuilt on every renderHomeContent call, so references taken earlier point at the old host.
     */
    ScreenHost homeContent;
    ApiClient apiClient;
    /**
     * Read once in onCreate from the home_auto_refresh setting. When true, each resume after the
     * first refetches account data.
     */
    boolean autoRefreshEnabled;

    /**
     * Rebuilds the home card container and wires form events from the screens back into this
     * activity. After the top section is added, it loads the cached main page. An empty or
     * unparsable cache starts fetchHomeData, whose success calls this method again when the
     * fetched main page is non-empty. A usable cache is shown at once, and only account data is
     * fetched.
     */
    private void renderHomeContent() {
        LinearLayout container = findViewById(R.id.home_cards_container);
        // Emptying the container first keeps repeated calls from stacking duplicate sections.
        container.removeAllViews();

        homeContent = new ScreenHost(this, container,
                new FormView.Listener() {
                    @Override public void onPrimaryFieldClick(TextInputEditText field) {
                        // Both field kinds open the same editor and write the chosen value back
                        // into the clicked field through applyFieldValue.
                        openFieldEditor(field,
                                (value, label, hint) -> applyFirst(field, value, label, hint));
                    }

                    @Override public void onSecondaryFieldClick(TextInputEditText field) {
                        openFieldEditor(field,
                                (value, label, hint) -> applySecond(field, value, label, hint));
                    }

                    private void applyFirst(TextInputEditText field, String value, String label, String hint)  {
                        applyFieldValue(field, value);
                    }

                    private void applySecond(TextInputEditText field, String value, String label, String hint)  {
                        applyFieldValue(field, value);
                    }

                    @Override public void submitForm(FormView formView, Map params) {
                        formView.submit(params);
                    }

                    @Override public void showMessage(String message) {
                        MessageHelper.show(context, message, false);
                    }

                    // Opens the transaction detail screen, passing the JSON only when present. The
                    // activity then finishes, so going back from details does not return to this
                    // instance.
                    @Override public void openTransactionDetails(int id, String json) {
                        Intent intent = new Intent(context, TransactionDetailsActivity.class);
                        intent.putExtra("id", id);
                        if (json != null) {
                            intent.putExtra("data", json);
                        }
                        startActivity(intent);
                        finish();
                    }
                });
        // webBridge is created in onCreate before this method first runs, so the host receives the
        // bridge used by the other WebViews.
        homeContent.setBridge(webBridge);

        // false makes loadTopMenu append its section instead of replacing index 0, which matches
        // the freshly emptied container.
        loadTopMenu(false);

        try {
            String mainPage = settings.cachedHome();
            JSONArray mainPageArray = new JSONArray(mainPage);
            if (mainPageArray.length() == 0) {
                fetchHomeData();
            } else {
                homeContent.load(mainPageArray);
                // A non-refresh account fetch, which may also request the privacy policy and
                // payments.
                fetchAccountData(false);
            }
        } catch (JSONException e) {
            fetchHomeData();
        }
    }

    /**
     * When the GPS provider is off, shows a non-cancelable dialog that offers exit or the location
     * settings screen. Returning from settings re-runs this method through
     * onLocationSettingsResult. When GPS is on, it loads the geolocation page. A null
     * LocationManager ends the chain without any dialog.
     */
    private void checkLocationEnabled() {
        LocationManager locationManager =
                (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        if (locationManager == null) return;
        if (!locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER)) {
            String locationMessage = policy.locationMessage();
            View dialogView = View.inflate(context, R.layout.message_dialog, null);
            TextView tv = dialogView.findViewById(R.id.message_dialog_text);
            // The two-argument fromHtml exists only from API 24 (N), so older devices use the
            // one-argument form.
            tv.setText((Build.VERSION.SDK_INT >= Build.VERSION_CODES.N)
                    ? Html.fromHtml(locationMessage, Html.FROM_HTML_MODE_LEGACY)
                    : Html.fromHtml(locationMessage));
            // Lets links in the message open the terms or privacy dialogs or a URL.
            tv.setOnTouchListener(createLinkTouchListener(tv));
            new DialogBuilder(context)
                    .setCancelable(false)
                    .setTitle(R.string.location_disabled)
                    .setView(dialogView)
                    .setPositiveButton(R.string.exit_app, HomeActivity.this::exitAppOnCancel)
                    .setNegativeButton(R.string.action_settings, HomeActivity.this::openLocationSettings)
                    .show();
            return;
        }
        setupBridgeWebView();
    }

    /**
     * Requests products, main page, menus and config in one call. Only the listed request indices
     * are sent, and gaps in the numbering are allowed. It is also the swipe-to-refresh handler, so
     * both callbacks stop the spinner first.
     */
    private void fetchHomeData() {
        Map<String, Object> params = settings.newParams();
        params.put("requests[0]", "products");
        params.put("requests[1]", "main_page");
        params.put("requests[4]", "bottom_menu");

        params.put("requests[6]", "top_menu_v4");
        params.put("requests[7]", "top_menu_v5");
        params.put("requests[8]", "config");
        apiClient.request(settings.apiUrl("get"), params, new ApiClient.Callback() {
            @Override
            public void onSuccess(String result) {
                swipeRefresh.setRefreshing(false);
                try {
                    JSONObject data = new JSONObject(result);
                    if (data.getBoolean("success")) {
                        settings.saveSettings(data);
                        // A reply without products throws here, which skips every later step and
                        // shows the exception message.
                        settings.saveProducts(data.getJSONObject("products").getJSONArray("results"));
                        if (data.has("other_menu")) {
                            settings.prefs().edit()
                                    .putString("other_menu", data.getJSONObject("other_menu").getJSONArray("results").toString())
                                    .apply();
                        }
                        // Custom top menu
                        if (data.has("top_menu_v5") && data.getJSONObject("top_menu_v5").getBoolean("success")) {
                            settings.prefs().edit()
                                    .putString("custom_top_menu_v5", data.getJSONObject("top_menu_v5").getJSONObject("results").toString())
                                    .apply();
                        } else {
                            settings.prefs().edit().remove("custom_top_menu_v5").apply();
                        }
                        if (data.has("top_menu_v4") && data.getJSONObject("top_menu_v4").getBoolean("success")) {
                            settings.prefs().edit()
                                    .putString("custom_top_menu_v4", data.getJSONObject("top_menu_v4").getJSONObject("results").toString())
                                    .apply();
                        } else {
                            settings.prefs().edit().remove("custom_top_menu_v4").apply();
                        }
                        // Older top menu keys are dropped on every successful home reply, just as
                        // in AccountLoadCallback.
                        settings.prefs().edit().remove("custom_top_menu_v3").apply();
                        settings.prefs().edit().remove("custom_top_menu_v2").apply();
                        settings.prefs().edit().remove("custom_top_menu").apply();
                        // Custom bottom menu
                        if (data.has("bottom_menu") && data.getJSONObject("bottom_menu").getBoolean("success")) {
                            final JSONObject bottomMenu = data.getJSONObject("bottom_menu").getJSONObject("results");
                            if (!settings.prefs().getString("custom_bottom_menu", "").equals(bottomMenu.toString())) {
                                settings.prefs().edit().putString("custom_bottom_menu", bottomMenu.toString()).apply();
                                // Looks up the bottom bar by id, which returns the same view that
                                // onCreate stored in bottomNavigation.
                                MenuRenderer.render(context, findViewById(R.id.bottom_navigation), bottomMenu);
                            }
                        } else {
                            settings.prefs().edit().remove("custom_bottom_menu").apply();
                        }
                        // An empty main page keeps the sections already on screen. Only a
                        // non-empty one is cached and triggers a full re-render.
                        if (data.getJSONObject("main_page").getJSONArray("results").length() > 0) {
                            settings.saveMainPage(data.getJSONObject("main_page").getJSONArray("results"));
                            renderHomeContent();
                        }
                    } else {
                        // The server reported failure, so its own message is shown.
                        MessageHelper.show(context, data.getString("message"), true);
                    }
                } catch (JSONException e) {
                    // A parse error shows the exception text, or the generic server error when
                    // that text is null.
                    MessageHelper.show(context,
                            e.getMessage() != null ? e.getMessage() : getString(R.string.error_server),
                            false);
                }
            }

            @Override
            public void onError(String message) {
                swipeRefresh.setRefreshing(false);
                MessageHelper.show(context, message != null ? message : getString(R.string.error_server), false);
            }
        });
    }

    /**
     * The sheet is not cancelable, so only its agree or disagree button closes it. Wiring happens
     * in the show listener, once the view is laid out and its height can set the peek height.
     */
    private BottomSheetDialog createBottomSheet(View view) {
        BottomSheetDialog dialog = new BottomSheetDialog(context);
        dialog.setContentView(view);
        dialog.setCancelable(false);
        dialog.setOnShowListener(d -> setupBottomSheet(view, d));
        return dialog;
    }

    /**
     * Fetches only the privacy policy behind a non-cancelable wait dialog. A network error, a
     * reply without the policy, or bad JSON each fall back to opening the privacy_url setting
     * (default privacy-policy) through openUrl. A reply with success false only closes the wait
     * dialog.
     */
    private void showPrivacyPolicy() {
        final Map<String, Object> params = settings.newParams();
        final LoadingDialog loadingDialog = new LoadingDialog.Builder(context)
                .setMessage(getString(R.string.please_wait)).setCancelable(false).create();
        params.put("requests[0]", "privacy_policy");
        loadingDialog.show();
        apiClient.request(settings.apiUrl("get"), params, new ApiClient.Callback() {
            @Override
            public void onError(String message) {
                loadingDialog.dismiss();
                settings.openUrl(settings.getValue("privacy_url", "privacy-policy").toString());
            }

            public void onSuccess(String result) {
                loadingDialog.dismiss();
                try {
                    final JSONObject data = new JSONObject(result);
                    if (data.getBoolean("success")) {
                        if (data.has("privacy_policy")) {
                            // false swaps the agree/disagree pair for a single cancel button,
                            // since this path only displays the policy.
                            showWebDialog(data.getJSONObject("privacy_policy").getString("content"), false);
                        } else {
                            settings.openUrl(settings.getValue("privacy_url", "privacy-policy").toString());
                        }
                    }
                } catch (JSONException jsonException) {
                    settings.openUrl(settings.getValue("privacy_url", "privacy-policy").toString());
                }
            }
        });
    }

    /**
     * Records locationSettingsCode before launching, so the result callback knows to recheck GPS.
     */
    private void openLocationSettings(DialogInterface dialog, int which) {
        pendingRequest = locationSettingsCode;
        settingsLauncher.launch(new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS));
    }

    /**
     * Exits only when the policy's exit guard check passes.
     */
    private void exitAppOnCancel(DialogInterface dialog, int which) {
        if (policy.exitGuard().check()) ExitActivity.exitApp(context);
    }

    /**
     * Disagreeing with the privacy sheet exits at once, without asking the exit guard.
     */
    private void dismissAndExit(DialogInterface dialog, View view) {
        dialog.dismiss();
        ExitActivity.exitApp(context);
    }

    /**
     * Agreeing stores show_privacy_policy as false, so later first loads stop requesting
     * privacy_policy and payments in fetchAccountData.
     */
    private void dismissAndHidePrivacy(DialogInterface dialog, View view) {
        dialog.dismiss();
        settings.prefs().edit().putBoolean("show_privacy_policy", false).apply();
    }

    /**
     * Runs when the sheet is shown. It clears background dimming and sets the peek height to the
     * content's measured height, so the whole content is visible in the collapsed state.
     */
    private void setupBottomSheet(View view, DialogInterface dialog) {
        view.findViewById(R.id.button_disagree).setOnClickListener(v -> dismissAndExit(dialog, v));
        view.findViewById(R.id.button_agree).setOnClickListener(v -> dismissAndHidePrivacy(dialog, v));
        BottomSheetDialog d = (BottomSheetDialog) dialog;
        if (d.getWindow() != null) {
            d.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
        }
        FrameLayout bottomSheet = d.findViewById(com.google.android.material.R.id.design_bottom_sheet);
        if (bottomSheet != null) {
            BottomSheetBehavior<FrameLayout> behavior = BottomSheetBehavior.from(bottomSheet);
            behavior.setPeekHeight(view.getHeight());
        }
    }

    private void resetBackPress() {
        exitPending = false;
    }

    /**
     * Results are ignored unless the location settings screen is the pending request.
     */
    private void onLocationSettingsResult(ActivityResult result) {
        if (pendingRequest == locationSettingsCode) {
            checkLocationEnabled();
        }
    }

    /**
     * Opens the app's notification settings in a new task. The package is passed both as the
     * platform extra and as the app_package and app_uid extras.
     */
    private void openNotificationSettings(DialogInterface dialog, int id) {
        Intent intent = new Intent();
        intent.setAction(Settings.ACTION_APP_NOTIFICATION_SETTINGS);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.putExtra("app_package", getPackageName());
        intent.putExtra("app_uid", getApplicationInfo().uid);
        intent.putExtra(Settings.EXTRA_APP_PACKAGE, getPackageName());
        startActivity(intent);
    }

    private static void ignoreDialog(DialogInterface dialog, int id) {
    }

    /**
     * Keeps the screen on and forces full brightness while the notification dialog is shown.
     * requireNonNull throws if the dialog has no window.
     */
    private static void maxBrightnessOnShow(AlertDialog dialog, DialogInterface dialogInterface) {
        Objects.requireNonNull(dialog.getWindow()).addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        WindowManager.LayoutParams lp = dialog.getWindow().getAttributes();
        lp.screenBrightness = WindowManager.LayoutParams.BRIGHTNESS_OVERRIDE_FULL;
        dialog.getWindow().setAttributes(lp);
    }

    private void exitAppOnDenial(DialogInterface dialog, int which) {
        if (policy.exitGuard().check()) ExitActivity.exitApp(context);
    }

    /**
     * Opens this app's system details page in a new task with no history and out of recents.
     * Afterwards it may exit the app, depending on the exit guard.
     */
    private void openAppDetailsSettings(DialogInterface dialog, int which) {
        Intent intent = new Intent();
        intent.setAction(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.setData(Uri.parse("package:" + context.getPackageName()));
        intent.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
        intent.addFlags(Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);
        if (policy.exitGuard().check()) ExitActivity.exitApp(context);
    }

    /**
     * Routes results by pendingRequest. For the notification request, a denial shows a settings
     * prompt, then pendingRequest is cleared and initViews starts the location request. Any other
     * result is scanned for fine location. Granted continues to the GPS check. Denied shows the
     * policy message dialog, or exits directly when that message is empty and the guard allows.
     */
    private void handlePermissionResults(Map<String, Boolean> permissionsMap) {
        if (pendingRequest == defaultRequestCode) {
            // Boolean.FALSE.equals treats a missing entry as not denied, so no prompt appears in
            // that case.
            if (Boolean.FALSE.equals(permissionsMap.get(Manifest.permission.POST_NOTIFICATIONS))) {
                DialogBuilder builder = new DialogBuilder(context);
                builder.setTitle(getString(R.string.permission_required));
                builder.setCancelable(false);
                builder.setMessage(getString(R.string.need_notification_permission)
                        .replace("{APP_NAME}", getString(R.string.app_name)));
                builder.setPositiveButton(R.string.action_settings, HomeActivity.this::openNotificationSettings);
                builder.setNegativeButton(R.string.cancel, HomeActivity::ignoreDialog);
                AlertDialog alertDialog = builder.create();
                alertDialog.setOnShowListener(dialog -> maxBrightnessOnShow(alertDialog, dialog));
                alertDialog.show();
            }
            // Must be cleared before initViews, whose first check would otherwise return straight
            // away.
            pendingRequest = -1;
            initViews();
        } else {
            for (Map.Entry<String, Boolean> item : permissionsMap.entrySet()) {
                if (item.getKey().equals(Manifest.permission.ACCESS_FINE_LOCATION)) {
                    if (item.getValue()) {
                        checkLocationEnabled();
                    } else {
                        String locationMessage = policy.permissionMessage();
                        if (!locationMessage.isEmpty()) {
                            View dialogView = View.inflate(context, R.layout.message_dialog, null);
                            TextView tv = dialogView.findViewById(R.id.message_dialog_text);
                            tv.setText((Build.VERSION.SDK_INT >= Build.VERSION_CODES.N)
                                    ? Html.fromHtml(locationMessage, Html.FROM_HTML_MODE_LEGACY)
                                    : Html.fromHtml(locationMessage));
                            tv.setOnTouchListener(createLinkTouchListener(tv));
                            new DialogBuilder(context)
                                    .setCancelable(false)
                                    .setTitle(R.string.permission_denied)
                                    .setView(dialogView)
                                    .setPositiveButton(R.string.exit_app, HomeActivity.this::exitAppOnDenial)
                                    .setNegativeButton(R.string.button_permission, HomeActivity.this::openAppDetailsSettings)
                                    .show();
                        } else if (policy.exitGuard().check()) {
                            ExitActivity.exitApp(context);
                        }
                    }
                }
            }
        }
    }

    /**
     * Opens the resolved URL and closes the drawer. Returning true consumes the click, so
     * onNavigationItemSelected does not also handle it.
     */
    private boolean openDrawerPage(String url, MenuItem item) {
        settings.openUrl(settings.resolveUrl(url));
        ((DrawerLayout) findViewById(R.id.drawer_layout)).closeDrawer(GravityCompat.START);
        return true;
    }

    /**
     * Same steps as openDrawerPage, used for entries added to other_group.
     */
    private boolean openMenuPage(String url, MenuItem item) {
        settings.openUrl(settings.resolveUrl(url));
        ((DrawerLayout) findViewById(R.id.drawer_layout)).closeDrawer(GravityCompat.START);
        return true;
    }

    /**
     * Shows HTML in a bottom sheet whose agree button stays disabled until the page finishes
     * loading. With agreeButton true, the agree/disagree pair is kept for consent. With false,
     * disagree is hidden and agree becomes a full-width cancel. Navigation inside the WebView is
     * always blocked, and a load error hides the WebView.
     */
    void showWebDialog(String html, boolean agreeButton) {
        View dialogView = View.inflate(context, R.layout.privacy_policy_page, null);
        ((TextView) dialogView.findViewById(R.id.message_dialog_title)).setText(R.string.privacy_policy);
        final WebView webView = dialogView.findViewById(R.id.webview);
        if (!agreeButton) {
            dialogView.findViewById(R.id.button_disagree).setVisibility(View.GONE);
            MaterialButton button = dialogView.findViewById(R.id.button_agree);
            button.setText(R.string.cancel);
            button.setLayoutParams(new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT));
        }
        dialogView.findViewById(R.id.loading_progressbar).setVisibility(View.GONE);
        webView.setWebViewClient(new WebViewClient() {
            @Override
            public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
                webView.setVisibility(View.GONE);
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                dialogView.findViewById(R.id.button_agree).setEnabled(true);
            }

            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                return true;
            }
        });
        // Sets a fixed user agent string for this dialog's WebView.
        webView.getSettings().setUserAgentString("WebView");
        settings.loadHtml(this, webView, html, webBridge);
        // Keeps the user from agreeing before onPageFinished has enabled the button.
        dialogView.findViewById(R.id.button_agree).setEnabled(false);
        createBottomSheet(dialogView).show();
    }

    /**
     * An empty array leaves the drawer unchanged. Otherwise other_group is cleared and rebuilt. An
     * entry whose label equals the contact us string takes over the existing contact item's click.
     * Every other entry is added to other_group with an icon chosen from its label. A JSON error
     * stops the loop and keeps the entries added so far.
     */
    void populateNavigationMenu(JSONArray menuArray) {
        if (menuArray.length() > 0) {
            navigationMenu.removeGroup(R.id.other_group);
            try {
                MenuRenderer renderer = new MenuRenderer(context);
                for (int i = 0; i < menuArray.length(); i++) {
                    final JSONObject itemObject = menuArray.getJSONObject(i);
                    final String url = itemObject.getString("url");
                    final String title = itemObject.getString("label");
                    if (title.equals(getString(R.string.contact_us))) {
                        MenuItem item = navigationMenu.findItem(R.id.nav_contact_us);
                        item.setOnMenuItemClickListener(clicked -> openDrawerPage(url, clicked));
                        styleMenuItem(item);
                    } else {
                        MenuItem item = navigationMenu.add(R.id.other_group, 0, 0, title);
                        item.setIcon(renderer.iconFor(title));
                        item.setOnMenuItemClickListener(clicked -> openMenuPage(url, clicked));
                        styleMenuItem(item);
                    }
                }
            } catch (JSONException ignored) {
            }
        }
    }

    void refreshProfileHeader() {
        ButtonSet.apply(context);
    }

    /**
     * Home is the current screen, so tapping it does nothing. Every other item is handed to
     * MenuNavigator.
     */
    public void menuClickListener(MenuItem item) {
        if (item.getItemId() != R.id.nav_home) {
            MenuNavigator.navigate(this, item);
        }
    }

    /**
     * hasBackground starts false and is set in onCreate only when a stored background image
     * exists.
     */
    public HomeActivity() {
        hasBackground = false;
    }

    /**
     * Chooses the first home section: v5 if cached and accepted, else v4, else the balance header.
     * refresh true replaces section 0 and false appends. Example: with only custom_top_menu_v4
     * cached and a three-item content menu, the v4 section is used. With a two-item menu, v4
     * returns false and the balance header is added.
     */
    void loadTopMenu(boolean refresh) {
        if (!applyTopMenuV5(refresh) && !applyTopMenuV4(refresh)) {
            applyBalanceHeader(refresh);
        }
    }

    /**
     * Builds a v4 section from custom_top_menu_v4. Returns false when the key is absent, content
     * or its headline block is missing, or content.menu does not have exactly three items. JSON
     * errors also return false, after an error toast. Both headers are reset at the start, so each
     * call begins with the standard app bar shown.
     */
    private boolean applyTopMenuV4(boolean refresh) {
        appBar.setVisibility(View.VISIBLE);
        customHeader.setVisibility(View.GONE);
        if (!settings.prefs().contains("custom_top_menu_v4")) return false;
        HomeSectionView.SectionModel section;
        try {
            final JSONObject data = new JSONObject(settings.prefs().getString("custom_top_menu_v4", "{}"));
            section = new HomeSectionView.SectionModel();
            // With a toolbar object, the custom header replaces the app bar, and each image_button
            // entry becomes an action item. Without image_button the action list is null.
            if (data.has("toolbar")) {
                final JSONObject headerData = data.getJSONObject("toolbar");
                section.item.root = customHeader;
                section.item.backgroundColor = headerData.getString("background_color");
                section.item.imageUrl = headerData.getString("logo");
                section.item.title.text = headerData.getJSONObject("title").getString("text");
                section.item.title.color = headerData.getJSONObject("title").getString("text_color");
                section.item.subtitle.text = headerData.getJSONObject("subtitle").getString("text");
                section.item.subtitle.color = headerData.getJSONObject("subtitle").getString("text_color");
                if (headerData.has("image_button")) {
                    final JSONArray buttonArray = headerData.getJSONArray("image_button");
                    for (int i = 0; i < buttonArray.length(); i++) {
                        HomeSectionView.ItemBinder.ItemData.ActionItem action =
                                new HomeSectionView.ItemBinder.ItemData.ActionItem();
                        action.iconUrl = buttonArray.getJSONObject(i).getString("icon");
                        action.url = buttonArray.getJSONObject(i).getString("url");
                        action.visible = buttonArray.getJSONObject(i).getBoolean("show_badge");
                        action.tintColor = buttonArray.getJSONObject(i).getString("background_color");
                        action.badgeColor = buttonArray.getJSONObject(i).getString("badge_color");
                        section.item.actions.add(action);
                    }
                } else {
                    section.item.actions = null;
                }
                appBar.setVisibility(View.GONE);
                customHeader.setVisibility(View.VISIBLE);
            } else {
                section.item = null;
            }
            if (data.has("banner")) {
                section.slider = HomeSectionView.SliderController.SliderSettings.parse(data.getJSONObject("banner"));
            } else {
                section.slider = null;
            }
            if (!data.has("content")) return false;
            final JSONObject contentData = data.getJSONObject("content");
            section.content.cardColor = contentData.getString("background_color");
            JSONObject topMenuItem = null;
            // Headline keys are tried in the order headline, top_menu, headline_menu, and the
            // first present one wins.
            if (contentData.has("headline")) {
                topMenuItem = contentData.getJSONObject("headline");
            } else if (contentData.has("top_menu")) {
                topMenuItem = contentData.getJSONObject("top_menu");
            } else if (contentData.has("headline_menu")) {
                topMenuItem = contentData.getJSONObject("headline_menu");
            }
            if (topMenuItem == null) return false;
            section.content.items.background = topMenuItem.getString("background_color");
            // The headline menu needs at least two objects, otherwise getJSONObject throws and the
            // error toast appears. Missing fields fall back to the empty string passed to
            // getJsonValue.
            final JSONArray topMenuArray = topMenuItem.getJSONArray("menu");
            section.content.items.buttonOne.icon = (String) settings.getJsonValue("icon", topMenuArray.getJSONObject(0), "");
            section.content.items.buttonOne.text = (String) settings.getJsonValue("title", topMenuArray.getJSONObject(0), "");
            section.content.items.buttonOne.value = (String) settings.getJsonValue("value", topMenuArray.getJSONObject(0), "");
            section.content.items.buttonOne.url = (String) settings.getJsonValue("url", topMenuArray.getJSONObject(0), "");
            section.content.items.buttonOne.textColor = (String) settings.getJsonValue("text_color", topMenuArray.getJSONObject(0), "");
            section.content.items.buttonTwo.icon = (String) settings.getJsonValue("icon", topMenuArray.getJSONObject(1), "");
            section.content.items.buttonTwo.text = (String) settings.getJsonValue("title", topMenuArray.getJSONObject(1), "");
            section.content.items.buttonTwo.value = (String) settings.getJsonValue("value", topMenuArray.getJSONObject(1), "");
            section.content.items.buttonTwo.url = (String) settings.getJsonValue("url", topMenuArray.getJSONObject(1), "");
            section.content.items.buttonTwo.textColor = (String) settings.getJsonValue("text_color", topMenuArray.getJSONObject(1), "");
            final JSONArray menuArray = contentData.getJSONArray("menu");
            // Only exactly three content buttons produce a section. Any other count returns false
            // so loadTopMenu falls back to the balance header.
            if (menuArray.length() == 3) {
                section.content.buttonOne = HomeSectionView.SectionModel.SectionContent.ButtonData.parse(menuArray.getJSONObject(0));
                section.content.buttonTwo = HomeSectionView.SectionModel.SectionContent.ButtonData.parse(menuArray.getJSONObject(1));
                section.content.buttonThree = HomeSectionView.SectionModel.SectionContent.ButtonData.parse(menuArray.getJSONObject(2));
                if (contentData.has("flash_info")) {
                    section.content.footer = FooterView.FooterData.parse(contentData.getJSONObject("flash_info"));
                } else {
                    section.content.footer = null;
                }
                // A refresh replaces the section at index 0. A first build appends it to the
                // emptied container.
                if (refresh) {
                    homeContent.replaceSection(0, section);
                } else {
                    homeContent.addSection(section);
                }
                return true;
            }
            return false;
        } catch (JSONException e) {
            Toasts.make(context, "Top Menu V4 Error!", Toast.LENGTH_SHORT, Toasts.STYLE_ERROR).show();
            return false;
        }
    }

    /**
     * Builds a v5 section from custom_top_menu_v5. Most blocks are optional and checked with
     * instanceof, so a value of the wrong type turns that part into null instead of throwing. The
     * only requirement is a content object whose menu is an object. Once parsing gets through, it
     * returns true after adding or replacing section 0.
     */
    private boolean applyTopMenuV5(boolean refresh) {
        appBar.setVisibility(View.VISIBLE);
        customHeader.setVisibility(View.GONE);
        if (!settings.prefs().contains("custom_top_menu_v5")) return false;
        TopMenuV5.Data section;
        try {
            final JSONObject data = new JSONObject(settings.prefs().getString("custom_top_menu_v5", "{}"));
            section = new TopMenuV5.Data();
            // A missing content key throws here and shows the V5 error toast.
            final JSONObject contentData = data.getJSONObject("content");
            // A menu that is missing or not an object returns false without a toast, so v4 is
            // tried next.
            if (!contentData.has("menu") || !(contentData.get("menu") instanceof JSONObject)) return false;
            section.content.menu = MenuData.Parser.parse(contentData.get("menu"));

            // check toolbar
            if (data.has("toolbar") && (data.get("toolbar") instanceof JSONObject)) {
                final JSONObject headerData = data.getJSONObject("toolbar");
                section.toolbar.root = customHeader;
                section.toolbar.backgroundColor = headerData.getString("background_color");
                section.toolbar.imageUrl = headerData.getString("logo");
                section.toolbar.title.text = headerData.getJSONObject("title").getString("text");
                section.toolbar.title.color = headerData.getJSONObject("title").getString("text_color");
                section.toolbar.subtitle.text = headerData.getJSONObject("subtitle").getString("text");
                section.toolbar.subtitle.color = headerData.getJSONObject("subtitle").getString("text_color");
                if (headerData.has("button")) {
                    // An array of buttons gives image action buttons. A single button object gives
                    // one footer button. Any other type drops both.
                    if (headerData.get("button") instanceof JSONArray) {
                        // Image Button
                        final JSONArray buttonArray = headerData.getJSONArray("button");
                        for (int i = 0; i < buttonArray.length(); i++) {
                            HomeSectionView.ItemBinder.ItemData.ActionItem action =
                                    new HomeSectionView.ItemBinder.ItemData.ActionItem();
                            action.iconUrl = buttonArray.getJSONObject(i).getString("icon");
                            action.url = buttonArray.getJSONObject(i).getString("url");
                            action.visible = buttonArray.getJSONObject(i).getBoolean("show_badge");
                            action.tintColor = buttonArray.getJSONObject(i).getString("background_color");
                            action.badgeColor = buttonArray.getJSONObject(i).getString("badge_color");
                            section.toolbar.actions.add(action);
                        }
                        section.toolbar.footer = null;
                    } else if (headerData.get("button") instanceof JSONObject) {
                        // Footer
                        section.toolbar.actions = null;
                        final JSONObject footer = headerData.getJSONObject("button");
                        section.toolbar.footer.text = footer.getString("label");
                        section.toolbar.footer.url = footer.getString("url");
                        section.toolbar.footer.iconUrl = footer.getString("icon");
                        section.toolbar.footer.iconPosition = footer.getString("icon_position");
                        if (footer.has("colors")) {
                            final JSONObject colors = footer.getJSONObject("colors");
                            // Each color defaults to an empty string when it is absent.
                            section.toolbar.footer.style.backgroundTint = colors.has("background") ? colors.getString("background") : "";
                            section.toolbar.footer.style.strokeColor = colors.has("stroke") ? colors.getString("stroke") : "";
                            section.toolbar.footer.style.textColor = colors.has("text") ? colors.getString("text") : "";
                        }
                    } else {
                        section.toolbar.actions = null;
                        section.toolbar.footer = null;
                    }
                } else {
                    section.toolbar.actions = null;
                }
                appBar.setVisibility(View.GONE);
                customHeader.setVisibility(View.VISIBLE);
            } else {
                section.toolbar = null;
            }

            // check banner
            if (data.has("banner")) {
                // banner instead of top_content:{ banner, menu }
                section.topContent.banner = HomeSectionView.SliderController.SliderSettings.parse(data.getJSONObject("banner"));
                section.topContent.menu = null;
            } else {
                // top_content
                if (data.has("top_content") && (data.get("top_content") instanceof JSONObject)) {
                    // top_content:{ banner, menu }
                    final JSONObject topContent = data.getJSONObject("top_content");
                    // Each content color is copied only when present, otherwise the section's own
                    // default stays.
                    if (topContent.has("background_color")) {
                        section.topContent.background = topContent.getString("background_color");
                    }
                    // banner
                    section.topContent.banner = (!topContent.has("banner") || !(topContent.get("banner") instanceof JSONObject)) ? null :
                            HomeSectionView.SliderController.SliderSettings.parse(topContent.getJSONObject("banner"));
                    // menu
                    if (!topContent.has("menu") || !(topContent.get("menu") instanceof JSONObject)) {
                        section.topContent.menu = null;
                    } else {
                        section.topContent.menu = MenuData.Parser.parse(topContent.get("menu"));
                    }
                } else {
                    section.topContent.banner = null;
                    section.topContent.menu = null;
                }
            }

            // check content
            if (contentData.has("background_color")) {
                section.content.background = contentData.getString("background_color");
            }
            if (contentData.has("border_color")) {
                section.content.border = contentData.getString("border_color");
            }
            if (contentData.has("divider_color")) {
                section.content.divider = contentData.getString("divider_color");
            }
            JSONObject topMenuItem = null;
            // Uses the same key order as v4, but only values that are objects count.
            if (contentData.has("headline") && (contentData.get("headline") instanceof JSONObject)) {
                topMenuItem = contentData.getJSONObject("headline");
            } else if (contentData.has("top_menu") && (contentData.get("top_menu") instanceof JSONObject)) {
                topMenuItem = contentData.getJSONObject("top_menu");
            } else if (contentData.has("headline_menu") && (contentData.get("headline_menu") instanceof JSONObject)) {
                topMenuItem = contentData.getJSONObject("headline_menu");
            }
            if (topMenuItem != null) {
                section.content.headline = TopMenuV5.Data.Content.Headline.parse(topMenuItem);
            } else {
                section.content.headline = null;
            }
            // content.footer
            if (contentData.has("flash_info") && contentData.get("flash_info") instanceof JSONObject) {
                section.content.footer = FooterView.FooterData.parse(contentData.getJSONObject("flash_info"));
            } else {
                section.content.footer = null;
            }

            // Same add-or-replace rule as v4, keyed on the refresh flag.
            if (refresh) {
                homeContent.replaceSection(0, section);
            } else {
                homeContent.addSection(section);
            }

            return true;
        } catch (JSONException e) {
            Toasts.make(context, "Top Menu V5 Error!", Toast.LENGTH_SHORT, Toasts.STYLE_ERROR).show();
            return false;
        }
    }

    /**
     * Fallback first section. It shows the cached balance_str, or the loading text until an
     * account reply has cached one, plus the cached notification count, which defaults to 0.
     */
    private void applyBalanceHeader(boolean refresh) {
        appBar.setVisibility(View.VISIBLE);
        customHeader.setVisibility(View.GONE);
        final BalanceHeader.Data section = new BalanceHeader.Data();
        section.hasBackground = hasBackground;
        section.balance = settings.prefs().getString("balance_str", getString(R.string.loading));
        section.notificationCount = settings.prefs().getInt("notification_count", 0);

        if (refresh) {
            homeContent.replaceSection(0, section);
        } else {
            homeContent.addSection(section);
        }
    }

    /**
     * Handles taps on links in the location dialogs. tos and privacy-policy open in-app dialogs
     * whose exit callback asks the exit guard, and any other URL goes to openUrl. Returning false
     * after a link tap lets the TextView process the touch too, while touches away from links are
     * consumed.
     */
    private View.OnTouchListener createLinkTouchListener(TextView tv) {
        return new View.OnTouchListener() {
            public boolean onTouch(View view, MotionEvent event) {
                final CharSequence text = tv.getText();
                // Maps the touch point to a character index and looks up the URL spans covering
                // it. Only the first span is used.
                final int spanIndex = settings.offsetForPosition(tv, event.getX(), event.getY());
                final URLSpan[] spans = ((Spanned) text).getSpans(spanIndex, spanIndex, URLSpan.class);
                if (spans.length > 0) {
                    Dialog dialog = null;
                    if (spans[0].getURL().equals("tos")) {
                        dialog = new TermsDialog(HomeActivity.this, true)
                                .setCallback(new TermsDialog.Callback() {
                                    @Override public void onCancel() {
                                    }

                                    @Override public void onExit() {
                                        if (policy.exitGuard().check()) ExitActivity.exitApp(context);
                                    }
                                });
                    } else if (spans[0].getURL().equals("privacy-policy")) {
                        dialog = new PrivacyDialog(HomeActivity.this, true)
                                .setCallback(new PrivacyDialog.Callback() {
                                    @Override public void onCancel() {
                                    }

                                    @Override public void onExit() {
                                        if (policy.exitGuard().check()) ExitActivity.exitApp(context);
                                    }
                                });
                    } else {
                        settings.openUrl(spans[0].getURL());
                    }
                    if (dialog != null) dialog.show();
                    return false;
                }
                return true;
            }
        };
    }

    /**
     * Loads a page that only holds a script. The script reads the device position and passes
     * latitude and longitude to setLatLong on the script-side bridge object. The chrome client
     * allows geolocation prompts without retaining the choice, and grants every other permission
     * request exactly as asked.
     */
    private void setupBridgeWebView() {
        WebView webView = findViewById(R.id.webview);
        webView.setVisibility(View.VISIBLE);
        settings.setupWebView(this, webView, webBridge);
        webView.setWebChromeClient(new WebChromeClient() {
            @Override
            public void onGeolocationPermissionsShowPrompt(String origin, GeolocationPermissions.Callback callback) {
                callback.invoke(origin, true, false);
            }

            @Override
            public void onPermissionRequest(PermissionRequest request) {
                request.grant(request.getResources());
            }
        });
        settings.loadHtml(this, webView,
                "<script>\n        if (navigator.geolocation) {\n            navigator.geolocation.getCurrentPosition(function (e) {\n                w38s.setLatLong(e.coords.latitude, e.coords.longitude);\n            }, function (e) {});\n        }\n    </script>",
                webBridge);
    }

    /**
     * Shows HTML in a plain WebView dialog with a close button. Used for popups from the account
     * reply and from launch extras.
     */
    private void openPopupWebView(String html) {
        WebView webView = new WebView(context);
        settings.loadHtml(this, webView, html, webBridge);
        new DialogBuilder(context)
                .setView(webView)
                .setPositiveButton(R.string.close, null)
                .show();
    }

    /**
     * optString returns an empty string when content is missing, so an empty page opens instead of
     * an exception.
     */
    void showPopup(JSONObject data) {
        openPopupWebView(data.optString("content"));
    }

    /**
     * Sends the account request handled by AccountLoadCallback. Privacy policy and payments are
     * requested only on a non-refresh load while show_privacy_policy is still true, its default,
     * so refresh loads never ask for them.
     */
    private void fetchAccountData(boolean isRefresh) {
        Map<String, Object> params = settings.newParams();
        params.put("requests[0]", "account");
        params.put("requests[1]", "navigation_menu");
        params.put("requests[2]", "unread_notification_count");
        params.put("requests[3]", "popup");
        params.put("requests[4]", "config");
        if (!isRefresh && settings.prefs().getBoolean("show_privacy_policy", true)) {
            params.put("requests[5]", "privacy_policy");
            params.put("requests[6]", "payments");
        }
        params.put("requests[11]", "bottom_menu");
        params.put("requests[14]", "top_menu_v4");
        params.put("requests[15]", "top_menu_v5");
        apiClient.request(settings.apiUrl("get"), params, new AccountLoadCallback(this, isRefresh));
    }

    /**
     * Opens the screen for each fixed drawer item by id. Items with no case here only close the
     * drawer. Returning true marks the tapped item as selected.
     */
    @Override
    public boolean onNavigationItemSelected(MenuItem item) {
        int i = item.getItemId();
        if (i == R.id.nav_account) {
            startActivity(new Intent(this, AccountActivity.class));
        } else if (i == R.id.nav_testimonial) {
            startActivity(new Intent(this, TestimonialActivity.class));
        } else if (i == R.id.nav_blog) {
            startActivity(new Intent(this, BlogActivity.class));
        } else if (i == R.id.nav_tos) {
            startActivity(new Intent(this, TosActivity.class));
        } else if (i == R.id.nav_privacy) {
            showPrivacyPolicy();
        } else if (i == R.id.nav_faq) {
            startActivity(new Intent(this, FaqActivity.class));
        } else if (i == R.id.nav_contact_us) {
            startActivity(new Intent(this, ContactUsActivity.class));
        } else if (i == R.id.nav_transactions) {
            startActivity(new Intent(this, TransactionsActivity.class));
        } else if (i == R.id.nav_balance) {
            startActivity(new Intent(this, BalanceActivity.class));
        } else if (i == R.id.nav_notification) {
            startActivity(new Intent(this, NotificationActivity.class));
        }
        ((DrawerLayout) findViewById(R.id.drawer_layout)).closeDrawer(GravityCompat.START);
        return true;
    }

    /**
     * Back closes an open drawer first. Otherwise the first press arms exitPending and shows a
     * toast with a 2000 ms reset, and a second press within that time exits.
     */
    public void handleBackPress() {
        DrawerLayout drawer = findViewById(R.id.drawer_layout);
        if (drawer.isDrawerOpen(GravityCompat.START)) {
            drawer.closeDrawer(GravityCompat.START);
        } else if (exitPending) {
            ExitActivity.exitApp(context);
        } else {
            exitPending = true;
            Toast.makeText(this, getString(R.string.press_again_exit), Toast.LENGTH_SHORT).show();
            new Handler().postDelayed(this::resetBackPress, 2000);
        }
    }

    /**
     * Makes the onResume that directly follows onCreate skip auto refresh, since renderHomeContent
     * has just fetched. Cleared at the end of every onResume.
     */
    boolean skip = true;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        skip = true;
        super.onCreate(savedInstanceState);
        // Created before anything that loads HTML or builds the home host, since both take this
        // bridge.
        webBridge = new WebBridge(this);
        autoRefreshEnabled = (boolean) settings.getValue("home_auto_refresh", false);
        apiClient = new ApiClient(this);
        setContentView(R.layout.home_activity);
        // 0 and 0 turn off the transition animation for this screen.
        overridePendingTransition( 0, 0);
        toolbar = findViewById(R.id.toolbar);
        appBar = findViewById(R.id.app_bar);
        customHeader = findViewById(R.id.custom_header);

        // home_bg_image holds a Base64 image. When set, it becomes the main layout's background,
        // and the app bar and toolbar lose their own backgrounds so the image shows through.
        final String homeBgString = settings.prefs().getString("home_bg_image", "");
        if (!homeBgString.isEmpty()) {
            hasBackground = true;
            final byte[] decodedBytes = Base64.decode(homeBgString, Base64.DEFAULT);
            final Bitmap bitmapImage = BitmapFactory.decodeByteArray(decodedBytes, 0, decodedBytes.length);
            final Drawable background = new BitmapDrawable(getResources(), bitmapImage);
            findViewById(R.id.main_layout).setBackground(background);
            appBar.setBackground(null);
            toolbar.setBackground(null);
        }

        policy = settings.services().policy();

        // Launchers have to be registered during creation. Both route into handlers that check
        // pendingRequest.
        settingsLauncher = registerForActivityResult(
                new ActivityResultContracts.StartActivityForResult(),
                result -> onLocationSettingsResult(result)
        );
        permissionLauncher = registerForActivityResult(
                new ActivityResultContracts.RequestMultiplePermissions(),
                result -> handlePermissionResults(result)
        );
        // From Android 13 (TIRAMISU), the notification permission is asked first. pendingRequest
        // makes initViews wait until its result arrives.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU && !settings.hasPermission(Manifest.permission.POST_NOTIFICATIONS)) {
            pendingRequest = defaultRequestCode;
            permissionLauncher.launch(new String[] {Manifest.permission.POST_NOTIFICATIONS});
        }

        swipeRefresh = findViewById(R.id.swipe_refresh);
        final String backgroundColor = settings.backgroundColor();
        // In restricted mode the configured color is replaced by transparency.
        if (backgroundColor != null) {
            if (!settings.isRestricted())
                swipeRefresh.setBackgroundColor(Color.parseColor(backgroundColor));
            else
                swipeRefresh.setBackgroundColor(Color.TRANSPARENT);
        }
        refreshProfileHeader();
        setSupportActionBar(toolbar);
        DrawerLayout drawer = findViewById(R.id.drawer_layout);
        ActionBarDrawerToggle toggle = new ActionBarDrawerToggle(
                this, drawer, toolbar, R.string.navigation_drawer_open, R.string.navigation_drawer_close);
        drawer.addDrawerListener(toggle);
        toggle.syncState();
        NavigationView navigationView = findViewById(R.id.nav_view);
        navigationView.getMenu().findItem(R.id.nav_testimonial)
                .setVisible(!((boolean) settings.getValue("hide_testimonial", false)));
        navigationView.setNavigationItemSelectedListener(this);
        navigationMenu = navigationView.getMenu();
        for (int i = 0; i < navigationMenu.size(); i++) {
            styleMenuItem(navigationMenu.getItem(i));
        }
        if ((boolean) settings.getValue("hide_sidebar_menu", false)) {
            toolbar.setNavigationIcon(null);
        }
        bottomNavigation = findViewById(R.id.bottom_navigation);
        // Returning false leaves the selection unchanged, so home stays checked while other items
        // navigate away.
        bottomNavigation.setOnItemSelectedListener(item -> {
            menuClickListener(item);
            return false;
        });
        if (!(boolean) settings.getValue("hide_bottom_menu", false)) {
            Menu menu = bottomNavigation.getMenu();
            // A cached custom bottom menu replaces the layout items before home is checked. A
            // malformed cache is ignored.
            if (settings.prefs().getString("custom_bottom_menu", null) != null) {
                try {
                    MenuRenderer.render(context, bottomNavigation, new JSONObject(settings.prefs().getString("custom_bottom_menu", "{}")));
                } catch (JSONException ignored) {
                }
            }
            menu.findItem(R.id.nav_home).setChecked(true);
            for (int i = 0; i < menu.size(); i++) {
                styleMenuItem(menu.getItem(i));
            }
        } else {
            bottomNavigation.setVisibility(View.GONE);
        }
        final View headerLayout = navigationView.getHeaderView(0);
        userNameView = headerLayout.findViewById(R.id.name_textview);
        userEmailView = headerLayout.findViewById(R.id.email_textview);
        // Cached name and email are shown until AccountLoadCallback writes fresh values.
        userNameView.setText(settings.prefs().getString("user_name", getString(R.string.loading)));
        userEmailView.setText(settings.prefs().getString("user_email", getString(R.string.loading)));
        final String cToolbar = (String) settings.getValue("toolbar_color", "");
        // Toolbar and status bar colors apply only outside restricted mode and when a color is
        // configured.
        if (!settings.isRestricted() && !cToolbar.isEmpty()) {
            final int toolbarColor = Color.parseColor(cToolbar);
            getWindow().setStatusBarColor(toolbarColor);
            toolbar.setBackgroundColor(toolbarColor);
        }
        final String cToolbarText = (String) settings.getValue("toolbar_text_color", "");
        if (!settings.isRestricted() && !cToolbarText.isEmpty()) {
            final int color = Color.parseColor(cToolbarText);
            toolbar.setTitleTextColor(color);
            toggle.getDrawerArrowDrawable().setColor(color);
        }
        // Launch extras are handled one at a time in the order webview, popup_webview, popup,
        // share_message. Each is removed after use, so reading the intent again does not repeat
        // it.
        if (getIntent().hasExtra("webview")) {
            settings.openUrl(getIntent().getStringExtra("webview"));
            getIntent().removeExtra("webview");
        } else if (getIntent().hasExtra("popup_webview")) {
            openPopupWebView(getIntent().getStringExtra("popup_webview"));
            getIntent().removeExtra("popup_webview");
        } else if (getIntent().hasExtra("popup")) {
            try {
                final String jsonString = getIntent().getStringExtra("popup");
                if (jsonString != null) {
                    showPopup(new JSONObject(jsonString));
                }
            } catch (JSONException ignored) {
            }
            getIntent().removeExtra("popup");
        } else if (getIntent().hasExtra("share_message")) {
            Intent sendIntent = new Intent();
            sendIntent.setAction(Intent.ACTION_SEND);
            sendIntent.putExtra(Intent.EXTRA_TEXT, getIntent().getStringExtra("share_message"));
            sendIntent.setType("text/plain");
            String title = null;
            if (getIntent().hasExtra("share_title")) {
                title = getIntent().getStringExtra("share_title");
            }
            // A null title leaves the chooser without a title.
            Intent shareIntent = Intent.createChooser(sendIntent, title);
            getIntent().removeExtra("share_message");
            if (getIntent().hasExtra("share_title")) {
                getIntent().removeExtra("share_title");
            }
            startActivity(shareIntent);
        }
        // Runs before the home content is built. While the notification request is pending it
        // returns, and it runs again from handlePermissionResults.
        initViews();
        // Menampilkan Main page
        renderHomeContent();
        // Each lifecycle method stores its name in homeContent.lastEvent. The later null checks
        // cover calls that come before renderHomeContent has built the host.
        homeContent.lastEvent = "onCreate";

        // Pulling to refresh reruns the full home fetch, which re-renders the sections when a
        // non-empty main page arrives.
        swipeRefresh.setOnRefreshListener(this::fetchHomeData);
        getOnBackPressedDispatcher().addCallback(new OnBackPressedCallback(true) {
            @Override
            public void handleOnBackPressed() {
                handleBackPress();
            }
        });
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Adds a balance action item that starts hidden.
        actionMenuItem = menu.add(R.string.loading);
        actionMenuItem.setActionView(R.layout.balance_layout);
        actionMenuItem.setShowAsActionFlags(MenuItem.SHOW_AS_ACTION_ALWAYS);
        actionMenuItem.setVisible(false);
        return super.onCreateOptionsMenu(menu);
    }

    @Override protected void onDestroy() {
        super.onDestroy();
        if (homeContent != null) {
            homeContent.lastEvent = "onDestroy";
        }
    }

    @Override protected void onPause() {
        super.onPause();
        if (homeContent != null) {
            homeContent.lastEvent = "onPause";
        }
    }

    @Override protected void onRestart() {
        super.onRestart();
        if (homeContent != null) {
            homeContent.lastEvent = "onRestart";
        }
    }

    @Override protected void onResume() {
        super.onResume();
        if (homeContent != null) {
            homeContent.lastEvent = "onResume";
        }
        // Auto refresh runs only from the second resume on, and only when home_auto_refresh is
        // enabled.
        if (!skip) {
            if (autoRefreshEnabled) {
                fetchAccountData(true);
            }
        }
        skip = false;
    }

    @Override protected void onStop() {
        super.onStop();
        if (homeContent != null) {
            homeContent.lastEvent = "onStop";
        }
    }
}
