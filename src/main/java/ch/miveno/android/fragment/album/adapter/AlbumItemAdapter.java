package ch.miveno.android.fragment.album.adapter;

import android.support.v7.widget.StaggeredGridLayoutManager;
import android.view.View;
import android.view.ViewGroup;

import ch.miveno.android.fragment.album.AlbumFragment;
import ch.miveno.android.fragment.generic.adapter.DealCollectionAdapter;
import ch.miveno.mediamarkt.android.R;

/**
 * Deal tiles of the album grid. View type 0 lists all deals, 1 the popular deals, which span the
 * whole grid width, and 2 the user's own or a category's deals.
 */
public class AlbumItemAdapter extends DealCollectionAdapter<AlbumItemAdapter> {
    private int m_viewType;

    public AlbumItemAdapter(AlbumFragment fragment) {
        super(fragment, R.layout.listitem_deal);
    }

    public void setViewType(int viewType) {
        if (m_viewType != viewType) {
            m_viewType = viewType;
            notifyDataSetChanged();
        }
    }

    @Override
    public int getItemViewType(int position) {
        return m_viewType;
    }

    @Override
    public ItemViewHolder onCreateViewHolder(ViewGroup parent, View view, int viewType) {
        if (view.getLayoutParams() instanceof StaggeredGridLayoutManager.LayoutParams) {
            ((StaggeredGridLayoutManager.LayoutParams) view.getLayoutParams()).setFullSpan(viewType == 1);
        }
        return super.onCreateViewHolder(parent, view, viewType);
    }
}
