/*
 * Resolves a theme attribute to a colour int, falling back to a given default, for code that
 * colours views from the current theme. The class holds only this static helper, and its private
 * constructor keeps it from being instantiated.
 */
package theme;

import android.content.Context;
import android.content.res.Resources;
import android.util.TypedValue;

import androidx.core.content.ContextCompat;

public class ThemeColors {
    private ThemeColors() {
    }

    /**
     * The colour the context's theme gives attr: a colour literal, or a colour resource (for a
     * colour state list, its default colour). defaultColor when the theme does not set attr or
     * sets it to something else.
     */
    public static int resolveColor(Context context, int attr, int defaultColor) {
        TypedValue value = new TypedValue();
        // Passing true makes resolveAttribute follow references, so an attribute that points at
        // another attribute ends at its final value.
        if (!context.getTheme().resolveAttribute(attr, value, true)) {
            return defaultColor;
        }
        // The colour-int range covers the #AARRGGBB, #RRGGBB, #ARGB and #RGB literal forms, and
        // data holds the colour as ARGB.
        if (value.type >= TypedValue.TYPE_FIRST_COLOR_INT && value.type <= TypedValue.TYPE_LAST_COLOR_INT) {
            return value.data;
        }
        // A nonzero resourceId means the value is a reference to a resource, which is read through
        // ContextCompat.
        if (value.resourceId != 0) {
            try {
                return ContextCompat.getColor(context, value.resourceId);
            } catch (Resources.NotFoundException e) {
                return defaultColor;
            }
        }
        return defaultColor;
    }
}
