/*
 * Turns the server's menu JSON into bottom navigation items. Every item gets the same placeholder
 * icon from iconFor, and each item's url decides whether it becomes the home item or carries a
 * VIEW intent for MenuNavigator to open.
 */
package helpers;

import com.w38s.R;

import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;

import androidx.core.content.ContextCompat;

import com.google.android.material.bottomnavigation.BottomNavigationView;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Builds menus from the server's menu JSON.
 */
public class MenuRenderer {
    private final Context context;

    public MenuRenderer(Context context) {
        this.context = context;
    }

    /** No menu art is shipped, so one placeholder stands for every title. */
    public Drawable iconFor(String title) {
        return ContextCompat.getDrawable(context, R.drawable.ic_menu_item);
    }

    /**
     * Replaces the bottom menu's items with results.items. The "home" entry gets nav_home; every
     * other item keeps its url as its intent's data.
     */
    public static void render(Context context, BottomNavigationView bottomNavigation, JSONObject results) throws JSONException {
        final MenuRenderer renderer = new MenuRenderer(context);
        final JSONArray items = results.getJSONArray("items");
        final Menu menu = bottomNavigation.getMenu();
        // The old items are removed first, so if a later entry lacks "title" or "url", the
        // JSONException leaves the menu holding only the entries before it.
        menu.clear();
        for (int i = 0; i < items.length(); i++) {
            final String title = items.getJSONObject(i).getString("title");
            final String url = items.getJSONObject(i).getString("url");
            final boolean home = url.equals("home");
            // Order follows the array index, and non-home items get fresh view ids so they never
            // clash with nav_home or with each other.
            MenuItem item = menu.add(Menu.NONE, home ? R.id.nav_home : View.generateViewId(), i, title);
            item.setIcon(renderer.iconFor(title));
            if (!home) {
                item.setIntent(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
            }
        }
        // The home screen keeps its item checked, wherever the menu puts it.
        final MenuItem home = menu.findItem(R.id.nav_home);
        // Without a "home" entry, nothing is checked.
        if (home != null) home.setChecked(true);
    }
}
