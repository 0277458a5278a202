/*
 * Collects credit card details as one step of the order flow and attaches the resulting card to
 * the order's payment. The form is pre-filled first with the billing address name and then with
 * any card the application already holds. On next, the expiry date and security code are parsed,
 * the application builds a card from the four inputs, the order is saved and the activity moves to
 * the order overview. The order and next-button flag come from instantiate or, after recreation,
 * from the arguments in onCreate. The input views are looked up in onViewCreated, which must run
 * before next reads them.
 */
package ch.miveno.android.fragment.order;

import android.os.Bundle;
import android.view.Menu;
import android.view.View;
import android.widget.EditText;

import ch.datatrans.payment.PaymentMethodCreditCard;
import ch.miveno.android.activity.OrderFlowActivity;
import ch.miveno.android.fragment.BaseFragment;
import ch.miveno.entities.Order;
import ch.miveno.entities.PaymentMean;
import ch.miveno.mediamarkt.android.R;

import java.text.ParseException;
import java.util.Date;

public class AddPaymentMeanFragment extends BaseFragment implements OrderFlowActivity.FlowStep {

    /**
     * Order whose payment receives the new card; set by instantiate or read back from the
     * arguments in onCreate.
     */
    private Order m_order;

    /**
     * Whether this step shows a next button; it also decides whether back on the first stack entry
     * asks to cancel the flow.
     */
    private boolean m_hasNextButton;
    private EditText m_cvv;
    private EditText m_expiryDate;
    private EditText m_number;
    private EditText m_holder;

    public AddPaymentMeanFragment() {
        super(R.layout.fragment_order_add_payment_mean);
    }

    /**
     * Order and flag are assigned to fields, and kept in the arguments for a fragment the system
     * recreates.
     */
    public static AddPaymentMeanFragment instantiate(Order order, boolean hasNextButton) {
        AddPaymentMeanFragment result = new AddPaymentMeanFragment();
        result.m_order = order;
        result.m_hasNextButton = hasNextButton;
        setArgument(result, ARG_ORDER_ID, order.getDbId());
        setArgument(result, ARG_HAS_NEXT_BUTTON, hasNextButton);
        return result;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // instantiate always sets m_order, since it dereferences the order for its id, so null
        // means the fragment was built another way and both values must come from the stored
        // arguments.
        if (m_order == null) {
            m_order = getOrderArgument();
            m_hasNextButton = getArguments().getBoolean(ARG_HAS_NEXT_BUTTON);
        }
    }

    @Override
    public boolean hasNextButton() {
        return m_hasNextButton;
    }

    @Override
    public void next() {
        // An expiry or security code that fails to parse shows a message and returns before
        // anything on the order is changed.
        Date expiry = null;

        try {
            expiry = PaymentMean.EXPIRY_DATE_FORMAT.parse(m_expiryDate.getText().toString());
        } catch (ParseException ex) {
            application.showMessage(R.string.msg_expiry_date_invalid);
            return;
        }

        int cvv;
        try {
            // Integer.parseInt rejects empty text, letters and values outside int range but
            // accepts a sign and leading zeros, so "012" becomes 12 and "-1" passes as -1.
            cvv = Integer.parseInt(m_cvv.getText().toString());
        } catch (NumberFormatException ex) {
            application.showMessage(R.string.msg_cvv_invalid);
            return;
        }
        // The card number and holder name are taken as typed, with no check in this method.
        String number = m_number.getText().toString();

        String holder = m_holder.getText().toString();

        // The card built from the four values replaces whatever payment mean the order's payment
        // held before.
        m_order.getPayment().setPaymentMean(application.createCreditCard(number, cvv, expiry, holder));
        // The order is handed to the data store for saving before the flow moves to the overview.
        application.getDataStore().saveAsync(m_order);

        getActivityAs(OrderFlowActivity.class).showOrderOverview();
    }

    @Override
    public boolean onNavigateBack() {
        // A single back-stack entry means popping it would leave no step behind, so in the forward
        // flow the activity's cancel confirmation is shown instead and false is returned;
        // otherwise true is returned.
        if (m_hasNextButton && getFragmentManager().getBackStackEntryCount() == 1) {
            getActivityAs(OrderFlowActivity.class).confirmCancel();
            return false;
        }

        return true;
    }

    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        super.onPrepareOptionsMenu(menu);

        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setHomeButtonEnabled(true);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        m_holder = (EditText)view.findViewById(R.id.input_name);
        m_number = (EditText)view.findViewById(R.id.input_card_number);
        m_expiryDate = (EditText)view.findViewById(R.id.input_expiry_date);
        m_cvv = (EditText)view.findViewById(R.id.input_cvv);

        // The billing name is only a default: a card held by the application overwrites it below.
        if (m_order.getBillingAddress() != null) {
            m_holder.setText(m_order.getBillingAddress().getFirstName() + " " + m_order.getBillingAddress().getLastName());
        }

        PaymentMethodCreditCard card = application.getCreditCard();

        if (card != null) {
            m_holder.setText(card.getCardHolder());
            m_number.setText(card.getCardNumber());
            // Month and year are zero-padded to two digits, e.g. month 3 and year 9 give "03/09".
            m_expiryDate.setText(String.format("%02d/%02d", card.getExpiryDateMonth(), card.getExpiryDateYear()));
            m_cvv.setText(card.getCVV().toString());
        }

        // Reports this screen to the tracker under a fixed path.
        application.getTracker().sendScreenView("/more/paymentmean/add");
    }
}
