/*
 * Shows one user's profile: name, quoted status, profile image with a blurred copy behind it, four
 * counts, and a pager with a cards tab and a friends tab. The user's database id comes from the
 * fragment arguments, or from the current user when no argument is given, and the user is loaded
 * lazily from the data store and cached in m_user. onStart asks the API client to refresh the
 * user, cards, deal likes and friendships. Data-model events reach updateUi, which refreshes the
 * adapters and calls updateView to redraw. The friend button's label and its click action both
 * depend on whether the profile is the current user's own, an existing friend's, or one with a
 * pending request.
 */
package ch.miveno.android.fragment.more;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.support.v4.view.PagerAdapter;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.Button;
import android.widget.TextView;

import ch.miveno.android.MivenoApplication;
import ch.miveno.android.fragment.cards.CardsListAdapter;
import ch.miveno.android.fragment.generic.TabFragment;
import ch.miveno.android.fragment.more.adapter.AbstractUserAdapter;
import ch.miveno.android.fragment.more.adapter.UserAdapter;
import ch.miveno.android.util.BlurUtil;
import ch.miveno.android.util.HeaderDragTouchListener;
import ch.miveno.android.util.PageTitleAdapter;
import ch.miveno.android.view.EmptyStatusTextView;
import ch.miveno.android.view.img.NetworkImageView;
import ch.miveno.datamodel.DataModel;
import ch.miveno.entities.Card;
import ch.miveno.entities.Deal;
import ch.miveno.entities.User;
import ch.miveno.entities.UserFriendRequest;
import ch.miveno.entities.UserFriendship;
import ch.miveno.mediamarkt.android.R;

import java.util.Arrays;

public class ProfileFragment extends TabFragment {
    private static final int REQUEST_IMAGE_PICKER = 1;
    private static final String ARG_USER_DB_ID = "user_id";
    private static final boolean USE_BLURRED_BG = true;

    /**
     * Radius passed to BlurUtil.blur when the background copy of the profile image is made.
     */
    private static final float BLUR_RADIUS = 7.5f;

    /**
     * Shared by the friend button and the profile image, and it branches on the view id. For the
     * friend button the checks run in the same order as the labels set in updateView, so the
     * action matches the text: on one's own profile it edits, for a friend it removes the
     * friendship, and otherwise it sends a request only when none is pending. With a pending
     * request the click does nothing.
     */
    private final View.OnClickListener m_onClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            switch (v.getId()) {
                case R.id.action_friend:
                    if (isCurrent()) {
                        showEditProfileView();
                    } else if (isFriendsWithCurrent()) {
                        application.getApiClient().deleteFriend(getUser());
                    } else if (!isFriendRequestPresent()) {
                        application.getApiClient().sendFriendRequest(getUser());
                    }
                    break;
                // The picture can be changed only on one's own profile.
                case R.id.profile_image:
                    if (isCurrent()) {
                        changeProfilePicture();
                    }
                    break;
            }
        }
    };

    /**
     * Null until the first getUser call, and null again after user update events.
     */
    private User m_user;
    /**
     * Set in onAttach, either from the arguments or from the current user.
     */
    private long m_userDbId;

    private TextView m_name;
    private TextView m_status;
    private NetworkImageView m_imgProfile;
    private NetworkImageView m_imgProfileBg;
    private Button m_addFriendBtn;

    /**
     * Each StatText is null when the layout lacks that stat block; StatText.setStatText ignores
     * null.
     */
    private StatText m_statCards;
    private StatText m_statComplete;
    private StatText m_statFriends;
    private StatText m_statTrades;

    private AbstractUserAdapter<User> m_friendsAdapter;
    private CardsListAdapter m_cardsAdapter;

    /**
     * These must exist before createTabsAdapter runs, because it reads their views; onViewCreated
     * creates them ahead of its super call.
     */
    private Tab m_tabCards;
    private Tab m_tabFriends;

    /**
     * Made once per image; updateView clears it, so the next image that loads is blurred again.
     */
    private Bitmap m_blurredProfileImg;

    public ProfileFragment() {
        super(R.layout.fragment_profile);
    }

    /**
     * Image picking is handed to the application with this fragment as host; the result comes back
     * through onActivityResult.
     */
    private void changeProfilePicture() {
        application.pickImage(this);
    }

    /**
     * Stores the database id in the arguments; onAttach reads it back.
     */
    public static ProfileFragment instantiate(long userDbId) {
        ProfileFragment f = new ProfileFragment();
        setArgument(f, ARG_USER_DB_ID, userDbId);
        return f;
    }

    /**
     * Compares the user's server id, not the database id, with the data store's current user id.
     */
    private boolean isCurrent() {
        return getUser().getServerId() == application.getDataStore().getCurrentUserId();
    }

    /**
     * Asks the data store about the pair of current user and profile user, in that order.
     */
    private boolean isFriendRequestPresent() {
        return application.getDataStore().hasFriendRequest(
                application.getDataStore().getCurrentUser(), getUser());
    }

    private boolean isFriendsWithCurrent() {
        return application.getDataStore().hasFriendship(
                application.getDataStore().getCurrentUser(), getUser());
    }

    /**
     * Editing the profile opens only the name-change screen, pushed onto the activity back stack.
     */
    private void showEditProfileView() {
        UserSettingsFragment.ChangeNameFragment f = new UserSettingsFragment.ChangeNameFragment();
        getBaseActivity().addFragmentToBackStackWithTitleRes(f, R.string.title_change_name, null).commit();
    }

    /**
     * Guarded because the adapter exists only after onViewCreated. Cards are looked up by server
     * id, while updateFriends uses the database id.
     */
    private void updateCardsValues() {
        if (m_cardsAdapter != null) {
            m_cardsAdapter.setValues(application.getDataStore().getCardsForUser(m_user.getServerId()));
        }
    }

    /**
     * There is no null guard here, so this needs onViewCreated to have created the friends
     * adapter.
     */
    private void updateFriends() {
        m_friendsAdapter.setValues(application.getDataStore().getFriendsOf(m_userDbId));
    }

    // Makes the visible tab fill the height below the tab bar
    private void updateListHeight() {
        if (isAdded()) {
            int tabBarHeight = m_tabLayout.getHeight();
            // Example: a 1200 px root view with a 96 px tab bar gives the visible list a height of
            // 1104 px.
            int containerHeight = getView().getHeight() - tabBarHeight;

            // Only the visible page is sized. Page 0 is cards and any other index is friends,
            // matching the order in createTabsAdapter.
            Tab curr = m_pager.getCurrentItem() == 0 ? m_tabCards : m_tabFriends;

            View listView = curr.view;
            // Layout is requested only on a real change of the wanted height. This runs from a
            // global layout listener, so requesting it every time would start another layout pass
            // on every pass; the pager lays its pages out at its own height whatever they ask for.
            if (listView.getLayoutParams().height != containerHeight) {
                listView.getLayoutParams().height = containerHeight;
                listView.requestLayout();
            }
        }
    }

    /**
     * The blur runs only on the first call after the cache is cleared; later calls return the same
     * bitmap whatever source they are given.
     */
    private Bitmap getBlurredProfileImg(Bitmap img) {
        if (m_blurredProfileImg == null) {
            m_blurredProfileImg = BlurUtil.blur(img, application, BLUR_RADIUS);
        }
        return m_blurredProfileImg;
    }

    /**
     * Returns early when the user cannot be loaded. Widgets missing from the layout are null and
     * skipped, but both tabs must already exist.
     */
    private void updateView() {
        User user = getUser();
        if (user == null) {
            return;
        }

        // setTitle formats this string with the user's name.
        setTitle(getString(R.string.title_profile));

        if (m_name != null) {
            m_name.setText(user.getName());
        }

        if (m_status != null) {
            // The status is wrapped in quote marks and hidden when it is empty.
            m_status.setText("“" + user.getStatusMessage() + "“");
            m_status.setVisibility(user.getStatusMessage().length() > 0 ? View.VISIBLE : View.GONE);
        }

        if (m_imgProfile != null) {
            m_imgProfile.setImage(user.getImage());
        }

        if (m_imgProfileBg != null) {
            // Clearing the cache before setting the image makes the load action blur the new image
            // instead of reusing the old bitmap.
            m_blurredProfileImg = null;
            m_imgProfileBg.setImage(user.getImage());
        }

        StatText.setStatText(m_statCards, String.valueOf(
                application.getDataStore().sumCardQuantity(m_user.getServerId())));
        // The completion ratio is a fraction; for example 0.427 becomes 42.7, is truncated to 42,
        // and is shown as "42%".
        StatText.setStatText(m_statComplete, String.format("%d%%",
                (int)(application.getDataStore().getCompletionRatio(m_user.getServerId()) * 100)));
        StatText.setStatText(m_statFriends, String.valueOf(m_user.getFriends().size()));
        StatText.setStatText(m_statTrades, String.valueOf(m_user.getTradesCount()));

        // Each tab shows its empty state when its adapter has no items.
        m_tabCards.updateView();
        m_tabFriends.updateView();

        if (m_addFriendBtn != null) {
            final boolean isFriendRequestPresent = isFriendRequestPresent();
            final boolean isFriendsWithCurrent = isFriendsWithCurrent();
            // Disabled only when a request is pending and the two are not friends, which is the
            // case that shows the request-sent label.
            m_addFriendBtn.setEnabled(isFriendsWithCurrent || !isFriendRequestPresent);
            if (isCurrent()) {
                m_addFriendBtn.setText(R.string.edit_profile);
            } else if (isFriendsWithCurrent) {
                m_addFriendBtn.setText(R.string.action_remove_friend);
            } else if (isFriendRequestPresent) {
                m_addFriendBtn.setText(R.string.msg_friend_request_sent);
            } else {
                m_addFriendBtn.setText(R.string.action_add_friend);
            }
        }
    }

    /**
     * This order sets the page indexes: cards at 0 and friends at 1.
     */
    @Override
    protected PagerAdapter createTabsAdapter() {
        return new PageTitleAdapter(Arrays.asList(
                new PageTitleAdapter.PageItem(getString(R.string.profile_tab_cards), m_tabCards.view),
                new PageTitleAdapter.PageItem(getString(R.string.profile_tab_friends), m_tabFriends.view)));
    }

    /**
     * Loaded lazily. It returns null before application is set or when no entity has this id. Update
     * events clear m_user so that the next call reloads it.
     */
    public User getUser() {
        if (m_user == null && application != null) {
            m_user = application.getDataStore().findById(User.class, m_userDbId);
        }
        return m_user;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only results with this request code go to the application's image handler; super still
        // receives every result.
        if (requestCode == 29553) {
            application.onImagePicked(resultCode, data);
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);

        // With neither an argument nor a current user the id stays 0, and the check below throws
        // unless an entity with that id exists.
        long fallbackId = 0;
        User currentUser = application.getDataStore().getCurrentUser();
        if (currentUser != null) {
            fallbackId = currentUser.getDbId();
        }

        m_userDbId = getArguments() == null ? fallbackId
                : getArguments().getLong(ARG_USER_DB_ID, fallbackId);
        // Throws at attach time. onStart and onViewCreated then call getUser().getServerId()
        // without null checks.
        if (getUser() == null) {
            throw new IllegalArgumentException(
                    "ProfileFragment must be instantiated with a valid user DB ID "
                            + "(" + m_userDbId + " is invalid)");
        }

        setTitle(getString(R.string.title_profile));
    }

    @Override
    public void onStart() {
        super.onStart();

        // These requests are sent again on every start.
        application.getApiClient().loadAllCardUnits();

        final long userId = getUser().getServerId();
        application.getApiClient().refreshUser(userId);
        application.getApiClient().loadCardsForUser(userId);
        application.getApiClient().loadDealLikes(userId);
        application.getApiClient().loadFriendships(userId);

        // The path uses "current" for one's own profile and the server id otherwise, for example
        // /users/42/stickers.
        final String trackStr = "/users/"
                + (isCurrent() ? "current" : getUser().getServerId()) + "/stickers";
        application.getTracker().sendScreenView(trackStr);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        // Tab views are inflated with the root only for layout params; they are not attached to
        // it.
        m_tabCards = Tab.create(application, (ViewGroup) view);
        m_tabFriends = Tab.create(application, (ViewGroup) view);

        super.onViewCreated(view, savedInstanceState);

        m_name = (TextView) view.findViewById(R.id.text_name);
        m_status = (TextView) view.findViewById(R.id.text_status);

        // Each adapter is filled from the data store as soon as it is created.
        m_cardsAdapter = new CardsListAdapter(this, getUser().getServerId());
        updateCardsValues();

        m_friendsAdapter = new UserAdapter(getBaseActivity());
        m_friendsAdapter.setSectioned(true);
        updateFriends();

        View detailsBlock = view.findViewById(R.id.profile_details);
        // Both lists use the same details block as the target of their header-drag listeners.
        m_tabCards.list.setOnTouchListener(new HeaderDragTouchListener(m_tabCards.list, detailsBlock));
        m_tabCards.list.setAdapter(m_cardsAdapter);

        m_tabFriends.list.setOnTouchListener(new HeaderDragTouchListener(m_tabFriends.list, detailsBlock));
        m_tabFriends.list.setAdapter(m_friendsAdapter);
        m_friendsAdapter.setOnItemClickListener(m_friendsAdapter.clickListener);

        m_addFriendBtn = (Button) view.findViewById(R.id.action_friend);
        if (m_addFriendBtn != null) {
            m_addFriendBtn.setOnClickListener(m_onClickListener);
        }

        m_imgProfile = (NetworkImageView) view.findViewById(R.id.profile_image);
        m_imgProfileBg = (NetworkImageView) view.findViewById(R.id.profile_image_bg);

        m_statCards = StatText.from(view.findViewById(R.id.profile_stat_cards), R.string.profile_stat_cards);
        m_statComplete = StatText.from(view.findViewById(R.id.profile_stat_complete), R.string.profile_stat_complete);
        m_statFriends = StatText.from(view.findViewById(R.id.profile_stat_friends), R.string.profile_stat_friends);
        m_statTrades = StatText.from(view.findViewById(R.id.profile_stat_trades), R.string.profile_stat_trades);

        // This has no null check, so the layout must contain the profile image.
        m_imgProfile.setOnClickListener(m_onClickListener);

        if (USE_BLURRED_BG && m_imgProfileBg != null) {
            // Each loaded background bitmap passes through the blur cache before it is shown.
            m_imgProfileBg.setImageLoadAction(new NetworkImageView.BitmapProcessor() {
                @Override
                public Bitmap run(Bitmap src) {
                    return getBlurredProfileImg(src);
                }
            });
        }

        // This listener is not removed in this code, so the list heights are checked again on each
        // layout pass, including when the tab bar's height changes.
        view.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                updateListHeight();
            }
        });

        // First draw, once all widgets and adapters are bound.
        updateView();
    }

    @Override
    public void setTitle(String title) {
        // The title acts as a format string filled with the user's name; without a user it is set
        // unformatted.
        super.setTitle(getUser() != null ? String.format(title, getUser().getName()) : title);
    }

    @Override
    public void updateUi(int code, Object... extras) {
        super.updateUi(code, extras);

        // Only the first matching branch runs. Deal changes refresh card values only; card changes
        // also redraw the counts. User events and the numeric code drop the cached user so
        // updateView reloads it, and friendship changes reload the friend list.
        if (DataModel.isUpdateFor(code, extras, Deal.class)) {
            updateCardsValues();
        } else if (DataModel.isUpdateFor(code, extras, Card.class)) {
            updateCardsValues();
            m_cardsAdapter.notifyDataSetChanged();
            updateView();
        } else if (DataModel.isUpdateFor(code, extras, User.class) || code == 46880) {
            m_user = null;
            updateView();
        } else if (DataModel.isUpdateFor(code, extras, UserFriendRequest.class)) {
            updateView();
        } else if (DataModel.isUpdateFor(code, extras, UserFriendship.class)) {
            updateFriends();
            updateView();
        }

    }

    /**
     * Pairs the caption and value views of one stat block; the caption is set once, at
     * construction.
     */
    private static class StatText {
        public final TextView caption;
        public final TextView stat;

        private StatText(View view, int captionRes) {
            caption = (TextView) view.findViewById(R.id.stat_caption);
            stat = (TextView) view.findViewById(R.id.stat_text);
            caption.setText(captionRes);
        }

        /**
         * Returns null when the block is missing; setStatText accepts that null.
         */
        public static StatText from(View v, int captionRes) {
            return v == null ? null : new StatText(v, captionRes);
        }

        public static void setStatText(StatText s, String newText) {
            if (s != null) {
                s.stat.setText(newText);
            }
        }
    }

    /**
     * One page of the pager: a vertical RecyclerView plus an empty-state block, inflated from a
     * shared list layout.
     */
    private static class Tab {
        public final View view;
        public final RecyclerView list;

        public final View empty;
        public final View emptyImage;
        public final EmptyStatusTextView emptyText;
        public final EmptyStatusTextView emptyTextSub;

        private Tab(View v, MivenoApplication app) {
            view = v;

            list = (RecyclerView) view.findViewById(android.R.id.list);

            empty = view.findViewById(android.R.id.empty);
            emptyImage = empty.findViewById(R.id.image);

            emptyText = (EmptyStatusTextView) empty.findViewById(R.id.text_header);
            emptyText.setApp(app);

            emptyTextSub = (EmptyStatusTextView) empty.findViewById(R.id.text_sub);
            emptyTextSub.setApp(app);

            list.setLayoutManager(new LinearLayoutManager(app, LinearLayoutManager.VERTICAL, false));

            // The empty-state image stays hidden; only the two texts are shown.
            emptyImage.setVisibility(View.GONE);
        }

        public static Tab create(MivenoApplication app, ViewGroup parent) {
            View tabView = app.getInflater().inflate(R.layout.fragment_list_light, parent, false);
            return new Tab(tabView, app);
        }

        /**
         * Shows the empty block when no adapter is set or the adapter has zero items, as before
         * onViewCreated assigns one.
         */
        public void updateView() {
            final int visibility =
                    (list.getAdapter() == null || list.getAdapter().getItemCount() == 0)
                        ? View.VISIBLE : View.GONE;
            empty.setVisibility(visibility);
        }
    }

}
