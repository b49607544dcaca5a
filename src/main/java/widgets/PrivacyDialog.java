/*
 * Reuses TermsDialog's web view, buttons and callback, and only loads the privacy-policy page
 * under its own title.
 */
package widgets;

import com.w38s.R;

import android.app.Activity;

/** Shows the privacy-policy page, like TermsDialog. */
public class PrivacyDialog extends TermsDialog {
    public PrivacyDialog(Activity activity, boolean exitButton) {
        super(activity, exitButton, "privacy-policy", R.string.privacy_policy);
    }
}
