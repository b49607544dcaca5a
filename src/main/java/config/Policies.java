/*
 * Reads policy values from the stored config at call time: policy() wraps the settings in a new
 * AppPolicy, whose methods and exit guard look values up on each call, so they follow the latest
 * saved config.
 */
package config;

import com.w38s.R;

import helpers.SettingsHelper;

/**
 * The app's rules read from the server's config.
 */
public class Policies {
    private final SettingsHelper settings;

    public Policies(SettingsHelper settings) {
        this.settings = settings;
    }

    public AppPolicy policy() {
        return new AppPolicy(settings);
    }

    public interface ExitGuard {
        boolean check();
    }

    public static class AppPolicy {
        private final SettingsHelper settings;

        AppPolicy(SettingsHelper settings) {
            this.settings = settings;
        }

        public String locationMessage() {
            return settings.getValue("location_message", settings.context.getString(R.string.location_message)).toString();
        }

        public String permissionMessage() {
            return settings.getValue("permission_message", "").toString();
        }

        /** The app may exit only when location is required. */
        public ExitGuard exitGuard() {
            // Only a JSON boolean true counts; a missing key or a string such as "true" gives
            // false.
            return () -> Boolean.TRUE.equals(settings.getValue("location_required", false));
        }
    }
}
