/*
 * Builds the balance card for the home screen. The constructor inflates the layout, and bind,
 * which must run before root is added, fills in the balance text, shows or hides the unread badge,
 * and restyles the card when it sits over a background image.
 */
package sections;

import android.graphics.Color;
import android.view.View;
import android.widget.TextView;

import com.google.android.material.card.MaterialCardView;
import com.w38s.R;

import screens.ScreenHost;

/**
 * The top section used when no custom top menu is configured: a card with the balance and the
 * number of unread notifications.
 */
public class BalanceHeader {
    private final ScreenHost host;
    private final Data data;
    public final View root;

    public static class Data {
        public boolean hasBackground;
        /**
         * Shown as given, with no formatting.
         */
        public String balance;
        public int notificationCount;
    }

    /** Inflated without a parent, like HomeSectionView: root has no layout params until attached. */
    public BalanceHeader(ScreenHost host, Data data) {
        this.host = host;
        this.data = data;
        root = View.inflate(host.context, R.layout.balance_header, null);
    }

    public BalanceHeader bind() {
        MaterialCardView card = root.findViewById(R.id.balance_card);
        TextView label = root.findViewById(R.id.balance_label);
        TextView balance = root.findViewById(R.id.balance_text);
        TextView count = root.findViewById(R.id.notification_count);

        balance.setText(data.balance);

        // The badge shows only when there is something unread.
        count.setText(String.valueOf(data.notificationCount));
        // A count of 0 or less hides the badge: for example, 3 shows "3" and 0 shows nothing.
        count.setVisibility(data.notificationCount > 0 ? View.VISIBLE : View.GONE);

        // Over a background image the card lets the image show through, with white text on it.
        if (data.hasBackground) {
            // With no background, the layout's own colours stay, since nothing is reset here.
            card.setCardBackgroundColor(Color.TRANSPARENT);
            card.setCardElevation(0);
            label.setTextColor(Color.WHITE);
            balance.setTextColor(Color.WHITE);
        }
        return this;
    }
}
