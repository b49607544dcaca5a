/*
 * Exercises the home screen's navigation: drawer items, the privacy entry, server-supplied drawer
 * and bottom menu links, and double-back exit. launch() seeds prefs and the store, builds a new
 * activity, waits for the account answer and drains the startup intents, so next() afterwards sees
 * only what the test triggered. Prefs persist across launches in one test, so a later launch sees
 * what earlier ones saved.
 */
package com.w38s;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.MenuItem;
import android.view.View;
import androidx.appcompat.view.menu.MenuBuilder;
import androidx.drawerlayout.widget.DrawerLayout;
import com.google.android.material.bottomnavigation.BottomNavigationView;
import com.google.android.material.bottomsheet.BottomSheetDialog;
import java.time.Duration;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

public class MenuTest extends HomeTestBase {
    /** No sheet or popup; waits for the account answer. */
    private void launch(String config) throws Exception {
        prefs().edit().putString("main_page", "[{type:'html',content:'x'}]")
                .putBoolean("show_privacy_policy", false).putString("config", config).apply();
        storeSection("popup", null);
        start();
        // user_name stays in prefs from an earlier launch in the same test, so a repeat launch
        // does not really wait here.
        await(() -> prefs().contains("user_name"));
        // Drains at most 9 started intents and stops at the first null.
        for (int i = 0; i < 9 && next() != null; i++); // the permission requests
    }

    private Intent next() { return shadowOf(activity).getNextStartedActivity(); }

    private DrawerLayout drawer() { return activity.findViewById(R.id.drawer_layout); }

    private void back() { activity.getOnBackPressedDispatcher().onBackPressed(); }

    private android.view.Menu menu() { return activity.navigationMenu; }

    private BottomNavigationView bar() { return activity.bottomNavigation; }

    /**
     * Six rounds of 100 ms fake time. computeScroll advances the drawer's settle animation, which
     * would otherwise wait for a frame to be drawn.
     */
    private void idle() {
        for (int i = 0; i < 6; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            drawer().computeScroll(); // as a draw would
        }
    }

    /** Taps it in the open drawer, which must close; returns what it started. */
    private Intent tap(MenuItem item) {
        // 3 is Gravity.LEFT; false opens the drawer without animation.
        drawer().openDrawer(3, false);
        idle();
        ((MenuBuilder) menu()).performItemAction(item, 0);
        idle();
        assertFalse(drawer().isDrawerOpen(3));
        // Gives null when the item started nothing.
        return next();
    }

    /**
     * The path takes no leading slash; for example url("promo") is the base URL with promo
     * appended.
     */
    private String url(String path) { return prefs().getString("base_url", "") + path; }

    private String privacyPage() throws Exception {
        menu().performIdentifierAction(R.id.nav_privacy, 0);
        // peekNextStartedActivity waits for the intent without consuming it, and next() then takes
        // it.
        await(() -> shadowOf(activity).peekNextStartedActivity() != null);
        return next().getDataString();
    }

    @Test
    public void drawerItemsOpenScreensAndConfigHidesParts() throws Exception {
        launch("{hide_testimonial:true,hide_sidebar_menu:true}");
        // Both hide flags must take effect: the testimonial item is hidden and the toolbar has no
        // navigation icon.
        assertFalse(menu().findItem(R.id.nav_testimonial).isVisible() || activity.toolbar.getNavigationIcon() != null);

        launch("{}");
        assertTrue(menu().findItem(R.id.nav_testimonial).isVisible() && activity.toolbar.getNavigationIcon() != null);
        // Indexed by menu position. The null skips position 8.
        String[] screens = {"Account", "Transactions", "Balance", "Notification", "Testimonial", "Blog", "Faq",
                "Tos", null, "ContactUs"}; // layout order
        for (int i = 0; i < screens.length; i++) {
            if (screens[i] != null) {
                // For example, "Faq" expects the explicit component com.w38s.FaqActivity. tap()
                // also asserts that the drawer closed.
                assertEquals("com.w38s." + screens[i] + "Activity",
                        tap(menu().getItem(i)).getComponent().getClassName());
            }
        }
    }

    @Test
    public void privacyShowsReadOnlySheetElseOpensPrivacyUrl() throws Exception {
        storeSection("config", null);
        launch("{}");
        menu().performIdentifierAction(R.id.nav_privacy, 0);
        // Right after the tap the latest dialog is the waiting one. The BottomSheetDialog replaces
        // it once the server answers.
        assertEquals("Mohon tunggu…", dialogText());
        await(() -> ShadowDialog.getLatestDialog() instanceof BottomSheetDialog);
        assertEquals("Kebijakan Privasi|Batal", dialogText());

        // A present-but-null policy section makes the privacy entry open a URL instead of the
        // sheet.
        storeSection("privacy_policy", JSONObject.NULL);
        assertEquals(url("privacy-policy"), privacyPage());
        prefs().edit().putString("config", "{privacy_url:'kebijakan'}").apply();
        // With the server stopped, the URL comes from the config's privacy_url path. The empty
        // dialogText then proves no waiting dialog was left showing.
        server.stop();
        assertEquals(url("kebijakan"), privacyPage());
        assertEquals("", dialogText());
    }

    @Test
    public void serverLinksReplaceOldOnesAndOpenTheirPages() throws Exception {
        storeSection("navigation_menu", new JSONObject("{success:true,results:[{label:'Promo',url:'promo'},"
                + "{label:'Hubungi Kami',url:'https://wa.me/62'}]}"));
        launch("{home_auto_refresh:true}");
        // The contact item takes over the server link with the matching label, and the absolute
        // URL is opened unchanged.
        assertEquals("https://wa.me/62", tap(menu().findItem(R.id.nav_contact_us)).getDataString());
        MenuItem link = menu().getItem(10); // "Hubungi Kami" added none
        // 11 is the 10 layout items plus the one added link, which sits in other_group and gets an
        // icon.
        assertTrue(link.getTitle().equals("Promo") && link.getGroupId() == R.id.other_group
                && link.getIcon() != null && menu().size() == 11);

        storeSection("navigation_menu", new JSONObject("{success:true,results:[{label:'Blog Kami',url:'/blog'}]}"));
        // With home_auto_refresh in config, resuming fetches the menu again, and the new list
        // replaces the old link at position 10.
        controller.pause().resume();
        await(() -> menu().getItem(10).getTitle().toString().equals("Blog Kami"));
        // A leading slash in "/blog" still yields the base URL plus "blog", with no doubled slash.
        assertEquals(url("blog"), tap(menu().getItem(10)).getDataString());
    }

    @Test
    public void bottomMenuIsReplacedAndOpensUrlsOrScreens() throws Exception {
        storeSection("bottom_menu", new JSONObject("{success:true,results:{items:[{title:'Promo',url:'promo'},"
                + "{title:'Beranda',url:'home'}]}}"));
        launch("{}"); // received
        // The server's titles replace the bar's items while the selection stays on nav_home.
        assertTrue(bar().getMenu().getItem(0).getTitle().equals("Promo") && bar().getSelectedItemId() == R.id.nav_home);
        bar().setSelectedItemId(R.id.nav_home);
        // Reselecting the current item starts nothing.
        assertNull(next());
        activity.findViewById(bar().getMenu().getItem(0).getItemId()).performClick();
        assertEquals(url("promo"), next().getDataString());
        // Clicking a URL item opens its page without moving the selection.
        assertEquals(R.id.nav_home, bar().getSelectedItemId());

        storeSection("bottom_menu", null);
        // The store no longer has the section, so this launch shows the menu saved by the first
        // launch.
        launch("{}"); // stored
        assertTrue(bar().getMenu().size() == 2 && bar().getSelectedItemId() == R.id.nav_home);

        launch("{}");
        bar().setSelectedItemId(R.id.nav_transactions);
        assertTrue(next().getComponent().getClassName().endsWith("TransactionsActivity"));

        prefs().edit().putString("config", "{hide_bottom_menu:true}").apply();
        // Plain start(), so visibility is checked right after setup without waiting for the
        // account.
        start();
        assertEquals(View.GONE, bar().getVisibility());
    }

    @Test
    public void backClosesDrawerThenExitsOnSecondPressWithinTwoSeconds() throws Exception {
        launch("{}");
        drawer().openDrawer(3, false);
        idle();
        back();
        idle();
        // The first back only closes the open drawer and shows no toast.
        assertTrue(!drawer().isDrawerOpen(3) && ShadowToast.getTextOfLatestToast() == null);

        back();
        assertEquals("Tekan sekali lagi untuk keluar", ShadowToast.getTextOfLatestToast());
        // 2100 ms passes the two-second window. The next back therefore only shows the toast again
        // and starts nothing, and the one after it, inside the new window, exits.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2100));
        back();
        assertNull(next());
        back();
        Intent exit = next();
        // Both flags must be set, hence the mask compared with itself.
        int flags = Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK;
        assertTrue(exit.getComponent().getClassName().endsWith("ExitActivity") && (exit.getFlags() & flags) == flags);
    }
}
