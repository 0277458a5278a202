/*
 * Base view for one deal: it loads the deal from the data store by its database id and shows its
 * name, category, main image and logo, and passes the deal to an optional like button. The styled
 * attributes pick which deal image to show and whether the deal number goes before the name.
 * setApp must come before setDealDbId, because loading uses the app's data store. Afterwards every
 * deal update, or any update while no deal is loaded, reloads the deal and calls refreshViews,
 * which subclasses extend.
 */
package ch.miveno.android.view.deal;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.widget.FrameLayout;
import android.widget.TextView;

import ch.miveno.android.AppResources;
import ch.miveno.android.MivenoApplication;
import ch.miveno.android.view.img.AdjustingImageView;
import ch.miveno.android.view.img.NetworkImageView;
import ch.miveno.datamodel.DataModel;
import ch.miveno.entities.Category;
import ch.miveno.entities.Deal;
import ch.miveno.entities.Image;
import ch.miveno.mediamarkt.android.R;

import net.brineza.util.UiUpdateListener;

public class DealView extends FrameLayout implements UiUpdateListener {
    private static final String TAG = DealView.class.getSimpleName();
    protected long dealDbId;
    protected MivenoApplication app;
    protected Deal deal;
    protected NetworkImageView imageView;
    protected NetworkImageView logoView;
    protected TextView nameView;
    protected TextView categoryView;
    protected DealLikeButton likeButton;
    protected boolean showNumber;
    protected int imageType;

    public DealView(Context context) {
        super(context);
        init();
    }

    public DealView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initAttrs(attrs);
    }

    public DealView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        initAttrs(attrs);
    }

    private void initAttrs(final AttributeSet attrs) {
        init();

        if (getContext() == null)
            return;

        // imageType comes from index 0 with default 0 and showNumber from index 1 with default
        // true. The one-argument constructor skips this, leaving showNumber false and imageType 0.
        TypedArray typedArray = getContext().obtainStyledAttributes(attrs, AppResources.Styleables.DealView);
        if (typedArray == null)
            return;

        // attribute indices within the DealView styleable
        imageType = typedArray.getInteger(0, 0);
        showNumber = typedArray.getBoolean(1, true);
        typedArray.recycle();
    }

    private void init() {

    }

    private void loadDeal() {
        // Ids of 0 or below load nothing. The deal is fetched again only when none is held or its
        // id differs; otherwise the held object is refreshed in place.
        if (dealDbId > 0) {
            if (deal == null || deal.getDbId() != dealDbId)
                deal = app.getDataStore().getDealByDbId(dealDbId);
            else
                app.getDataStore().refresh(deal);

            if (likeButton != null) {
                likeButton.setDeal(deal);
                // Here the like button only shows state and does not react to taps.
                likeButton.setClickable(false);
            }
        }
    }

    private Image getDealImage() {
        // 1 selects the featured image, 2 the background image and any other value the overview
        // image.
        switch (imageType) {
            case 1:
                return deal.getImageFeatured();
            case 2:
                return deal.getImageBackground();
            default:
                return deal.getImageOverview();
        }
    }

    protected void refreshViews() {
        if (deal != null) {
            // With showNumber the name is prefixed by the deal number, so number 5 and name
            // "Winter" give "5 Winter".
            if (nameView != null) nameView.setText(showNumber ?
                    deal.getNumber() + " " + deal.getName() : deal.getName());
            if (categoryView != null) {
                Category c = deal.getCategory(app.getDataStore());
                categoryView.setText(c == null ? "" : c.getName());
            }

            Image dealImage = getDealImage();

            if (imageView instanceof AdjustingImageView) {
                AdjustingImageView adjustingImageView = (AdjustingImageView) imageView;

                // Aspect ratio is width over height as a float, so a 1200 x 800 image gives 1.5.
                adjustingImageView.setAspectRatio((float) dealImage.getWidth() / dealImage.getHeight());
            }
            imageView.setImage(dealImage);

            if (logoView != null)
                logoView.setImage(deal.getImageLogo());
        }
    }

    public MivenoApplication getApp() {
        return app;
    }

    public Deal getDeal() {
        return deal;
    }

    public long getDealDbId() {
        return dealDbId;
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        if (app != null)
            app.addUpdateListener(this);
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        if (app != null)
            app.removeUpdateListener(this);
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        likeButton = (DealLikeButton) findViewById(R.id.action_like);
        nameView = (TextView) findViewById(R.id.text_name);
        categoryView = (TextView) findViewById(R.id.text_category);
        imageView = (NetworkImageView) findViewById(R.id.image);
        logoView = (NetworkImageView) findViewById(R.id.image_logo);
    }

    /**
     * Also passes the app to the child image views and like button, which need it to load images
     * and data.
     */
    public void setApp(MivenoApplication app) {
        this.app = app;
        app.addUpdateListener(this);
        if (logoView != null)
            logoView.setApp(app);
        if (imageView != null)
            imageView.setApp(app);
        if (likeButton != null)
            likeButton.setApp(app);

    }

    public void setDealDbId(long dealDbId) {
        this.dealDbId = dealDbId;
        loadDeal();
        refreshViews();
    }

    @Override
    public void updateUi(int code, Object... params) {
        // While no deal is held every update retries the load, since the deal may arrive later.
        if (deal == null || DataModel.isUpdateFor(code, params, Deal.class)) {
            loadDeal();
            refreshViews();
        }
    }
}
