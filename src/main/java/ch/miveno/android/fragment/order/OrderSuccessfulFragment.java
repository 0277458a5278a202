/*
 * The last screen of the order flow, shown after a successful order. Each way out here — the close
 * menu item, the close button in the layout and back — finishes the hosting activity rather than
 * returning to an earlier step. The action bar is reduced to the title, and there is no next step.
 * The order comes from instantiate or, after recreation, from the arguments, and is used only for
 * the tracking path.
 */
package ch.miveno.android.fragment.order;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;

import ch.miveno.android.activity.OrderFlowActivity;
import ch.miveno.android.fragment.BaseFragment;
import ch.miveno.entities.Order;
import ch.miveno.mediamarkt.android.R;

public class OrderSuccessfulFragment extends BaseFragment implements OrderFlowActivity.FlowStep {

    private Order m_order;

    public OrderSuccessfulFragment() {
        super(R.layout.fragment_order_successful);
    }

    /**
     * Ends the whole activity instead of popping this fragment, so none of the earlier order steps
     * can be reached again.
     */
    private void finish() {
        getActivity().finish();
    }

    public static Fragment instantiate(Order order) {
        OrderSuccessfulFragment result = new OrderSuccessfulFragment();
        result.m_order = order;
        // Kept in the arguments as well, for a fragment the system recreates.
        setArgument(result, ARG_ORDER_ID, order.getDbId());
        return result;
    }

    @Override
    protected boolean createOptionsMenu(Menu menu, MenuInflater inflater) {
        super.createOptionsMenu(menu, inflater);
        // Adds the close action to the menu that the base class has already set up.
        inflater.inflate(R.menu.action_close, menu);
        return true;
    }

    @Override
    public boolean hasNextButton() {
        return false;
    }

    /**
     * Intentionally empty, since hasNextButton is false and this step has nothing to continue to.
     */
    @Override
    public void next() {

    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // A null order means the fragment was not built by instantiate, so it is restored from the
        // stored order id.
        if (m_order == null) {
            m_order = getOrderArgument();
        }
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // Set once the activity has its action bar, which a recreated activity creates after this
        // fragment. The action bar shows only the title; home and up are disabled, leaving close
        // and back as exits.
        getSupportActionBar().setDisplayUseLogoEnabled(false);
        getSupportActionBar().setDisplayShowTitleEnabled(true);
        getSupportActionBar().setHomeButtonEnabled(false);
        getSupportActionBar().setDisplayHomeAsUpEnabled(false);
        getSupportActionBar().setDisplayShowHomeEnabled(false);
    }

    @Override
    public boolean onNavigateBack() {
        // Back closes the activity and returns false.
        finish();
        return false;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Only the close item is handled here; every other item goes to the base class.
        if (item.getItemId() == R.id.action_close) {
            finish();
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        view.findViewById(R.id.action_close).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        // Tracked under a path built from the deal's server id.
        application.getTracker().sendScreenView("/album/" + m_order.getProduct().getDeal().getServerId() + "/redeem/success");
    }
}
