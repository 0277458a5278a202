package ch.miveno.android.fragment;

import android.app.Activity;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.app.ActionBar;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.View;
import android.view.ViewGroup;

import ch.miveno.android.MivenoApplication;
import ch.miveno.android.activity.BaseActivity;
import ch.miveno.android.view.deal.DealCardsView;
import ch.miveno.android.view.deal.DealDetailView;
import ch.miveno.entities.CardUnit;
import ch.miveno.entities.Deal;
import ch.miveno.entities.Order;
import ch.miveno.entities.User;
import ch.miveno.mediamarkt.android.R;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import net.brineza.util.UiUpdateListener;
import net.brineza.util.ValueConsumer;

/**
 * Base of all fragments. It inflates the layout given to the constructor, receives UI updates
 * while resumed, sets up the layout's list (a RecyclerView with id @android:id/list) and shows the
 * title given through setTitle whenever it is resumed.
 */
public class BaseFragment extends Fragment implements UiUpdateListener {
  protected static final String ARG_DEAL_ID = "deal_id";
  /** Keys under which the order flow's steps keep their order and flag for a recreated step. */
  protected static final String ARG_ORDER_ID = "order_id";
  protected static final String ARG_HAS_NEXT_BUTTON = "has_next_button";

  protected final String LOG_TAG = getClass().getSimpleName();
  protected MivenoApplication application;

  private final int m_layoutId;
  private String m_title;
  private RecyclerView m_recyclerView;
  private RecyclerView.Adapter<?> m_listAdapter;

  /**
   * A layout id of 0 inflates nothing; the subclass then creates its view in onCreateView.
   */
  protected BaseFragment(int layoutId) {
    m_layoutId = layoutId;
  }

  public static <F extends Fragment> F setArgument(F fragment, String key, String value) {
    getArguments(fragment).putString(key, value);
    return fragment;
  }

  public static <F extends Fragment> F setArgument(F fragment, String key, long value) {
    getArguments(fragment).putLong(key, value);
    return fragment;
  }

  public static <F extends Fragment> F setArgument(F fragment, String key, boolean value) {
    getArguments(fragment).putBoolean(key, value);
    return fragment;
  }

  /** The order kept under ARG_ORDER_ID, null when none is stored. */
  protected Order getOrderArgument() {
    return application.getDataStore().findById(Order.class, getArguments().getLong(ARG_ORDER_ID));
  }

  private static Bundle getArguments(Fragment fragment) {
    if (fragment.getArguments() == null) {
      fragment.setArguments(new Bundle());
    }
    return fragment.getArguments();
  }

  /**
   * Null while the fragment is not attached.
   */
  public BaseActivity getBaseActivity() {
    return (BaseActivity) getActivity();
  }

  public <T> T getActivityAs(Class<T> activityClass) {
    return activityClass.cast(getActivity());
  }

  public ActionBar getSupportActionBar() {
    return getBaseActivity().getSupportActionBar();
  }

  public LayoutInflater getLayoutInflater() {
    return LayoutInflater.from(getActivity());
  }

  /**
   * Shown as the activity title now if attached, and again each time this fragment resumes.
   */
  public void setTitle(String title) {
    m_title = title;
    if (m_title != null && getActivity() != null) {
      getActivity().setTitle(m_title);
    }
  }

  public RecyclerView getRecyclerView() {
    return m_recyclerView;
  }

  public RecyclerView.Adapter<?> getListAdapter() {
    return m_listAdapter;
  }

  public void setListAdapter(RecyclerView.Adapter<?> adapter) {
    m_listAdapter = adapter;
    if (m_recyclerView != null) {
      m_recyclerView.setAdapter(adapter);
    }
  }

  protected RecyclerView.LayoutManager getLayoutManager() {
    return new LinearLayoutManager(getActivity());
  }

  /**
   * Hook for the options menu; returns whether a menu was added.
   */
  protected boolean createOptionsMenu(Menu menu, MenuInflater inflater) {
    return false;
  }

  /**
   * Pushes the deal's detail page with its card strip, from which the deal is ordered.
   */
  public void showDealDetails(Deal deal) {
    getBaseActivity().addFragmentToBackStackWithTitle(
            setArgument(new DealDetailsFragment(), ARG_DEAL_ID, deal.getDbId()), deal.getName(), "deal_details")
            .commit();
  }

  /**
   * Offers to give one of the current user's copies of a card away, as a partner link to share or
   * straight to a friend. Cards the user does not hold are ignored.
   */
  public void shareCard(final CardUnit unit) {
    if (application.getDataStore().getCardQuantity(unit, application.getDataStore().getCurrentUserId()) < 1) {
      return;
    }
    // Loaded now, so that "send to a friend" finds the friends though the Friends screen was never opened.
    application.getApiClient().loadFriendships(application.getDataStore().getCurrentUserId());
    String[] choices = {getString(R.string.card_share_link), getString(R.string.card_send_to_friend)};
    application.showChoiceDialog(choices, new ValueConsumer<Integer>() {
      @Override
      public void consume(Integer which) {
        if (which == 0) {
          application.sharePartnerLinkUnit(unit);
        } else {
          sendCardToFriend(unit);
        }
      }
    });
  }

  private void sendCardToFriend(final CardUnit unit) {
    Collection<? extends User> friends = application.getDataStore().getCurrentFriends();
    if (friends == null || friends.isEmpty()) {
      application.showMessage(R.string.card_send_no_friends);
      return;
    }
    final List<User> users = new ArrayList<User>(friends);
    String[] names = new String[users.size()];
    for (int i = 0; i < names.length; i++) {
      names[i] = users.get(i).getName();
    }
    application.showChoiceDialog(names, new ValueConsumer<Integer>() {
      @Override
      public void consume(Integer which) {
        application.getApiClient().tradeCard(unit, users.get(which));
      }
    });
  }

  @Override
  public void onAttach(Activity activity) {
    application = (MivenoApplication) activity.getApplication();
    super.onAttach(activity);
    getBaseActivity().onFragmentAttached(this);
  }

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setHasOptionsMenu(true);
  }

  @Override
  public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
    super.onCreateOptionsMenu(menu, inflater);
    createOptionsMenu(menu, inflater);
  }

  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    return m_layoutId == 0 ? super.onCreateView(inflater, container, savedInstanceState)
            : inflater.inflate(m_layoutId, container, false);
  }

  @Override
  public void onViewCreated(View view, Bundle savedInstanceState) {
    super.onViewCreated(view, savedInstanceState);
    // Some layouts (the drawer) hold another kind of list under this id.
    View list = view.findViewById(android.R.id.list);
    m_recyclerView = list instanceof RecyclerView ? (RecyclerView) list : null;
    if (m_recyclerView != null) {
      m_recyclerView.setLayoutManager(getLayoutManager());
    }
  }

  @Override
  public void onDestroyView() {
    super.onDestroyView();
    m_recyclerView = null;
  }

  @Override
  public void onResume() {
    super.onResume();
    application.addUpdateListener(this);
    // The stored title as it was given, without passing it through an overriding setTitle again.
    if (m_title != null) {
      getActivity().setTitle(m_title);
    }
  }

  @Override
  public void onPause() {
    super.onPause();
    application.removeUpdateListener(this);
  }

  @Override
  public void updateUi(int code, Object... data) {
  }

  /**
   * The deal page of showDealDetails. Tapping one of the user's own cards in the strip offers to
   * share it; the order button opens the deal through MivenoApplication.openDeal.
   */
  public static class DealDetailsFragment extends BaseFragment {

    public DealDetailsFragment() {
      super(R.layout.fragment_deal_detail);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
      super.onViewCreated(view, savedInstanceState);
      final DealDetailView detailView = (DealDetailView) view;
      detailView.setApp(application);
      ((DealCardsView) view.findViewById(R.id.deal_cards)).setOnCardClickListener(new DealCardsView.OnCardClickListener() {
        @Override
        public void onCardClicked(CardUnit card) {
          shareCard(card);
        }
      });
      detailView.setDealDbId(getArguments().getLong(ARG_DEAL_ID));
      view.findViewById(R.id.action_order).setOnClickListener(new View.OnClickListener() {
        @Override
        public void onClick(View v) {
          if (detailView.getDeal() != null) {
            application.openDeal(detailView.getDeal());
          }
        }
      });
    }

    @Override
    public void onStart() {
      super.onStart();
      Deal deal = application.getDataStore().getDealByDbId(getArguments().getLong(ARG_DEAL_ID));
      // Loaded ahead, so that the first tap on the order button can already start the order.
      if (deal != null && !deal.detailsLoaded()) {
        application.getApiClient().loadDealDetails(deal);
      }
    }
  }
}
