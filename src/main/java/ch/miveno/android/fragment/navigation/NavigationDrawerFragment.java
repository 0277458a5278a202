package ch.miveno.android.fragment.navigation;

import android.app.Activity;
import android.content.SharedPreferences;
import android.content.res.TypedArray;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.view.GravityCompat;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBar;
import android.support.v7.app.ActionBarDrawerToggle;
import android.util.AttributeSet;
import android.util.Log;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.ExpandableListView;

import ch.miveno.android.AppResources;
import ch.miveno.android.activity.NavigationDrawerActivity;
import ch.miveno.android.fragment.BaseFragment;
import ch.miveno.android.util.xml.GenericXmlInflater;
import ch.miveno.android.util.xml.XmlArray;
import ch.miveno.datamodel.DataModel;
import ch.miveno.entities.Notification;
import ch.miveno.entities.User;
import ch.miveno.mediamarkt.android.R;

import java.util.HashMap;
import java.util.Map;

/**
 * Fragment used for managing interactions for and presentation of a navigation
 * drawer.
 */
public class NavigationDrawerFragment extends BaseFragment {
	/**
	 * The drawer is shown on launch until the user manually expands it.
	 * This shared preference tracks this.
	 */
	private static final String PREF_USER_LEARNED_DRAWER = "navigation_drawer_learned";
	
	/**
	 * Remember the position of the selected item.
	 */
	private static final String STATE_SELECTED_POSITION = "selected_navigation_drawer_position";
	
	/**
	 * Helper component that ties the action bar to the navigation drawer.
	 */
	private ActionBarDrawerToggle m_drawerToggle;
	private DrawerLayout m_drawerLayout;
	private ExpandableListView m_drawerListView;
	private View m_drawerContainerView;

	/**
	 * A pointer to the current callbacks instance (the Activity).
	 */
	private NavigationDrawerCallbacks m_callbacks;
	
	private int m_navigationItemsId;
	private int m_drawerIconId;
	private Map<String, NavigationItem> m_navigationItems;
	private XmlArray<NavigationItem> m_navigationItemsList;
	
	/**
	 * Id of the selected item. It is restored from saved state and marked again in onViewCreated.
	 */
	private long m_currentSelectedId = 1L;
	private boolean m_userLearnedDrawer;
	private boolean m_fromSavedInstanceState;
	private NavigationListAdapter m_adapter;

	public NavigationDrawerFragment() {
		super(R.layout.fragment_navigation_drawer);
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		setHasOptionsMenu(true);
	}

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		try {
			m_callbacks = (NavigationDrawerCallbacks) activity;
		} catch (ClassCastException e) {
			throw new ClassCastException("Activity must implement NavigationDrawerCallbacks.");
		}
	}
	
	@SuppressWarnings("unchecked")
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Read in the flag indicating whether or not the user has demonstrated awareness of the
		// drawer. See PREF_USER_LEARNED_DRAWER for details.
		SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(getActivity());
		m_userLearnedDrawer = sp.getBoolean(PREF_USER_LEARNED_DRAWER, false);

		if (savedInstanceState != null) {
			// Despite the key name, this holds an item id from the adapter, not a list position.
			m_currentSelectedId = savedInstanceState.getLong(STATE_SELECTED_POSITION);
			m_fromSavedInstanceState = true;
		}
		
		//read the navigation items
		getNavigationItems();
		// For a fragment declared in a layout, onInflate runs before onCreate, so
		// m_navigationItemsId is already set here.
		m_adapter = new NavigationListAdapter(application, m_navigationItemsList);
	}
	
	@Override
	public void onDetach() {
		super.onDetach();
		m_callbacks = null;
	}

	@Override
	public void onInflate(Activity activity, AttributeSet attrs, Bundle savedInstanceState) {
		super.onInflate(activity, attrs, savedInstanceState);

		TypedArray a = activity.obtainStyledAttributes(attrs, AppResources.Styleables.NavigationDrawerFragment);
		if (a != null) {
			// 0 means no items resource. getNavigationItems then logs a warning and returns null.
			m_navigationItemsId = a.getResourceId(0, 0);
			m_drawerIconId = a.getResourceId(1, R.drawable.app_bar_menu);
			a.recycle();
		}
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// m_drawerToggle exists only after setUp, so setUp must run before menu items arrive here.
		return m_drawerToggle.onOptionsItemSelected(item) || super.onOptionsItemSelected(item);
	}
	
	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		outState.putLong(STATE_SELECTED_POSITION, m_currentSelectedId);
	}
	
	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);

		m_drawerListView = (ExpandableListView)view.findViewById(android.R.id.list);
		// The adapter gets the list view before setAdapter so it can refer to it when it builds
		// rows.
		m_adapter.setListView(m_drawerListView);
		m_drawerListView.setOnGroupClickListener(new ExpandableListView.OnGroupClickListener() {
			@Override
			public boolean onGroupClick(ExpandableListView parent, View v, int groupPosition, long id) {
				// Returning false lets the list handle the click, so a group that does not
				// navigate expands or collapses.
				return selectItem(id);
			}
		});
		m_drawerListView.setOnChildClickListener(new ExpandableListView.OnChildClickListener() {
			@Override
			public boolean onChildClick(ExpandableListView parent, View v, int groupPosition, int childPosition, long id) {
				return selectItem(id);
			}
		});
		m_drawerListView.setAdapter(m_adapter);
		// Applies the default selection. The drawer layout may not be set yet, so nothing is
		// closed, but callbacks can already navigate. A restored selection is only marked again:
		// the restored screens stay, and an item that handled itself (a link) does not run again.
		if (m_fromSavedInstanceState) {
			m_adapter.setSelectedId(m_currentSelectedId);
		} else {
			selectItem(m_currentSelectedId);
		}
		m_adapter.notifyDataSetChanged();
	}
	
	@Override
	public void updateUi(int code, Object ...args) {
		super.updateUi(code, args);

		// Badges depend on user and notification data, so the rows are redrawn for these updates
		// and the two literal codes.
		if (DataModel.isUpdateFor(code, args, User.class) || code == 46880 || 
				DataModel.isUpdateFor(code, args, Notification.class) || code == 59425) {
			m_adapter.notifyDataSetChanged();
		}
	}

	/**
	 * Returns true when the click was consumed. The drawer closes and the highlight moves before
	 * the item's own handler runs.
	 */
	private boolean selectItem(long id) {
		boolean result = false;
		
		NavigationItem item = m_adapter.getById(id);
		if (item != null && item.isClickable()) {
			if (m_drawerLayout != null) {
				m_drawerLayout.closeDrawer(m_drawerContainerView);
			}
			m_currentSelectedId = id;
			if (m_drawerListView != null) {
				m_adapter.setSelectedId(m_currentSelectedId);
				m_drawerListView.invalidateViews();
			}

			result = true;
			// true means the item handled itself (a link, a dialog or an anonymous upgrade). Only
			// otherwise does the activity switch fragments.
			if (!item.onSelected(application, getActivityAs(NavigationDrawerActivity.class))) {
				if (item.getFragmentClassName() != null) {
					if (m_callbacks != null) {
						m_callbacks.onNavigationDrawerItemSelected(m_currentSelectedId, item);
					}
				} else {
					// An item with no handler and no fragment class leaves the click unconsumed,
					// but the highlight has already moved.
					result = false; //skip this item
				}
			}
		}
		return result;
	}
	
	private void showGlobalContextActionBar() {
		ActionBar actionBar = getSupportActionBar();
		actionBar.setDisplayShowTitleEnabled(true);
		actionBar.setNavigationMode(ActionBar.NAVIGATION_MODE_STANDARD);
		actionBar.setTitle(R.string.app_name);
		actionBar.setDisplayShowCustomEnabled(false);
		actionBar.setBackgroundDrawable(new ColorDrawable(getResources().getColor(R.color.action_bar_bg)));
	}
	
	public void closeDrawer() {
		if (m_drawerLayout != null) {
			m_drawerLayout.closeDrawer(m_drawerContainerView);
		}
	}

	@Override
	protected boolean createOptionsMenu(Menu menu, MenuInflater inflater) {
		boolean result;
		
		// While the drawer is open, the global drawer menu replaces the current screen's menu.
		if (m_drawerLayout != null && isDrawerOpen()) {
			// If the drawer is open, show the global app actions in the action bar. See also showGlobalContextActionBar, which controls the top-left area of the action bar.
			showGlobalContextActionBar();
			getActivity().getMenuInflater().inflate(R.menu.navigation_drawer, menu);
			result = true;
		} else {
			result = super.createOptionsMenu(menu, inflater);
		}
		return result;
	}
	
	public Map<String, NavigationItem> getNavigationItems() {
		if (m_navigationItemsId == 0) {
			Log.w(LOG_TAG, "no navigation_items specified for NavigationDrawerFragment");
			return null;
		} else if (m_navigationItems == null) {
			// Inflated only once and then cached. Later calls return the same map.
			m_navigationItemsList = GenericXmlInflater.inflate(getActivity(), getResources().getXml(m_navigationItemsId), new XmlArray<NavigationItem>(NavigationItem.class));
			// Keyed by fragment class name, so top-level items sharing a name (or all with null)
			// overwrite each other. Child items are not in the map, but the list keeps every item.
			m_navigationItems = new HashMap<>(m_navigationItemsList.size());
			int groupId = 0;
			for (NavigationItem item : m_navigationItemsList) {
				int childId = 0;
				for (NavigationItem child : item.getSubItems()) {
					// Children are numbered per group from 0, and both ids come from the adapter's
					// encoding.
					child.id = NavigationListAdapter.childId(groupId, childId++);
				}
				item.id = NavigationListAdapter.groupId(groupId);
				m_navigationItems.put(item.getFragmentClassName(), item);
				groupId++;
			}
		}
		return m_navigationItems;
	}
	
	public boolean isDrawerOpen() {
		return m_drawerLayout != null && m_drawerLayout.isDrawerOpen(m_drawerContainerView);
	}

	public void setDrawerLockMode(int lockMode) {
		if (m_drawerLayout != null) {
			m_drawerLayout.setDrawerLockMode(lockMode);
		}
	}
	
	public void setSelectedItem(NavigationItem item) {
		// Only moves the highlight. m_currentSelectedId is unchanged, so this is not saved across
		// recreation.
		m_adapter.setSelectedId(item.id);
	}
	
	/**
	 * Users of this fragment must call this method to set up the navigation drawer interactions.
	 *
	 * @param fragmentId The android id of this fragment in its activity's layout.
	 * @param containerId The android id of the main container in the activity's layout (which is moved with the drawer sliding)
	 * @param drawerLayout The DrawerLayout containing this fragment's UI.
	 */
	public void setUp(int fragmentId, int containerId, DrawerLayout drawerLayout) {
		// Must be called once the activity's views exist, since both views are looked up there.
		m_drawerContainerView = getActivity().findViewById(fragmentId);
		final View mainContainerView = getActivity().findViewById(containerId);
		m_drawerLayout = drawerLayout;
		
		// set a custom shadow that overlays the main content when the drawer opens
		m_drawerLayout.setDrawerShadow(R.drawable.drawer_shadow, GravityCompat.START);

		ActionBar actionBar = getSupportActionBar();
		actionBar.setDisplayHomeAsUpEnabled(true);
		actionBar.setHomeButtonEnabled(true);
		
		// ActionBarDrawerToggle ties together the the proper interactions between the navigation drawer and the action bar app icon.
		m_drawerToggle = new ActionBarDrawerToggle(getActivity(), m_drawerLayout, R.string.navigation_drawer_open, R.string.navigation_drawer_close) {
			@Override
			public void onDrawerClosed(View drawerView) {
				super.onDrawerClosed(drawerView);
				// Drawer callbacks can arrive after the fragment is detached, when getActivity()
				// would be null.
				if (isAdded()) {
					getActivity().invalidateOptionsMenu();
				}
			}
			
			@Override
			public void onDrawerOpened(View drawerView) {
				super.onDrawerOpened(drawerView);
				if (isAdded()) {
					application.hideKeyboard(getView());
					
					if (!m_userLearnedDrawer) {
						// The user manually opened the drawer; store this flag to prevent auto-showing the navigation drawer automatically in the future.
						m_userLearnedDrawer = true;
						// apply() writes in the background, and the field above already carries
						// the new value.
						PreferenceManager.getDefaultSharedPreferences(getActivity()).edit().putBoolean(PREF_USER_LEARNED_DRAWER, true).apply();
					}
					getActivity().invalidateOptionsMenu(); 
				}
			}
			
			@Override
			public void onDrawerSlide(View drawerView, float slideOffset) {
				super.onDrawerSlide(drawerView, slideOffset);
				// Shifts the content along with the drawer. For example, a 300 px drawer at offset
				// 0.5 moves the content 150 px.
				mainContainerView.setTranslationX(slideOffset * getResources().getDimensionPixelSize(R.dimen.navigation_drawer_width));
			}
		};
		
		//if the user hasn't learned the drawer open it automatically by default
		if (!m_userLearnedDrawer && !m_fromSavedInstanceState) {
			m_drawerLayout.openDrawer(m_drawerContainerView);
			// Places the content at the fully open offset to match the drawer opened above.
			mainContainerView.setTranslationX(getResources().getDimensionPixelSize(R.dimen.navigation_drawer_width)); 
		}
		
		// Defer code dependent on restoration of previous instance state.
		m_drawerLayout.post(new Runnable() {
			@Override
			public void run() {
				m_drawerToggle.syncState(); 
			}
		});
		
		// Replaces any drawer listener set earlier.
		m_drawerLayout.setDrawerListener(m_drawerToggle);
	}
	
	/**
	 * Callbacks interface that all activities using this fragment must implement.
	 */
	public interface NavigationDrawerCallbacks {
		/**
		 * Called when an item in the navigation drawer is selected.
		 */
		void onNavigationDrawerItemSelected(long itemId, NavigationItem item);
	}
}
