/*
 * Final review of an order before it is placed. It shows the product, the billing address, the
 * payment mean (only for products that require payment), a terms link, price totals and a one-time
 * quiz. Tapping the product (only when the activity has deal options), the address or the payment
 * mean opens that selection step again. The order button leads to next, which places the order
 * through the activity only if the application has recorded the quiz as answered or the positive
 * answer is currently chosen. Back on this step always goes through the cancel confirmation.
 */
package ch.miveno.android.fragment.order;

import android.os.Bundle;
import android.text.Html;
import android.text.method.LinkMovementMethod;
import android.view.Menu;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.TextView;

import ch.miveno.android.activity.OrderFlowActivity;
import ch.miveno.android.fragment.BaseFragment;
import ch.miveno.android.util.AppUtils;
import ch.miveno.android.util.NextClickListener;
import ch.miveno.android.view.order.AddressView;
import ch.miveno.android.view.order.PaymentMeanView;
import ch.miveno.android.view.order.ProductView;
import ch.miveno.entities.Order;
import ch.miveno.mediamarkt.android.R;

public class OrderOverviewFragment extends BaseFragment implements OrderFlowActivity.FlowStep {

    private Order m_order;
    private ProductView m_productView;
    private AddressView m_addressView;
    private PaymentMeanView m_paymentMeanView;
    /**
     * Set by the quiz buttons and read by next; true only when the last button to become checked
     * was the positive one.
     */
    private boolean m_quizAnsweredCorrectly = false;

    public OrderOverviewFragment() {
        super(R.layout.fragment_order_overview);
    }

    public static OrderOverviewFragment instantiate(Order order) {
        OrderOverviewFragment result = new OrderOverviewFragment();
        result.m_order = order;
        // Kept in the arguments as well, for a fragment the system recreates.
        setArgument(result, ARG_ORDER_ID, order.getDbId());
        return result;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (m_order == null) {
            m_order = getOrderArgument();
        }
    }

    @Override
    public boolean hasNextButton() {
        return false;
    }

    @Override
    public void next() {

        // The quiz gate applies until the application records the quiz as answered; a correct
        // first order records it, and from then on the quiz section is hidden in onViewCreated.
        if (!application.isQuizAnswered()) {
            if (m_quizAnsweredCorrectly) {
                application.markQuizAnswered();
            } else {
                // A wrong answer, or no answer at all, shows the quiz alert and does not confirm
                // the order.
                application.showConfirmWithCancel(R.string.quiz_alert_message, false, null);
                return;
            }
        }

        getActivityAs(OrderFlowActivity.class).confirmOrder();
    }

    @Override
    public boolean onNavigateBack() {
        // Unlike the other steps, the back-stack depth is not checked here: back always asks to
        // confirm cancelling.
        getActivityAs(OrderFlowActivity.class).confirmCancel();
        return false;
    }

    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        super.onPrepareOptionsMenu(menu);

        // The toolbar's next action is hidden because this screen has its own order button.
        menu.findItem(R.id.action_next).setVisible(false);

        getSupportActionBar().setHomeButtonEnabled(true);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
    }

    @Override
    public void onStart() {
        super.onStart();

        getActivity().setTitle(R.string.title_order_overview);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // One listener serves all three sections and tells them apart by comparing the clicked
        // view with the fields assigned below, which are set before any click can arrive.
        View.OnClickListener onClickListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (v == m_productView) {
                    getActivityAs(OrderFlowActivity.class).showProductSelection(false);
                } else if (v == m_paymentMeanView) {
                    getActivityAs(OrderFlowActivity.class).showPaymentSelection(false);
                } else if (v == m_addressView) {
                    getActivityAs(OrderFlowActivity.class).showShippingSelection(false);
                }
            }
        };

        m_productView = (ProductView) view.findViewById(R.id.product_info);
        m_productView.setBackgroundResource(R.drawable.list_selector);

        // The product row always gets the selector background, but it reacts to taps only when the
        // activity offers deal options.
        if (getActivityAs(OrderFlowActivity.class).hasDealOptions()) {
            m_productView.setOnClickListener(onClickListener);
        }

        m_productView.setProduct(m_order.getProduct());
        m_productView.getImageView().setOnClickListener(getBaseActivity().createImageClickListener(m_order.getProduct().getImage()));

        m_addressView = (AddressView)view.findViewById(R.id.address);
        m_addressView.setBackgroundResource(R.drawable.list_selector);
        m_addressView.setOnClickListener(onClickListener);

        if (m_order.getBillingAddress() != null) {
            m_addressView.setAddress(m_order.getBillingAddress());
        }

        m_paymentMeanView = (PaymentMeanView)view.findViewById(R.id.payment_mean);

        // For products that need no payment, both the payment view and its header are hidden; the
        // view still gets the click listener, but a view that is gone receives no taps.
        boolean productRequiresPayment = m_order.getProduct().isRequiresPayment();

        int visibility = productRequiresPayment ? View.VISIBLE : View.GONE;

        m_paymentMeanView.setVisibility(visibility);
        view.findViewById(R.id.payment_mean_header).setVisibility(visibility);

        m_paymentMeanView.setBackgroundResource(android.R.drawable.list_selector_background);
        m_paymentMeanView.setOnClickListener(onClickListener);

        if (productRequiresPayment) {
            // A payment mean is shown only when the order already has a payment that holds one.
            if (m_order.getPayment() != null && m_order.getPayment().getPaymentMean() != null) {
                m_paymentMeanView.setPaymentMean(m_order.getPayment().getPaymentMean());
            }
        }

        TextView termsLink = (TextView)view.findViewById(R.id.text_terms);
        termsLink.setMovementMethod((LinkMovementMethod.getInstance()));
        // The strings are nested: the terms title goes into the link string, that result goes into
        // the acceptance message, and the whole is parsed as HTML; the link movement method makes
        // the resulting links tappable.
        termsLink.setText(Html.fromHtml(getString(R.string.msg_accept_terms, getString(R.string.url_terms_app_link, getString(R.string.title_terms)))));

        TextView actionOrder = (TextView)view.findViewById(R.id.action_start_order).findViewById(R.id.button);
        actionOrder.setText(R.string.action_order);
        NextClickListener.attach(this, actionOrder);

        TextView productNameText = (TextView)view.findViewById(R.id.text_total_name);
        productNameText.setText(m_order.getProduct().getName());

        TextView productPriceText = (TextView)view.findViewById(R.id.text_total_product_price);
        productPriceText.setText(AppUtils.formatPrice(m_order.getProduct().getPriceInCents()));

        TextView productShippingCostsText = (TextView)view.findViewById(R.id.text_total_shipping_costs);
        productShippingCostsText.setText(AppUtils.formatPrice(m_order.getProduct().getShippingCostsInCents()));

        TextView productFullPriceText = (TextView)view.findViewById(R.id.text_total_full_price);
        // The total is the sum in cents before formatting, e.g. 4990 plus 900 shipping gives 5890.
        productFullPriceText.setText(AppUtils.formatPrice(m_order.getProduct().getPriceInCents() + m_order.getProduct().getShippingCostsInCents()));

        // With zero shipping costs, the shipping row is hidden and the total equals the product
        // price.
        if (m_order.getProduct().getShippingCostsInCents() == 0) {
            view.findViewById(R.id.layout_shipping_costs).setVisibility(View.GONE);
        }

        if (application.isQuizAnswered()) {
            view.findViewById(R.id.quiz_question_header).setVisibility(View.GONE);
            view.findViewById(R.id.quiz_question_content).setVisibility(View.GONE);
        }

        // Both answer buttons get the same listener and styling.
        int ids[] = {R.id.action_quiz_positive, R.id.action_quiz_negative};

        for (int id : ids) {
            CompoundButton btn = (CompoundButton)view.findViewById(id);

            btn.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    // setChecked with the state the button already has does not fire the listener
                    // again, so this call does not recurse.
                    updateQuizbutton(buttonView, isChecked);

                    if (isChecked) {
                        // Unchecking a button leaves the flag unchanged; only checking a button
                        // sets it, true for the positive one and false for the other.
                        m_quizAnsweredCorrectly = buttonView.getId() == R.id.action_quiz_positive;
                    }
                }
            });

            // Colours each button to match its current state; because the state does not change,
            // the listener does not run here and the flag keeps its value.
            updateQuizbutton(btn, btn.isChecked());
        }

        // Tracked under a path built from the deal's server id.
        application.getTracker().sendScreenView("/album/" + m_order.getProduct().getDeal().getServerId() + "/redeem/overview");
    }

    private void updateQuizbutton(CompoundButton btn, boolean selected) {
        btn.setChecked(selected);
        // The text colour follows the selected state, using the active or inactive quiz colour.
        btn.setTextColor(getResources().getColor(selected ? R.color.quizbtn_text_active : R.color.quizbtn_text_inactive));
    }
}
