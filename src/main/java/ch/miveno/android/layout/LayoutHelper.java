package ch.miveno.android.layout;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.support.v7.widget.StaggeredGridLayoutManager;
import android.util.DisplayMetrics;
import android.view.ViewGroup;

import ch.miveno.android.fragment.navigation.NavigationListAdapter;
import ch.miveno.mediamarkt.android.R;

/**
 * Layout helpers for grid lists and navigation items
 */
public class LayoutHelper {

    /**
     * Creates a vertical grid layout manager whose column count depends on the screen width
     * @return vertical grid layout manager with at least two columns
     */
    public static StaggeredGridLayoutManager createGridLayoutManager(Context context) {
        DisplayMetrics metrics = context.getResources().getDisplayMetrics();
        // widthPixels / xdpi gives the width in inches, * 160 gives dp, and / 200 gives whole 200
        // dp columns. For example, 1600 px at 213 xdpi is 1202 dp, giving 6 columns, while 1080 px
        // at 420 xdpi is 411 dp, giving 2 columns.
        int numColumns = Math.max(2, (int)(metrics.widthPixels / metrics.xdpi * 160f / 200.));
        return new StaggeredGridLayoutManager(numColumns, StaggeredGridLayoutManager.VERTICAL);
    }


    public static void applyNavigationItemStyle(NavigationListAdapter.ViewHolder holder) {
        Resources res = holder.itemView.getContext().getResources();
        // Only group position 1 receives the extra top margin.
        if ( holder.groupPosition == 1 ) {
            ((ViewGroup.MarginLayoutParams) holder.innerView.getLayoutParams()).topMargin =
                    res.getDimensionPixelOffset(R.dimen.nav_drawer_top_item_margin);
        }

        // colorize icon image on selection
        holder.imageView.setColorFilter(holder.isSelected ?
                new PorterDuffColorFilter(res.getColor(R.color.app_main_color), PorterDuff.Mode.SRC_ATOP) :
                null);
    }
}
