/*
 * Shows up to four card slots for one deal, each with the card image, a deal-and-card number label
 * and a quantity badge. Callers either use the static bind methods on any card-slot view or call
 * bind on an inflated instance, which loads the deal, registers for data updates and fills every
 * slot. Card or card-unit updates rebind all slots through updateCards, while deal updates only
 * reload the held deal. The slots are collected in onFinishInflate, and the click listener and
 * tint color are read from fields on each rebind.
 */
package ch.miveno.android.view.deal;

import android.content.Context;
import android.graphics.PorterDuff;
import android.support.annotation.Nullable;
import android.util.AttributeSet;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import ch.miveno.android.MivenoApplication;
import ch.miveno.android.view.img.NetworkImageView;
import ch.miveno.datamodel.DataModel;
import ch.miveno.entities.Card;
import ch.miveno.entities.CardUnit;
import ch.miveno.entities.Deal;
import ch.miveno.entities.Image;
import ch.miveno.mediamarkt.android.R;

import java.util.List;

import net.brineza.util.UiUpdateListener;

public class DealCardsView extends LinearLayout {

    /**
     * Receives the card unit behind a tapped slot image; it is only called for slots that have a
     * non-null unit.
     */
    public interface OnCardClickListener {
        public void onCardClicked(CardUnit card);
    }

    /**
     * Layout ids of the slot views, in display order; slot i shows the i-th card unit of the deal.
     */
    public static final int[] cardIds = new int[]{R.id.card1, R.id.card2, R.id.card3, R.id.card4};

    /**
     * Binds one slot. A count of 0 or less shows a placeholder, 1 shows the card, and more than 1
     * also shows the quantity badge. A null cardUnit clears the number and the click listener.
     */
    public static void bindCardUnitView(final MivenoApplication app, final View cardView, final CardUnit cardUnit, int count,
                                        @Nullable final OnCardClickListener listener, final Integer tintColor) {
        NetworkImageView imageView = (NetworkImageView) cardView.findViewById(R.id.image);
        imageView.setApp(app);

        TextView badgeView = (TextView) cardView.findViewById(R.id.text_count);
        // The badge text is only written for counts above 1; for lower counts it may keep old
        // text, but the last step hides the badge.
        if (count > 1) {
            badgeView.setText(app.getResources().getString(R.string.card_quantity, count));
        }

        // With no listener or no unit the click listener is cleared, so a recycled slot view never
        // keeps a handler for a previous card.
        if (listener != null && cardUnit != null)
            imageView.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    listener.onCardClicked(cardUnit);
                }
            });
        else
            imageView.setOnClickListener(null);

        final TextView numberView = (TextView) cardView.findViewById(R.id.text_number);
        numberView.setVisibility(View.VISIBLE);
        // Owned cards get the main app color and missing ones a dimmed black.
        numberView.setTextColor(app.getResources().getColor(count > 0 ? R.color.app_main_color : R.color.black_75));

        // The number label is only a fallback: once the network image finishes loading it is
        // hidden. It is made visible again on every bind, so a reused view shows it until its new
        // image loads.
        imageView.setOnImageListener(new NetworkImageView.ImageListener() {
            @Override
            public void onImageLoadingFailed() {
            }

            @Override
            public void onImageLoadingStarted() {
            }

            @Override
            public void onImageLoaded(boolean animated) {
                numberView.setVisibility(View.GONE);
            }
        });

        if (cardUnit == null) {
            numberView.setText("");
        } else {
            // Label format is two-digit deal number, a dot, then card number, so deal 7 with card
            // 3 shows "07.3" and deal 12 with card 10 shows "12.10".
            Deal dealByUid = app.getDataStore().getDealByServerId(cardUnit.getDealServerId());
            if (dealByUid != null)
                numberView.setText(String.format("%02d.%d",
                        dealByUid.getNumber(), cardUnit.getNumber()));
            else
                numberView.setText("");
        }

        if (count > 0) {
            // A positive count with a null unit still clears the image, and any earlier
            // placeholder tint is removed.
            imageView.setImage(cardUnit == null ? Image.EMPTY : cardUnit.getImage());
            imageView.setColorFilter(null);
        } else {
            // Without a tint the network image is cleared before the placeholder resource is set.
            // With a tint the mask drawable is recolored with SRC_IN, so the tint replaces its
            // colors but keeps its transparency.
            if (tintColor == null) {
                imageView.setImage(Image.EMPTY);
                imageView.setImageResource(R.drawable.card_placeholder);
            } else {
                imageView.setImageResource(R.drawable.cardplaceholdermask);
                imageView.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
            }
        }
        badgeView.setVisibility(count > 1 ? View.VISIBLE : View.GONE);
    }

    /**
     * Binds a single card from the user's collection, using the card's own quantity and no tint.
     */
    public static void bindCard(MivenoApplication app, View view, Card card, @Nullable OnCardClickListener listener) {
        CardUnit cardUnit = app.getDataStore().getCardUnit(card);
        int count = card.getQuantity();
        bindCardUnitView(app, view, cardUnit, count, listener, null);
    }

    private OnCardClickListener cardClickListener;
    private Integer tintColor = null;

    private View[] cardViews;
    private MivenoApplication app;
    private Deal deal;
    private long dealDbId;
    private long cardOwnerId;
    /**
     * Listener for app data changes. A deal update only reloads the deal field and rebinds
     * nothing; card and card-unit updates rebind all slots.
     */
    private final UiUpdateListener dataListener = new UiUpdateListener() {
        @Override
        public void updateUi(int code, Object... params) {
            if (DataModel.isUpdateFor(code, params, Deal.class)) {
                deal = app.getDataStore().getDealByDbId(dealDbId);
            } else if (DataModel.isUpdateFor(code, params, Card.class) || DataModel.isUpdateFor(code, params, CardUnit.class)) {
                updateCards();
            }
        }
    };

    public DealCardsView(Context context) {
        super(context);
        init();
    }

    public DealCardsView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public DealCardsView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init();
    }

    private void init() {

    }

    /**
     * Requires bind to have set app and onFinishInflate to have filled cardViews. Slots beyond the
     * number of units, or every slot when the unit list is null, get a null unit with count 0 and
     * so show the placeholder.
     */
    public void updateCards() {
        List<CardUnit> units = app.getDataStore().getCardUnits(deal);
        for (int i = 0; i < cardViews.length; ++i) {
            CardUnit unit = units != null && units.size() > i ? units.get(i) : null;
            bindCardUnitView(app, cardViews[i], unit,
                    unit == null ? 0 : app.getDataStore().getCardQuantity(unit, cardOwnerId),
                    cardClickListener, tintColor);
        }
    }

    /**
     * Keeps the deal id as well as the deal, so the deal can be looked up again after updates.
     */
    public void bind(MivenoApplication app, long dealDbId, long cardOwnerId) {
        this.app = app;
        this.dealDbId = dealDbId;
        this.deal = app.getDataStore().getDealByDbId(dealDbId);
        this.cardOwnerId = cardOwnerId;
        // Registers here as well as on attach, so data updates start without waiting for the view
        // to be attached.
        app.addUpdateListener(dataListener);
        updateCards();
    }

    public OnCardClickListener getOnCardClickListener() {
        return cardClickListener;
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        if (app != null)
            app.addUpdateListener(dataListener);
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        if (app != null)
            app.removeUpdateListener(dataListener);
    }

    /**
     * Missing slot ids give null entries here, which bindCardUnitView would fail on.
     */
    @Override
    protected void onFinishInflate() {
        cardViews = new View[cardIds.length];
        for (int i = 0; i < cardIds.length; ++i) {
            cardViews[i] = findViewById(cardIds[i]);
        }
    }

    public void setOnCardClickListener(OnCardClickListener listener) {
        this.cardClickListener = listener;
    }

    public void setTintColor(@Nullable Integer tintColor) {
        this.tintColor = tintColor;
    }
}
