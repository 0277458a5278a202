/*
 * Full-screen detail of one deal, built on DealView: title, offer, description, an optional link
 * and a terms page, with the deal's card slots in an embedded DealCardsView. View references are
 * collected once in onFinishInflate, and refreshViews fills them from the current deal each time
 * DealView reloads it. A scroll listener fades the scroll indicator and moves the deal image as a
 * parallax layer. Changing the deal id rebinds the card slots before the base class loads the deal
 * and refreshes the views.
 */
package ch.miveno.android.view.deal;

import android.content.Context;
import android.graphics.Color;
import android.text.Html;
import android.text.method.LinkMovementMethod;
import android.util.AttributeSet;
import android.util.Log;
import android.view.View;
import android.widget.TextView;

import ch.miveno.android.util.AppUtils;
import ch.miveno.android.view.NotifyingScrollView;
import ch.miveno.mediamarkt.android.R;

import net.brineza.util.Utils;

public class DealDetailView extends DealView {

    private DealCardsView cardsView;

    private View overscrollHeader, overscrollFooter;
    private View scrollView;
    private View detailsContent;
    private TextView descriptionView, titleView, offerTextView, linkView, termsView;
    private View frontPage, descPage, termsPage;
    private View scrollIndicator;

    private final NotifyingScrollView.OnScrollListener scrollListener = new NotifyingScrollView.OnScrollListener() {
        @Override
        public void onScrollChanged(NotifyingScrollView scrollView, int l, int t, int oldl, int oldt) {
            // Alpha falls linearly with scroll offset: with a fade distance of 100 px, t = 50
            // gives 0.5 and t of 100 or more gives 0.
            float fadeDistance = getResources().
                    getDimension(R.dimen.deal_details_scroll_indicator_fade_distance);
            scrollIndicator.setAlpha(1 - Math.min(1, t / fadeDistance));

            // dy is how much taller the image is than this view, and contentHeight is how far the
            // content can scroll. The image moves up in proportion, so scrolling all the way moves
            // it by all of dy. For example dy = 200, contentHeight = 800 and t = 400 give an
            // offset of -100.
            int dy = imageView.getMeasuredHeight() - getMeasuredHeight();
            int viewHeight = scrollView.getMeasuredHeight();
            int contentHeight = detailsContent.getMeasuredHeight() - viewHeight;

            if (dy > 0 && contentHeight > 0) {
                int offset = -dy * t / contentHeight;

                imageView.setTranslationY(offset);
            }
        }
    };

    public DealDetailView(Context context) {
        super(context);
    }

    public DealDetailView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public DealDetailView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    private void applyColorToPage(int color, View pageContent) {
    }

    private void init() {
        // Gives the footer the cards view's measured height at inflate time; the footer is hidden
        // right after in onFinishInflate.
        AppUtils.setViewHeight(overscrollFooter, cardsView.getMeasuredHeight());
    }

    private int getDealColor() {
        // An empty value or the literal "#None" means the deal has no color of its own.
        if (Utils.isEmpty(deal.getTintColor()) || deal.getTintColor().equals("#None"))
            return getResources().getColor(R.color.default_deal_color);

        try {
            // Keeps the parsed RGB and forces alpha to 0xC0, about 75 % opaque, so "#FF0000" gives
            // 0xC0FF0000. An unparsable string is logged and falls through to the default color.
            return Color.parseColor(deal.getTintColor()) & 0x00FFffff | 0xC0000000;
        } catch (IllegalArgumentException e) {
            Log.w(View.class.getSimpleName(), "could not parse deal tint color: " + deal.getTintColor() + " for deal: " + deal.getTitle(), e);
        }

        return getResources().getColor(R.color.default_deal_color);
    }

    @Override
    protected void refreshViews() {
        super.refreshViews();
        if (deal == null) return;
        descriptionView.setText(deal.getDescription());
        titleView.setText(deal.getTitle());
        offerTextView.setText(deal.getOfferText());
        termsView.setText(deal.getTerms());

        if (deal.getLinkText() != null && deal.getLinkUrl() != null) {
            // The link text is wrapped in an HTML anchor; it only opens on tap because
            // onFinishInflate gave this view LinkMovementMethod.
            linkView.setText(Html.fromHtml(String.format("<a href=\"%s\">%s</a>",
                    deal.getLinkUrl(), deal.getLinkText())));
            linkView.setVisibility(View.VISIBLE);
        } else {
            linkView.setVisibility(View.GONE);
        }

        // Only a non-null empty terms string hides the page; null terms leave it visible.
        if (deal.getTerms() != null && deal.getTerms().isEmpty())
            termsPage.setVisibility(View.GONE);
        else
            termsPage.setVisibility(View.VISIBLE);

        final int dealColor = getDealColor();
        applyColorToPage(dealColor, frontPage.findViewById(R.id.deal_detail_page_content));
        applyColorToPage(dealColor, descPage.findViewById(R.id.deal_detail_page_content));
        applyColorToPage(dealColor, termsPage);

        // Rebinds the card slots using the deal and owner set by the last cardsView.bind.
        cardsView.updateCards();
        logoView.setImage(deal.getImageLogoWithBackground());
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        cardsView = (DealCardsView) findViewById(R.id.deal_cards);
        overscrollFooter = findViewById(R.id.overscroll_footer);
        overscrollHeader = findViewById(R.id.overscroll_header);
        scrollView = findViewById(R.id.scroll_view);
        ((NotifyingScrollView) scrollView).setOnScrollListener(scrollListener);
        detailsContent = findViewById(R.id.deal_details_content);

        frontPage = findViewById(R.id.deal_detail_front_page);
        descPage = findViewById(R.id.deal_detail_desc_page);
        termsPage = findViewById(R.id.deal_detail_terms_page);
        titleView = (TextView) findViewById(R.id.deal_title);
        offerTextView = (TextView) findViewById(R.id.deal_offertext);
        descriptionView = (TextView) findViewById(R.id.deal_description);
        linkView = (TextView) findViewById(R.id.deal_link);
        linkView.setMovementMethod(LinkMovementMethod.getInstance());
        termsView = (TextView) findViewById(R.id.deal_terms);
        
        scrollIndicator = findViewById(R.id.scroll_indicator);
        init();

        overscrollFooter.setVisibility(GONE);
    }

    @Override
    public void setDealDbId(long dealDbId) {
        // The cards are rebound only for a new id, using the current user as card owner, before
        // super loads the deal and calls refreshViews. This needs setApp to have been called
        // first.
        if (dealDbId != this.dealDbId) {
            cardsView.bind(app, dealDbId, app.getDataStore().getCurrentUserId());
        }
        super.setDealDbId(dealDbId);
    }
}
