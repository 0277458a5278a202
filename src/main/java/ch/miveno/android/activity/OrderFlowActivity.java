/*
 * Drives a multi-step order flow for one deal by swapping step fragments into one container under
 * the tag order_flow_fragment and pushing each step on the back stack by name. The deal comes from
 * the launching intent's deal_id. The held order is replaced by each api client call for product,
 * addresses or payment mean, and refreshed when Order updates reach updateUi. Because a product
 * can be chosen before the order has a server id, orderSubmitPending defers the move to shipping
 * until such an update shows a server id and a product. Steps call back into the public setters
 * and show methods, while the toolbar Next item and back navigation are delegated to the current
 * FlowStep, and result codes in updateUi end the flow or show the success screen.
 */
package ch.miveno.android.activity;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.Toast;

import ch.miveno.android.fragment.generic.WebViewFragment;
import ch.miveno.android.fragment.order.AddPaymentMeanFragment;
import ch.miveno.android.fragment.order.DealPriceFragment;
import ch.miveno.android.fragment.order.OrderOverviewFragment;
import ch.miveno.android.fragment.order.OrderSuccessfulFragment;
import ch.miveno.android.fragment.order.PaymentConfirmFragment;
import ch.miveno.android.fragment.order.PaymentSelectionFragment;
import ch.miveno.android.fragment.order.ProductSelectionFragment;
import ch.miveno.android.fragment.order.ShippingSelectionFragment;
import ch.miveno.android.util.AppUtils;
import ch.miveno.android.util.NextClickListener;
import ch.miveno.datamodel.DataModel;
import ch.miveno.entities.Address;
import ch.miveno.entities.Deal;
import ch.miveno.entities.Order;
import ch.miveno.entities.PaymentMean;
import ch.miveno.entities.Product;
import ch.miveno.entities.UserSettings;
import ch.miveno.mediamarkt.android.R;

import net.brineza.util.ValueConsumer;

public class OrderFlowActivity extends BaseActivity
{
    /**
     * Contract for each step fragment: hasNextButton decides whether the toolbar item reads Next
     * or Save and whether a setter advances or pops back, and onNavigateBack returns false to keep
     * the user on the step.
     */
    public interface FlowStep extends NextClickListener.Advancer
    {
        boolean hasNextButton();

        boolean onNavigateBack();
    }

    private Deal deal;
    private Order order;

    /**
     * Set when the flow must move to shipping selection once the order has a server id; cleared by
     * applySettings or when updateUi performs that move.
     */
    private boolean orderSubmitPending;

    /**
     * Becomes true after a successful placement and from then on keeps the Next item hidden.
     */
    private boolean orderCompleted = false;

    /**
     * Reuses the saved addresses without showing the address step; passing update as false skips
     * the pending-work guard in updateAddresses. Clearing the flag stops a later Order update from
     * reopening shipping selection.
     */
    private void applySettings(UserSettings s)
    {
        updateAddresses(s.getBillingAddress(), s.isUseBillingAddressAsShippingAddress(), s.getShippingAddress(), false);
        orderSubmitPending = false;
    }

    private void replaceFragment(Fragment f, int titleId, String name)
    {
        // Puts f into the container under the shared tag that getCurrentFlowStep looks up, and
        // names the back stack entry so showOrderOverview and returnToShippingSelection can pop
        // back to a step.
        addFragmentToBackStackWithTitleRes(f, titleId, "order_flow_fragment").addToBackStack(name).commit();
    }

    private void showDealPriceFragment()
    {
        // Seeds the price step with the latest stored price for the deal's server id.
        replaceFragment(DealPriceFragment.instantiate(deal, application.getDataStore().getLatestDealPrice(deal.getServerId())), R.string.title_deal_price, "deal_price");
    }

    /**
     * True only when the saved addresses hold every field this order needs, with birth date and
     * phone checked when the order demands them, and the billing birth date passes the product's
     * age check; showShippingSelection uses it to skip the address step.
     */
    private boolean isPaymentReady()
    {
        UserSettings settings = application.getDataStore().getCurrentUser().getSettings();
        return AppUtils.areAddressesComplete(order.requiresBirthdate(), order.requiresPhone(), settings.getBillingAddress(),
                                             settings.isUseBillingAddressAsShippingAddress(), settings.getShippingAddress()) &&
               application.getApiClient().isAgeAllowed(settings.getBillingAddress().getBirthDate(), order.getProduct());
    }

    private boolean hasBlockingFragment()
    {
        return isImageFragmentShown() || WebViewFragment.isVisible(getSupportFragmentManager());
    }

    /**
     * Back is allowed while an image or web view overlay is shown, when no flow step is current,
     * or when the current step agrees.
     */
    private boolean canNavigateBack()
    {
        FlowStep s = getCurrentFlowStep();
        return hasBlockingFragment() || s == null || s.onNavigateBack();
    }

    /**
     * Returns null when the tagged fragment is absent or is not a FlowStep.
     */
    private FlowStep getCurrentFlowStep()
    {
        Fragment current = getSupportFragmentManager().findFragmentByTag("order_flow_fragment");
        return current instanceof FlowStep ? (FlowStep)current : null;
    }

    /**
     * With no current step the flow treats itself as advancing rather than editing.
     */
    private boolean hasNextStep()
    {
        FlowStep s = getCurrentFlowStep();
        return s == null || s.hasNextButton();
    }

    /**
     * The minimum age is shown only when the product is known, but the flow always closes, so this
     * also serves as the exit for a null order.
     */
    private void failOrderAge()
    {
        if (order != null && order.getProduct() != null)
        {
            application.showMessage(R.string.not_old_enough_order, order.getProduct().getMinAge());
        }
        finishFlow();
    }

    /**
     * Called with update true from the address step and false from applySettings. Without a server
     * id, or for step calls while the app has pending work, only a message is shown. Otherwise the
     * addresses go to the order and to the user settings, where choosing billing as shipping
     * stores the billing address in both fields; the flow then advances to payment, or pops back
     * when the current step has no next button.
     */
    public void updateAddresses(Address billing, boolean billingAsShipping, Address shipping, boolean update)
    {
        if (order.getServerId() <= 0) application.showMessage(R.string.msg_order_not_ready);
        else if (application.hasPendingWork() && update) application.showMessage(R.string.msg_order_updating);
        else
        {
            order = application.getApiClient().setOrderAddresses(order, billing, billingAsShipping, shipping);
            application.getDataStore().saveAsync(order);
            UserSettings s = application.getDataStore().getCurrentUser().getSettings();
            s.setUseBillingAddressAsShippingAddress(billingAsShipping);
            s.setBillingAddress(billing);
            s.setShippingAddress(!billingAsShipping ? shipping : billing);
            application.getApiClient().updateSettings(s);
            if (hasNextStep()) showPaymentSelection(true);
            else getSupportFragmentManager().popBackStack();
        }
    }

    /**
     * A null order is treated as an age refusal and ends the flow.
     */
    public void setOrder(Order order)
    {
        this.order = order;
        if (this.order == null) failOrderAge();
    }

    /**
     * Same guards as updateAddresses, except pending work is always checked. A null mean leaves
     * the current payment as it is, so a step can still advance to the overview or pop back.
     */
    public void setPaymentMean(PaymentMean pm, boolean next)
    {
        if (order.getServerId() <= 0) application.showMessage(R.string.msg_order_not_ready);
        else if (application.hasPendingWork()) application.showMessage(R.string.msg_order_updating);
        else
        {
            if (pm != null) order = application.getApiClient().setOrderPaymentMean(order, pm);
            if (next) showOrderOverview();
            else getSupportFragmentManager().popBackStack();
        }
    }

    /**
     * Refuses the product when the user is too young, or when neither the product's deal nor the
     * flow's deal has a complete card set. When advancing, it only raises orderSubmitPending; the
     * move to shipping happens in updateUi once an Order update shows a server id and a product.
     */
    public void setProduct(Product product)
    {
        if(!application.getApiClient().meetsAgeRequirement(application.getDataStore().getCurrentUser(), product))
        {
            application.showMessage(R.string.not_old_enough_product, product.getMinAge());
        }
        else if (!application.getDataStore().hasCompleteSet(product.getDeal()) && !application.getDataStore().hasCompleteSet(deal))
        {
            application.showMessage(R.string.not_enough_cards);
        }
        else
        {
            order = application.getApiClient().setOrderProduct(order, product);
            if (hasNextStep()) orderSubmitPending = true;
            else getSupportFragmentManager().popBackStack();
        }
    }

    public void showProductSelection(boolean addToStack)
    {
        replaceFragment(ProductSelectionFragment.instantiate(deal, order, addToStack), R.string.title_select_product, "product_select");
    }

    /**
     * When advancing with complete addresses, the address screen is skipped: saved settings are
     * applied at once if the order has a server id, or else the flow waits for the Order update.
     * Edit mode or incomplete addresses show the address step.
     */
    public void showShippingSelection(boolean addToStack)
    {
        if (addToStack && isPaymentReady())
        {
            if (order.getServerId() > 0) applySettings(application.getDataStore().getCurrentUser().getSettings());
            else orderSubmitPending = true;
        }
        else
        {
            replaceFragment(ShippingSelectionFragment.instantiate(order, addToStack), R.string.title_select_address, "shipping_select");
        }
    }

    /**
     * Free products skip to the overview when advancing; otherwise the user picks from the stored
     * payment means, or goes straight to adding one when none are stored.
     */
    public void showPaymentSelection(boolean addToStack)
    {
        if (addToStack && !order.getProduct().isRequiresPayment())
        {
            showOrderOverview();
        }
        else if (application.getDataStore().getPaymentMeans().size() > 0)
        {
            replaceFragment(PaymentSelectionFragment.instantiate(order, addToStack), R.string.title_select_payment, "payment_select");
        }
        else
        {
            showAddPaymentMean(addToStack);
        }
    }

    public void showAddPaymentMean(boolean addToStack)
    {
        replaceFragment(AddPaymentMeanFragment.instantiate(order, addToStack), R.string.title_add_payment_mean, "add_payment_mean");
    }

    public void showOrderOverview()
    {
        // Drops the product selection entry and every entry above it, so back from the overview
        // does not walk through those steps again.
        getSupportFragmentManager().popBackStack("product_select", FragmentManager.POP_BACK_STACK_INCLUSIVE);
        replaceFragment(OrderOverviewFragment.instantiate(order), R.string.title_order_overview, "overview");
    }

    public boolean hasDealOptions()
    {
        return deal.getOptions() != null && deal.getOptions().size() > 0;
    }

    public void confirmCancel()
    {
        application.showConfirmWithCancel(R.string.msg_order_cancel, true, new ValueConsumer<Boolean>()
        {
            @Override
            public void consume(Boolean result)
            {
                if (result) finishFlow();
            }
        });
    }

    public void finishFlow()
    {
        finish();
    }

    public void returnToShippingSelection()
    {
        // Clears the steps from product selection on, then re-enters shipping as an advancing
        // step, which may apply saved addresses and jump onward instead of showing the address
        // screen.
        getSupportFragmentManager().popBackStack("product_select", FragmentManager.POP_BACK_STACK_INCLUSIVE);
        showShippingSelection(true);
    }

    /**
     * Paid products open the payment confirmation step only once a payment mean is attached; free
     * orders are completed directly, and their outcome arrives later as a result code in updateUi.
     */
    public void confirmOrder()
    {
        if (order.getProduct().isRequiresPayment())
        {
            if (order.getPayment() != null && order.getPayment().getPaymentMean() != null)
            {
                addFragmentToBackStackWithTitleRes(PaymentConfirmFragment.instantiate(order), R.string.title_confirm_payment, "order_flow_fragment").commit();
            }
            else Toast.makeText(getApplicationContext(), R.string.msg_payment_required, Toast.LENGTH_LONG).show();
        }
        else
        {
            application.getApiClient().completeFreeOrder(order);
        }
    }

    @Override
    public void onBackPressed()
    {
        if (canNavigateBack()) super.onBackPressed();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        containerId = R.id.container;
        setContentView(R.layout.activity_toolbar);

        // A missing extra yields 0, which the check below treats as invalid.
        final long dealId = getIntent().getLongExtra("deal_id", 0);
        deal = application.getDataStore().findById(Deal.class, dealId);
        if (dealId <= 0)
        {
            Log.w(activityTag, "activity started without deal id");
            finishFlow();
            return;
        }

        getSupportActionBar().setDisplayShowHomeEnabled(true);

        getMivenoApplication().getTracker().sendScreenView("/album/" + deal.getServerId() + "/redeem");

        // Variable-price deals show the price step before product selection. A recreated flow keeps
        // its restored steps and reads its order back.
        if (savedInstanceState != null) order = application.getDataStore().findById(Order.class, savedInstanceState.getLong("order_id"));
        else if (deal.isVariablePricing()) showDealPriceFragment();
        else showProductSelection(true);
    }

    @Override
    protected void onSaveInstanceState(Bundle outState)
    {
        super.onSaveInstanceState(outState);
        // Keeps the local database id so onCreate can load the order again after recreation.
        if (order != null) outState.putLong("order_id", order.getDbId());
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        super.onCreateOptionsMenu(menu);
        getMenuInflater().inflate(R.menu.activity_order_flow, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        switch (item.getItemId())
        {
            case android.R.id.home:
                // Up pops one step, subject to the same veto as the back key.
                if (canNavigateBack()) getSupportFragmentManager().popBackStack();
                return true;
            case R.id.action_next:
                FlowStep s = getCurrentFlowStep();
                // Next is delegated to the current step; with no step, nothing happens.
                if (s != null) s.next();
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu)
    {
        boolean result = super.onPrepareOptionsMenu(menu);

        MenuItem nextItem = menu.findItem(R.id.action_next);
        // The menu counts as changed whenever the Next item exists.
        result = result || nextItem != null;
        FlowStep s = getCurrentFlowStep();
        if (nextItem != null)
        {
            // Hidden while an overlay is shown or once the order is placed; its label is Next for
            // steps with a next button and Save for the others.
            nextItem.setVisible(!hasBlockingFragment() && !orderCompleted);
            if (s != null) nextItem.setTitle(s.hasNextButton() ? R.string.action_next : R.string.action_save);
        }

        return result;
    }

    @Override
    public void updateUi(int code, Object... params)
    {
        super.updateUi(code, params);
        if (DataModel.isUpdateFor(code, params, Order.class))
        {
            // The order is refreshed first, then the pending move to shipping runs at most once
            // per raised flag, and only when both a server id and a product are present.
            application.getDataStore().refreshOrder(order);
            if (orderSubmitPending && order.getServerId() > 0 && order.getProduct() != null)
            {
                orderSubmitPending = false;
                showShippingSelection(true);
            }
        }
        // order can't be redeemed
        else if (code == 49411)
        {
            application.showAlert(getString(R.string.order_not_redeemable), new ValueConsumer<Boolean>()
            {
                @Override
                public void consume(Boolean result)
                {
                    finishFlow();
                }
            });
        }
        // user too young for the order
        else if (code == 49410)
        {
            failOrderAge();
        }
        // order could not be created
        else if (code == 49409)
        {
            Toast.makeText(getApplicationContext(), R.string.order_create_failure, Toast.LENGTH_LONG).show();
            finishFlow();
        }
        // order placed successfully
        else if (code == 46860)
        {
            getSupportFragmentManager().popBackStack("order_flow_fragment", FragmentManager.POP_BACK_STACK_INCLUSIVE);
            replaceFragmentWithTitle(OrderSuccessfulFragment.instantiate(order),
                                     getString(R.string.title_order_successful, order.getServerId()), "order_flow_fragment").commit();
            // Marking completion and invalidating the menu hides the Next item on the success
            // screen.
            orderCompleted = true;
            invalidateOptionsMenu();
        }
        // order failed
        else if (code == 46861)
        {
            Toast.makeText(getApplicationContext(), R.string.order_failure, Toast.LENGTH_LONG).show();
            finishFlow();
        }
    }
}
