/*
 * Fills an existing footer row from FooterData: bind loads the icon through Picasso, sets the
 * text, and wires a tap that opens the url through the host's settings. FooterData.parse turns a
 * JSON object into those three strings. bind can be called again on the same views, since each
 * view's state is set whatever the data holds.
 */
package sections;

import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.squareup.picasso.Callback;
import com.squareup.picasso.Picasso;

import org.json.JSONException;
import org.json.JSONObject;

import screens.ScreenHost;

/**
 * Fills a footer row that already exists (icon and text inside footer). The caller decides
 * whether the row is shown.
 */
public class FooterView {
    private final ScreenHost host;
    private final FooterData data;
    private final LinearLayout footer;
    private final ImageView icon;
    private final TextView text;

    /** Every field starts as "", since callers check them with isEmpty. */
    public static class FooterData {
        public String icon = "", text = "", url = "";

        /** Missing keys become "". */
        public static FooterData parse(JSONObject obj) throws JSONException {
            FooterData data = new FooterData();
            // has guards each key, so an absent key gives "" instead of a JSONException.
            data.icon = obj.has("icon") ? obj.getString("icon") : "";
            data.text = obj.has("text") ? obj.getString("text") : "";
            data.url = obj.has("url") ? obj.getString("url") : "";
            return data;
        }
    }

    public FooterView(ScreenHost host, FooterData data, LinearLayout footer, ImageView icon, TextView text) {
        this.host = host;
        this.data = data;
        this.footer = footer;
        this.icon = icon;
        this.text = text;
    }

    public FooterView bind() {
        // The icon is hidden when there is no URL or the image fails to load.
        if (!data.icon.isEmpty()) {
            // Shown before the load starts, so the image appears as soon as Picasso delivers it.
            icon.setVisibility(View.VISIBLE);
            // A relative icon path is resolved against the base URL before loading.
            Picasso.get().load(host.navigator.resolveUrl(data.icon)).into(icon, new Callback() {
                @Override
                public void onSuccess() {
                    icon.setVisibility(View.VISIBLE);
                }

                @Override
                public void onError(Exception e) {
                    icon.setVisibility(View.GONE);
                }
            });
        } else {
            icon.setVisibility(View.GONE);
        }

        // Set even when empty, so any earlier text is cleared.
        text.setText(data.text);

        // An empty url clears any earlier listener.
        footer.setOnClickListener(!data.url.isEmpty() ? v -> host.navigator.openUrl(data.url) : null);
        return this;
    }
}
