/*
 * Base for fragments that show a collection in a RecyclerView, with a status panel when the
 * collection is empty. On first view creation the subclass's adapter is filled from getValues, and
 * an observer keeps the panel's visibility in step with the item count. updateUi reloads values
 * when the data model reports a change for the entity class. On data refresh codes or code 59441
 * it updates the panel, choosing a loading animation, a no-connection image or an empty-screen
 * image from the application's pending work and retries.
 */
package ch.miveno.android.fragment.generic;

import android.graphics.drawable.Animatable;
import android.graphics.drawable.AnimationDrawable;
import android.os.Bundle;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ImageView;

import ch.miveno.android.fragment.BaseFragment;
import ch.miveno.android.util.BaseRecyclerAdapter;
import ch.miveno.android.view.EmptyStatusTextView;
import ch.miveno.datamodel.DataModel;
import ch.miveno.mediamarkt.android.R;

import java.util.Collection;

public abstract class BaseListFragment<T, A extends BaseRecyclerAdapter<T>> extends BaseFragment {

  protected A m_adapter;
  /**
   * Entity type whose updates trigger a reload; when it is null, updateUi never reloads values.
   */
  protected final Class<T> m_entityClass;
  protected View m_emptyView;
  protected ImageView m_emptyImage;
  protected View m_emptyButtonRetry;
  protected EmptyStatusTextView m_emptyText;
  protected EmptyStatusTextView m_emptyTextSub;
  /**
   * When false, the panel's image is hidden while work is pending instead of showing the loading
   * animation.
   */
  protected boolean             m_showEmptyLoadingAnimation = true;

  protected BaseListFragment(int layoutId, Class<T> entityClass) {
    super(layoutId);
    m_entityClass = entityClass;
  }

  private void updateEmptyView() {
    m_emptyView.setVisibility(shouldShowEmptyView() ? View.VISIBLE : View.GONE);
  }

  protected abstract A createNewAdapter();

  protected abstract Collection<? extends T> getValues();

  @Override
  public void  onResume() {
    super.onResume();
    updateEmptyView();
  }

  @Override
  public void onViewCreated(View view, Bundle savedInstanceState) {
    super.onViewCreated(view, savedInstanceState);
    // The adapter and its observer are set up only when the recycler view has no adapter yet.
    if (getRecyclerView().getAdapter() == null) {
      m_adapter = createNewAdapter();
      updateValues();
      setListAdapter(m_adapter);
      m_adapter.registerAdapterDataObserver(new RecyclerView.AdapterDataObserver() {
        @Override
        public void onChanged() {
          updateEmptyView();
        }
      });
    }
    m_emptyView = view.findViewById(android.R.id.empty);
    m_emptyImage = (ImageView) m_emptyView.findViewById(R.id.image);

    m_emptyText = (EmptyStatusTextView) m_emptyView.findViewById(R.id.text_header);
    m_emptyText.setApp(application);
    m_emptyTextSub = (EmptyStatusTextView) m_emptyView.findViewById(R.id.text_sub);
    m_emptyTextSub.setApp(application);
    m_emptyButtonRetry = m_emptyView.findViewById(R.id.action_retry);
    m_emptyButtonRetry.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        application.retryPending();
      }
    });
    // Both the panel's contents and its visibility are set here, since updateUi may have skipped
    // them while the views were still null.
    updateEmptyViews();
    updateEmptyView();
  }

  public void releaseEmptyImage() {
    m_emptyImage.setImageDrawable(null);
  }

  protected boolean shouldShowEmptyView() {
    return m_adapter.getItemCount() == 0;
  }

  public void updateEmptyViews() {
    // The null checks cover calls from updateUi that arrive before onViewCreated has looked up the
    // views.
    if (m_emptyButtonRetry != null) {
      // Retry is offered only when nothing is running and some work is waiting to be retried.
      m_emptyButtonRetry.setVisibility(!application.hasPendingWork() && application.hasPendingRetries() ? View
              .VISIBLE : View.GONE);
    }
    if (m_emptyImage != null) {
      m_emptyImage.setVisibility(View.VISIBLE);
      if (application.hasPendingWork()) {
        if (!m_showEmptyLoadingAnimation) {
          m_emptyImage.setVisibility(View.GONE);
        } else if (isVisible() && m_emptyView.isShown()) {
          m_emptyImage.setImageResource(R.drawable.loading_anim);
          m_emptyImage.requestLayout();
          if (m_emptyImage.getDrawable() instanceof Animatable) {
            // The start is posted to the image view's queue so it runs after the drawable has been
            // set and laid out; the callback binds the drawable's redraws to the view.
            m_emptyImage.post(new Runnable() {
              @Override
              public void run() {
                if (m_emptyImage.getDrawable() != null) {
                  m_emptyImage.getDrawable().setCallback(m_emptyImage);
                  if (m_emptyImage.getDrawable() instanceof AnimationDrawable) {
                    ((AnimationDrawable) m_emptyImage.getDrawable()).start();
                  }
                }
              }
            });
          }
        }
      } else if (application.hasPendingRetries()) {
        m_emptyImage.setImageResource(R.drawable.noconnectionmonster);
        m_emptyImage.requestLayout();
      } else {
        m_emptyImage.setImageResource(R.drawable.emptyscreenmonster);
        m_emptyImage.requestLayout();
      }
    }
  }

  protected void updateListItem(View view, T value, boolean isLastItem) {
    // nothing to do by default
  }

  @Override
  public void updateUi(int code, Object... data) {
    super.updateUi(code, data);

    if (m_entityClass != null) {
      if (DataModel.isUpdateFor(code, data, m_entityClass)) {
        updateValues();
      }
    }
    if (DataModel.isDataRefreshCode(code) || code == 59441) {
      updateEmptyViews();
    }

  }

  protected void updateValues() {
    if (m_adapter != null) {
      m_adapter.setValues(getValues());
    }
  }
  
  /**
   * Ready-made variant whose adapter inflates one item layout per row, passes binding to bindView,
   * and then calls updateListItem.
   */
  public static abstract class Simple<T> extends BaseListFragment<T, BaseRecyclerAdapter<T>> {
    
    private int m_listItemLayoutId;
    
    protected Simple(int layoutId, int listItemLayoutId, Class<T> entityClass) {
      super(layoutId, entityClass);
      m_listItemLayoutId = listItemLayoutId;
    }
    
    protected Simple(int layoutId, Class<T> entityClass) {
      // Uses the platform's two-line list item layout.
      this(layoutId, android.R.layout.simple_list_item_2, entityClass);
    }
    
    protected abstract void bindView(BaseRecyclerAdapter<T>.ItemViewHolder holder, int position);

    @Override
    protected BaseRecyclerAdapter<T> createNewAdapter() {
      return new BaseRecyclerAdapter<T>(getActivity(), m_listItemLayoutId) {
        @Override
        protected void bindView(ItemViewHolder holder, int position) {
          Simple.this.bindView(holder, position);
          // isLastItem is true only for the final position, for example position 4 of 5 items.
          updateListItem(holder.itemView, holder.getItem(), position == getItemCount() - 1);
        }
      }; 
    }
  }
}
