package pager;

import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;

/**
 * A fragment pager adapter whose pages are labelled by an icon (a drawable resource; 0 for none)
 * instead of a title.
 */
public abstract class IconPagerAdapter extends FragmentPagerAdapter {
    public IconPagerAdapter(FragmentManager fragmentManager) {
        super(fragmentManager, BEHAVIOR_RESUME_ONLY_CURRENT_FRAGMENT);
    }

    public abstract int getPageIcon(int position);
}
