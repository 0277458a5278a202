/*
 * Lists every deal in the data store and reloads when the data model reports a Deal update;
 * subclasses supply the adapter, and the no-argument constructor uses the plain list layout.
 */
package ch.miveno.android.fragment.generic;

import ch.miveno.android.fragment.generic.adapter.DealCollectionAdapter;
import ch.miveno.entities.Deal;
import ch.miveno.mediamarkt.android.R;

import java.util.Collection;

public abstract class DealListFragment<A extends DealCollectionAdapter<A>> extends BaseListFragment<Deal, A> {

  public DealListFragment() {
    this(R.layout.fragment_list);
  }

  public DealListFragment(int layoutId) {
    super(layoutId, Deal.class);
  }

    @Override
    public Collection<? extends Deal> getValues() {
      return application.getDataStore().getAllDeals();
    }
}
