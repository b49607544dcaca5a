/*
 * Robolectric tests for how the home screen loads, caches and refreshes its data. A valid cached
 * main_page is drawn at once, and only the account-related sections are fetched. An empty or bad
 * cache triggers a full fetch that is saved back. Further tests cover pull-to-refresh with server
 * errors and a stopped server, partial account answers, auto-refresh on resume driven by config,
 * and config colours with the disable_colors switch. storeSection, prefs, start, lastGet, texts
 * and dialogText come from HomeTestBase.
 */
package com.w38s;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.View;

import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;

public class HomeDataTest extends HomeTestBase {
    /**
     * A one-card main page holding a form titled "Cached form". Seeing that title proves the cache
     * was drawn, since the fetched main page shows "Isi Pulsa" instead.
     */
    private static final String MAIN_PAGE = "[{\"type\":\"form\",\"title\":\"Cached form\",\"action\":\"order\",\"button\":\"Go\","
            + "\"primary\":{\"name\":\"a\",\"label\":\"A\"},\"secondary\":{\"name\":\"b\",\"label\":\"B\"}}]";

    private View cards() {
        return activity.findViewById(R.id.home_cards_container);
    }

    /**
     * SwipeRefreshLayout offers no public way to fire its listener, so the private mListener field
     * is read by reflection. setRefreshing(true) first makes the spinner state match a real pull.
     */
    private void pullToRefresh() throws Exception {
        java.lang.reflect.Field field = SwipeRefreshLayout.class.getDeclaredField("mListener");
        field.setAccessible(true);
        activity.swipeRefresh.setRefreshing(true);
        ((SwipeRefreshLayout.OnRefreshListener) field.get(activity.swipeRefresh)).onRefresh();
    }

    @Test
    public void cachedMainPageShowsCardsAndFetchesOnlyAccountData() throws Exception {
        prefs().edit().putString("main_page", MAIN_PAGE).apply();
        start();
        // Checked both before and after the account data arrives, so applying the account answer
        // must not replace the cached cards.
        assertTrue(texts(cards()).contains("Cached form"));
        await(() -> activity.userNameView.getText().toString().equals("Budi Santoso"));
        assertTrue(texts(cards()).contains("Cached form"));
        assertEquals("budi@contoh.id", activity.userEmailView.getText().toString());
        // The last GET names the account, privacy_policy and payments sections but not main_page,
        // so a valid cache skips the full fetch.
        String get = lastGet();
        assertTrue(get.contains("=account") && get.contains("=privacy_policy") && get.contains("=payments"));
        assertFalse(get.contains("main_page"));
    }

    @Test
    public void emptyOrBadCacheFetchesAndSavesTheFullPayload() throws Exception {
        prefs().edit().putString("main_page", "not json").apply();
        start();
        await(() -> texts(cards()).contains("Isi Pulsa"));
        // The fetched main page has two cards and replaces the unparseable cache.
        assertTrue(new JSONArray(prefs().getString("main_page", "")).length() == 2);
        assertTrue(prefs().contains("products") && prefs().contains("config") && prefs().contains("custom_bottom_menu"));
        // The full fetch also applies the custom bottom menu, whose second item takes its title
        // from the server data.
        assertEquals("Transaksi", activity.bottomNavigation.getMenu().getItem(1).getTitle().toString());
    }

    @Test
    public void pullToRefreshStopsTheSpinnerAndShowsErrors() throws Exception {
        prefs().edit().putString("main_page", MAIN_PAGE).putBoolean("show_privacy_policy", false).apply();
        storeSection("popup", null);
        start();
        await(() -> activity.userNameView.getText().toString().equals("Budi Santoso"));
        pullToRefresh();
        // A successful refresh clears the spinner and redraws the cards from the server.
        await(() -> !activity.swipeRefresh.isRefreshing());
        assertTrue(texts(cards()).contains("Isi Pulsa"));

        // With products stored as null, the refresh ends in an error dialog, and the spinner still
        // stops.
        storeSection("products", null);
        pullToRefresh();
        await(() -> !dialogText().isEmpty());
        assertFalse(activity.swipeRefresh.isRefreshing());

        // With every main section cleared, the refresh must show the not-found message.
        for (String name : new String[] {"products", "main_page", "bottom_menu", "top_menu_v4", "top_menu_v5", "config"}) {
            storeSection(name, null);
        }
        pullToRefresh();
        await(() -> dialogText().contains("Data tidak ditemukan"));

        // With the server stopped the failure comes from the connection, so the dialog must show
        // text other than the not-found message.
        server.stop();
        pullToRefresh();
        await(() -> !activity.swipeRefresh.isRefreshing() && !dialogText().contains("Data tidak ditemukan"));
        assertFalse(dialogText().isEmpty());
    }

    @Test
    public void accountAnswerIsAppliedAndAMissingKeyStopsThere() throws Exception {
        start();
        // payments is awaited as the sign that the account answer has been applied in full.
        await(() -> prefs().contains("payments"));
        assertEquals("Hai, Budi Santoso", activity.getTitle().toString());
        assertEquals(3, prefs().getInt("notification_count", 0));
        assertEquals("budi@contoh.id", prefs().getString("user_email", ""));
        assertTrue(prefs().contains("custom_top_menu_v5") && prefs().contains("payments"));
        // The account answer adds the account item and a link titled "Promo" to the navigation
        // menu.
        assertTrue(activity.navigationMenu.findItem(R.id.nav_account) != null);
        boolean link = false;
        for (int i = 0; i < activity.navigationMenu.size(); i++) {
            link |= activity.navigationMenu.getItem(i).getTitle().toString().equals("Promo");
        }
        assertTrue(link);
    }

    @Test
    public void missingUserKeyKeepsTheEarlierWrites() throws Exception {
        // This answer lacks keys the full answer has, so applying it stops part way: the title and
        // notification count are written, while user_name and custom_top_menu_v5 are not.
        storeSection("account", new JSONObject("{success:true,results:{name:'Ani',phone:'1',email:'a@b.c',balance:0}}"));
        prefs().edit().putString("main_page", MAIN_PAGE).apply();
        start();
        await(() -> activity.getTitle().toString().equals("Hai, Ani"));
        assertEquals(3, prefs().getInt("notification_count", 0));
        assertFalse(prefs().contains("user_name") || prefs().contains("custom_top_menu_v5"));
    }

    @Test
    public void autoRefreshFetchesAccountDataOnLaterResumes() throws Exception {
        // Runs once with home_auto_refresh off and once with it on. Each pass starts a fresh
        // activity with its own config and account answer.
        for (boolean auto : new boolean[] {false, true}) {
            prefs().edit().putString("main_page", MAIN_PAGE)
                    .putString("config", "{\"home_auto_refresh\":" + auto + "}").apply();
            storeSection("account", new JSONObject("{success:true,results:{name:'Budi',phone:'1',email:'a@b.c',balance:0,balance_str:'0'}}"));
            start();
            await(() -> activity.userNameView.getText().toString().equals("Budi"));
            storeSection("account", new JSONObject("{success:true,results:{name:'Ani',phone:'1',email:'a@b.c',balance:0,balance_str:'0'}}"));
            // A pause followed by a resume is the later resume that auto-refresh reacts to; the
            // account answer has changed by then.
            controller.pause().resume();
            if (auto) {
                await(() -> activity.userNameView.getText().toString().equals("Ani"));
            } else {
                // With auto-refresh off, a short real wait and an idled looper give any stray
                // fetch time to land, and the first name must remain.
                Thread.sleep(300);
                org.robolectric.Shadows.shadowOf(android.os.Looper.getMainLooper()).idle();
                assertEquals("Budi", activity.userNameView.getText().toString());
            }
            // Destroying the activity before the next pass keeps the two runs apart.
            controller.pause().stop().destroy();
        }
    }

    @Test
    public void configColoursApplyOnCreationUnlessDisabled() throws Exception {
        // The JSON is left unclosed so the second run can append disable_colors before closing it.
        String config = "{\"background_color\":\"#336699\",\"toolbar_color\":\"#112233\",\"toolbar_text_color\":\"#445566\"";
        prefs().edit().putString("config", config + "}").apply();
        start();
        assertEquals(Color.parseColor("#336699"), ((ColorDrawable) activity.swipeRefresh.getBackground()).getColor());
        assertEquals(Color.parseColor("#112233"), ((ColorDrawable) activity.toolbar.getBackground()).getColor());
        // The toolbar's first child is the view that must carry toolbar_text_color.
        assertEquals(Color.parseColor("#445566"), ((android.widget.TextView) activity.toolbar.getChildAt(0)).getCurrentTextColor());

        prefs().edit().putString("config", config + ",\"disable_colors\":true}").apply();
        start();
        // With disable_colors set, the background is transparent and the toolbar keeps no config
        // colour.
        assertEquals(Color.TRANSPARENT, ((ColorDrawable) activity.swipeRefresh.getBackground()).getColor());
        assertFalse(activity.toolbar.getBackground() instanceof ColorDrawable
                && ((ColorDrawable) activity.toolbar.getBackground()).getColor() == Color.parseColor("#112233"));
    }
}
