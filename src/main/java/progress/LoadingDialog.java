/*
 * A progress dialog built in code. The constructor lays out a spinner beside the message, and
 * because it is package-private, callers elsewhere go through Builder, which collects the message
 * and the cancelable flag and applies them in create.
 */
package progress;

import android.content.Context;
import android.view.Gravity;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatDialog;

/** A dialog with a spinner and a message. */
public class LoadingDialog extends AppCompatDialog {
    LoadingDialog(Context context, String message) {
        super(context);
        LinearLayout layout = new LinearLayout(context);
        // Padding values are raw pixels.
        layout.setPadding(48, 48, 48, 48);
        layout.setGravity(Gravity.CENTER_VERTICAL);
        layout.addView(new ProgressBar(context));
        TextView text = new TextView(context);
        text.setText(message);
        text.setPadding(32, 0, 0, 0);
        layout.addView(text);
        setContentView(layout);
    }

    public static class Builder {
        private final Context context;
        /**
         * A message left unset reaches setText as null, which shows no text.
         */
        private String message;
        /**
         * Defaults to false, so unless it is set the dialog cannot be dismissed with back.
         */
        private boolean cancelable;

        public Builder(Context context) {
            this.context = context;
        }

        public Builder setMessage(String message) {
            this.message = message;
            return this;
        }

        public Builder setCancelable(boolean cancelable) {
            this.cancelable = cancelable;
            return this;
        }

        public LoadingDialog create() {
            LoadingDialog dialog = new LoadingDialog(context, message);
            dialog.setCancelable(cancelable);
            return dialog;
        }
    }
}
