/*
 * Generic RecyclerView adapter that keeps its own copy of a list of items and inflates a row
 * layout for each view type. setValues replaces the copy unless the new collection matches it
 * element by element, and it always notifies the view. On bind, each ItemViewHolder looks up its
 * item, sets the click listener and then calls the bindView hook that subclasses override to fill
 * the row.
 */
package ch.miveno.android.util;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

public abstract class BaseRecyclerAdapter<T> extends RecyclerView.Adapter<BaseRecyclerAdapter<T>.ItemViewHolder> {
    private final Context m_context;
    private List<T> m_items = new ArrayList<>();
    private OnItemClickListener m_onItemClickListener;
    /**
     * Weak reference to the last non-null collection passed to setValues, so the adapter does not
     * keep that collection alive.
     */
    private WeakReference<Collection<?>> m_valueRef;

    protected final String LOG_TAG = getClass().getSimpleName();
    protected final int m_viewLayoutId;

    public BaseRecyclerAdapter(Context context, int viewLayoutId) {
        super();

        m_context = context;
        m_viewLayoutId = viewLayoutId;
    }

    protected void bindView(ItemViewHolder viewHolder, int position) {
    }

    public Context getContext() {
        return m_context;
    }

    public T getItem(int i) {
        return m_items.get(i);
    }

    @Override
    public int getItemCount() {
        return m_items.size();
    }

    @Override
    public long getItemId(int i) {
        // The position is used as the id, so an item's id changes when it moves.
        return i;
    }

    protected int getViewLayoutId(int viewType) {
        return m_viewLayoutId;
    }

    /**
     * Returns true only when newValue is not null, has the same size as the current copy, and each
     * element equals the one at the same position, with two nulls counting as equal. For example,
     * current [a, b] against new [a, b] gives true; against [b, a] or [a] it gives false, and null
     * always gives false.
     */
    private synchronized boolean isEqual(Collection<? extends T> newValue) {
        boolean res = false;

        if (m_valueRef == null || m_valueRef.get() != newValue || newValue == null || newValue.size() == getItemCount()) {
            res = false;

            if (newValue != null && newValue.size() == getItemCount()) {
                res = true;
                int i = 0;
                for (T object : newValue) {
                    if (i >= getItemCount()) {
                        res = false;
                        break;
                    }
                    T old = getItem(i++);

                    if (old == null && object == null) {
                        continue;
                    }
                    if (old != null && old.equals(object)) {
                        continue;
                    }
                    res = false;
                    break;
                }
            }
        }

        return res;
    }

    @Override
    public void onBindViewHolder(ItemViewHolder viewHolder, int i) {
        viewHolder.bind(i);
    }

    @Override
    public final ItemViewHolder onCreateViewHolder(ViewGroup viewGroup, int viewType) {
        // getViewLayoutId picks the layout for the view type; by default it returns the
        // constructor's id for every type.
        View inflate = LayoutInflater.from(m_context).inflate(getViewLayoutId(viewType), viewGroup, false);

        return onCreateViewHolder(viewGroup, inflate, viewType);
    }

    /**
     * Subclasses can override this to wrap the already inflated row in their own holder type.
     */
    public ItemViewHolder onCreateViewHolder(ViewGroup parentViewGroup, View view, int viewType) {
        return new ItemViewHolder(view, viewType);
    }

    public void setOnItemClickListener(OnItemClickListener onItemClickListener) {
        m_onItemClickListener = onItemClickListener;
    }

    public void setValues(Collection<? extends T> items) {
        // When the contents match, the copy and the stored reference stay as they are, yet
        // notifyDataSetChanged below still runs.
        if (!isEqual(items)) {
            m_items.clear();

            if (items != null) {
                m_valueRef = new WeakReference<>(items);
                m_items.clear();
                // getItem reads from this copy, so later changes to the caller's collection are
                // not seen until setValues is called again.
                m_items.addAll(items);
            } else {
                m_valueRef = new WeakReference<Collection<?>>(null);
            }
        }
        notifyDataSetChanged();
    }

    public class ItemViewHolder extends RecyclerView.ViewHolder {
        protected T item;
        public final int viewType;

        public ItemViewHolder(View itemView, int type) {
            super(itemView);

            viewType = type;
        }

        public void bind(final int i) {
            item = BaseRecyclerAdapter.this.getItem(i);

            // If no listener is set at bind time, the row's click listener is cleared, and a
            // listener set later applies only after the row is bound again. The position i passed
            // on is the one captured at bind time.
            itemView.setOnClickListener(m_onItemClickListener == null ? null : new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if (m_onItemClickListener != null) {
                        m_onItemClickListener.onItemClick(itemView, i);
                    }
                }
            });

            // bindView runs last, so item is already set when a subclass reads it.
            bindView(this, i);
        }

        public T getItem() {
            return item;
        }
    }

    public interface OnItemClickListener {
        void onItemClick(View view, int position);
    }
}
