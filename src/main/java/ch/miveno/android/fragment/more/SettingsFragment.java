/*
 * Edits the current user's billing and shipping addresses, birth date and phone, using the inputs
 * of AddressInputFragment. The settings object is taken from the refreshed current user and
 * cached; reloadValues clears the cache, so the next getSettings call reads it again. Saving from
 * the options menu checks the addresses, copies the inputs into the settings and sends them
 * through the API client, and the resulting events either reload the form or show a confirmation.
 */
package ch.miveno.android.fragment.more;

import android.support.annotation.Nullable;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;

import ch.miveno.datamodel.DataModel;
import ch.miveno.entities.Address;
import ch.miveno.entities.UserSettings;
import ch.miveno.mediamarkt.android.R;

import java.util.Date;

public class SettingsFragment extends AddressInputFragment {
    /**
     * Null until the first getSettings call, and null again after reloadValues.
     */
    private UserSettings m_settings;

    private UserSettings getSettings() {
        if (m_settings == null) {
            application.getDataStore().refreshCurrentUser();
            m_settings = application.getDataStore().getCurrentUser().getSettings();
        }
        return m_settings;
    }

    private void saveSettings() {
        final boolean shippingAsBilling = m_billingIsShippingSwitch.isChecked();
        // Billing must be complete, and shipping too unless billing is reused. For example, a
        // complete billing address with the switch on passes even when shipping is empty.
        if (!m_billingAddressSelector.getAddress().isComplete()
                || !(shippingAsBilling || m_shippingAddressSelector.getAddress().isComplete())) {
            application.showMessage(R.string.msg_shipping_incomplete);
            return;
        }

        // The birth date and phone number are stored on the billing address.
        m_billingAddressSelector.getAddress().setBirthDate(getSelectedDate());
        m_billingAddressSelector.getAddress().setPhone(getPhoneNumber());

        m_shippingAddressSelector.applyShipping();

        UserSettings settings = getSettings();
        settings.setUseBillingAddressAsShippingAddress(shippingAsBilling);
        settings.setBillingAddress(m_billingAddressSelector.getAddress());
        settings.setShippingAddress(m_shippingAddressSelector.getAddress());

        application.getApiClient().updateSettings(settings);
    }

    @Override
    protected boolean createOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.save_option, menu);
        return true;
    }

    @Override
    protected Address getBillingAddress() {
        return getSettings().getBillingAddress();
    }

    @Nullable
    @Override
    protected Date getBirthdate() {
        return m_settings.getBillingAddress().getBirthDate();
    }

    @Override
    protected Address getShippingAddress() {
        return getSettings().getShippingAddress();
    }

    @Override
    protected boolean isUseBillingAddressAsShippingAddress() {
        return getSettings().isUseBillingAddressAsShippingAddress();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.action_save) {
            saveSettings();
        }
        // Super still handles every item, including save.
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onStart() {
        super.onStart();

        // Settings are requested from the server on every start.
        application.getApiClient().loadUserSettings();

        application.getTracker().sendScreenView("/user/settings/email");
    }

    @Override
    protected void reloadValues() {
        // Clearing the cache first makes the base reload read the settings again through
        // getSettings.
        m_settings = null;
        super.reloadValues();
    }

    @Override
    protected boolean shouldShowBirthdateSelection() {
        return true;
    }

    @Override
    protected boolean shouldShowPhoneInput() {
        return true;
    }

    @Override
    public void updateUi(int code, Object... extras) {
        super.updateUi(code, extras);

        // A settings update reloads the form; the other numeric code shows a success message.
        if (DataModel.isUpdateFor(code, extras, UserSettings.class)) {
            reloadValues();
        } else if (code == 50689) {
            application.showMessage(R.string.msg_user_settings_updated);
        }
    }
}
