/*
 * Payment-means list reused as an order-flow step for choosing how to pay. getValues merges the
 * registered means from the base class with the order's current mean, keyed by local id. onStart
 * sets the selection from the order or, failing that, the default mean. Tapping a row moves the
 * selection and redraws the check marks, and next hands the selection to the activity. A header
 * and an add button are placed around the list before the base class sets up its view.
 */
package ch.miveno.android.fragment.order;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import ch.miveno.android.activity.OrderFlowActivity;
import ch.miveno.android.fragment.more.PaymentMeansFragment;
import ch.miveno.android.view.order.PaymentMeanView;
import ch.miveno.entities.Order;
import ch.miveno.entities.PaymentMean;
import ch.miveno.mediamarkt.android.R;

import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.Map;

public class PaymentSelectionFragment extends PaymentMeansFragment implements OrderFlowActivity.FlowStep {

    private Order m_order;
    private PaymentMean m_selected;
    /**
     * Means to display, keyed by local id in insertion order: the registered means in the base
     * class's order, then the order's mean if it is not among them.
     */
    private Map<Long, PaymentMean> m_displayMeans;
    /**
     * Last collection returned by the base class, kept to tell whether the map must be rebuilt.
     */
    private Collection<? extends PaymentMean> m_registeredMeans;
    private boolean m_hasNextButton;

    public PaymentSelectionFragment() {
        super(R.layout.view_payment_mean);
    }

    public static Fragment instantiate(Order order, boolean hasNextButton) {
        PaymentSelectionFragment result = new PaymentSelectionFragment();
        result.m_hasNextButton = hasNextButton;
        result.m_order = order;
        // Kept in the arguments as well, for a fragment the system recreates.
        setArgument(result, ARG_ORDER_ID, order.getDbId());
        setArgument(result, ARG_HAS_NEXT_BUTTON, hasNextButton);
        return result;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (m_order == null) {
            m_order = getOrderArgument();
            m_hasNextButton = getArguments().getBoolean(ARG_HAS_NEXT_BUTTON);
        }
    }

    @Override
    protected Collection<? extends PaymentMean> getValues() {
        Collection<? extends PaymentMean> result = super.getValues();

        // Identity, not contents, is compared: a new collection object rebuilds the map, while the
        // same object reuses the map built before.
        if (result != m_registeredMeans) {
            m_registeredMeans = result;
            m_displayMeans = new LinkedHashMap<>();

            for (PaymentMean mean : m_registeredMeans) {
                m_displayMeans.put(mean.getDbId(), mean);
            }
        }

        // The order's mean is appended only when its id is missing, e.g. registered ids 3 and 5
        // with an order mean of id 9 give 3, 5, 9, while an order mean of id 5 leaves 3, 5 and
        // keeps the registered entry.
        if (m_order.getPayment() != null && m_order.getPayment().getPaymentMean() != null &&
            !m_displayMeans.containsKey(m_order.getPayment().getPaymentMean().getDbId())) {
            m_displayMeans.put(m_order.getPayment().getPaymentMean().getDbId(), m_order.getPayment().getPaymentMean());
        }

        return m_displayMeans.values();
    }

    @Override
    public boolean hasNextButton() {
        return m_hasNextButton;
    }

    @Override
    public void next() {
        // With neither an order mean nor a default mean, nothing is selected and next shows a
        // message instead.
        if (m_selected != null) {
            getActivityAs(OrderFlowActivity.class).setPaymentMean(m_selected, m_hasNextButton);
        } else {
            application.showMessage(R.string.msg_select_payment_mean);
        }
    }

    @Override
    public boolean onNavigateBack() {
        // As in the add step, back on the only stack entry in the forward flow asks to cancel the
        // flow instead of popping.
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
    }

    @Override
    public void onStart() {
        super.onStart();

        getActivity().setTitle(R.string.title_select_payment);

        // The selection is taken from the order again on every start, so a row tapped earlier but
        // never passed to next is replaced by the order's mean or the default; the list is then
        // redrawn to match.
        updateSelected();
        getListAdapter().notifyDataSetChanged();
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        view.setBackgroundColor(getResources().getColor(R.color.black_90));

        LayoutInflater inflater = getLayoutInflater();

        // The recycler view is passed only for layout parameters and not attached; the header is
        // actually added to the list container below.
        View header = inflater.inflate(R.layout.listitem_section_header, getRecyclerView(), false);
        TextView headerText = (TextView) header.findViewById(R.id.text);
        headerText.setText(R.string.payment_selection_header);

        final View addMeanContainer = inflater.inflate(R.layout.app_button, getRecyclerView(), false);
        final TextView addMeanButton = (TextView)addMeanContainer.findViewById(R.id.button);

        addMeanButton.setText(R.string.action_add_payment_mean);
        addMeanButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The add step is opened with the same next-button flag as this step.
                getActivityAs(OrderFlowActivity.class).showAddPaymentMean(m_hasNextButton);
            }
        });
        ViewGroup list = (ViewGroup) view.findViewById(R.id.list_container);
        // The header goes first and the add button last in the container; the base class's view
        // setup runs only after both are in place.
        list.addView(header, 0);
        list.addView(addMeanContainer);

        super.onViewCreated(view, savedInstanceState);
    }

    private void updateSelected() {
        if (m_order.getPayment() != null && m_order.getPayment().getPaymentMean() != null) {
            m_selected = m_order.getPayment().getPaymentMean();
        } else {
            m_selected = application.getDataStore().getDefaultPaymentMean();
        }
    }

    @Override
    protected void updateListItem(View view, final PaymentMean item, boolean isLastItem) {
        // The base class binds the row first; the check mark is then set from the local id of the
        // current selection.
        super.updateListItem(view, item, isLastItem);

        ((PaymentMeanView)view).setSelectedChecked(m_selected != null && item.getDbId() == m_selected.getDbId());

        view.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // A tap changes only the local selection and redraws every row's check mark; the
                // order itself changes only when next passes the selection on.
                m_selected = item;
                getListAdapter().notifyDataSetChanged();
            }
        });
    }
}
