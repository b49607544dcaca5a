/*
 * Subclasses AlertDialog.Builder without changes, so it builds dialogs exactly as the AppCompat
 * builder does.
 */
package widgets;

import android.content.Context;

import androidx.appcompat.app.AlertDialog;

/** The app's dialog builder. */
public class DialogBuilder extends AlertDialog.Builder {
    public DialogBuilder(Context context) {
        super(context);
    }
}
