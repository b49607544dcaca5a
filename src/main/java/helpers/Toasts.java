/*
 * Makes a Toast: the normal style keeps the platform look, while STYLE_ERROR swaps in a plain
 * TextView; any other style value is treated as normal.
 */
package helpers;

import android.content.Context;
import android.graphics.Color;
import android.widget.TextView;
import android.widget.Toast;

/** The app's toasts; STYLE_ERROR gives white text on red. */
public class Toasts {
    public static final int STYLE_NORMAL = 0;
    public static final int STYLE_ERROR = 1;

    public static Toast make(Context context, String text, int duration, int style) {
        Toast toast = Toast.makeText(context, text, duration);
        if (style == STYLE_ERROR) {
            TextView view = new TextView(context);
            view.setText(text);
            view.setTextColor(Color.WHITE);
            view.setBackgroundColor(Color.parseColor("#C62828"));
            // Padding is in raw pixels, not dp.
            view.setPadding(32, 16, 32, 16);
            toast.setView(view);
        }
        return toast;
    }
}
