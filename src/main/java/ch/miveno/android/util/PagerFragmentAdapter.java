package ch.miveno.android.util;

import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;

/**
 * Pager adapter whose pages are fragments, added to and reattached from the given manager.
 */
public abstract class PagerFragmentAdapter extends FragmentPagerAdapter {

    public PagerFragmentAdapter(FragmentManager fragmentManager) {
        super(fragmentManager);
    }
}
