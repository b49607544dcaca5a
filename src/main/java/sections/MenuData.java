/*
 * A menu of buttons parsed from JSON and drawn as a fixed grid: Parser.parse fills items from the
 * object's "items" array, and view lays them out in rows of COLUMNS equal-width cells. Each button
 * shows its text, loads its icon asynchronously through Picasso, takes the configured text colour
 * unless colours are restricted, and opens its url through the host's settings.
 */
package sections;

import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.Space;

import com.google.android.material.button.MaterialButton;
import com.squareup.picasso.Picasso;
import com.squareup.picasso.Target;
import com.w38s.R;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;

import screens.ScreenHost;
import ui.home.HomeSectionView.SectionModel.SectionContent.ButtonData;

/**
 * A menu of icon-and-label buttons, shown as a grid of COLUMNS columns.
 */
public class MenuData {
    /**
     * Changing this changes both the row breaks and the padding of the last row.
     */
    public static final int COLUMNS = 4;

    public ArrayList<ButtonData> items = new ArrayList<>();

    public static class Parser {
        /**
         * menu is a JSONObject; its "items" array is read in order, each entry with
         * ButtonData.parse. A missing "items" gives an empty menu; a value of the wrong type
         * throws JSONException.
         */
        public static MenuData parse(Object menu) throws JSONException {
            MenuData data = new MenuData();
            // menu must be a JSONObject; anything else fails this cast with a ClassCastException.
            JSONObject obj = (JSONObject) menu;
            if (obj.has("items")) {
                JSONArray array = obj.getJSONArray("items");
                for (int i = 0; i < array.length(); i++) {
                    data.items.add(ButtonData.parse(array.getJSONObject(i)));
                }
            }
            return data;
        }
    }

    /**
     * A new vertical LinearLayout holding one row per COLUMNS items. The last row is padded with
     * empty cells so every button keeps the same width.
     */
    public View view(ScreenHost host) {
        Context context = host.context;
        LinearLayout grid = new LinearLayout(context);
        grid.setOrientation(LinearLayout.VERTICAL);

        LinearLayout row = null;
        for (int i = 0; i < items.size(); i++) {
            // A new row starts at every multiple of COLUMNS, so with 6 items, rows start at i = 0
            // and i = 4.
            if (i % COLUMNS == 0) {
                row = new LinearLayout(context);
                row.setOrientation(LinearLayout.HORIZONTAL);
                grid.addView(row, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
            }
            row.addView(button(host, items.get(i)), cell());
        }
        // Pads the last row: with 6 items, the loop adds Spaces at i = 6 and 7, giving 4 cells;
        // with 8 items it adds nothing, and no items gives an empty grid.
        for (int i = items.size(); row != null && i % COLUMNS != 0; i++) {
            row.addView(new Space(context), cell());
        }
        return grid;
    }

    private static LinearLayout.LayoutParams cell() {
        // Width 0 with weight 1 splits the row evenly, so each cell takes a quarter of it.
        return new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1);
    }

    private static MaterialButton button(ScreenHost host, ButtonData item) {
        Context context = host.context;
        float density = context.getResources().getDisplayMetrics().density;
        // borderlessButtonStyle is the material text button in a MaterialComponents theme.
        MaterialButton button = new MaterialButton(context, null, R.attr.borderlessButtonStyle);
        button.setIconGravity(MaterialButton.ICON_GRAVITY_TOP);
        // 32 dp in pixels, e.g. 64 px at density 2.0.
        button.setIconSize((int) (32 * density));
        button.setAllCaps(false);
        button.setText(item.text);

        // The ButtonData fields read here must be non-null, since isEmpty is called on them.
        if (!item.icon.isEmpty()) {
            Target target = new Target() {
                @Override
                public void onPrepareLoad(Drawable placeHolderDrawable) {
                }

                @Override
                public void onBitmapFailed(Exception e, Drawable errorDrawable) {
                    // A failed icon load leaves the button with text only.
                    button.setIcon(null);
                }

                @Override
                public void onBitmapLoaded(Bitmap bitmap, Picasso.LoadedFrom from) {
                    // The image keeps its own colours rather than the style's icon tint.
                    button.setIconTint(null);
                    button.setIcon(new BitmapDrawable(context.getResources(), bitmap));
                }
            };
            // Picasso holds targets weakly; the tag keeps this one alive as long as the button.
            button.setTag(target);
            Picasso.get().load(host.navigator.resolveUrl(item.icon)).into(target);
        } else {
            button.setIcon(null);
        }

        if (!host.navigator.isRestricted() && !item.textColor.isEmpty()) {
            // An invalid colour string makes parseColor throw IllegalArgumentException.
            button.setTextColor(ColorStateList.valueOf(Color.parseColor(item.textColor)));
        }

        if (!item.url.isEmpty()) {
            button.setOnClickListener(v -> host.navigator.openUrl(item.url));
        }
        return button;
    }
}
