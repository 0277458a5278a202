/*
 * Shows the current user's friends in a sectioned list that a search typed into a support action
 * mode can narrow, plus a header showing how many friend requests are pending. The field m_friends
 * is what getValues hands to the base list, and updateValues refills it before calling the base
 * update: with all current friends, or with the data store's search for the current user's id and
 * m_searchText. onStart asks the API client to reload friendships and friend requests. updateUi
 * then refreshes the list for UserFriendship updates and only the header for UserFriendRequest
 * updates. Both the header and the add menu item push a FindFriendsFragment onto the back stack.
 */
package ch.miveno.android.fragment.more;

import android.os.Bundle;
import android.support.v7.view.ActionMode;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;

import ch.miveno.android.fragment.generic.BaseListFragment;
import ch.miveno.android.fragment.more.adapter.UserAdapter;
import ch.miveno.android.util.SearchActionModeCallback;
import ch.miveno.datamodel.DataModel;
import ch.miveno.entities.Notification;
import ch.miveno.entities.User;
import ch.miveno.entities.UserFriendRequest;
import ch.miveno.entities.UserFriendship;
import ch.miveno.mediamarkt.android.R;

import java.util.Collection;

import net.brineza.util.Utils;

public class FriendsListFragment extends BaseListFragment<User, UserAdapter> {

    /**
     * Set only through updateSearchText; null clears the filter.
     */
    private CharSequence m_searchText;
    /**
     * Even when true, updateHeader keeps the header hidden while there are no pending requests.
     */
    private boolean m_showFriendRequestHeader = true;
    /**
     * When false, createOptionsMenu defers to the base class, so neither the search item nor the
     * add item is inflated.
     */
    private boolean m_hasOptions = true;

    /**
     * Null until onViewCreated, which is why updateHeader checks it before use;
     * setShowFriendRequestHeader can therefore run before the view exists.
     */
    private View m_requestHeader;

    /**
     * Replaced, not edited, on every updateValues, so getValues always returns the latest full or
     * searched set.
     */
    private Collection<? extends User> m_friends;

    private void setAllFriends() {
        setFriends(application.getDataStore().getCurrentFriends());
    }

    //--- CONSTRUCTORS

    public FriendsListFragment() {
        super(R.layout.fragment_friendlist, User.class);
    }


    @Override
    protected UserAdapter createNewAdapter() {
        // The instance initializer turns on sections when the adapter is built.
        return new UserAdapter(this) {
            {
                setSectioned(true);
            }

            @Override
            protected void onUserClicked(User friend) {
                // A subclass returns true from onUserClicked to take over the click; otherwise the
                // adapter's own handling runs.
                if (!FriendsListFragment.this.onUserClicked(friend)) {
                    super.onUserClicked(friend);
                }
            }
        };
    }

    protected boolean onUserClicked(User friend) {
        return false;
    }

    @Override
    public void updateUi(int event, Object... data) {
        super.updateUi(event, data);

        // The else-if means one event refreshes either the list or the header, never both.
        if (DataModel.isUpdateFor(event, data, UserFriendship.class)) {
            updateValues();
        } else if (DataModel.isUpdateFor(event, data, UserFriendRequest.class)) {
            updateHeader();
        }
    }

    private void updateSearchText(CharSequence text) {
        m_searchText = text;
        // Re-running updateValues on each text change makes the list follow every keystroke.
        updateValues();
    }

    @Override
    protected boolean createOptionsMenu(Menu menu, MenuInflater inflater) {
        if (m_hasOptions) {
            inflater.inflate(R.menu.search_item, menu);
            inflater.inflate(R.menu.fragment_friendslist, menu);

            return true;
        } else {
            return super.createOptionsMenu(menu, inflater);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.action_add) {
            this.getBaseActivity()
                    .addFragmentToBackStackWithTitleRes(new FindFriendsFragment(), R.string.title_find_friends, null)
                    .commit();
            return true;
        } else {
            // The search item opens the action mode but is still passed to the base class, whose
            // result is returned.
            if (item.getItemId() == R.id.action_search) {
                startSearchActionMode();
            }
            return super.onOptionsItemSelected(item);
        }
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        m_requestHeader = view.findViewById(R.id.friend_requests_header);
        m_requestHeader.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                getBaseActivity()
                        .addFragmentToBackStackWithTitleRes(new FindFriendsFragment(), R.string.title_find_friends, null)
                        .commit();
            }
        });

        // Loads the unfiltered list on first display, since no search text is set yet.
        setAllFriends();

        m_adapter.setOnItemClickListener(m_adapter.clickListener);

        updateHeader();

        application.getTracker().sendScreenView("/friends");
    }

    @Override
    public void onStart() {
        super.onStart();

        // Both loads use the current user's id; their results come back through updateUi.
        long userId = application.getDataStore().getCurrentUserId();
        application.getApiClient().loadFriendships(userId);
        application.getApiClient().loadFriendRequests(userId);

        // friend request messages
        application.getApiClient().consumeNotifications(Notification.MessageCode.FRIEND_REQUEST_ACCEPTED);

        // request header
        updateHeader();
    }

    /**
     * Returns this so it chains, for example new
     * FriendsListFragment().setShowFriendRequestHeader(false).setHasOptions(false).
     */
    public FriendsListFragment setShowFriendRequestHeader(boolean show) {
        m_showFriendRequestHeader = show;

        updateHeader();
        return this;
    }

    /**
     * Read only in createOptionsMenu, so it must be set before the menu is built to have any
     * effect.
     */
    public FriendsListFragment setHasOptions(boolean hasOptions) {
        m_hasOptions = hasOptions;
        return this;
    }

    private void updateHeader() {
        if (m_requestHeader != null) {
            // With 3 requests and the flag set, the header shows "3"; with 0 it is gone, though
            // its text is still set to "0".
            long count = application.getDataStore().getCurrentFriendRequests().size();
            m_requestHeader.setVisibility((m_showFriendRequestHeader && count > 0) ? View.VISIBLE : View.GONE);
            ((TextView) m_requestHeader.findViewById(R.id.text)).setText("" + count);
        }
    }

    private ActionMode startSearchActionMode() {
        return this.getBaseActivity().startSupportActionMode(new SearchActionModeCallback(getBaseActivity()) {
            @Override
            protected void textEntered(ActionMode mode, CharSequence text, boolean done) {
                // Empty text counts as a finished search only when the input is done; while the
                // user is still typing, empty text is passed on and updateValues treats it as no
                // filter.
                if (Utils.isEmpty(text) && done) {
                    mode.finish();
                } else {
                    updateSearchText(text);
                }
            }

            @Override
            protected void finished() {
                // Leaving the action mode clears the search so the full list comes back.
                updateSearchText(null);
            }
        });
    }

    private void setFriends(Collection<? extends User> friends) {
        m_friends = friends;
    }

    @Override
    protected void updateValues() {
        if (Utils.isEmpty(m_searchText)) {
            setAllFriends();
        } else {
            setFriends(application.getDataStore().searchFriends(application.getDataStore().getCurrentUser().getDbId(), m_searchText));
        }
        // Runs after m_friends is replaced, because the base update reads the list through
        // getValues.
        super.updateValues();
    }

    @Override
    protected Collection<? extends User> getValues() {
        return m_friends;
    }

}
