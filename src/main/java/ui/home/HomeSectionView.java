/*
 * Builds one home-screen section card from a SectionModel. The constructor inflates
 * fragment_section and looks up its child views. bind() then fills them: it gives the header block
 * to ItemBinder, the image slider to SliderController and the footer row to FooterView, and it
 * binds two info items and three buttons itself. Colors from the model are used only while
 * host.navigator.isRestricted() is false; otherwise layout or theme colors apply. Remote icons
 * load through Picasso into Targets held in view tags, and each click goes to
 * host.navigator.openUrl.
 */
package ui.home;

import com.w38s.R;
import config.ButtonSet;
import screens.ScreenHost;
import base.SliderAdapter;
import sections.FooterView;
import slider.SlideFragment;
import theme.ThemeColors;

import android.content.res.ColorStateList;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.fragment.app.FragmentActivity;
import androidx.viewpager2.widget.ViewPager2;

import com.google.android.material.button.MaterialButton;
import com.google.android.material.card.MaterialCardView;
import com.squareup.picasso.Picasso;
import com.squareup.picasso.Target;
import com.tbuonomo.viewpagerdotsindicator.DotsIndicator;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Holds the inflated view tree and the model. Callers construct it, call bind(), and then place
 * root in their own layout.
 */
public class HomeSectionView {
    public final ScreenHost host;
    public final SectionModel data;
    public final View root;
    public final Handler handler;

    private final MaterialCardView cardBackground;
    /**
     * Public and shown in place of the pager and dots when the slider has no items.
     */
    public final LinearLayout placeholder;
    private final ViewPager2 pager;
    private final DotsIndicator dots;

    private final MaterialCardView bottomCard;
    private final LinearLayout panelLeft;
    private final LinearLayout panelRight;

    private final LinearLayout itemOne;
    private final LinearLayout itemTwo;
    private final ImageView itemOneIcon;
    private final TextView itemOneTitle;
    private final TextView itemOneValue;
    private final ImageView itemTwoIcon;
    private final TextView itemTwoTitle;
    private final TextView itemTwoValue;

    private final MaterialButton buttonOne;
    private final MaterialButton buttonTwo;
    private final MaterialButton buttonThree;
    private final View divider;
    private final LinearLayout footer;
    private final ImageView footerIcon;
    private final TextView footerText;

    public HomeSectionView(ScreenHost host, SectionModel data) {
        this.host = host;
        this.data = data;

        // The layout is inflated without a parent, so nothing is attached here; the caller must
        // add root to a container.
        root = View.inflate(host.context, R.layout.fragment_section, null);
        // The no-argument Handler binds to the looper of the calling thread, so the constructor
        // must run on a thread that has one, such as the main thread.
        handler = new Handler();

        cardBackground = root.findViewById(R.id.card_background);
        placeholder = root.findViewById(R.id.placeholder);

        pager = root.findViewById(R.id.pager);
        dots = root.findViewById(R.id.dots_indicator);

        bottomCard = root.findViewById(R.id.card_bottom);
        panelLeft = root.findViewById(R.id.card_panel_left);
        panelRight = root.findViewById(R.id.card_panel_right);

        itemOne = root.findViewById(R.id.item_one);
        itemTwo = root.findViewById(R.id.item_two);
        itemOneIcon = root.findViewById(R.id.item_one_icon);
        itemOneTitle = root.findViewById(R.id.item_one_title);
        itemOneValue = root.findViewById(R.id.item_one_value);
        itemTwoIcon = root.findViewById(R.id.item_two_icon);
        itemTwoTitle = root.findViewById(R.id.item_two_title);
        itemTwoValue = root.findViewById(R.id.item_two_value);

        buttonOne = root.findViewById(R.id.button_one_item);
        buttonTwo = root.findViewById(R.id.button_two_item);
        buttonThree = root.findViewById(R.id.button_three_item);
        divider = root.findViewById(R.id.divider);
        footer = root.findViewById(R.id.footer);
        footerIcon = root.findViewById(R.id.footer_icon);
        footerText = root.findViewById(R.id.footer_text);
    }

    /**
     * Click handler for an info item; the clicked view is not used, only the item's url is passed
     * on.
     */
    private void openItemLink(SectionModel.SectionContent.ButtonData item, View view) {
        host.navigator.openUrl(item.url);
    }

    /**
     * Click handler for one of the three buttons, reached through the lambda set in bindItem's
     * sibling bindButton.
     */
    private void openButtonLink(SectionModel.SectionContent.ButtonData button, View view) {
        host.navigator.openUrl(button.url);
    }

    /**
     * Fills one info item from a ButtonData. Every String field of item must be non-null, because
     * each is checked with isEmpty or set as text. ButtonData.parse guarantees this by turning
     * missing keys into "".
     */
    private void bindItem(LinearLayout itemView, ImageView icon, TextView title, TextView value, SectionModel.SectionContent.ButtonData item) {
        if (!item.icon.isEmpty()) {
            // The icon path is passed through resolveUrl before loading. keepAlive stores the
            // Target in the icon's tag so Picasso's weak reference does not let it be collected
            // before the callback.
            Picasso.get().load(host.navigator.resolveUrl(item.icon)).into(keepAlive(icon, new Target() {
                @Override
                public void onPrepareLoad(Drawable placeHolderDrawable) {
                }

                @Override
                public void onBitmapFailed(Exception e, Drawable errorDrawable) {
                    // A failed load hides the icon instead of leaving an empty gap beside the
                    // title.
                    icon.setVisibility(View.GONE);
                }

                @Override
                public void onBitmapLoaded(Bitmap bitmap, Picasso.LoadedFrom from) {
                    // The bitmap is wrapped with the context's resources so the drawable is scaled
                    // for the screen density.
                    icon.setImageDrawable(new BitmapDrawable(host.context.getResources(), bitmap));
                    icon.setVisibility(View.VISIBLE);
                }
            }));
        } else {
            icon.setVisibility(View.GONE);
        }

        title.setText(item.text);
        value.setText(item.value);

        // Color.parseColor accepts forms such as "#FF8800" and throws IllegalArgumentException for
        // text it cannot read. In restricted mode the layout's text colors stay in place.
        if (!host.navigator.isRestricted() && !item.textColor.isEmpty()) {
            int color = Color.parseColor(item.textColor);
            title.setTextColor(color);
            value.setTextColor(color);
        }

        // A null listener clears any listener left from an earlier bind, so an item with an empty
        // url keeps no stale click.
        itemView.setOnClickListener(!item.url.isEmpty() ? v -> openItemLink(item, v) : null);
    }

    /** Picasso holds targets weakly; the view's tag keeps the target alive as long as the view. */
    private static Target keepAlive(View view, Target target) {
        // setTag replaces whatever tag the view had, so a later load into the same view drops the
        // earlier Target.
        view.setTag(target);
        return target;
    }

    /**
     * Fills one MaterialButton from a ButtonData whose fields must all be non-null. Unlike
     * bindItem, the text color here is applied whether or not the navigator is restricted.
     */
    private void bindButton(MaterialButton buttonView, SectionModel.SectionContent.ButtonData button) {
        if (!button.icon.isEmpty()) {
            Picasso.get().load(host.navigator.resolveUrl(button.icon)).into(keepAlive(buttonView, new Target() {
                @Override
                public void onPrepareLoad(Drawable placeHolderDrawable) {
                }

                @Override
                public void onBitmapFailed(Exception e, Drawable errorDrawable) {
                    // On failure only the icon is removed; the button stays visible with its text.
                    buttonView.setIcon(null);
                }

                @Override
                public void onBitmapLoaded(Bitmap bitmap, Picasso.LoadedFrom from) {
                    buttonView.setIcon(new BitmapDrawable(host.context.getResources(), bitmap));
                }
            }));
        } else {
            buttonView.setIcon(null);
        }

        buttonView.setText(button.text);

        if (!button.textColor.isEmpty()) {
            buttonView.setTextColor(Color.parseColor(button.textColor));
        }

        if (!button.url.isEmpty()) {
            buttonView.setOnClickListener(v -> openButtonLink(button, v));
        }
    }

    /**
     * Applies the whole model to the views and returns this, so a caller can write new
     * HomeSectionView(host, model).bind().root. Every String the model carries must be non-null
     * first.
     */
    public HomeSectionView bind() {
        // SectionModel starts item as a new ItemData, so this branch runs unless the caller sets
        // item to null. ItemData.root, imageUrl and the text fields must be filled before that.
        if (data.item != null) {
            new ItemBinder(host, data.item).bind();
        }

        // The slider shows when it has at least one item. SliderController then decides separately
        // whether the dots stay visible and whether autoplay runs, both of which need more than
        // one item.
        if (data.slider != null && !data.slider.items.isEmpty()) {
            pager.setVisibility(View.VISIBLE);
            dots.setVisibility(View.VISIBLE);
            placeholder.setVisibility(View.GONE);
            new SliderController(host, pager, dots, data.slider).setup();
        } else {
            pager.setVisibility(View.GONE);
            dots.setVisibility(View.GONE);
            placeholder.setVisibility(View.VISIBLE);
        }

        // In restricted mode, or with an empty cardColor, the card falls back to the white color
        // resource.
        cardBackground.setCardBackgroundColor(!host.navigator.isRestricted() && !data.content.cardColor.isEmpty()
                ? Color.parseColor(data.content.cardColor)
                : host.context.getResources().getColor(R.color.white));

        // One tint is shared by both item panels and the bottom card. Clearing the panel tints in
        // the else branch undoes any tint from an earlier bind.
        if (!host.navigator.isRestricted() && !data.content.items.background.isEmpty()) {
            ColorStateList tint = ColorStateList.valueOf(Color.parseColor(data.content.items.background));
            panelLeft.setBackgroundTintList(tint);
            panelRight.setBackgroundTintList(tint);
            bottomCard.setCardBackgroundColor(tint);
        } else {
            panelLeft.setBackgroundTintList(null);
            panelRight.setBackgroundTintList(null);
            bottomCard.setCardBackgroundColor(ThemeColors.resolveColor(host.context, R.attr.cardBackgroundColor, -1));
        }

        bindItem(itemOne, itemOneIcon, itemOneTitle, itemOneValue, data.content.items.buttonOne);
        bindItem(itemTwo, itemTwoIcon, itemTwoTitle, itemTwoValue, data.content.items.buttonTwo);

        bindButton(buttonOne, data.content.buttonOne);
        bindButton(buttonTwo, data.content.buttonTwo);
        bindButton(buttonThree, data.content.buttonThree);

        // The footer and its divider show only together, and only when the footer exists and has
        // both text and a url. Text without a url hides the whole row.
        if (data.content.footer == null || data.content.footer.text.isEmpty() || data.content.footer.url.isEmpty()) {
            divider.setVisibility(View.GONE);
            footer.setVisibility(View.GONE);
        } else {
            divider.setVisibility(View.VISIBLE);
            footer.setVisibility(View.VISIBLE);
            new FooterView(host, data.content.footer, footer, footerIcon, footerText).bind();
        }

        return this;
    }

    /**
     * Binds a header block into a layout passed in through ItemData.root rather than into the
     * section's own view. The block shows either an action row or a single footer button, never
     * both.
     */
    public static class ItemBinder {
        private final ScreenHost host;
        private final ItemData data;

        /**
         * Plain data holder. root must be set by the caller, and imageUrl, backgroundColor and the
         * TextStyle strings start null, so bind needs them filled.
         */
        public static class ItemData {
            public RelativeLayout root;
            public String imageUrl;
            public TextStyle title = new TextStyle();
            public TextStyle subtitle = new TextStyle();
            public ArrayList<ActionItem> actions = new ArrayList<>();
            public ButtonSet.FooterAction footer = new ButtonSet.FooterAction();
            public String backgroundColor;

            /**
             * visible controls only the small badge dot beside the action, not the action button
             * itself.
             */
            public static class ActionItem {
                public String iconUrl, url, tintColor, badgeColor;
                public boolean visible;
            }

            public static class TextStyle {
                public String text;
                public String color;
            }
        }

        public ItemBinder(ScreenHost host, ItemData data) {
            this.host = host;
            this.data = data;
        }

        /**
         * Attached only when actions has at least one entry, so index 0 exists when it is clicked.
         */
        private void openFirstAction(View view) {
            host.navigator.openUrl(data.actions.get(0).url);
        }

        private void openSecondAction(View view) {
            // Attached only when actions has more than one entry, so index 1 exists.
            host.navigator.openUrl(data.actions.get(1).url);
        }

        private void openFooterAction(View view) {
            host.navigator.openUrl(data.footer.url);
        }

        /**
         * Looks up each child by id inside data.root. That layout must therefore contain image,
         * title, subtitle, actions, footer_action and the action_one and action_two views.
         */
        public void bind() {
            ImageView image = data.root.findViewById(R.id.image);
            // An empty imageUrl hides the image without starting a load; a null one would throw
            // here.
            if (!data.imageUrl.isEmpty()) {
                Picasso.get().load(host.navigator.resolveUrl(data.imageUrl)).into(keepAlive(image, new Target() {
                    @Override
                    public void onPrepareLoad(Drawable placeHolderDrawable) {
                    }

                    @Override
                    public void onBitmapFailed(Exception e, Drawable errorDrawable) {
                        image.setVisibility(View.GONE);
                    }

                    @Override
                    public void onBitmapLoaded(Bitmap bitmap, Picasso.LoadedFrom from) {
                        image.setImageDrawable(new BitmapDrawable(host.context.getResources(), bitmap));
                        image.setVisibility(View.VISIBLE);
                    }
                }));
            } else {
                image.setVisibility(View.GONE);
            }

            TextView titleView = data.root.findViewById(R.id.title);
            TextView subtitleView = data.root.findViewById(R.id.subtitle);
            titleView.setText(data.title.text);
            // An empty subtitle is hidden. The non-empty branch only sets text and does not change
            // visibility.
            if (!data.subtitle.text.isEmpty()) {
                subtitleView.setText(data.subtitle.text);
            } else {
                subtitleView.setVisibility(View.GONE);
            }

            LinearLayout actionsView = data.root.findViewById(R.id.actions);
            MaterialButton footerAction = data.root.findViewById(R.id.footer_action);
            // Both areas start hidden so that at most one of them, chosen below, is shown.
            actionsView.setVisibility(View.GONE);
            footerAction.setVisibility(View.GONE);

            // Actions take priority. The footer button is only considered when actions is null or
            // empty, which is its default as a new ArrayList.
            if (data.actions != null && !data.actions.isEmpty()) {
                MaterialButton first = data.root.findViewById(R.id.action_one_item);
                ImageView firstDot = data.root.findViewById(R.id.action_one_dot);
                // Unlike the image above, iconUrl is not checked for empty here. The built-in
                // drawable shows while the load runs and replaces the icon if the load fails.
                Picasso.get().load(host.navigator.resolveUrl(data.actions.get(0).iconUrl)).into(keepAlive(first, new Target() {
                    @Override
                    public void onPrepareLoad(Drawable placeHolderDrawable) {
                        first.setIcon(ContextCompat.getDrawable(host.context, R.drawable.ic_admob));
                    }

                    @Override
                    public void onBitmapFailed(Exception e, Drawable errorDrawable) {
                        first.setIcon(ContextCompat.getDrawable(host.context, R.drawable.ic_admob));
                    }

                    @Override
                    public void onBitmapLoaded(Bitmap bitmap, Picasso.LoadedFrom from) {
                        first.setIcon(new BitmapDrawable(host.context.getResources(), bitmap));
                    }
                }));

                if (!data.actions.get(0).url.isEmpty()) {
                    first.setOnClickListener(this::openFirstAction);
                } else {
                    first.setOnClickListener(null);
                }

                // Shows the badge dot for the first action when its visible flag is true.
                firstDot.setVisibility(data.actions.get(0).visible ? View.VISIBLE : View.GONE);

                // Fixed defaults are applied first and then overridden from the model. This also
                // resets colors left by an earlier bind when the new model leaves them empty.
                first.setBackgroundTintList(ColorStateList.valueOf(host.context.getResources().getColor(R.color.blackish)));
                firstDot.setBackgroundTintList(ColorStateList.valueOf(Color.RED));

                if (!host.navigator.isRestricted()) {
                    if (!data.actions.get(0).tintColor.isEmpty()) {
                        first.setBackgroundTintList(ColorStateList.valueOf(Color.parseColor(data.actions.get(0).tintColor)));
                    }
                    if (!data.actions.get(0).badgeColor.isEmpty()) {
                        firstDot.setBackgroundTintList(ColorStateList.valueOf(Color.parseColor(data.actions.get(0).badgeColor)));
                    }
                }

                RelativeLayout second = data.root.findViewById(R.id.action_two);
                // Only the first two actions are ever bound; entries after index 1 are ignored.
                // With exactly one action the second slot is hidden.
                if (data.actions.size() > 1) {
                    MaterialButton secondItem = data.root.findViewById(R.id.action_two_item);
                    ImageView secondDot = data.root.findViewById(R.id.action_two_dot);
                    Picasso.get().load(host.navigator.resolveUrl(data.actions.get(1).iconUrl)).into(keepAlive(secondItem, new Target() {
                        @Override
                        public void onPrepareLoad(Drawable placeHolderDrawable) {
                            secondItem.setIcon(ContextCompat.getDrawable(host.context, R.drawable.ic_admob));
                        }

                        @Override
                        public void onBitmapFailed(Exception e, Drawable errorDrawable) {
                            secondItem.setIcon(ContextCompat.getDrawable(host.context, R.drawable.ic_admob));
                        }

                        @Override
                        public void onBitmapLoaded(Bitmap bitmap, Picasso.LoadedFrom from) {
                            secondItem.setIcon(new BitmapDrawable(host.context.getResources(), bitmap));
                        }
                    }));

                    if (!data.actions.get(1).url.isEmpty()) {
                        secondItem.setOnClickListener(this::openSecondAction);
                    } else {
                        secondItem.setOnClickListener(null);
                    }

                    secondDot.setVisibility(data.actions.get(1).visible ? View.VISIBLE : View.GONE);

                    secondItem.setBackgroundTintList(ColorStateList.valueOf(host.context.getResources().getColor(R.color.blackish)));
                    secondDot.setBackgroundTintList(ColorStateList.valueOf(Color.RED));

                    if (!host.navigator.isRestricted()) {
                        if (!data.actions.get(1).tintColor.isEmpty()) {
                            secondItem.setBackgroundTintList(ColorStateList.valueOf(Color.parseColor(data.actions.get(1).tintColor)));
                        }
                        if (!data.actions.get(1).badgeColor.isEmpty()) {
                            secondDot.setBackgroundTintList(ColorStateList.valueOf(Color.parseColor(data.actions.get(1).badgeColor)));
                        }
                    }

                    second.setVisibility(View.VISIBLE);
                } else {
                    second.setVisibility(View.GONE);
                }

                // The action row is shown only after both slots are configured.
                actionsView.setVisibility(View.VISIBLE);
            } else if (data.footer != null && !data.footer.text.isEmpty()) {
                // Reached only when there are no actions and the footer has non-empty text. The
                // footer's iconUrl, url and iconPosition must then be non-null.
                footerAction.setText(data.footer.text);
                if (!data.footer.iconUrl.isEmpty()) {
                    Picasso.get().load(host.navigator.resolveUrl(data.footer.iconUrl)).into(keepAlive(footerAction, new Target() {
                        @Override
                        public void onPrepareLoad(Drawable placeHolderDrawable) {
                            footerAction.setIcon(ContextCompat.getDrawable(host.context, R.drawable.ic_admob));
                        }

                        @Override
                        public void onBitmapFailed(Exception e, Drawable errorDrawable) {
                            // A failed load clears the icon, unlike the action buttons, which keep
                            // the built-in drawable.
                            footerAction.setIcon(null);
                        }

                        @Override
                        public void onBitmapLoaded(Bitmap bitmap, Picasso.LoadedFrom from) {
                            footerAction.setIcon(new BitmapDrawable(host.context.getResources(), bitmap));
                        }
                    }));
                } else {
                    footerAction.setIcon(null);
                }

                // Only the exact string "end" puts the icon after the text; any other value,
                // including an empty one, puts it before. iconPosition must not be null.
                footerAction.setIconGravity(data.footer.iconPosition.equals("end")
                        ? MaterialButton.ICON_GRAVITY_TEXT_END : MaterialButton.ICON_GRAVITY_TEXT_START);

                if (!data.footer.url.isEmpty()) {
                    footerAction.setOnClickListener(this::openFooterAction);
                } else {
                    footerAction.setOnClickListener(null);
                }

                // White stroke and text on blackish_light are the defaults. They are replaced one
                // by one by non-empty style colors only when unrestricted and style is non-null.
                footerAction.setStrokeColor(ColorStateList.valueOf(Color.WHITE));
                footerAction.setTextColor(Color.WHITE);
                footerAction.setBackgroundTintList(ColorStateList.valueOf(host.context.getResources().getColor(R.color.blackish_light)));

                if (!host.navigator.isRestricted() && data.footer.style != null) {
                    if (!data.footer.style.strokeColor.isEmpty()) {
                        footerAction.setStrokeColor(ColorStateList.valueOf(Color.parseColor(data.footer.style.strokeColor)));
                    }
                    if (!data.footer.style.textColor.isEmpty()) {
                        footerAction.setTextColor(Color.parseColor(data.footer.style.textColor));
                    }
                    if (!data.footer.style.backgroundTint.isEmpty()) {
                        footerAction.setBackgroundTintList(ColorStateList.valueOf(Color.parseColor(data.footer.style.backgroundTint)));
                    }
                }

                footerAction.setVisibility(View.VISIBLE);
            }

            // Same pattern as the buttons: fixed dark background and white text first, then model
            // colors when unrestricted and non-empty.
            data.root.setBackgroundColor(host.context.getResources().getColor(R.color.blackish_light));
            titleView.setTextColor(Color.WHITE);
            subtitleView.setTextColor(Color.WHITE);

            if (!host.navigator.isRestricted()) {
                if (!data.backgroundColor.isEmpty()) {
                    data.root.setBackgroundColor(Color.parseColor(data.backgroundColor));
                }
                if (!data.title.color.isEmpty()) {
                    titleView.setTextColor(Color.parseColor(data.title.color));
                }
                if (!data.subtitle.color.isEmpty()) {
                    subtitleView.setTextColor(Color.parseColor(data.subtitle.color));
                }
            }
        }
    }

    /**
     * Fills a ViewPager2 with one SlideFragment per slide, wires the dots indicator, and runs an
     * autoplay loop on its own Handler.
     */
    public static class SliderController {
        private final ScreenHost host;
        private final SliderSettings data;
        private final ViewPager2 pager;
        private final DotsIndicator dots;
        public final Handler handler;

        /**
         * Slider options parsed from JSON on top of the inherited scaleType and items list.
         */
        public static class SliderSettings extends SlideFragment.SliderData {
            public String indicatorColor;
            public boolean showIndicator, autoPlay;
            public int autoPlayDelay;

            /**
             * Every key is read with a get method, so a missing key or a wrong type throws
             * JSONException, unlike ButtonData.parse, which falls back to "". For example, an
             * items array of two objects, each with image and url, adds two SlideItems in array
             * order.
             */
            public static SliderSettings parse(JSONObject obj) throws JSONException {
                SliderSettings data = new SliderSettings();
                data.scaleType = obj.getString("scale_type");
                data.indicatorColor = obj.getString("indicator_color");
                data.showIndicator = obj.getBoolean("show_indicator");
                data.autoPlay = obj.getBoolean("auto_play");
                // Passed unchanged to postDelayed, so it is a delay in milliseconds between slide
                // advances.
                data.autoPlayDelay = obj.getInt("auto_play_delay");

                JSONArray array = obj.getJSONArray("items");
                for (int i = 0; i < array.length(); i++) {
                    SlideFragment.SliderData.SlideItem item = new SlideFragment.SliderData.SlideItem();
                    item.image = array.getJSONObject(i).getString("image");
                    item.url = array.getJSONObject(i).getString("url");
                    data.items.add(item);
                }
                return data;
            }
        }

        public SliderController(ScreenHost host, ViewPager2 pager, DotsIndicator dots, SliderSettings data) {
            this.host = host;
            this.data = data;
            this.pager = pager;
            this.dots = dots;
            handler = new Handler();
        }

        private void scheduleAutoPlay() {
            // Clears any pending tick on this handler first, so scheduling again replaces the loop
            // instead of running two loops side by side.
            handler.removeCallbacksAndMessages(null);
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    // When autoPlay is false, or the host screen is destroyed, the tick does
                    // nothing and is not reposted, so the loop ends at that run.
                    if (data.autoPlay && !host.lastEvent.equals("onDestroy")) {
                        // Only advance while the host screen is in the foreground
                        if (!host.lastEvent.equals("onStop") && !host.lastEvent.equals("onPause")) {
                            // Moves one page forward; showPage wraps back to the first page after
                            // the last.
                            showPage(pager.getCurrentItem() + 1);
                        }
                        // Reposts whether or not the page moved. While the host is paused or
                        // stopped, the loop keeps polling and starts advancing again once
                        // lastEvent changes. It ends when the handler's callbacks are removed or
                        // the host is destroyed.
                        handler.postDelayed(this, data.autoPlayDelay);
                    }
                }
            }, data.autoPlayDelay);
        }

        /**
         * Wraps around. With three items and the current page at 2, index 3 is out of range and
         * the pager scrolls smoothly to 0. Only indexes at or above the size are wrapped.
         */
        private void showPage(int index) {
            pager.setCurrentItem(index >= data.items.size() ? 0 : index, true);
        }

        public void setup() {
            // host.context must be a FragmentActivity, or this cast throws ClassCastException.
            SliderAdapter adapter = new SliderAdapter((FragmentActivity) host.context);
            for (SlideFragment.SliderData.SlideItem item : data.items) {
                // Every slide gets the same scaleType from the settings.
                adapter.addSlide(new SlideFragment(host.context, data.scaleType, item), null, "");
            }
            pager.setAdapter(adapter);

            // Dots appear only when requested and when there is more than one slide; with one
            // slide they are hidden even if showIndicator is true.
            if (data.showIndicator && data.items.size() > 1) {
                dots.setViewPager2(pager);
                dots.setVisibility(View.VISIBLE);

                // Restricted mode or an empty indicatorColor falls back to the pink color
                // resource, and both selected and unselected dots get the same color.
                int color = host.navigator.isRestricted() || data.indicatorColor.isEmpty()
                        ? host.context.getResources().getColor(R.color.pink)
                        : Color.parseColor(data.indicatorColor);

                dots.setSelectedDotColor(color);
                dots.setDotsColor(color);
            } else {
                dots.setVisibility(View.GONE);
            }

            // Autoplay starts only with more than one slide. Otherwise any tick still pending on
            // this handler is removed.
            if (data.items.size() > 1) {
                scheduleAutoPlay();
            } else {
                handler.removeCallbacksAndMessages(null);
            }
        }
    }

    /**
     * Nested objects start as empty instances, but plain String fields such as cardColor and
     * background start null. They must be filled before bind, which calls isEmpty on them.
     */
    public static class SectionModel {
        /**
         * Starts non-null, so bind hands it to ItemBinder unless the caller sets it to null, in
         * which case the header is skipped.
         */
        public ItemBinder.ItemData item = new ItemBinder.ItemData();
        /**
         * Starts non-null; while its items list is empty, bind hides the pager and shows the
         * placeholder instead.
         */
        public SliderController.SliderSettings slider = new SliderController.SliderSettings();
        public SectionContent content = new SectionContent();

        public static class SectionContent {
            /**
             * Holds the two info items and their shared panel background color.
             */
            public ItemPair items = new ItemPair();
            public ButtonData buttonOne = new ButtonData();
            public ButtonData buttonTwo = new ButtonData();
            public ButtonData buttonThree = new ButtonData();
            /**
             * Starts as an empty FooterData; bind hides the footer unless its text and url are
             * both non-empty.
             */
            public FooterView.FooterData footer = new FooterView.FooterData();
            public String cardColor;

            public static class ItemPair {
                public ButtonData buttonOne = new ButtonData();
                public ButtonData buttonTwo = new ButtonData();
                public String background;
            }

            /**
             * Used both for info items, where value fills the second line, and for the three
             * buttons, where value is not read.
             */
            public static class ButtonData {
                public String icon, text, value, url, textColor;

                /**
                 * Missing keys become "", so a parsed ButtonData meets the non-null requirement of
                 * bindItem and bindButton. For example, an object holding only text "Pay" yields
                 * text "Pay" and empty icon, value, url and textColor, which hides the icon and
                 * sets no click.
                 */
                public static ButtonData parse(JSONObject obj) throws JSONException {
                    ButtonData data = new ButtonData();
                    data.icon = obj.has("icon") ? obj.getString("icon") : "";
                    data.text = obj.has("text") ? obj.getString("text") : "";
                    data.value = obj.has("value") ? obj.getString("value") : "";
                    data.url = obj.has("url") ? obj.getString("url") : "";
                    data.textColor = obj.has("text_color") ? obj.getString("text_color") : "";
                    return data;
                }
            }
        }
    }
}
