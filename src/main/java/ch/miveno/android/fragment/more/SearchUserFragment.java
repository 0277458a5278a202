/*
 * Lets the user search for other users through a support action mode that has a text field. Each
 * typed change calls the API's user search, and its callback replaces m_values and refreshes the
 * list that getValues feeds to the base list fragment. The action mode starts on each resume and
 * is finished on detach. When it ends for any other reason the fragment pops itself off the back
 * stack; m_userFragmentActive marks the finishes that must not pop.
 */
package ch.miveno.android.fragment.more;

import android.os.Bundle;
import android.support.v7.view.ActionMode;
import android.view.View;

import ch.miveno.android.fragment.generic.BaseListFragment;
import ch.miveno.android.fragment.more.adapter.UserFriendRequestAdapter;
import ch.miveno.android.util.BaseRecyclerAdapter;
import ch.miveno.android.util.SearchActionModeCallback;
import ch.miveno.datamodel.DataModel;
import ch.miveno.entities.User;
import ch.miveno.mediamarkt.android.R;

import java.util.List;

import net.brineza.util.ValueConsumer;

public class SearchUserFragment extends BaseListFragment<User, UserFriendRequestAdapter.CreateAdapter> {
    private List<User> m_values;
    private ActionMode m_actionMode;
    /**
     * True only while the fragment itself finishes the mode, which stops finished() from popping
     * the back stack.
     */
    private boolean m_userFragmentActive = false;

    private final ValueConsumer<List<User>> m_searchCallback = new ValueConsumer<List<User>>() {
        @Override
        public void consume(List<User> value) {
            // Replaces the whole result list; until the first result arrives, getValues returns
            // null.
            m_values = value;
            updateValues();
        }
    };

    public SearchUserFragment() {
        super(R.layout.fragment_list_light, User.class);
    }

    private void startSearchActionMode() {
        // A mode still open from before a pause closes without leaving the screen.
        m_userFragmentActive = true;
        if (m_actionMode != null) {
            m_actionMode.finish();
        }
        // Reset before the new mode starts, so closing it from the bar pops this screen.
        m_userFragmentActive = false;
        m_actionMode = getBaseActivity().startSupportActionMode(new SearchActionModeCallback(getBaseActivity()) {
            @Override
            protected void finished() {
                if (!m_userFragmentActive && isAdded()) {
                    getFragmentManager().popBackStack();
                }
            }

            @Override
            protected void textEntered(ActionMode mode, CharSequence query, boolean enter) {
                // Enter only hides the keyboard; typed text starts a server search.
                if (enter) {
                    application.hideKeyboard(getView());
                } else {
                    updateSearchText(query);
                }
            }
        });
    }

    @Override
    protected UserFriendRequestAdapter.CreateAdapter createNewAdapter() {
        return new UserFriendRequestAdapter.CreateAdapter(this);
    }

    @Override
    public List<User> getValues() {
        return m_values;
    }

    @Override
    public void onDetach() {
        super.onDetach();

        if (m_actionMode != null) {
            m_actionMode.finish();
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Started on every resume, so search reopens when the user comes back from a pushed
        // screen.
        startSearchActionMode();
    }

    @Override
    public void onStart() {
        super.onStart();
        getActivity().invalidateOptionsMenu();
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // Marks the finish as the fragment's own, so the mode closes without popping, and then
        // runs the adapter's default click handling.
        m_adapter.setOnItemClickListener(new BaseRecyclerAdapter.OnItemClickListener() {
            @Override
            public void onItemClick(View view, int pos) {
                m_userFragmentActive = true;
                m_actionMode.finish();

                m_adapter.clickListener.onItemClick(view, pos);
            }
        });

        application.getTracker().sendScreenView("/friends/search");
    }

    /**
     * Every text change sends a new search; results arrive through m_searchCallback.
     */
    public void updateSearchText(CharSequence s) {
        application.getApiClient().searchUsers(s.toString(), m_searchCallback);
    }

    @Override
    public void updateUi(int code, Object... extras) {
        super.updateUi(code, extras);
        // Refresh events redraw the current results without sending a new search.
        if (DataModel.isDataRefreshCode(code)) {
            m_adapter.notifyDataSetChanged();
        }
    }
}
