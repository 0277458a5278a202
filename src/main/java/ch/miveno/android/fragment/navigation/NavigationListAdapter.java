/*
 * Shows navigation items in an ExpandableListView as two levels: top-level items are groups and
 * each item's sub-items are its children. The constructor keeps the full list and also a filtered
 * copy without the items whose anonymous availability is INVISIBLE. Every position lookup goes
 * through getNavigationItems, which picks one of the two lists from the application's anonymous
 * flag each time it is called. Rows are produced by the private getView, which reuses a
 * convertView only when its stored layout id matches, then binds it through ViewHolder.
 * setListView must be called before group icons can show an expanded state.
 */
package ch.miveno.android.fragment.navigation;

import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.ImageView;
import android.widget.TextView;

import ch.miveno.android.MivenoApplication;
import ch.miveno.android.layout.LayoutHelper;
import ch.miveno.android.view.NavigationProfileView;
import ch.miveno.mediamarkt.android.R;

import uk.co.chrisjenx.calligraphy.CalligraphyUtils;

import java.util.ArrayList;
import java.util.List;

public class NavigationListAdapter extends BaseExpandableListAdapter {
    private MivenoApplication m_app;
    private final List<NavigationItem> m_navItems;
    /**
     * Filled once in the constructor, so items added later to the caller's list appear only in
     * m_navItems.
     */
    private final List<NavigationItem> m_navItemsAnonymous;
    private ExpandableListView m_listView;
    /**
     * Starts at 0, which is also groupId(0), so the first group renders as selected until
     * setSelectedId is called.
     */
    private long m_selectedId;

    public NavigationListAdapter(MivenoApplication app, List<NavigationItem> navItems) {
        m_app = app;
        m_navItems = navItems;
        m_navItemsAnonymous = new ArrayList<>();
        for (NavigationItem item : m_navItems) {
            if (item.getAnonymousAvailability() != NavigationItem.AnonymousAvailability.INVISIBLE) {
                m_navItemsAnonymous.add(item);
            }
        }
    }

    /**
     * The group position fills the low 32 bits and childPosition + 1 fills the high bits. For
     * example, group 2 child 0 gives 2 + (1 << 32) = 4294967298, and group 0 child 0 gives 1 <<
     * 32, which keeps it apart from group 0's id of 0.
     */
    public static long childId(int groupPosition, int childPosition) {
        return groupPosition + ((long)(childPosition + 1) << 32);      // note the offset 1 to split 0 between group and child ids
    }

    private List<NavigationItem> getNavigationItems() {
        return m_app.isAnonymous() ? m_navItemsAnonymous : m_navItems;
    }

    private View getView(NavigationItem item, View convertView, ViewGroup parent, int groupPosition, int childPosition, boolean isGroup) {
        // A layout id of 0 or below falls back to the default navigation row.
        int layoutId = (item.getLayoutId() > 0) ? item.getLayoutId() : R.layout.listitem_navigation;
        Object tag = (convertView == null) ? null : convertView.getTag(R.id.view_tag_type);
        // A recycled view is reused only if the layout id tagged by the ViewHolder constructor
        // equals the needed one. Otherwise a new row is inflated, because views of different
        // layouts share type 1.
        ViewHolder holder = (tag instanceof Number && ((Number)tag).intValue()==layoutId) ? (ViewHolder) convertView.getTag(R.id.view_holder) : new ViewHolder(parent, layoutId);
        holder.bind(item, groupPosition, childPosition, isGroup);
        return holder.itemView;
    }

    public static int groupId(int groupPosition) {
        return groupPosition;
    }

    public NavigationItem getById(long id) {
        // Ids below 2^32 are groups. Other ids split into a group (low 32 bits) and a child (high
        // bits minus 1). For example, 4294967298 casts to group 2, and 4294967298 >> 32 = 1 gives
        // child 0. Positions resolve against whichever list is currently active.
        return m_navItems.isEmpty() ? null : id < (1l << 32) ? getGroup((int)id) : getChild((int)id, (int)(id >> 32) - 1);
    }

    @Override
    public NavigationItem getChild(int groupPosition, int childPosition) {
        return getGroup(groupPosition).getSubItems().get(childPosition);
    }

    @Override
    public long getChildId(int groupPosition, int childPosition) {
        return childId(groupPosition, childPosition);
    }

    @Override
    public int getChildType(int groupPosition, int childPosition) {
        int layoutId = getChild(groupPosition, childPosition).getLayoutId();
        // Type 0 covers the default row, whether it is set explicitly or through 0, and type 1
        // covers every custom layout. This matches the count of 2 returned below.
        return (layoutId == R.layout.listitem_navigation || layoutId==0) ? 0 : 1;
    }

    @Override
    public int getChildTypeCount() {
        return 2;
    }

    @Override
    public View getChildView(int groupPosition, int childPosition, boolean isLastChild, View convertView, ViewGroup parent) {
        return getView(getGroup(groupPosition).getSubItems().get(childPosition), convertView, parent, groupPosition, childPosition, false);
    }

    @Override
    public int getChildrenCount(int groupPosition) {
        return getGroup(groupPosition).getSubItems().size();
    }

    @Override
    public NavigationItem getGroup(int groupPosition) {
        return getNavigationItems().get(groupPosition);
    }

    @Override
    public int getGroupCount() {
        // The count follows the application's anonymous flag at the moment of the call.
        return getNavigationItems().size();
    }

    @Override
    public long getGroupId(int groupPosition) {
        return groupId(groupPosition);
    }

    @Override
    public int getGroupType(int groupPosition) {
        int layoutId = getGroup(groupPosition).getLayoutId();
        return (layoutId == R.layout.listitem_navigation || layoutId==0) ? 0 : 1;
    }

    @Override
    public int getGroupTypeCount() {
        return 2;
    }

    @Override
    public View getGroupView(int groupPosition, boolean isExpanded, View convertView, ViewGroup parent) {
        // Groups pass child position -1, and bind then derives the id from groupId alone.
        return getView(getGroup(groupPosition), convertView, parent, groupPosition, -1, true);
    }

    public ExpandableListView getListView() {
        return m_listView;
    }

    public long getSelectedId() {
        return m_selectedId;
    }

    @Override
    public boolean hasStableIds() {
        // Ids are derived from positions, and positions change when the active list switches.
        return false;
    }

    @Override
    public boolean isChildSelectable(int groupPosition, int childPosition) {
        return true;
    }

    public void setListView(ExpandableListView listView) {
        m_listView = listView;
    }

    public void setSelectedId(long selectedId) {
        m_selectedId = selectedId;
        // Redraws the visible rows so that bind recomputes isSelected against the new id.
        notifyDataSetChanged();
    }

    /**
     * Holds the row's views and the last bound position. It is an inner class so that bind can
     * read m_app, m_selectedId and m_listView.
     */
    public class ViewHolder extends RecyclerView.ViewHolder {
        public final View innerView, divider;
        public final ImageView imageView;
        public final TextView itemText, badgeText;
        public NavigationItem item;
        public long itemId;
        public boolean isGroup, isSelected;
        public int groupPosition, childPosition;

        public ViewHolder(ViewGroup parent, int layoutId) {
            super(LayoutInflater.from(parent.getContext()).inflate(layoutId, parent, false));
            // These two tags are what getView checks to find a reusable holder on a convertView.
            itemView.setTag(R.id.view_tag_type, Integer.valueOf(layoutId));
            itemView.setTag(R.id.view_holder, this);
            innerView = itemView.findViewById(R.id.inner);
            imageView = (ImageView)itemView.findViewById(R.id.image);
            divider = itemView.findViewById(R.id.divider);
            badgeText = (TextView)itemView.findViewById(R.id.text_badge);
            itemText = (TextView)itemView.findViewById(android.R.id.text1);
        }

        public void bind(final NavigationItem item, int groupPosition, int childPosition, boolean isGroup) {
            this.item = item;
            this.groupPosition = groupPosition;
            this.childPosition = childPosition;
            this.isGroup = isGroup;
            this.itemId = isGroup ? getGroupId(groupPosition) : getChildId(groupPosition, childPosition);
            isSelected = m_selectedId == itemId;
            // Defaults to no state, so a recycled icon does not keep a previous row's empty or
            // expanded look.
            int[] drawableState = new int[0];
            // Profile rows refresh themselves from the application, and none of the text, icon or
            // style handling below applies to them.
            if (itemView instanceof NavigationProfileView) {
                NavigationProfileView v = (NavigationProfileView) itemView;
                v.setApp(m_app);
                v.refresh();
            } else {
                itemText.setText(item.getText(m_app));
                // Only children are indented. The top, right and bottom padding are set to 0.
                if (!isGroup) itemView.setPadding(m_app.getResources().getDimensionPixelSize(R.dimen.navigation_child_padding), 0, 0, 0);
                // Section rows get their text only, with no icon, style, divider or badge changes.
                if (item.getType() != NavigationItem.Type.SECTION) {
                    imageView.setImageResource(item.getIconId());
                    boolean isEmpty = false, isExpanded = false;
                    // Groups with children report expanded only when a list view is attached.
                    // Groups without children get state_empty, and children never get either
                    // state.
                    if (isGroup) {
                        if (getChildrenCount(groupPosition) > 0) {
                            isExpanded = m_listView != null && m_listView.isGroupExpanded(groupPosition);
                        } else {
                            isEmpty = true;
                        }
                    }
                    if (isEmpty) {
                        drawableState = new int[] {android.R.attr.state_empty};
                    } else if (isExpanded) {
                        drawableState = new int[] {android.R.attr.state_expanded};
                    }
                    imageView.setImageState(drawableState, true);

                    boolean isMain = item.getType() == NavigationItem.Type.MAIN;
                    // The text style is chosen from two flags, selected and MAIN, giving four
                    // possible styles.
                    int styleId = isSelected
                            ? isMain ? R.style.AppText_NavigationItem_Main_Active : R.style.AppText_NavigationItem_More_Active
                            : isMain ? R.style.AppText_NavigationItem_Main : R.style.AppText_NavigationItem_More;
                    itemText.setTextAppearance(m_app, styleId);
                    String font = itemView.getContext().getString(isMain ? R.string.font_navigationitem_main : R.string.font_navigationitem);
                    CalligraphyUtils.applyFontToTextView(itemView.getContext(), itemText, font);
                    itemText.setAllCaps(item.getType() == NavigationItem.Type.SECTION);
                    // MAIN items hide the divider, and every other non-section item shows it.
                    divider.setVisibility(isMain ? View.GONE : View.VISIBLE);
                    item.setBadge(badgeText);
                    // Runs last, so it sees the holder with every field and view already bound.
                    LayoutHelper.applyNavigationItemStyle(this);
                }
            }
        }
    }
}
