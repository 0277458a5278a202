/*
 * Shows the friend requests addressed to the current user, newest first, read straight from the
 * local database with an ORMLite query. createNewAdapter wires the adapter's own click listener to
 * its rows. onStart asks the API client to reload the requests and consumes the matching
 * notifications. The options menu either opens a user search on the back stack or starts the app's
 * invite action. The empty-state texts are replaced once the base view has been set up.
 */
package ch.miveno.android.fragment.more;

import android.os.Bundle;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;

import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.stmt.SelectArg;

import ch.miveno.android.fragment.generic.BaseListFragment;
import ch.miveno.android.fragment.more.adapter.UserFriendRequestAdapter;
import ch.miveno.entities.Notification;
import ch.miveno.entities.UserFriendRequest;
import ch.miveno.mediamarkt.android.R;

import java.sql.SQLException;
import java.util.Collection;
import java.util.List;

import net.brineza.util.ThrowingFunction;

/**
 * Finding friends: the friend requests sent to the current user, to accept or decline, a search
 * for other users and an invitation link for people not yet using the app.
 */
public class FindFriendsFragment extends BaseListFragment<UserFriendRequest, UserFriendRequestAdapter.AcceptAdapter> {

    public FindFriendsFragment() {
        super(R.layout.fragment_list, UserFriendRequest.class);
    }

    @Override
    protected UserFriendRequestAdapter.AcceptAdapter createNewAdapter() {
        UserFriendRequestAdapter.AcceptAdapter adapter = new UserFriendRequestAdapter.AcceptAdapter(this);
        // Row taps go to the adapter's own clickListener field, so accepting and declining are
        // handled inside the adapter.
        adapter.setOnItemClickListener(adapter.clickListener);
        return adapter;
    }

    @Override
    protected Collection<? extends UserFriendRequest> getValues() {
        // The id is kept in a final local so that the anonymous query function can use it.
        final long userId = application.getDataStore().getCurrentUserId();
        return application.getDataStore().execute(UserFriendRequest.class,
                new ThrowingFunction<List<UserFriendRequest>, Dao<UserFriendRequest, Long>, SQLException>() {
            @Override
            public List<UserFriendRequest> apply(Dao<UserFriendRequest, Long> dao) throws SQLException {
                // Sorts on the time_created column in descending order and keeps only requests
                // whose addressee is the current user. The id is passed as a SelectArg, so it is
                // bound as a query argument.
                return dao.queryBuilder().orderBy("time_created", false)
                        .where().eq(UserFriendRequest.COL_ADDRESSEE_SERVER_ID, new SelectArg(userId)).query();
            }
        });
    }

    @Override
    protected boolean createOptionsMenu(Menu menu, MenuInflater inflater) {
        // Returning true asks for the inflated menu to be shown.
        inflater.inflate(R.menu.fragment_find_friends, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.action_search) {
            // The search screen goes on the back stack under the find-friends title, so going back
            // returns to the request list.
            getBaseActivity().addFragmentToBackStackWithTitleRes(new SearchUserFragment(), R.string.title_find_friends, null)
                    .commit();
            return true;
        } else if (item.getItemId() == R.id.action_invite) {
            application.invitePartner();
            return true;
        }
        // Menu items other than search and invite are left to the base class.
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // The empty-state texts are replaced only after super.onViewCreated has run.
        m_emptyText.setText(R.string.find_friends_empty);
        m_emptyTextSub.setText(R.string.find_friends_empty_sub);
    }

    @Override
    public void onStart() {
        super.onStart();
        application.getApiClient().loadFriendRequests(application.getDataStore().getCurrentUserId());
        // Marks the new-friend-request notifications consumed, which clears their drawer badge.
        application.getApiClient().consumeNotifications(Notification.MessageCode.NEW_FRIEND_REQUEST);
        application.getTracker().sendScreenView("/friends/find");
    }
}
