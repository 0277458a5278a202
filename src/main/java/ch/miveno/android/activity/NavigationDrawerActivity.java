/*
 * Shows fragments chosen in a navigation drawer. Each item shown this way sits on the back stack
 * under its fragment class name. showNavigationItem either goes back to an earlier entry of the
 * same item, or goes back to the album entry and pushes the new fragment. It records in
 * albumBackStackPending whether the album screen is being rebuilt, and onFragmentAttached clears
 * that flag. The activity finishes as soon as the back stack becomes empty. The drawer fragment is
 * looked up in onPostCreate, so calls before that see a null drawer.
 */
package ch.miveno.android.activity;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBar;
import android.view.Menu;
import android.view.MenuItem;

import ch.miveno.android.fragment.album.AlbumFragment;
import ch.miveno.android.fragment.navigation.NavigationDrawerFragment;
import ch.miveno.android.fragment.navigation.NavigationItem;
import ch.miveno.mediamarkt.android.R;

/**
 * Activity that holds the navigation drawer and the main content
 */
public abstract class NavigationDrawerActivity extends BaseActivity
        implements NavigationDrawerFragment.NavigationDrawerCallbacks {
    /**
     * Items are added with their class name as both tag and back stack name, so this string finds
     * the album fragment by tag and its back stack entry by name.
     */
    private static final String albumFragmentClassName = AlbumFragment.class.getName();
    private NavigationDrawerFragment drawerFragment;
    /**
     * Set by showNavigationItem when the album is not already shown with at most one back stack
     * entry. Cleared when any fragment attaches.
     */
    private boolean albumBackStackPending;

    /**
     * Last title set; updateActionBar shows it.
     */
    protected CharSequence title;


    /**
     * Worked example: the stack holds [Album, News] and Settings is chosen. No Settings entry
     * exists and there are two entries, so the pending flag becomes true, the stack is popped to
     * Album, and Settings is pushed, giving [Album, Settings]. With only [Album] and Album chosen
     * again, nothing is popped and nothing is added.
     */
    private Fragment showNavigationItem(NavigationItem item, @Nullable Fragment fragment) {
        if ( fragment == null ) {
            // Created by class name through its default constructor, using the application
            // context.
            fragment = Fragment.instantiate(this.getApplicationContext(), item.getFragmentClassName());
        }
        
        if ( fragment instanceof NavigationItem.NavigationFragment) {
            ((NavigationItem.NavigationFragment) fragment).initFrom(item);
        }

        // return to an existing back stack entry of this item if there is one
        final FragmentManager fragmentManager = getSupportFragmentManager();
        // With flags 0 the named entry stays on top. If there is no such entry, nothing is popped
        // and the branch below runs.
        if (!fragmentManager.popBackStackImmediate(item.getFragmentClassName(), 0)) {

            // check if the album fragment is shown with at most one back stack entry
            boolean albumWithExtraBackStack = fragmentManager.getBackStackEntryCount() <= 1
                    && fragmentManager.findFragmentByTag(albumFragmentClassName) != null;

            // The album counts as being rebuilt unless it is already shown with at most one entry.
            albumBackStackPending = !albumWithExtraBackStack;

            // This pop is queued rather than run immediately, and it is queued ahead of the commit
            // below.
            fragmentManager.popBackStack(albumFragmentClassName, 0);

            // A fragment is skipped only when it is an AlbumFragment and the album is already
            // shown with at most one entry.
            boolean addAsNewFragment = !(fragment instanceof AlbumFragment) || !albumWithExtraBackStack;
            String tag = item.getFragmentClassName();
            if ( addAsNewFragment) {
                addFragmentToBackStackWithTitle(fragment, item.getTitle(application), tag).commit();
            }
        }

        // Returns the fragment passed in or made here, even when an earlier back stack entry was
        // restored instead.
        return fragment;
    }


    /**
     * The drawer must already be set up. A class that is not a drawer item gets a new fragment
     * that is pushed on the back stack with a null name and no title change.
     */
    public <T extends Fragment> T showFragment(Class<T> aClass) {
        String name = aClass.getName();
        NavigationItem item = (NavigationItem) drawerFragment.getNavigationItems().get(name);
        Fragment fragment;
        if ( item == null ) {
            // instantiate fragment and add to stack if it is not a navigation item
            fragment = Fragment.instantiate(this.getApplicationContext(), name);
            addFragmentToBackStackWithTitleRes(fragment, 0, null).commit();
        }
        else {
            fragment = showNavigationItem(item, null);
        }

        return aClass.cast(fragment);
    }


    public void setDrawerLockMode(int lockMode) {
        if ( drawerFragment != null ) {
            drawerFragment.setDrawerLockMode(lockMode);
        }
    }


    @Override
    public void onFragmentAttached(Fragment fragment) {
        super.onFragmentAttached(fragment);
        // An attached fragment means any album rebuild has finished.
        albumBackStackPending = false;
    }


    protected void setupActionBar(ActionBar actionBar) {
    }


    protected void configureMenu(Menu menu) {
    }


    public NavigationDrawerFragment getNavigationDrawer() {
        if ( drawerFragment == null ) {
            drawerFragment = (NavigationDrawerFragment)
                    getSupportFragmentManager().findFragmentById(R.id.navigation_drawer);
        }
        return drawerFragment;
    }


    /**
     * Assumes a support action bar exists, which setContentView sets only when the layout has a
     * Toolbar.
     */
    public final void updateActionBar() {
        // show the title in the action bar
        ActionBar actionBar = getSupportActionBar();
        actionBar.setTitle(title);
        actionBar.setDisplayShowTitleEnabled(true);
        setupActionBar(actionBar);
    }


    public boolean isAlbumBackStackPending() {
        return albumBackStackPending;
    }


    /**
     * Without a session there is no layout and so no drawer.
     */
    @Override
    public void onBackPressed() {
        // The first back press closes an open drawer. Only a press with the drawer closed reaches
        // the back stack. Without a session there is no layout and so no drawer.
        if ( drawerFragment != null && drawerFragment.isDrawerOpen() ) {
            drawerFragment.closeDrawer();
        }
        else {
            super.onBackPressed();
        }
    }


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        containerId = R.id.container;
        final FragmentManager manager = getSupportFragmentManager();
        manager.addOnBackStackChangedListener(new FragmentManager.OnBackStackChangedListener() {
            @Override
            public void onBackStackChanged() {
                // Popping the last entry finishes the activity instead of leaving the container
                // empty.
                if ( manager.getBackStackEntryCount() == 0 ) {
                    finish();
                }
            }
        });
    }


    @Override
    public final boolean onCreateOptionsMenu(Menu menu) {
        super.onCreateOptionsMenu(menu);
        if ( drawerFragment != null ) {
            for (Fragment fragment : getSupportFragmentManager().getFragments()) {
                if ( fragment != null && fragment != drawerFragment ) {
                    fragment.setHasOptionsMenu(!drawerFragment.isDrawerOpen());
                }
            }

            drawerFragment.setHasOptionsMenu(drawerFragment.isDrawerOpen());

            if (!drawerFragment.isDrawerOpen()) {
                // Only show items in the action bar relevant to this screen
                // if the drawer is not showing. Otherwise, let the drawer
                // decide what to show in the action bar.
                configureMenu(menu);
                updateActionBar();
            }
        }

        return true;
    }


    @Override
    public void onNavigationDrawerItemSelected(long position, NavigationItem item) {
        showNavigationItem(item, null);
    }


    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The drawer gets the first chance at every item, so it can handle its own toggle before
        // the activity does.
        return drawerFragment.onOptionsItemSelected(item) || super.onOptionsItemSelected(item);
    }


    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        // Read after onCreate, so it picks up any title set during creation.
        title = getTitle();

        // Set up the drawer.
        if ( getNavigationDrawer() != null) {
            drawerFragment.setUp(
                    R.id.navigation_drawer,
                    R.id.nav_content,
                    (DrawerLayout) findViewById(R.id.drawer_layout));
        }
    }


    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // always unlock drawer here
        setDrawerLockMode(DrawerLayout.LOCK_MODE_UNLOCKED);
        super.onPrepareOptionsMenu(menu);
        return true;
    }


    @Override
    public void setTitle(CharSequence title) {
        // The title is also stored so that updateActionBar can show it again later.
        super.setTitle(title);
        this.title = title;
        ActionBar actionBar = getSupportActionBar();
        if ( actionBar != null ) {
            actionBar.setTitle(title);
        }
    }
}
