/*
 * Binds each card row through DealCardsView.bindCard, with the adapter itself as the click
 * listener. A tap is routed by comparing the user this list was built for with the logged-in user.
 * The list's user id is fixed when the adapter is made, while the logged-in id is read again at
 * every tap.
 */
package ch.miveno.android.fragment.cards;

import ch.miveno.android.MivenoApplication;
import ch.miveno.android.fragment.BaseFragment;
import ch.miveno.android.util.AppUtils;
import ch.miveno.android.util.BaseRecyclerAdapter;
import ch.miveno.android.view.deal.DealCardsView;
import ch.miveno.entities.Card;
import ch.miveno.entities.CardUnit;
import ch.miveno.entities.Deal;
import ch.miveno.mediamarkt.android.R;

/**
 * The cards of one user, one card slot per row. Tapping a card of the logged-in user offers to
 * share it; a card of another user opens its deal.
 */
public class CardsListAdapter extends BaseRecyclerAdapter<Card> implements DealCardsView.OnCardClickListener {
    private final BaseFragment m_fragment;
    private final MivenoApplication m_app;
    private final long m_userServerId;

    public CardsListAdapter(BaseFragment fragment, long userServerId) {
        super(fragment.getActivity(), R.layout.listitem_card);
        m_fragment = fragment;
        m_app = AppUtils.getMivenoApplication(fragment.getActivity());
        m_userServerId = userServerId;
    }

    @Override
    protected void bindView(ItemViewHolder holder, int position) {
        DealCardsView.bindCard(m_app, holder.itemView, holder.getItem(), this);
    }

    @Override
    public void onCardClicked(CardUnit card) {
        // If the ids differ, the list belongs to another user and the tap opens the card's deal
        // instead.
        if (m_userServerId == m_app.getDataStore().getCurrentUserId()) {
            m_fragment.shareCard(card);
        } else {
            Deal deal = m_app.getDataStore().getDealByServerId(card.getDealServerId());
            // A deal that is not in the local store makes the tap do nothing.
            if (deal != null) {
                m_fragment.showDealDetails(deal);
            }
        }
    }
}
