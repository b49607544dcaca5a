/*
 * A single static call builds and shows the dialog. The OK button has no listener, so pressing it
 * only dismisses the dialog.
 */
package widgets;

import android.content.Context;
import android.text.Html;

/** Shows a message in a dialog with an OK button; html means the text is HTML from the server. */
public class MessageHelper {
    public static void show(Context context, String message, boolean html) {
        // FROM_HTML_MODE_LEGACY separates block-level elements with blank lines.
        new DialogBuilder(context)
                .setMessage(html ? Html.fromHtml(message, Html.FROM_HTML_MODE_LEGACY) : message)
                .setPositiveButton(android.R.string.ok, null)
                .show();
    }
}
