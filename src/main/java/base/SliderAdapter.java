/*
 * Feeds a ViewPager2 from a list of fragments: addSlide appends each fragment, getItemCount
 * reports how many there are, and createFragment returns the fragment that was added at that
 * position.
 */
package base;

import android.os.Bundle;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.viewpager2.adapter.FragmentStateAdapter;

import java.util.ArrayList;

/**
 * A ViewPager2 adapter over a fixed list of fragments. Slides are added before the adapter is set
 * on the pager; the list is not meant to change afterwards.
 */
public class SliderAdapter extends FragmentStateAdapter {
    /**
     * The index in this list is the page position, so the first slide added is page 0.
     */
    private final ArrayList<Fragment> slides = new ArrayList<>();

    public SliderAdapter(FragmentActivity activity) {
        super(activity);
    }

    /** args and title are not used: the slide carries its own arguments and ViewPager2 shows no titles. */
    public void addSlide(Fragment fragment, Bundle args, String title) {
        slides.add(fragment);
    }

    @NonNull
    @Override
    public Fragment createFragment(int position) {
        return slides.get(position);
    }

    @Override
    public int getItemCount() {
        return slides.size();
    }
}
