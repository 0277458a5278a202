/*
 * Shows an Address in whichever of the known child views the inflated layout contains, and writes
 * edits back into the same Address object. onFinishInflate looks up the views and fills the title
 * and country spinners. setAddress then stores the address and pushes its values into the views
 * through updateViews, and saveFields or getAddress copies the current texts and spinner positions
 * back. Every view is optional, so each read and write is guarded by a null check, and nothing is
 * looked up in edit mode.
 */
package ch.miveno.android.view.order;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;

import ch.miveno.entities.Address;
import ch.miveno.mediamarkt.android.R;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import net.brineza.util.Utils;

public class AddressView extends LinearLayout {
	/** Text views showing field of the address */
	private TextView nameView, firstNameView, lastNameView, streetView, postalCodeView, cityView;

	/** Text view showing the full city string */
	private TextView cityFullView;

	/** Spinner for selecting the address' title */
	private Spinner titleSpinner;

	/** Spinner for selecting a country */
	private Spinner countrySpinner;

	/** The shown address */
	private Address address;

	/** Adapter for selecting the title */
	private ArrayAdapter<String> titleAdapter;

	/** Adapter of the country spinner */
	private ArrayAdapter<Locale> countryAdapter;

	/** Map the country codes to array positions for setting the current country */
	private Map<String, Integer> countryIndexMap;

	// Constructors //

	public AddressView(Context context) {
		super(context);
	}

	public AddressView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public AddressView(Context context, AttributeSet attrs, int defStyleAttr) {
		super(context, attrs, defStyleAttr);
	}

	// Methods //

	/// Private ///

    /**
     * Updates the view fields based on the given address
     */
    private void updateViews() {
        // The title text is Ms only for Title.Ms; any other title shows the Mr text. First and
        // last name follow, separated by spaces.
        if (nameView != null) {
            nameView.setText(address == null ? "" :
                    String.format("%s %s %s",
                            getResources().getString(
                                    address.getTitle() == Address.Title.Ms ? R.string.title_ms : R.string.title_mr),
                            address.getFirstName(), address.getLastName()));
        }

        if (firstNameView != null) {
            firstNameView.setText(address == null ?
                    "" : address.getFirstName());
        }

        if (lastNameView != null) {
            lastNameView.setText(address == null ?
                    "" : address.getLastName());
        }

        if (streetView != null) {
            streetView.setText(address == null ?
                    "" : address.getStreet());
        }

        if (postalCodeView != null) {
            postalCodeView.setText(address == null ?
                    "" : address.getPostalCode());
        }

        if (cityView != null) {
            cityView.setText(address == null ? "" : address.getCity());
        }

        if (cityFullView != null) {
            // Combines postal code, city and the country's display name in the default locale,
            // e.g. 8000, Zurich and CH give "8000 Zurich, Switzerland" in an English locale.
            cityFullView.setText(address == null ? "" :
                    String.format("%s %s, %s",
                            address.getPostalCode(),
                            address.getCity(),
                            new Locale("", address.getCountryIsoCode()).getDisplayCountry()));
        }

        // This only runs with an address, so setting null leaves the country spinner on its
        // previous selection. Codes not in the configured list, or skipped for having no display
        // name, have no index and also leave the selection as it was.
        if (countrySpinner != null && address != null && countryIndexMap != null) {
            Integer index = countryIndexMap.get(address.getCountryIsoCode());
            if (index != null && index.intValue() >= 0) {
                countrySpinner.setSelection(index);
            }
        }

        if (titleSpinner != null) {
            // Position 1 is used for Ms and position 0 for every other case, matching how
            // saveFields reads the spinner back.
            titleSpinner.setSelection(address == null ||
                    address.getTitle() != Address.Title.Ms ? 0 : 1);
        }
    }

    /**
     * Fetches all fields contents and applies them to the address
     */
    public void saveFields() {
        // Without an address, the field contents are discarded.
        if (address != null) {
            if (firstNameView != null) {
                address.setFirstName(firstNameView.getText().toString());
            }

            if (lastNameView != null) {
                address.setLastName(lastNameView.getText().toString());
            }

            if (streetView != null) {
                address.setStreet(streetView.getText().toString());
            }

            if (postalCodeView != null) {
                address.setPostalCode(postalCodeView.getText().toString());
            }

            if (cityView != null) {
                address.setCity(cityView.getText().toString());
            }

            // set the title
            if (titleSpinner != null) {
                // Any position above 0 is taken as Ms; otherwise Mr.
                address.setTitle(titleSpinner.getSelectedItemPosition() > 0 ?
                        Address.Title.Ms : Address.Title.Mr);
            }

            // set the country
            if (countrySpinner != null) {
                // The selected position maps back to the Locale added in onFinishInflate, and that
                // Locale's country code is stored.
                address.setCountryIsoCode(countryAdapter
                        .getItem(countrySpinner.getSelectedItemPosition()).getCountry());
            }
        }
    }

    /**
     * Fetches all field contents and returns them in the address.
     *
     * @return The address with all possible field-data set.
     */
    public Address getAddress() {
        // Returns the same instance given to setAddress after writing the fields into it, or null
        // if none was set.
        saveFields();

        return address;
    }


	/// Override ///

	@Override
	protected void onFinishInflate() {
		super.onFinishInflate();

        // In the layout editor the views stay null, which every other method tolerates.
        if (!isInEditMode()) {
            nameView = (TextView) findViewById(R.id.text_name);
            firstNameView = (TextView) findViewById(R.id.text_first_name);
            lastNameView = (TextView) findViewById(R.id.text_last_name);
            streetView = (TextView) findViewById(R.id.text_street);
            postalCodeView = (TextView) findViewById(R.id.text_area_code);
            cityView = (TextView) findViewById(R.id.text_city);
            cityFullView = (TextView) findViewById(R.id.text_city_full);

            titleSpinner = (Spinner) findViewById(R.id.spinner_title);
            // The title texts come from a string array whose order has to match the positions used
            // here: 0 for Mr and 1 for Ms.
            if (titleSpinner != null) {
                // setup a title spinner
                titleAdapter = new ArrayAdapter<>(getContext(),
                        android.R.layout.simple_spinner_item, android.R.id.text1,
                        getResources().getStringArray(R.array.title_texts));
                titleAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
                titleSpinner.setAdapter(titleAdapter);
            }

            // load the countries configured in the resources
            countrySpinner = (Spinner) findViewById(R.id.spinner_country);
            // A plain ArrayAdapter would label each Locale with its toString form, such as _CH.
            // The subclass overwrites text1 in both the closed and the drop-down view with the
            // display name and code, e.g. "Switzerland (CH)".
            if (countrySpinner != null) {
                // use a special spinner adapter to show the country text
                countryAdapter = new ArrayAdapter<Locale>(getContext(),
                        android.R.layout.simple_spinner_item, android.R.id.text1) {

                    private View setLabel(int position, View textView) {
                        Locale locale = getItem(position);
                        ((TextView) textView.findViewById(android.R.id.text1)).setText(String
                                .format("%s (%s)", locale.getDisplayCountry(),
                                        locale.getCountry()));

                        return textView;
                    }

                    @Override
                    public View getDropDownView(int position, View convertView, ViewGroup parent) {
                        return setLabel(position,
                                super.getDropDownView(position, convertView, parent));
                    }

                    @Override
                    public View getView(int position, View convertView, ViewGroup parent) {
                        return setLabel(position, super.getView(position, convertView, parent));
                    }
                };
                countryAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);

                String[] availableCountryCodes = getResources().getStringArray(
                        R.array.address_countries);
                // The map is rebuilt on each inflation; updateViews uses it to turn an ISO code
                // into a spinner position.
                countryIndexMap = new HashMap<>();
                // index counts only accepted countries, so each map value equals the adapter
                // position of the same Locale. A skipped code gets no entry and uses up no
                // position.
                int index = 0;
                for (String iso : availableCountryCodes) {
                    Locale locale = new Locale("", iso);

                    // skip countries that have no display name
                    if (!Utils.isEmpty(locale.getDisplayCountry())) {
                        countryIndexMap.put(iso, index++);
                        countryAdapter.add(locale);
                    }
                }
                countrySpinner.setAdapter(countryAdapter);
            }
        }
	}

	/// Public ///

	/**
	 * Displays the given address in the view.
	 *
	 * @param address	<code>null</code> for an unset address, defaults to empty fields.
	 */
	public void setAddress(Address address) {
		// The views are filled only if onFinishInflate has already run; otherwise they stay empty.
		this.address = address;

		updateViews();
	}
}
