package ch.miveno.android.fragment.more;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.DatePicker;
import android.widget.EditText;

import ch.miveno.android.fragment.BaseFragment;
import ch.miveno.android.view.order.AddressView;
import ch.miveno.entities.Address;
import ch.miveno.mediamarkt.android.R;

import java.util.Calendar;
import java.util.Date;

/**
 * Form for a billing address, with birth date and phone when the subclass asks for them, and a
 * shipping address that can be the billing address. The subclass supplies the values; reloadValues
 * fills the form from them again.
 */
public abstract class AddressInputFragment extends BaseFragment {
    protected CompoundButton m_billingIsShippingSwitch;
    protected AddressSelector m_billingAddressSelector;
    protected AddressSelector m_shippingAddressSelector;
    private DatePicker m_birthdateInput;
    private EditText m_phoneInput;

    protected AddressInputFragment() {
        super(R.layout.fragment_address_input);
    }

    protected abstract Address getBillingAddress();

    @Nullable
    protected abstract Date getBirthdate();

    protected abstract Address getShippingAddress();

    protected abstract boolean isUseBillingAddressAsShippingAddress();

    protected abstract boolean shouldShowBirthdateSelection();

    protected abstract boolean shouldShowPhoneInput();

    /**
     * The date picked in the birth date input, at midnight.
     */
    protected Date getSelectedDate() {
        Calendar calendar = Calendar.getInstance();
        calendar.clear();
        calendar.set(m_birthdateInput.getYear(), m_birthdateInput.getMonth(), m_birthdateInput.getDayOfMonth());
        return calendar.getTime();
    }

    protected String getPhoneNumber() {
        return m_phoneInput.getText().toString();
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        m_billingAddressSelector = new AddressSelector((AddressView) view.findViewById(R.id.address_billing));
        m_shippingAddressSelector = new AddressSelector((AddressView) view.findViewById(R.id.address_shipping));
        m_birthdateInput = (DatePicker) view.findViewById(R.id.input_birthdate);
        m_phoneInput = (EditText) view.findViewById(R.id.input_phone);
        m_billingIsShippingSwitch = (CompoundButton) view.findViewById(R.id.switch_billing_is_shipping);
        m_billingIsShippingSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                m_shippingAddressSelector.setVisibility(isChecked ? View.GONE : View.VISIBLE);
            }
        });
        view.findViewById(R.id.birthdate_group).setVisibility(shouldShowBirthdateSelection() ? View.VISIBLE : View.GONE);
        m_phoneInput.setVisibility(shouldShowPhoneInput() ? View.VISIBLE : View.GONE);
        reloadValues();
    }

    protected void reloadValues() {
        if (m_billingAddressSelector == null) {
            return;
        }
        // The addresses are read before the birth date, which a subclass may take from them.
        Address billing = getBillingAddress();
        m_billingAddressSelector.setAddress(billing);
        m_shippingAddressSelector.setAddress(getShippingAddress());
        Date birthdate = getBirthdate();
        Calendar calendar = Calendar.getInstance();
        if (birthdate != null) {
            calendar.setTime(birthdate);
        }
        m_birthdateInput.updateDate(calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH), calendar.get(Calendar.DAY_OF_MONTH));
        m_phoneInput.setText(billing == null || billing.getPhone() == null ? "" : billing.getPhone());
        m_billingIsShippingSwitch.setChecked(isUseBillingAddressAsShippingAddress());
        m_shippingAddressSelector.setVisibility(isUseBillingAddressAsShippingAddress() ? View.GONE : View.VISIBLE);
    }

    /**
     * One address form. A missing address is edited as a new, empty one.
     */
    protected class AddressSelector {
        private final AddressView m_view;

        AddressSelector(AddressView view) {
            m_view = view;
        }

        void setAddress(Address address) {
            m_view.setAddress(address == null ? new Address() : address);
        }

        public Address getAddress() {
            return m_view.getAddress();
        }

        public void setVisibility(int visibility) {
            m_view.setVisibility(visibility);
        }

        /**
         * While the billing address doubles as shipping address, this form takes a copy of it.
         */
        public void applyShipping() {
            if (m_billingIsShippingSwitch.isChecked()) {
                setAddress(m_billingAddressSelector.getAddress().clone());
            }
        }
    }
}
