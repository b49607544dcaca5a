/*
 * An AlertDialog whose body is a WebView on a page URL resolved by the activity's settings, with
 * button presses forwarded to a Callback. The public constructor loads the terms page, and the
 * protected one lets a subclass choose another page and title. setCallback must be called before
 * the user presses a button, because both buttons call the callback directly.
 */
package widgets;

import com.w38s.BaseActivity;
import com.w38s.R;

import android.app.Activity;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import androidx.appcompat.app.AlertDialog;

/**
 * Shows the terms page (a web view on the resolved URL) with Cancel and, when asked, Exit.
 */
public class TermsDialog extends AlertDialog {
    public interface Callback {
        void onCancel();

        void onExit();
    }

    private Callback callback;

    public TermsDialog(Activity activity, boolean exitButton) {
        this(activity, exitButton, "tos", R.string.terms);
    }

    protected TermsDialog(Activity activity, boolean exitButton, String page, int title) {
        super(activity);
        setTitle(title);
        WebView webView = new WebView(activity);
        // A plain WebViewClient keeps link navigation inside the dialog's web view instead of
        // handing it to another app.
        webView.setWebViewClient(new WebViewClient());
        // The activity must be a BaseActivity for this cast to reach its settings.
        webView.loadUrl(((BaseActivity) activity).settings.resolveUrl(page));
        setView(webView);
        setButton(BUTTON_NEGATIVE, activity.getString(R.string.cancel), (dialog, which) -> callback.onCancel());
        if (exitButton) {
            setButton(BUTTON_POSITIVE, activity.getString(R.string.exit_app), (dialog, which) -> callback.onExit());
        }
    }

    public TermsDialog setCallback(Callback callback) {
        this.callback = callback;
        return this;
    }
}
