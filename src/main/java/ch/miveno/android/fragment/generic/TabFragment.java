/*
 * Shows tab pages in a ViewPager bound to the activity's TabLayout, each page a child fragment
 * named by a TabEntry. Entries come from instantiate, from a navigation item's TabEntry children,
 * or from the saved State, which also restores the selected tab. The pager adapter survives a view
 * rebuild and is dropped only in onDestroy. When the view is torn down, the tab bar is hidden and
 * emptied, and the adapter detaches the child fragments it created.
 */
package ch.miveno.android.fragment.generic;

import android.annotation.SuppressLint;
import android.os.Build;
import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;

import ch.miveno.android.fragment.BaseFragment;
import ch.miveno.android.fragment.navigation.NavigationItem;
import ch.miveno.android.util.PagerFragmentAdapter;
import ch.miveno.android.util.xml.TabEntry;
import ch.miveno.mediamarkt.android.R;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

public class TabFragment extends BaseFragment implements NavigationItem.NavigationFragment {

  private final static String STATE = "state";
  protected PagerAdapter m_adapter;
  protected List<TabEntry>   m_entries;
  protected ViewPager   m_pager;
  protected TabLayout m_tabLayout;

  public TabFragment() {
    this(R.layout.fragment_tabs);
  }

  /**
   * Fragment can be instantiated with layout for child-classes
   */
  @SuppressLint("ValidFragment")
  protected TabFragment(int layoutId) {
    super(layoutId);
  }

  /**
   * Creates a new tab fragment instance.
   *
   * @param entries The entries.
   * @return The tab fragment.
   */
  public static TabFragment instantiate(Collection<TabEntry> entries) {
    TabFragment frag = new TabFragment();
    // Copies the entries, so later changes to the caller's collection do not alter the tabs.
    frag.m_entries = new ArrayList<TabEntry>(entries);
    return frag;
  }

  protected PagerAdapter createTabsAdapter() {
    return new TabsAdapter(this, m_entries);
  }

  @Override
  public void initFrom(NavigationItem item) {
    m_entries = item.getAllChildren(TabEntry.class);
  }

  @Override
  public void onDestroy() {
    super.onDestroy();
    // Cleared here and not in onDestroyView, so a view rebuilt in the same instance reuses the
    // adapter and the fragments it recorded.
    m_adapter = null;
  }

  @Override
  public void onDestroyView() {
    TabLayout tabLayout = (TabLayout) getActivity().findViewById(R.id.tabs);
    tabLayout.setVisibility(View.GONE);
    tabLayout.removeAllTabs();
    if (m_adapter instanceof TabsAdapter) {
      ((TabsAdapter)m_adapter).detachAll();
    }
    super.onDestroyView();
  }

  @Override
  public void onSaveInstanceState(Bundle outState) {
    super.onSaveInstanceState(outState);
    outState.putParcelable(STATE, new State(m_entries, m_pager.getCurrentItem()));
  }

  @Override
  public void onViewCreated(View view, Bundle savedInstanceState) {
    super.onViewCreated(view, savedInstanceState);
    int pos = -1;
    // pos stays -1 without saved state, and the pager then keeps its default page.
    if (savedInstanceState != null && savedInstanceState.containsKey(STATE)) {
      State state = savedInstanceState.getParcelable(STATE);
      m_entries = state.m_entries;
      pos = state.m_selectedTabIndex;
    }

    m_pager = (ViewPager) view.findViewById(R.id.pager);
    m_pager.setPageMargin(getResources().getDimensionPixelSize(R.dimen.tab_pager_margin));
    m_pager.setPageMarginDrawable(R.color.black_90);

    m_tabLayout = getBaseActivity().getTabLayout();
    m_tabLayout.setVisibility(View.VISIBLE);
    
    // Built only when no adapter survives from an earlier view of this instance.
    if (m_adapter == null) {
      m_adapter = createTabsAdapter();
    }
    m_pager.setAdapter(m_adapter);

    if ( m_adapter instanceof ViewPager.OnPageChangeListener) {
      m_pager.addOnPageChangeListener((ViewPager.OnPageChangeListener) m_adapter);
    }

    m_tabLayout.setupWithViewPager(m_pager);
    m_adapter.notifyDataSetChanged();

    if ( pos >= 0 ) {
      m_pager.setCurrentItem(pos);
    }
  }
  
  public static class State implements Parcelable {

    public static final Creator<State> CREATOR = new Creator<State> () {

      @Override
      public State createFromParcel(Parcel in) {
        return new State(in);
      }

      @Override
      public State[] newArray(int size) {
        return new State[size];
      }
    };
    private final List<TabEntry> m_entries;
    private final int m_selectedTabIndex;

    /**
     * Reads the format writeToParcel writes: a text and class name pair per entry, a null text
     * that ends them, then the selected index.
     */
    public State(Parcel in) {
      m_entries = new ArrayList<TabEntry>();
      // Reading also stops when the parcel runs out of data before a terminator appears.
      while (in.dataAvail() > 0) {
        String text = in.readString();
        if (text == null) {
          break;
        }
        m_entries.add(new TabEntry(text, in.readString()));
      }
      m_selectedTabIndex = in.readInt();
    }

    public State(List<TabEntry> entries, int selectedPos) {
      // A null list is kept as an empty one, which writes only the terminator and the index.
      m_entries = entries == null ? new ArrayList<TabEntry>() : entries;
      m_selectedTabIndex = selectedPos;
    }

    @Override
    public int describeContents() {
      return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
      for (TabEntry entry : m_entries) {
        // Null entries are written as two empty strings, so only the final null string ends the
        // list. Example: entries (A, x.One) and (B, x.Two) with tab 1 selected give A, x.One, B,
        // x.Two, null, 1.
        dest.writeString(entry == null ? "" : entry.getText());
        dest.writeString(entry == null ? "" : entry.getFragmentClassName());
      }
      dest.writeString(null);
      dest.writeInt(m_selectedTabIndex);
    }
  }

  /**
   * Remembers the object instantiated at each position so those fragments can be detached later.
   */
  public static class TabsAdapter extends PagerFragmentAdapter implements ViewPager.OnPageChangeListener {

    private final TabFragment m_frag;
    private final List<TabEntry> m_tabs;
    /**
     * Indexed by tab position; its length is fixed to the tab count at construction, and detachAll
     * clears each slot it detaches.
     */
    private Object[]         m_fragments;

    public TabsAdapter(TabFragment frag, List<TabEntry> tabs) {
      super(frag.getChildFragmentManager());
      m_frag = frag;
      m_tabs = tabs;
      m_fragments = new Object[tabs.size()];
    }

    public void detachAll() {
      // Runs only while the owner is added and its activity is neither finishing nor destroyed;
      // the destroyed check is used only on API 17 and later, where isDestroyed exists.
      if ( m_frag.isAdded() && !m_frag.getActivity().isFinishing()
                            && (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN_MR1 || !m_frag.getActivity().isDestroyed())) {
        FragmentTransaction tx = m_frag.getChildFragmentManager().beginTransaction();
        for (int i = 0; i < getCount(); i++) {
          if (m_fragments[i] instanceof Fragment) {
            tx.detach((Fragment) m_fragments[i]);
            m_fragments[i] = null;
          }
        }
        // commitAllowingStateLoss lets the commit go through even after the activity state has
        // been saved, which can happen during view teardown.
        tx.commitAllowingStateLoss();
      }
    }

    @Override
    public int getCount() {
      return m_tabs.size();
    }

    public Object getCreatedItem(int position) {
      return m_fragments[position];
    }

    @Override
    public Fragment getItem(int position) {
      // Builds a fresh fragment from the entry's class name; instantiateItem records whatever the
      // base adapter returns for the position.
      return Fragment.instantiate(m_frag.getActivity(), m_tabs.get(position).getFragmentClassName());
    }

    @Override
    public CharSequence getPageTitle(int position) {
      return m_frag.application.styleText(m_tabs.get(position).getText());
    }

    @Override
    public Object instantiateItem(ViewGroup container, int position) {
      return m_fragments[position] = super.instantiateItem(container, position);
    }

    @Override
    public void onPageScrollStateChanged(int state) {
      // nothing to do here
    }

    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
      // nothing to do here
    }

    @Override
    public void onPageSelected(int position) {
      // nothing to do here
    }
  }
}
