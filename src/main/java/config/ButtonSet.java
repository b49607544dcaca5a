/*
 * Keeps header text in the shared settings: show stores the "title" field of two JSON objects, and
 * apply, called later with an Activity, puts them on the screen. FooterAction is a plain holder
 * whose fields start as empty strings.
 */
package config;

import com.w38s.R;

import helpers.SettingsHelper;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;

import androidx.appcompat.widget.Toolbar;

import org.json.JSONObject;

/**
 * The screen's title and subtitle, kept across restarts, and the header's footer button.
 */
public class ButtonSet {
    public static class FooterAction {
        public String text = "", url = "", iconUrl = "", iconPosition = "";
        public Style style = new Style();

        public static class Style {
            public String strokeColor = "", textColor = "", backgroundTint = "";
        }
    }

    public static void show(Context context, JSONObject title, JSONObject subtitle) {
        // optString gives "" when an object lacks "title", so both keys are always written.
        new SettingsHelper(context).prefs().edit()
                .putString("header_title", title.optString("title"))
                .putString("header_subtitle", subtitle.optString("title"))
                .apply();
    }

    /** Puts the kept title on the activity and the subtitle on its toolbar. */
    public static void apply(Context context) {
        SharedPreferences prefs = new SettingsHelper(context).prefs();
        // context must be an Activity, or this cast throws.
        Activity activity = (Activity) context;
        // A stored empty title is still applied; only a missing key leaves the activity's title
        // alone.
        if (prefs.contains("header_title")) {
            activity.setTitle(prefs.getString("header_title", ""));
        }
        Toolbar toolbar = activity.findViewById(R.id.toolbar);
        String subtitle = prefs.getString("header_subtitle", "");
        if (toolbar != null && !subtitle.isEmpty()) {
            toolbar.setSubtitle(subtitle);
        }
    }
}
