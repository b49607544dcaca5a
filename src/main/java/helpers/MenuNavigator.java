/*
 * Routes a tapped menu item: an item built with an intent opens its data URL through the
 * activity's settings, and any other item goes to the activity's drawer listener if the activity
 * implements one.
 */
package helpers;

import com.w38s.BaseActivity;

import android.app.Activity;
import android.view.MenuItem;

import com.google.android.material.navigation.NavigationView;

/**
 * Opens a menu item: a rendered item's url, or a layout item's screen as the drawer does.
 */
public class MenuNavigator {
    public static void navigate(Activity activity, MenuItem item) {
        // Intent items need a BaseActivity, since the cast throws for any other activity.
        if (item.getIntent() != null) {
            ((BaseActivity) activity).settings.openUrl(item.getIntent().getDataString());
        } else if (activity instanceof NavigationView.OnNavigationItemSelectedListener) {
            ((NavigationView.OnNavigationItemSelectedListener) activity).onNavigationItemSelected(item);
        }
    }
}
