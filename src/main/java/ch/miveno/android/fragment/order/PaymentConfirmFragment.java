/*
 * Hosts the payment screen that the application starts inside a container of this view, and reacts
 * to payment state updates delivered through updateUi. An error state pops this fragment off the
 * back stack; any other state shows the progress view only before completion. Next and back do
 * nothing here, and up and the next action are disabled, so the payment process decides when the
 * screen is left.
 */
package ch.miveno.android.fragment.order;

import android.os.Bundle;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;

import ch.datatrans.payment.PaymentProcessState;
import ch.miveno.android.activity.OrderFlowActivity;
import ch.miveno.android.fragment.BaseFragment;
import ch.miveno.entities.Order;
import ch.miveno.mediamarkt.android.R;

public class PaymentConfirmFragment extends BaseFragment implements OrderFlowActivity.FlowStep {

    /**
     * Order handed to the application when payment starts; set only by instantiate.
     */
    private Order m_order;
    private ViewGroup m_container;
    private View m_progress;

    public PaymentConfirmFragment() {
        super(R.layout.fragment_datatrans_confirm);
    }

    public static PaymentConfirmFragment instantiate(Order order) {
        PaymentConfirmFragment result = new PaymentConfirmFragment();
        result.m_order = order;
        return result;
    }

    @Override
    public boolean hasNextButton() {
        return false;
    }

    @Override
    public void next() {

    }

    @Override
    public boolean onNavigateBack() {
        // Back is not acted on while payment is in progress.
        return false;
    }

    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        super.onPrepareOptionsMenu(menu);

        menu.findItem(R.id.action_next).setVisible(false);

        getSupportActionBar().setHomeButtonEnabled(false);
        getSupportActionBar().setDisplayHomeAsUpEnabled(false);
    }

    @Override
    public void onStart() {
        super.onStart();

        getActivity().setTitle(R.string.title_confirm_payment);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        m_container = (ViewGroup)view.findViewById(R.id.datatrans_container);
        m_progress = view.findViewById(R.id.progress);

        // The order and the container are handed to the application, which starts payment each
        // time this view is created.
        application.startPayment(m_order, m_container);
    }

    @Override
    public void updateUi(int code, Object... values) {
        super.updateUi(code, values);

        // payment process state update; values[0] is the new PaymentProcessState
        if (code == 59393) {
            if (values[0] == PaymentProcessState.ERROR) {
                // On error, this fragment is popped and the flow returns to the previous step.
                getFragmentManager().popBackStack();
            } else {
                // Progress is visible only in BEFORE_COMPLETION; any other non-error state hides
                // it.
                m_progress.setVisibility(
                        values[0] == PaymentProcessState.BEFORE_COMPLETION ?
                                View.VISIBLE :
                                View.GONE);
            }
        }
    }

}
