/*
 * Shows one banner slide as an ImageView that fills a pager page. The image loads through Picasso
 * from a URL resolved by the activity's settings, and a tap opens the slide's url through the same
 * settings. The factory constructor stores the image, url and scale type in the arguments bundle,
 * and onCreateView reads only from there. The hosting activity must be a BaseActivity, because the
 * settings come from it.
 */
package slider;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;

import com.squareup.picasso.Picasso;

import helpers.SettingsHelper;

import java.util.ArrayList;

/**
 * One slide: an image filling the page. The slide is kept in the fragment's arguments, so a
 * fragment the system recreates through the no-argument constructor shows the same slide.
 */
public class SlideFragment extends Fragment {
    private static final String ARG_IMAGE = "image";
    private static final String ARG_URL = "url";
    private static final String ARG_SCALE_TYPE = "scale_type";

    /**
     * A list of slides plus one scale-type name shared by all of them. The name goes through
     * scaleTypeOf, so an unknown value falls back to CENTER_CROP.
     */
    public static class SliderData {
        public String scaleType;
        public ArrayList<SlideItem> items = new ArrayList<>();

        public static class SlideItem {
            public String image, url;
        }
    }

    /**
     * The system recreates the fragment through this constructor. The restored arguments then
     * carry the slide.
     */
    public SlideFragment() {
    }

    /**
     * context is not kept: the fragment reaches the settings through its activity once attached.
     */
    public SlideFragment(Context context, String scaleType, SliderData.SlideItem item) {
        Bundle args = new Bundle();
        args.putString(ARG_IMAGE, item.image);
        args.putString(ARG_URL, item.url);
        args.putString(ARG_SCALE_TYPE, scaleType);
        setArguments(args);
    }

    /**
     * Accepts the ImageView names in camel case or with underscores, in any case ("fitXY",
     * "center_crop"). Anything else, or null, gives CENTER_CROP.
     */
    static ImageView.ScaleType scaleTypeOf(String name) {
        // Example: "CENTER_INSIDE" becomes "centerinside" and maps to CENTER_INSIDE. Locale.ROOT
        // keeps the lowercasing the same whatever the device language.
        String key = name == null ? "" : name.replace("_", "").toLowerCase(java.util.Locale.ROOT);
        switch (key) {
            case "fitxy": return ImageView.ScaleType.FIT_XY;
            case "fitcenter": return ImageView.ScaleType.FIT_CENTER;
            case "fitstart": return ImageView.ScaleType.FIT_START;
            case "fitend": return ImageView.ScaleType.FIT_END;
            case "center": return ImageView.ScaleType.CENTER;
            case "centerinside": return ImageView.ScaleType.CENTER_INSIDE;
            case "matrix": return ImageView.ScaleType.MATRIX;
            default: return ImageView.ScaleType.CENTER_CROP;
        }
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Missing arguments act like an empty slide, which shows no image and takes no click.
        Bundle args = getArguments() != null ? getArguments() : new Bundle();
        String image = args.getString(ARG_IMAGE, "");
        String url = args.getString(ARG_URL, "");
        // Throws ClassCastException if the hosting activity is not a BaseActivity.
        SettingsHelper settings = ((com.w38s.BaseActivity) requireActivity()).settings;

        // ViewPager2 requires its pages to fill the pager.
        ImageView imageView = new ImageView(requireContext());
        imageView.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        imageView.setScaleType(scaleTypeOf(args.getString(ARG_SCALE_TYPE)));

        // Picasso rejects an empty path, so an image-less slide stays blank.
        if (!image.isEmpty()) {
            Picasso.get().load(settings.resolveUrl(image)).into(imageView);
        }
        // A slide without a url is not clickable.
        if (!url.isEmpty()) {
            // The url comes from the arguments, so a recreated fragment still opens the same link.
            imageView.setOnClickListener(v -> settings.openUrl(url));
        }
        return imageView;
    }
}
