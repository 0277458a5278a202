/*
 * Order flow step that collects billing and shipping addresses on top of AddressInputFragment,
 * whose switch and address selectors it reads, and feeds that superclass the order's addresses and
 * requirements through overrides. onViewCreated copies the user's saved addresses into the order
 * before the superclass builds its views, then shows the shipping controls only for products that
 * need a shipping address. next checks age and completeness and passes the addresses to the
 * activity.
 */
package ch.miveno.android.fragment.order;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.Menu;
import android.view.View;

import ch.miveno.android.activity.OrderFlowActivity;
import ch.miveno.android.fragment.more.AddressInputFragment;
import ch.miveno.android.util.AppUtils;
import ch.miveno.entities.Address;
import ch.miveno.entities.Order;
import ch.miveno.entities.User;
import ch.miveno.entities.UserSettings;
import ch.miveno.mediamarkt.android.R;

import java.util.Date;

public class ShippingSelectionFragment extends AddressInputFragment implements OrderFlowActivity.FlowStep {

	private Order m_order;
	private boolean m_hasNextButton;

	public static ShippingSelectionFragment instantiate(Order order, boolean hasNextButton) {
		ShippingSelectionFragment f = new ShippingSelectionFragment();
		f.m_order = order;
		f.m_hasNextButton = hasNextButton;
		// Kept in the arguments as well, for a fragment the system recreates.
		setArgument(f, ARG_ORDER_ID, order.getDbId());
		setArgument(f, ARG_HAS_NEXT_BUTTON, hasNextButton);
		return f;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// A null order means the system recreated the fragment, so the order and flag are read
		// back from the arguments.
		if (m_order == null) {
			m_order = getOrderArgument();
			m_hasNextButton = getArguments().getBoolean(ARG_HAS_NEXT_BUTTON);
		}
	}

	@Override
	protected Address getBillingAddress() {
		return m_order.getBillingAddress();
	}

	@Nullable
	@Override
	protected Date getBirthdate() {
		return m_order.getBillingAddress().getBirthDate();
	}

	@Override
	protected Address getShippingAddress() {
		return m_order.getShippingAddress();
	}

	@Override
	public boolean hasNextButton() {
		return m_hasNextButton;
	}

	@Override
	protected boolean isUseBillingAddressAsShippingAddress() {
		return m_order.isUseBillingAddressAsShippingAddress();
	}

	@Override
	public void next() {
		// With the switch on, shipping is passed as null and billing serves for both. The age
		// check runs first; an under-age buyer gets the product's minimum age in a message and
		// nothing is updated.
		boolean isShippingSameAsBilling = m_billingIsShippingSwitch.isChecked();
		Address shippingAddress = isShippingSameAsBilling ? null : m_shippingAddressSelector.getAddress();
		Address billingAddress = m_billingAddressSelector.getAddress();

		if (m_order.requiresBirthdate()) {
			Date birthDate = getSelectedDate();

			if (!application.getApiClient().isAgeAllowed(birthDate, m_order.getProduct())) {
				application.showMessage(R.string.not_old_enough_product, m_order.getProduct().getMinAge());
				return;
			}

			billingAddress.setBirthDate(birthDate);
		}

		if (m_order.requiresPhone()) {
			// The phone goes onto the order's billing address, not onto the selector's address.
			m_order.getBillingAddress().setPhone(getPhoneNumber());
		}

		// Incomplete addresses stop the step with a message before anything reaches the activity.
		if (!AppUtils.areAddressesComplete(m_order.requiresBirthdate(), m_order.requiresPhone(),
			billingAddress, isShippingSameAsBilling, shippingAddress)) {
			application.showMessage(R.string.msg_shipping_incomplete);
			return;
		}

		getActivityAs(OrderFlowActivity.class).updateAddresses(billingAddress, isShippingSameAsBilling, shippingAddress, true);
	}

	@Override
	public boolean onNavigateBack() {
		// When this step shows a Next button and is the only back stack entry, the activity is
		// asked to confirm cancelling and false is returned; otherwise true.
		if (m_hasNextButton && getFragmentManager().getBackStackEntryCount() == 1) {
			OrderFlowActivity activity = getActivityAs(OrderFlowActivity.class);
			activity.confirmCancel();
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
		getActivity().setTitle(R.string.title_select_address);
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		// Saved settings are copied onto the order before super.onViewCreated runs. A billing
		// address without a phone takes the user's phone, which changes the saved settings'
		// address object too.
		User user = application.getDataStore().getCurrentUser();
		UserSettings settings = user.getSettings();
		if (settings.getBillingAddress() != null) {
			Address billing = settings.getBillingAddress();
			m_order.setBillingAddress(billing);
			if (billing.getPhone() == null || billing.getPhone().isEmpty()) {
				billing.setPhone(user.getPhone());
			}

			m_order.setUseBillingAddressAsShippingAddress(settings.isUseBillingAddressAsShippingAddress());
		}
		if (settings.getShippingAddress() != null) {
			m_order.setShippingAddress(settings.getShippingAddress());
		}
		// When both point to the same object, shipping gets its own clone so editing one does not
		// change the other.
		if (m_order.getShippingAddress() == m_order.getBillingAddress()) {
			m_order.setShippingAddress(m_order.getShippingAddress().clone());
		}

		super.onViewCreated(view, savedInstanceState);

		int visibility;
		// The switch and shipping header are shown only for products that need a shipping address;
		// the shipping selector also stays hidden while billing is used as shipping.
		m_billingIsShippingSwitch.setVisibility(visibility = m_order.getProduct().isRequiresShippingAddress() ? View.VISIBLE : View.GONE);
		view.findViewById(R.id.header_shipping).setVisibility(visibility);
		m_shippingAddressSelector.setVisibility(m_order.getProduct().isRequiresShippingAddress() && !isUseBillingAddressAsShippingAddress() ? View.VISIBLE : View.GONE);
	}

	@Override
	protected boolean shouldShowBirthdateSelection() {
		return m_order.requiresBirthdate();
	}

	@Override
	protected boolean shouldShowPhoneInput() {
		return m_order.requiresPhone();
	}
}
