/*
 * Handles the reply to the account request sent by HomeActivity.fetchAccountData and copies each
 * section into the activity's views and shared preferences. On a successful reply it saves
 * settings and fills the drawer header. It caches the user fields and notification count and syncs
 * the cached bottom and top menu JSON, removing the keys a reply lacks. It then rebuilds the
 * drawer menu and payment data, shows the privacy policy or asks for an in-app review, and finally
 * rebuilds the first home section through loadTopMenu(true). Any JSONException ends processing at
 * that step with no message, so every later step is skipped.
 */
package com.w38s;

import config.ButtonSet;

import helpers.ApiClient;
import helpers.MenuRenderer;

import com.google.android.play.core.review.ReviewManager;
import com.google.android.play.core.review.ReviewManagerFactory;

import org.json.JSONException;
import org.json.JSONObject;

class AccountLoadCallback implements ApiClient.Callback {
    private final HomeActivity activity;
    /**
     * True when the request came from an onResume auto refresh. It only affects whether the in-app
     * review may be requested below.
     */
    private final boolean refresh;

    AccountLoadCallback(HomeActivity activity, boolean refresh) {
        this.activity = activity;
        this.refresh = refresh;
    }

    @Override public void onError(String message) {
    }

    @Override
    public void onSuccess(String result) {
        try {
            JSONObject data = new JSONObject(result);
            // A reply whose success flag is false is ignored. A missing flag throws, lands in the
            // empty catch and likewise changes nothing.
            if (data.getBoolean("success")) {
                activity.settings.saveSettings(data);

                JSONObject user = data.getJSONObject("account").getJSONObject("results");
                activity.userNameView.setText(user.getString("name"));
                activity.userEmailView.setText(user.getString("email"));

                // The greeting is built from the account name, so a name X gives the title "Hai,
                // X". An empty subtitle object is passed with it.
                JSONObject title = new JSONObject().put("title", "Hai, " + user.getString("name"));
                JSONObject subtitle = new JSONObject();
                ButtonSet.show(activity.context, title, subtitle);
                activity.refreshProfileHeader();
                // The count is stored only when the reply has this key, so an older count stays
                // cached otherwise. applyBalanceHeader reads it with a default of 0.
                if (data.has("unread_notification_count")) {
                    activity.settings.prefs().edit()
                            .putInt("notification_count", data.getJSONObject("unread_notification_count").getInt("result"))
                            .apply();
                }

                if (data.has("bottom_menu") && data.getJSONObject("bottom_menu").getBoolean("success")) {
                    final JSONObject bottomMenu = data.getJSONObject("bottom_menu").getJSONObject("results");
                    // Re-renders the bottom bar only when the serialized menu differs from the
                    // cached string, so an identical reply causes no redraw. The cache is written
                    // before rendering so the next comparison sees the new value.
                    if (!activity.settings.prefs().getString("custom_bottom_menu", "").equals(bottomMenu.toString())) {
                        activity.settings.prefs().edit().putString("custom_bottom_menu", bottomMenu.toString()).apply();
                        MenuRenderer.render(activity.context, activity.bottomNavigation, bottomMenu);
                    }
                } else {
                    // A missing or unsuccessful bottom_menu clears the cache, so the next onCreate
                    // keeps the bottom bar items from the layout.
                    activity.settings.prefs().edit().remove("custom_bottom_menu").apply();
                }

                // The instanceof check lets a popup value that is not an object be skipped instead
                // of throwing.
                if (data.has("popup") && (data.get("popup") instanceof JSONObject) && data.getJSONObject("popup").getBoolean("success")) {
                    activity.showPopup(data.getJSONObject("popup").getJSONObject("results"));
                }

                // These cached strings feed the drawer header in onCreate and the balance header
                // on later loads, before any reply arrives. A reply without phone throws here, so
                // the menus below are not updated.
                activity.settings.prefs().edit()
                        .putString("balance_str", user.getString("balance_str"))
                        .putString("user_name", user.getString("name"))
                        .putString("user_email", user.getString("email"))
                        .putString("user_phone", user.getString("phone"))
                        .apply();

                // Custom top menu
                if (data.has("top_menu_v5") && data.getJSONObject("top_menu_v5").getBoolean("success")) {
                    // The v5 and v4 caches are kept side by side. loadTopMenu tries v5 first, then
                    // v4, and then falls back to the plain balance header.
                    activity.settings.prefs().edit()
                            .putString("custom_top_menu_v5", data.getJSONObject("top_menu_v5").getJSONObject("results").toString())
                            .apply();
                } else {
                    activity.settings.prefs().edit().remove("custom_top_menu_v5").apply();
                }
                if (data.has("top_menu_v4") && data.getJSONObject("top_menu_v4").getBoolean("success")) {
                    activity.settings.prefs().edit()
                            .putString("custom_top_menu_v4", data.getJSONObject("top_menu_v4").getJSONObject("results").toString())
                            .apply();
                } else {
                    activity.settings.prefs().edit().remove("custom_top_menu_v4").apply();
                }
                // Older top menu keys are removed on every successful reply, so only the v4 and v5
                // caches can remain.
                activity.settings.prefs().edit().remove("custom_top_menu_v3").apply();
                activity.settings.prefs().edit().remove("custom_top_menu_v2").apply();
                activity.settings.prefs().edit().remove("custom_top_menu").apply();

                if (data.has("navigation_menu") && data.getJSONObject("navigation_menu").getBoolean("success")) {
                    if (data.getJSONObject("navigation_menu").has("override")) {
                        data.getJSONObject("navigation_menu").getBoolean("override");
                    }
                    // Replaces the drawer's other_group entries with the items in results. An
                    // empty array leaves the drawer as it is.
                    activity.populateNavigationMenu(data.getJSONObject("navigation_menu").getJSONArray("results"));
                }

                if (data.has("payments")) {
                    // Payments only arrive when fetchAccountData asked for them, which happens on
                    // a first load while the privacy flag is still set.
                    activity.settings.savePayments(data.getJSONObject("payments").getJSONArray("results"));
                }
                if (data.has("payment_group")) {
                    activity.settings.savePaymentGroup(data.getJSONObject("payment_group").getJSONObject("results"));
                }

                // privacy_policy is present only when it was requested, and showing it takes
                // precedence. Otherwise, on a non-refresh load with a positive balance, the
                // in-app review flow is launched once its info arrives, with an empty callback.
                if (data.has("privacy_policy")) {
                    activity.showWebDialog(data.getJSONObject("privacy_policy").getString("content"), true);
                } else if (!refresh && user.getLong("balance") > 0) {
                    final ReviewManager manager = ReviewManagerFactory.create(activity);
                    manager.requestReviewFlow().addOnSuccessListener(info -> manager.launchReviewFlow(activity, info).addOnSuccessListener(done -> {
                    }));
                }

                // Runs last so the top section is rebuilt from the caches written above. Passing
                // true replaces section 0 instead of adding a second top section.
                activity.loadTopMenu(true);
            }
        } catch (JSONException ignore) {
        }
    }
}
