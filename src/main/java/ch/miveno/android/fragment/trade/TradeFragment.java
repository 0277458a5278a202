/*
 * Shows trades as rows of the user layout. Each row shows the other user's name and picture, and a
 * line that joins each traded card, as deal number and card number, with the trade's state label.
 * Subclasses supply the trades and what a tap on a SENT trade does: the inbox lets the user accept
 * or decline, and the outbox lets them withdraw after confirming. Each list's onStart reloads its
 * trades and consumes the matching notifications. Tabs shows both lists as pages and can be told
 * which page to open first, either before or after its view exists.
 */
package ch.miveno.android.fragment.trade;

import android.app.Activity;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.View;
import android.widget.TextView;

import ch.miveno.android.fragment.generic.BaseListFragment;
import ch.miveno.android.fragment.generic.TabFragment;
import ch.miveno.android.util.BaseRecyclerAdapter;
import ch.miveno.android.util.xml.TabEntry;
import ch.miveno.android.view.img.NetworkImageView;
import ch.miveno.entities.Card;
import ch.miveno.entities.Deal;
import ch.miveno.entities.Notification;
import ch.miveno.entities.Trade;
import ch.miveno.entities.User;
import ch.miveno.mediamarkt.android.R;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;

import net.brineza.util.ValueConsumer;

/**
 * List of trades, one row per trade with the other user, the cards and the state. Only trades
 * still in state SENT can be acted on; what a tap does depends on the list.
 */
public abstract class TradeFragment extends BaseListFragment.Simple<Trade> {

  protected TradeFragment() {
    super(R.layout.fragment_list_light, R.layout.listitem_user, Trade.class);
  }

  /**
   * Called only for trades in state SENT, because rows in any other state get no click listener.
   */
  protected abstract void onOpenTradeClicked(Trade trade);

  @Override
  protected void bindView(BaseRecyclerAdapter<Trade>.ItemViewHolder holder, int position) {
    final Trade trade = holder.getItem();
    View itemView = holder.itemView;
    // The other user is picked relative to the logged-in user, so a trade shows its counterpart
    // whichever side started it.
    User other = trade.getOtherUser(application.getDataStore().getCurrentUserId());

    ((TextView) itemView.findViewById(android.R.id.text1)).setText(other.getName());
    List<String> parts = new ArrayList<String>();
    if (trade.getTradeCards() != null) {
      for (Card card : trade.getTradeCards()) {
        Deal deal = application.getDataStore().getDealByServerId(card.getDealServerId());
        // Each card is formatted as a two-digit deal number, a dot and the card number; for
        // example, deal 7 card 3 gives 07.3. A deal that is not in the local store shows as 00.
        parts.add(String.format("%02d.%d", deal == null ? 0 : deal.getNumber(), card.getNumber()));
      }
    }
    // The state label comes from a string array indexed by the enum ordinal, so the array must
    // list its labels in Trade.State order.
    parts.add(getResources().getStringArray(R.array.trade_states)[trade.getState().ordinal()]);
    ((TextView) itemView.findViewById(android.R.id.text2)).setText(android.text.TextUtils.join(", ", parts));

    NetworkImageView image = (NetworkImageView) itemView.findViewById(R.id.image);
    // The row layout may lack the image view, in which case no picture is bound.
    if (image != null) {
      image.setApp(application);
      image.setImage(other.getImage());
    }

    // Rows are reused, so rows of settled trades get their click listener cleared.
    itemView.setOnClickListener(trade.getState() != Trade.State.SENT ? null : new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        onOpenTradeClicked(trade);
      }
    });
  }

  @Override
  public void onViewCreated(View view, Bundle savedInstanceState) {
    super.onViewCreated(view, savedInstanceState);
    m_emptyText.setText(R.string.trade_empty);
    // Only the main empty text is used; the secondary line is hidden.
    m_emptyTextSub.setVisibility(View.GONE);
  }

  /**
   * Trades offered to the current user; an open offer can be accepted or declined.
   */
  public static class InboxFragment extends TradeFragment {

    @Override
    protected Collection<? extends Trade> getValues() {
      return application.getDataStore().getIncomingTrades(false);
    }

    @Override
    protected void onOpenTradeClicked(final Trade trade) {
      // The chosen index follows this array: 0 accepts, and any other index declines.
      String[] choices = {getString(R.string.trade_accept), getString(R.string.trade_decline)};
      application.showChoiceDialog(choices, new ValueConsumer<Integer>() {
        @Override
        public void consume(Integer which) {
          application.getApiClient().updateTradeState(trade, which == 0 ? Trade.State.ACCEPTED : Trade.State.DECLINED);
        }
      });
    }

    @Override
    public void onStart() {
      super.onStart();
      application.getApiClient().loadIncomingTrades(true);
      // Marks the matching notifications consumed, which clears the trades badge.
      application.getApiClient().consumeNotifications(Notification.MessageCode.NEW_TRADE_OFFER);
      application.getTracker().sendScreenView("/trades/inbox");
    }
  }

  /**
   * Trades the current user started; an offer not yet answered can be withdrawn.
   */
  public static class OutboxFragment extends TradeFragment {

    @Override
    protected Collection<? extends Trade> getValues() {
      return application.getDataStore().getInitiatedTrades();
    }

    @Override
    protected void onOpenTradeClicked(final Trade trade) {
      application.showDialog(getString(R.string.trade_confirm_cancel), true, new ValueConsumer<Boolean>() {
        @Override
        public void consume(Boolean confirmed) {
          // A false answer leaves the offer as it is; only a confirmation sets the trade to
          // CANCELLED.
          if (confirmed) {
            application.getApiClient().updateTradeState(trade, Trade.State.CANCELLED);
          }
        }
      });
    }

    @Override
    public void onStart() {
      super.onStart();
      application.getApiClient().loadSentTrades(true);
      // Both kinds of answer to the user's own offers are consumed here, the accepted ones and the
      // declined ones.
      application.getApiClient().consumeNotifications(Notification.MessageCode.TRADE_ACCEPTED);
      application.getApiClient().consumeNotifications(Notification.MessageCode.TRADE_DECLINED);
      application.getTracker().sendScreenView("/trades/outbox");
    }
  }

  /**
   * Inbox and outbox as tabs, unless the navigation item gives other tab entries.
   */
  public static class Tabs extends TabFragment {
    /**
     * The tab still waiting to be selected, or null when none is pending.
     */
    private Class<? extends Fragment> m_startTab;

    /**
     * Selects the tab showing the given fragment class, now or once the view exists.
     */
    public void setStartTab(Class<? extends Fragment> tab) {
      m_startTab = tab;
      // Before the view exists m_pager is null, so the choice waits until onViewCreated.
      if (m_pager != null) {
        showStartTab();
      }
    }

    private void showStartTab() {
      // Compares the class name with each tab entry; the loop ends at once when no start tab is
      // set, and if two entries match, the later one wins.
      for (int i = 0; m_startTab != null && i < m_entries.size(); i++) {
        if (m_startTab.getName().equals(m_entries.get(i).getFragmentClassName())) {
          m_pager.setCurrentItem(i);
        }
      }
      // Cleared after one try, whether or not any tab matched, so a start tab is applied only
      // once.
      m_startTab = null;
    }

    @Override
    public void onAttach(Activity activity) {
      super.onAttach(activity);
      // Entries that are already set are kept; only when none are set do inbox and outbox become
      // the two tabs.
      if (m_entries == null) {
        m_entries = Arrays.asList(
                new TabEntry(getString(R.string.trade_tab_inbox), InboxFragment.class.getName()),
                new TabEntry(getString(R.string.trade_tab_outbox), OutboxFragment.class.getName()));
      }
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
      super.onViewCreated(view, savedInstanceState);
      // Applies a start tab that was set before the view existed.
      showStartTab();
    }
  }
}
