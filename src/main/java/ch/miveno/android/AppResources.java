package ch.miveno.android;

import ch.miveno.mediamarkt.android.R;

/**
 * Attribute sets for {@code obtainStyledAttributes}: each array lists the attributes of
 * res/values/app_attrs.xml in the index order its reader uses.
 */
public final class AppResources {

    private AppResources() {
    }

    public static final class Styleables {

        private Styleables() {
        }

        /** TabEntry: 0 fragment class name, 1 tab text. */
        public static final int[] TabEntry = {R.attr.fragmentClass, R.attr.tabText};

        /** DealView: 0 image type, 1 show number. */
        public static final int[] DealView = {R.attr.imageType, R.attr.showNumber};

        /** AdjustingImageView: 0 adjust mode. */
        public static final int[] AdjustingImageView = {R.attr.adjust};

        /** AnimationImageView: 0 drawable. */
        public static final int[] AnimationImageView = {R.attr.animationDrawable};

        /** NetworkImageView: 0 image URL, 1 default image, 2 tablet layout. */
        public static final int[] NetworkImageView = {R.attr.imageUrl, R.attr.defaultImage, R.attr.tabletLayout};

        /**
         * NavigationItem: 0 clickable, 1 fragment class name, 2 text, 3 title, 4 icon, 5 type,
         * 6 anonymous availability, 7 row layout.
         */
        public static final int[] NavigationItem = {R.attr.itemClickable, R.attr.fragmentClass,
                R.attr.itemText, R.attr.itemTitle, R.attr.itemIcon, R.attr.itemType,
                R.attr.anonymousAvailability, R.attr.itemLayout};

        /** WebViewNavigationItem and ExternalLinkNavigationItem: 0 URL. */
        public static final int[] WebNavigationItem = {R.attr.web_url};

        /** NavigationDrawerFragment: 0 navigation items XML, 1 drawer icon. */
        public static final int[] NavigationDrawerFragment = {R.attr.navigation_items, R.attr.drawer_icon};
    }
}
