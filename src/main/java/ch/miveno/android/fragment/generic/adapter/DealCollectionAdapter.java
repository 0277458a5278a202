/*
 * Base for adapters over deals. It keeps the application object and, for each row whose view is a
 * DealView, hands that view the app and the deal's database id rather than the deal object.
 */
package ch.miveno.android.fragment.generic.adapter;

import ch.miveno.android.MivenoApplication;
import ch.miveno.android.fragment.BaseFragment;
import ch.miveno.android.util.AppUtils;
import ch.miveno.android.util.BaseRecyclerAdapter;
import ch.miveno.android.view.deal.DealView;
import ch.miveno.entities.Deal;

/**
 * Rows over deals. A row whose view is a DealView shows the row's deal.
 *
 * @param <A> the concrete adapter type
 */
public abstract class DealCollectionAdapter<A extends DealCollectionAdapter<A>> extends BaseRecyclerAdapter<Deal> {
    protected final MivenoApplication m_app;

    protected DealCollectionAdapter(BaseFragment fragment, int viewLayoutId) {
        super(fragment.getActivity(), viewLayoutId);
        m_app = AppUtils.getMivenoApplication(fragment.getActivity());
    }

    @Override
    protected void bindView(ItemViewHolder holder, int position) {
        // Rows whose view is not a DealView are left unbound here, so a subclass that uses another
        // layout must bind those rows itself.
        if (holder.itemView instanceof DealView) {
            DealView dealView = (DealView) holder.itemView;
            dealView.setApp(m_app);
            dealView.setDealDbId(holder.getItem().getDbId());
        }
    }
}
