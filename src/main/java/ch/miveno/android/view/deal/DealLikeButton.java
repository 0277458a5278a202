/*
 * Like toggle for a deal: a heart icon, a like-count label and an optional collect or uncollect
 * label, all filled from the data store. A tap sends a tracking event and asks the API client to
 * toggle the like. Results come back as app data updates, which refresh the count or the liked
 * state. The liked flag also adds the checked drawable state so backgrounds can react. setApp
 * registers for updates and setDeal fills the views; both need the child views from
 * onFinishInflate.
 */
package ch.miveno.android.view.deal;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import ch.miveno.android.MivenoApplication;
import ch.miveno.datamodel.DataModel;
import ch.miveno.entities.Deal;
import ch.miveno.entities.DealLike;
import ch.miveno.mediamarkt.android.R;

import net.brineza.util.UiUpdateListener;

public class DealLikeButton extends LinearLayout {
    /**
     * Drawable state added to this view while the deal is liked.
     */
    private final static int[] checkedState = new int[] {android.R.attr.state_checked};
    private ImageView heartIcon;
    private TextView likesCountView;
    private TextView likeStateView;
    private MivenoApplication app;
    private Deal deal;
    private boolean liked = false;

    private final UiUpdateListener dataListener = new UiUpdateListener() {
        @Override
        public void updateUi(int code, Object... params) {
            // update codes after which the pending-work state is re-checked
            if (code == 46848 ||
                    code == 46849 ||
                    code == 34817 ||
                    code == 34818) {
                // The button is disabled while the app reports pending work, so repeated taps
                // cannot stack toggles.
                setEnabled(!app.hasPendingWork());
            }

            // A deal update reloads the deal in place to pick up the new like count; a like update
            // only re-reads the liked flag.
            if (deal != null && DataModel.isUpdateFor(code, params, Deal.class)) {
                app.getDataStore().refresh(deal);
                updateLikesCount();
            } else if (DataModel.isUpdateFor(code, params, DealLike.class)) {
                updateLikeState();
            }
        }
    };

    public DealLikeButton(Context context) {
        super(context);
    }

    public DealLikeButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        initAttrs(attrs);
    }

    public DealLikeButton(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        initAttrs(attrs);
    }

    /**
     * Requires a non-null deal and the inflated count view.
     */
    private void updateLikesCount() {
        likesCountView.setText(String.valueOf(deal.getNumLikes()));
    }

    private void initAttrs(final AttributeSet attrs) {

    }

    private void updateLikeState() {
        if (deal != null) {
            liked = app.getDataStore().isDealLiked(deal);
            heartIcon.setActivated(liked);
            // liked is set before this call, so the rebuilt drawable state reflects the new value.
            refreshDrawableState();
            if (likeStateView != null)
                likeStateView.setText(getContext().
                        getString(liked ? R.string.uncollect_deal : R.string.collect_deal));
        }
    }

    private void toggleLike() {
        if (app != null && deal != null)
            app.getApiClient().toggleDealLike(deal);
    }

    public MivenoApplication getApp() {
        return app;
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        if (app != null)
            app.addUpdateListener(dataListener);
    }

    @Override
    protected int[] onCreateDrawableState(final int extraSpace) {
        // One extra slot is reserved so that the checked state can be merged in when liked.
        int[] state = super.onCreateDrawableState(extraSpace + 1);
        if (liked)
            mergeDrawableStates(state, checkedState);
        return state;
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        if (app != null)
            app.removeUpdateListener(dataListener);
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        likesCountView = (TextView) this.findViewById(R.id.text_num_likes);
        likeStateView = (TextView) this.findViewById(R.id.text_like_state);
        heartIcon = (ImageView) this.findViewById(R.id.hearticon);

        // The label forwards taps to this button, so tapping the text counts as tapping the
        // button.
        if (likeStateView != null)
            likeStateView.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    performClick();
                }
            });
    }

    @Override
    public boolean performClick() {
        // The event is named from the state before the toggle; a liked deal sends "Unlike". This
        // needs app and deal to be set.
        String cmd = app.getDataStore().isDealLiked(deal) ? "Unlike" : "Like";

        getApp().getTracker().sendEvent("album", cmd, "deal" + deal.getServerId());
        toggleLike();
        return super.performClick();
    }

    public void setApp(MivenoApplication app) {
        this.app = app;
        app.addUpdateListener(dataListener);
    }

    public void setDeal(Deal deal) {
        // Compares references, so passing the same deal object again does not refresh the views.
        if (deal != this.deal) {
            this.deal = deal;
            updateLikesCount();
            updateLikeState();
        }
    }

}
