/*
 * Lists the logged-in user's cards from the local data store, with a header above them that shows
 * how many credits are stored. onViewCreated looks up the header and fills it from the stored
 * data. onStart asks the API client to reload card units, cards and credits and resets the card
 * count. updateUi passes every update to the base class first and redraws the header only when the
 * update is for Credit. The header is a view field, so updateCreditsHeader can only run after
 * onViewCreated.
 */
package ch.miveno.android.fragment.cards;

import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import ch.miveno.android.fragment.generic.BaseListFragment;
import ch.miveno.datamodel.DataModel;
import ch.miveno.entities.Card;
import ch.miveno.entities.Credit;
import ch.miveno.mediamarkt.android.R;

import java.util.Collection;

/**
 * The logged-in user's cards. A header shows how many card packs (credits) wait to be opened and
 * opens them in CreditFragment. Showing this screen clears the new-card badge.
 */
public class CardsFragment extends BaseListFragment<Card, CardsListAdapter> {
    private View m_creditsHeader;

    public CardsFragment() {
        super(R.layout.fragment_cards, Card.class);
    }

    @Override
    protected CardsListAdapter createNewAdapter() {
        // The adapter is tied to the logged-in user's id, so tapping one of these cards offers to
        // share it rather than opening its deal.
        return new CardsListAdapter(this, application.getDataStore().getCurrentUserId());
    }

    @Override
    protected Collection<? extends Card> getValues() {
        return application.getDataStore().getCardsForUser(application.getDataStore().getCurrentUserId());
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        m_creditsHeader = view.findViewById(R.id.credits_header);
        m_creditsHeader.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The credits screen goes on the back stack under the credits title, so going back
                // returns to this list.
                getBaseActivity().addFragmentToBackStackWithTitleRes(new CreditFragment(), R.string.credits_title, null)
                        .commit();
            }
        });
        // Fills the header from the credits already stored, before the loads started in onStart
        // report back.
        updateCreditsHeader();
    }

    @Override
    public void onStart() {
        super.onStart();
        // Every start reloads all card units, then this user's cards and credits.
        long userId = application.getDataStore().getCurrentUserId();
        application.getApiClient().loadAllCardUnits();
        application.getApiClient().loadCardsForUser(userId);
        application.getApiClient().loadCredits(userId);
        application.resetCardCount(false);
        application.getTracker().sendScreenView("/stickers");
    }

    @Override
    public void updateUi(int code, Object... data) {
        super.updateUi(code, data);
        // Only Credit updates can change the count, so any other update code leaves the header as
        // it is.
        if (DataModel.isUpdateFor(code, data, Credit.class)) {
            updateCreditsHeader();
        }
    }

    private void updateCreditsHeader() {
        long count = application.getDataStore().countCredits(application.getDataStore().getCurrentUserId());
        // With no credits the header is hidden, though its text is still set. The long count is
        // cast to int for the plural lookup; for example, 3 credits pick the plural form for 3 and
        // put 3 into the text.
        m_creditsHeader.setVisibility(count > 0 ? View.VISIBLE : View.GONE);
        ((TextView) m_creditsHeader.findViewById(R.id.text))
                .setText(getResources().getQuantityString(R.plurals.credits_available, (int) count, (int) count));
    }
}
