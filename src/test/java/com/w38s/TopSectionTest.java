/*
 * Checks the top section, the first child of home_cards_container. It is built from a v5 top menu,
 * else a v4 one, else a plain balance header. use() writes each version both as the custom_ pref
 * and as the store section, so reloads of the account keep the same menus. v4() derives a
 * v4-shaped object from the sample v5 by renaming fields, and opens() clicks a view and checks the
 * URL it opens.
 */
package com.w38s;

import static java.util.Arrays.asList;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;
import static org.robolectric.shadows.ShadowToast.showedToast;

import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.view.*;

import com.google.android.material.card.MaterialCardView;

import java.nio.file.Files;
import java.util.*;

import org.json.*;
import org.junit.Test;

public class TopSectionTest extends HomeTestBase {
    /**
     * Texts of the sample store's menu card, in tree order.
     */
    static final List<String> CARD = asList("Saldo", "Rp 150.000", "Poin", "12", "PLN", "Game", "E-Money", "Promo akhir tahun!");

    // Prefs and store agree, so account loads keep them.
    private void use(Object v5, Object v4) throws Exception {
        Object[] v = {v5, v4};
        for (int i = 0; i < 2; i++) {
            // i = 0 handles top_menu_v5 with v5, and i = 1 handles top_menu_v4 with v4.
            String n = "top_menu_v" + (5 - i);
            // A null pref value removes the key.
            prefs().edit().putString("custom_" + n, v[i] == null ? null : "" + v[i]).apply();
            // success is true only for a JSONObject; a string such as "{}" is stored with success
            // false. A null value drops "results" entirely.
            storeSection(n, new JSONObject().put("success", v[i] instanceof JSONObject).put("results", v[i]));
        }
        prefs().edit().putString("main_page", "[{type:'html'}]").putBoolean("show_privacy_policy", false).apply();
        storeSection("popup", null);
    }

    private JSONObject get(String name) throws Exception {
        // Reads the current file each time, so every call returns an independent copy.
        return new JSONObject(new String(Files.readAllBytes(store.toPath()))).getJSONObject(name);
    }

    private JSONObject v5() throws Exception {
        return get("top_menu_v5").getJSONObject("results");
    }

    private JSONObject v4() throws Exception {
        JSONObject v5 = v5(), bar = v5.getJSONObject("toolbar"), c = v5.getJSONObject("content");
        // The v4 shape renames toolbar.button to image_button, uses content.menu.items as the menu
        // and lifts top_content.banner.
        bar.put("image_button", bar.remove("button"));
        c.put("menu", c.getJSONObject("menu").get("items"));
        return new JSONObject().put("toolbar", bar).put("content", c).put("banner", v5.getJSONObject("top_content").get("banner"));
    }

    private ViewGroup top() {
        return (ViewGroup) activity.<ViewGroup>findViewById(R.id.home_cards_container).getChildAt(0);
    }

    private void opens(Object v, String url) {
        ArrayList<View> f = new ArrayList<>();
        if (v instanceof String) top().findViewsWithText(f, (String) v, View.FIND_VIEWS_WITH_TEXT);
        shadowOf(activity).clearNextStartedActivities();
        (f.isEmpty() ? (View) v : f.get(0)).performClick();
        Intent in = shadowOf(activity).getNextStartedActivity();
        // Expected value is ACTION_VIEW followed by base + url; for example "pln" means the base
        // URL plus "pln".
        assertEquals(Intent.ACTION_VIEW + prefs().getString("base_url", "") + url, in.getAction() + in.getDataString());
    }

    private boolean shown(int id) {
        // isShown is true only when the view and all its ancestors are visible.
        return activity.findViewById(id).isShown();
    }

    @Test
    public void v5ShowsHeaderBannerMenusAndFooter() throws Exception {
        JSONObject v5 = v5();
        use(v5, null);
        start();
        assertTrue(shown(R.id.action_one_dot) && !shown(R.id.app_bar) && !shown(R.id.footer_action) && shown(R.id.pager) && shown(R.id.dots_indicator));
        assertEquals(asList("Beranda", "Isi pulsa dan bayar tagihan"), texts(activity.customHeader));
        assertEquals(asList("Pulsa", "Data"), texts(top().getChildAt(0)));
        assertEquals(CARD, texts(top().getChildAt(1)));
        opens(activity.findViewById(R.id.action_one_item), "notification");
        opens("PLN", "pln");
        opens(top().findViewById(R.id.item_one), "balance");
        opens(top().findViewById(R.id.footer), "promo");

        // A toolbar button moves the action to footer_action and hides the actions row.
        // show_indicator false hides the dots.
        v5.getJSONObject("toolbar").put("button", new JSONObject("{label:'Masuk',url:'login',icon:'',icon_position:'end'}"));
        v5.getJSONObject("top_content").getJSONObject("banner").put("show_indicator", false);
        use(v5, null);
        start();
        assertTrue(shown(R.id.footer_action) && !shown(R.id.actions) && !shown(R.id.dots_indicator));
        opens(activity.findViewById(R.id.footer_action), "login");
    }

    @Test
    public void v4ShowsHeaderSliderButtonsAndFooter() throws Exception {
        use(null, v4());
        start();
        assertTrue(shown(R.id.actions) && !shown(R.id.app_bar) && shown(R.id.pager));
        assertEquals(CARD, texts(top()));
        opens("Game", "game");
    }

    @Test
    public void balanceHeaderShowsBalanceOrLoadingAndUnread() throws Exception {
        use(null, null);
        // With no top menus and no account section, the balance header shows the loading text.
        storeSection("account", null);
        start();
        assertEquals(asList("Saldo", activity.getString(R.string.loading)), texts(top()));
        prefs().edit().putString("balance_str", "Rp 5").putInt("notification_count", 2).apply();
        start();
        // Cached balance_str and notification_count feed the header directly.
        assertEquals(asList("Saldo", "Rp 5", "2"), texts(top()));
    }

    @Test
    public void badJsonToastsAndRefreshReplacesIndexZero() throws Exception {
        // Kept before use() overwrites the store, so they can be restored afterwards.
        JSONObject served = get("top_menu_v5"), account = get("account");
        // Both prefs strings are rejected with a toast each, and the balance header is used
        // instead.
        use("{}", "[");
        storeSection("top_menu_v5", served);
        storeSection("account", null);
        prefs().edit().putString("config", "{home_auto_refresh:true}").apply();
        start();
        assertTrue(showedToast("Top Menu V5 Error!") && showedToast("Top Menu V4 Error!") && top().findViewById(R.id.balance_text) != null);
        ViewGroup cards = (ViewGroup) top().getParent();
        View second = cards.getChildAt(1);
        storeSection("account", account);
        controller.pause().resume();
        await(() -> texts(top()).contains("PLN"));
        // The refresh replaces only index 0. The second card keeps its identity and the count
        // stays 2.
        assertTrue(shown(R.id.custom_header) && second == cards.getChildAt(1) && cards.getChildCount() == 2);
    }

    @Test
    public void restrictedModeIgnoresColours() throws Exception {
        for (boolean off : new boolean[] {false, true}) {
            use(v5(), null);
            String c = "{disable_colors:" + off + "}";
            prefs().edit().putString("config", c).apply();
            // Config pref and store agree, so the fetched config does not undo the flag.
            storeSection("config", new JSONObject("{success:true,results:" + c + "}"));
            start();
            // The first value is expected with colours disabled, the second with them on.
            assertEquals(off ? 0xFF424242 : 0xFF1565C0, ((ColorDrawable) activity.customHeader.getBackground()).getColor());
            assertEquals(off, top().getChildAt(0).getBackground() == null);
            assertEquals(!off, ((MaterialCardView) top().findViewById(R.id.card_background)).getStrokeWidth() > 0);
        }
    }

    @Test
    public void rejectedMenusFallThrough() throws Exception {
        // Four separate reads, so editing one copy leaves the others intact.
        JSONObject v5 = v5(), v4 = v4(), two = v4(), one = v4();
        v5.getJSONObject("content").put("menu", new JSONArray());
        use(v5, v4);
        start();
        // An empty v5 menu falls through to v4 without a toast.
        assertTrue(shown(R.id.button_one_item) && !showedToast("Top Menu V5 Error!"));

        // two loses a content menu item, while one loses a headline menu item.
        two.getJSONObject("content").getJSONArray("menu").remove(2);
        one.getJSONObject("content").getJSONObject("headline").getJSONArray("menu").remove(1);
        for (JSONObject bad : new JSONObject[] {two, one}) {
            use(null, bad);
            start();
            // showedToast counts every toast of the test. The order two-then-one makes the
            // no-toast check for two run before any V4 toast has appeared.
            assertEquals(bad == one, showedToast("Top Menu V4 Error!"));
            assertTrue(top().findViewById(R.id.balance_text) != null && shown(R.id.app_bar) && !shown(R.id.custom_header));
        }
    }
}
