/*
 * Shows the data store's instant prize cards as a two-column grid of images. Tapping a card pushes
 * a WebViewFragment for that card's web view URL onto the back stack. Each time the fragment
 * starts, it asks the API client to reload the cards, calls resetCardCount(true) and logs the
 * "/instantPrizes" screen view.
 */
package ch.miveno.android.fragment.more;

import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;

import ch.miveno.android.fragment.generic.BaseListFragment;
import ch.miveno.android.fragment.generic.WebViewFragment;
import ch.miveno.android.util.BaseRecyclerAdapter;
import ch.miveno.android.view.img.NetworkImageView;
import ch.miveno.entities.InstantPrizeCard;
import ch.miveno.mediamarkt.android.R;

import java.util.Collection;

public class InstantPrizesFragment extends BaseListFragment.Simple<InstantPrizeCard> {

    public InstantPrizesFragment() {
        super(R.layout.fragment_instant_prizes, R.layout.listitem_instant_prize, InstantPrizeCard.class);
    }

    @Override
    protected RecyclerView.LayoutManager getLayoutManager() {
        return new GridLayoutManager(getActivity(), 2);
    }

    @Override
    protected void bindView(BaseRecyclerAdapter<InstantPrizeCard>.ItemViewHolder holder, int position) {
        final View v = holder.itemView;

        // Captured as final so the click listener opens the card bound at this position; a later
        // rebind of the same view replaces the listener.
        final InstantPrizeCard item = holder.getItem();

        NetworkImageView img = (NetworkImageView) v.findViewById(R.id.image);
        img.setImage(item.getInstantPrize().getImageCard());

        v.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                InstantPrizesFragment.this.getBaseActivity().addFragmentToBackStackWithTitleRes(
                        WebViewFragment.instantiate(item.getWebviewUrl()),
                        R.string.title_instant_prize,
                        null)
                        .commit();
            }
        });
    }

    @Override
    protected Collection<? extends InstantPrizeCard> getValues() {
        // Read straight from the data store, so the list shows whatever the store holds, including
        // cards from earlier loads.
        return application.getDataStore().getInstantPrizeCards();
    }

    @Override
    public void onStart() {
        super.onStart();
        application.getApiClient().loadInstantPrizeCards();
        application.resetCardCount(true);

        application.getTracker().sendScreenView("/instantPrizes");
    }

}
