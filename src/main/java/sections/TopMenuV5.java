/*
 * Builds the v5 home top section as a vertical LinearLayout that holds a coloured top area above a
 * content card. The constructor only creates the empty root, and bind() fills it. bind() turns
 * Data into a HomeSectionView.SectionModel through model() and lets HomeSectionView inflate and
 * bind the card. It then moves the card's pager and dots into the top area, hides the card's
 * three-button row in favour of the content menu grid, and applies the border and divider colours.
 * Server colours apply only while the host's navigator is not restricted.
 */
package sections;

import android.content.Context;
import android.graphics.Color;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import com.google.android.material.card.MaterialCardView;
import com.w38s.R;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import screens.ScreenHost;
import ui.home.HomeSectionView;
import ui.home.HomeSectionView.SectionModel.SectionContent.ButtonData;

/**
 * The v5 top section: an optional top area (background colour, banner, menu) above a content
 * card (headline pair, menu grid, footer). The card is a HomeSectionView, bound from a
 * SectionModel built from the v5 data and then adapted: its three-button row gives way to the
 * menu grid, and its pager and dots move up into the top area.
 */
public class TopMenuV5 {
    private final ScreenHost host;
    private final Data data;
    public final View root;

    /**
     * Holds the parsed v5 payload. The colour strings default to "" so bind() can test them with
     * isEmpty(). The nested holders start non-null, while menu, headline, footer and banner start
     * null, and bind() treats null as absent.
     */
    public static class Data {
        public Content content = new Content();
        public HomeSectionView.ItemBinder.ItemData toolbar = new HomeSectionView.ItemBinder.ItemData();
        public TopContent topContent = new TopContent();

        public static class Content {
            public MenuData menu;
            /**
             * "" means the colour is not set. A non-empty value goes straight to Color.parseColor,
             * so it must be in a form that method accepts, such as #RRGGBB.
             */
            public String background = "", border = "", divider = "";
            public Headline headline;
            public FooterView.FooterData footer;

            /** The two-item pair at the top of the content card. */
            public static class Headline extends HomeSectionView.SectionModel.SectionContent.ItemPair {
                /**
                 * Reads background_color and the first two entries of "menu" (icon, title,
                 * value, url, text_color), with missing keys as "", as applyTopMenuV4 does.
                 * Fewer than two menu entries throws JSONException.
                 */
                public static Headline parse(JSONObject obj) throws JSONException {
                    Headline headline = new Headline();
                    headline.background = string(obj, "background_color");
                    JSONArray menu = obj.getJSONArray("menu");
                    headline.buttonOne = item(menu.getJSONObject(0));
                    headline.buttonTwo = item(menu.getJSONObject(1));
                    return headline;
                }

                /**
                 * Builds one headline button from a menu entry. Each field falls back to "", so
                 * the model never holds a null string from a missing key.
                 */
                private static ButtonData item(JSONObject obj) throws JSONException {
                    ButtonData item = new ButtonData();
                    item.icon = string(obj, "icon");
                    item.text = string(obj, "title");
                    item.value = string(obj, "value");
                    item.url = string(obj, "url");
                    item.textColor = string(obj, "text_color");
                    return item;
                }

                private static String string(JSONObject obj, String key) throws JSONException {
                    return obj.has(key) ? obj.getString(key) : "";
                }
            }
        }

        /**
         * Feeds the top area. bind() keeps the area visible only when the banner has slides or a
         * menu is set.
         */
        public static class TopContent {
            public String background = "";
            public HomeSectionView.SliderController.SliderSettings banner;
            public MenuData menu;
        }
    }

    public TopMenuV5(ScreenHost host, Data data) {
        this.host = host;
        this.data = data;
        // Because the root exists from construction, a caller can hold or attach it before bind()
        // fills it.
        LinearLayout layout = new LinearLayout(host.context);
        layout.setOrientation(LinearLayout.VERTICAL);
        root = layout;
    }

    /**
     * Fills model slots the v5 section leaves unused. A JSONException is rethrown as an unchecked
     * IllegalStateException, so model() needs no throws clause.
     */
    private static ButtonData emptyButton() {
        try {
            return ButtonData.parse(new JSONObject());
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    /** The model HomeSectionView binds: every String it reads is non-null. */
    private HomeSectionView.SectionModel model() {
        HomeSectionView.SectionModel model = new HomeSectionView.SectionModel();
        // A toolbar without a root has nothing to bind into.
        model.item = data.toolbar != null && data.toolbar.root != null ? data.toolbar : null;
        // A null banner leaves the slider unset. bind() still looks up the pager and dots in the
        // card either way, so the card layout must contain both.
        model.slider = data.topContent.banner;
        model.content.cardColor = data.content.background;
        // Without a headline, the pair still gets empty buttons and an empty background so binding
        // reads no null strings; bind() then hides card_bottom.
        if (data.content.headline != null) {
            model.content.items = data.content.headline;
        } else {
            model.content.items.buttonOne = emptyButton();
            model.content.items.buttonTwo = emptyButton();
            model.content.items.background = "";
        }
        // The three-button row gets empty buttons only to satisfy binding, because bind() hides
        // the row and shows the content menu in its place.
        model.content.buttonOne = emptyButton();
        model.content.buttonTwo = emptyButton();
        model.content.buttonThree = emptyButton();
        model.content.footer = data.content.footer;
        return model;
    }

    public TopMenuV5 bind() {
        Context context = host.context;
        // A restricted navigator turns off every server colour in this section: the top
        // background, the card border and the divider.
        boolean colors = !host.navigator.isRestricted();
        float density = context.getResources().getDisplayMetrics().density;
        // Converts 8dp to pixels; at density 2.0 this is 16px. The value is used both for the top
        // area's padding and for the card's margins.
        int margin = (int) (8 * density);
        LinearLayout layout = (LinearLayout) root;
        // Clearing first lets bind() run again without stacking a second top area and a second
        // card.
        layout.removeAllViews();

        // The toolbar (ItemBinder on the custom header) and the banner are bound here.
        HomeSectionView section = new HomeSectionView(host, model()).bind();
        // The cast relies on HomeSectionView's root being a MaterialCardView; the stroke calls
        // further down need it.
        MaterialCardView card = (MaterialCardView) section.root;

        // Top area: the banner's pager and dots move out of the card, and the top menu follows.
        LinearLayout top = new LinearLayout(context);
        top.setOrientation(LinearLayout.VERTICAL);
        top.setPadding(margin, margin, margin, margin);
        if (colors && !data.topContent.background.isEmpty()) {
            top.setBackgroundColor(Color.parseColor(data.topContent.background));
        }
        // A view can have only one parent, so each view is detached from its place in the card
        // before it is added to top. The pager goes first, so the dots sit below it.
        for (int id : new int[]{R.id.pager, R.id.dots_indicator}) {
            View view = card.findViewById(id);
            ((ViewGroup) view.getParent()).removeView(view);
            top.addView(view);
        }
        if (data.topContent.menu != null) {
            top.addView(data.topContent.menu.view(host));
        }
        // The top area collapses when there are no banner slides and no menu. A background colour
        // alone does not keep it visible.
        top.setVisibility(data.topContent.banner != null && !data.topContent.banner.items.isEmpty()
                || data.topContent.menu != null ? View.VISIBLE : View.GONE);
        layout.addView(top, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));

        // Content card: the menu grid takes the place of the three-button row.
        if (data.content.headline == null) {
            // card_bottom would only show the empty buttons model() put in place of a missing
            // headline, so it is hidden.
            card.findViewById(R.id.card_bottom).setVisibility(View.GONE);
        }
        View buttons = card.findViewById(R.id.buttons);
        buttons.setVisibility(View.GONE);
        if (data.content.menu != null) {
            ViewGroup parent = (ViewGroup) buttons.getParent();
            // Inserting at the index after the hidden buttons row puts the grid exactly where that
            // row sat in the card.
            parent.addView(data.content.menu.view(host), parent.indexOfChild(buttons) + 1);
        }
        if (colors && !data.content.border.isEmpty()) {
            card.setStrokeColor(Color.parseColor(data.content.border));
            // The stroke is at least 1px; the (int) cast truncates, so density 2.75 gives 2px.
            card.setStrokeWidth(Math.max(1, (int) density));
        }
        if (colors && !data.content.divider.isEmpty()) {
            card.findViewById(R.id.divider).setBackgroundColor(Color.parseColor(data.content.divider));
        }
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        params.setMargins(margin, margin, margin, margin);
        layout.addView(card, params);
        return this;
    }
}
