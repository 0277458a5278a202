/*
 * Lets the user pick one value for each option of a deal, finds the product matching those picks
 * and hands it to the order flow activity. Deal, order and Next-button flag come from instantiate,
 * or from the arguments when the system recreates the fragment. onViewCreated binds the header and
 * list, starts an order if there is none yet, then refreshes the entries. Each tap on a value goes
 * through OptionsAdapter.selectOption into m_selectedOptions and then refreshSelectedProduct,
 * which either finds the product locally or asks the API for it and waits in a loading state until
 * updateUi reports a Product update.
 */
package ch.miveno.android.fragment.order;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.ActivityCompat;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RadioButton;
import android.widget.TextView;

import ch.miveno.android.activity.OrderFlowActivity;
import ch.miveno.android.fragment.BaseFragment;
import ch.miveno.android.view.order.ProductView;
import ch.miveno.datamodel.DataModel;
import ch.miveno.entities.Deal;
import ch.miveno.entities.DealOption;
import ch.miveno.entities.Order;
import ch.miveno.entities.Product;
import ch.miveno.mediamarkt.android.R;

import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Map;

public class ProductSelectionFragment extends BaseFragment implements OrderFlowActivity.FlowStep {

	private Deal m_deal;
	private Map<Long, DealOption.Value> m_selectedOptions;
	private boolean m_hasNextButton;
	private Product m_selectedProduct;
	private Order m_order;
	private ProductView m_productHeader;
	private OptionsAdapter m_adapter;
	private boolean m_productLoading = false;

	public ProductSelectionFragment() {
		super(R.layout.fragment_order_select_product);
	}

	/**
	 * Creates an order through the API only while none exists, refreshing the deal first. On
	 * success the order id is written into the arguments so a recreated fragment finds it, and the
	 * order is passed to the activity. Because this also runs on every Product update, a create
	 * that returned null is tried again later.
	 */
	private void checkOrderStart() {
		if (m_order == null) {
			application.getDataStore().refresh(m_deal);
			m_order = application.getApiClient().createOrder(m_deal);
			if (m_order != null) {
				getArguments().putLong(ARG_ORDER_ID, m_order.getDbId());
				getActivityAs(OrderFlowActivity.class).setOrder(m_order);
				Product product = m_order.getProduct();
				Log.d(LOG_TAG, "selected product = " + product.getName() + "/" + product.getServerId());
				m_selectedProduct = product;
			}
		}
	}

	/**
	 * m_selectedOptions is created here, or in onCreate for a recreated fragment, and filled in
	 * onCreate, so the fragment must be built through this method.
	 */
	public static ProductSelectionFragment instantiate(Deal deal, @Nullable Order order, boolean hasNextButton) {
		ProductSelectionFragment f = new ProductSelectionFragment();

		f.m_deal = deal;
		f.m_order = order;
		f.m_hasNextButton = hasNextButton;

		f.m_selectedOptions = new HashMap<Long, DealOption.Value>();
		if (order != null && order.getProduct() != null) {
			f.m_selectedProduct = order.getProduct();
		}

		// Kept in the arguments as well, for a fragment the system recreates.
		setArgument(f, ARG_DEAL_ID, deal.getDbId());
		setArgument(f, ARG_ORDER_ID, order != null ? order.getDbId() : 0);
		setArgument(f, ARG_HAS_NEXT_BUTTON, hasNextButton);
		return f;
	}

	/**
	 * True only when a product is known and no product load is pending; it gates both next() and
	 * the Next menu item.
	 */
	private boolean productSelected() {
		return m_selectedProduct != null && !m_productLoading;
	}

	/**
	 * The list is rebound first so radio buttons follow the current picks. A local match sets the
	 * product and ends loading. With no match, the API is asked only once every option has a pick:
	 * 2 of 2 options picked starts a load, but 1 of 2 keeps the previous product and loading
	 * state.
	 */
	private void refreshSelectedProduct() {
		m_adapter.notifyDataSetChanged();
		if (m_selectedOptions.size() > 0) {
			Product product = application.getDataStore().findProductByOptions(m_selectedOptions.values());
			if (product != null) {
				m_selectedProduct = product;
				setProductLoading(false);
				updateProductHeader();
			} else if (m_selectedOptions.size() == m_deal.getOptions().size()) {
				application.getApiClient().loadDealProducts(m_deal, m_selectedOptions.values());
				setProductLoading(true);
			}
		}
	}

	/**
	 * Invalidating the menu makes onPrepareOptionsMenu recheck whether Next is shown.
	 */
	private void setProductLoading(boolean productLoading) {
		m_productLoading = productLoading;
		getActivity().invalidateOptionsMenu();
	}

	/**
	 * A deal without options has nothing to choose, so the flow skips straight to shipping
	 * selection.
	 */
	private void updateEntries() {
		if (m_deal.getOptions() == null || m_deal.getOptions().size() <= 0) {
			getActivityAs(OrderFlowActivity.class).returnToShippingSelection();
			return;
		}
		refreshSelectedProduct();
		updateProductHeader();

		ActivityCompat.invalidateOptionsMenu(getActivityAs(OrderFlowActivity.class));

		application.getTracker().sendScreenView("/album/" + m_deal.getServerId() + "/redeem/products");
	}

	/**
	 * The header accepts a null product, but the image click listener is only attached when there
	 * is a product to show.
	 */
	private void updateProductHeader() {
		m_productHeader.setProduct(m_selectedProduct);
		if (m_selectedProduct != null) {
			m_productHeader.getImageView().setOnClickListener(getBaseActivity().createImageClickListener(m_selectedProduct.getImage()));
		}
	}

	@Override
	public boolean hasNextButton() {
		return m_hasNextButton;
	}

	@Override
	public void next() {
		// While loading or with no product yet, only a message is shown and the flow does not
		// advance.
		if (productSelected()) {
			getActivityAs(OrderFlowActivity.class).setProduct(m_selectedProduct);
		} else {
			application.showMessage(R.string.msg_deal_loading);
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// A null deal means the system recreated the fragment without instantiate, so state is
		// rebuilt from the arguments.
		if (m_deal == null) {
			m_deal = application.getDataStore().findById(Deal.class, getArguments().getLong(ARG_DEAL_ID));
			m_order = getOrderArgument();
			m_hasNextButton = getArguments().getBoolean(ARG_HAS_NEXT_BUTTON);
			m_selectedOptions = new HashMap<Long, DealOption.Value>();
			if (m_order != null) {
				m_selectedProduct = m_order.getProduct();
			}
		}
		// Runs on both paths, so stored values are added to whatever the map already holds.
		if (m_deal.getOptions() != null) {
			for (DealOption opt : m_deal.getOptions()) {
				// Preselects the stored value for each option, keyed by the option's db id. An option
				// without a stored value stays unpicked.
				DealOption.Value value = application.getDataStore().getOptionValue(opt.getDbId());
				if (value != null) {
					m_selectedOptions.put(opt.getDbId(), value);
				}
			}
		}
		// Built after the deal is known, because the adapter counts its rows from the deal's
		// options once, in its constructor.
		m_adapter = new OptionsAdapter();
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
		MenuItem next = menu.findItem(R.id.action_next);
		// Next appears only with an existing order and a selected product that is not loading.
		next.setVisible(m_order != null && productSelected());
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		getSupportActionBar().setHomeButtonEnabled(true);
		getActivity().setTitle(R.string.title_select_product);
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);

		// The header and adapter are set before checkOrderStart and updateEntries, which both use
		// them.
		m_productHeader = (ProductView)view.findViewById(R.id.view_product_info);
		updateProductHeader();
		setListAdapter(m_adapter);

		checkOrderStart();
		updateEntries();
	}

	@Override
	public void updateUi(int type, Object... args) {
		super.updateUi(type, args);
		// A Product update may complete the order creation or a pending product load, so both are
		// retried; a product now found locally clears the loading state.
		if (DataModel.isUpdateFor(type, args, Product.class)) {
			checkOrderStart();
			refreshSelectedProduct();
		}
	}

	/**
	 * Flattens the deal's options into one list: each option is a header row followed by its
	 * values sorted by server id. Options A with 2 values and B with 3 give 7 rows: 0 is A, 1–2
	 * its values, 3 is B, 4–6 its values.
	 */
	private class OptionsAdapter extends RecyclerView.Adapter<OptionsAdapter.ViewHolder> {

		private static final int TYPE_OPTION = 0x00;
		private static final int TYPE_VALUE = 0x01;

		/**
		 * Fixed at construction, so options or values added later are not counted.
		 */
		int m_count;

		OptionsAdapter() {
			m_count = 0;
			if (m_deal.getOptions() != null) {
				for (DealOption opt : m_deal.getOptions()) {
					m_count += (1 /* header */ + opt.getValues().size());
				}
			}
		}

		public abstract class ViewHolder extends RecyclerView.ViewHolder {
			public ViewHolder(View itemView) {
				super(itemView);
			}

			public abstract void bind(int index);
		}

		private class SectionHolder extends ViewHolder {
			private TextView textView;

			public SectionHolder(ViewGroup parent) {
				super(getLayoutInflater().inflate(R.layout.listitem_section_header, parent, false));
				itemView.setBackgroundResource(R.drawable.headersection_bg);
				textView = (TextView) itemView.findViewById(R.id.text);
			}

			@Override
			public void bind(int index) {
				DealOption opt = (DealOption) OptionsAdapter.this.getItem(index);
				textView.setText(opt.getName());
			}
		}

		private class OptionHolder extends ViewHolder {

			private RadioButton radioButton;
			private TextView textView;

			public OptionHolder(ViewGroup parent) {
				super(ProductSelectionFragment.this.getLayoutInflater().inflate(R.layout.listitem_section_content_checkable, parent, false));
				radioButton = (RadioButton) itemView.findViewById(R.id.icon_selected);
				textView = (TextView) itemView.findViewById(R.id.text);
			}

			@Override
			public void bind(int index) {
				final DealOption.Value value = (DealOption.Value) OptionsAdapter.this.getItem(index);
				DealOption.Value selected = m_selectedOptions.get(value.getOption().getDbId());
				// A value shows as picked when the stored value for its option has the same db id.
				boolean valueSelected = selected != null && selected.getDbId() == value.getDbId();

				itemView.setBackgroundColor(getResources().getColor(R.color.white));
				itemView.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						selectOption(value);
					}
				});

				textView.setText(value.getName());
				radioButton.setChecked(valueSelected);

				textView.setTextColor(getResources().getColor(radioButton.isChecked() ? R.color.app_main_color : R.color.black));
			}
		}

		private View getSectionView(int position, View convertView) {
			DealOption opt = (DealOption) getItem(position);
			return convertView == null
					? getLayoutInflater().inflate(R.layout.listitem_section_header, null)
					: convertView;
		}

		/**
		 * Keyed by the option's db id, so a new pick replaces the earlier one and each option
		 * holds at most one value.
		 */
		private void selectOption(DealOption.Value value) {
			m_selectedOptions.put(value.getOption().getDbId(), value);
			refreshSelectedProduct();
		}

		/**
		 * Walks the options from the start on every call and sorts each option's values again.
		 * Position 4 in the A/B example: A is skipped at 0 and ctr becomes 1, A's values end
		 * before 3, so ctr becomes 3; B is skipped at 3 and ctr becomes 4; 4 is below 4+3, so
		 * values[0] of B is returned. Out of range gives null.
		 */
		public Object getItem(int position) {
			if (position >= 0 && position < getItemCount() && m_deal.getOptions() != null) {
				int ctr = 0;
				for (DealOption opt : m_deal.getOptions()) {
					if (position == ctr++) {
						return opt;
					}
					DealOption.Value[] values = opt.getValues().toArray(new DealOption.Value[opt.getValues().size()]);
					Arrays.sort(values, new Comparator<DealOption.Value>() {
						@Override
						public int compare(DealOption.Value v1, DealOption.Value v2) {
							// The long difference is reduced to its sign so it fits the int
							// result.
							long ret = v1.getServerId() - v2.getServerId();
							if (ret < 0) {
								return -1;
							}
							if (ret > 0) {
								return 1;
							}
							return 0;
						}
					});
					if (position < ctr + values.length) {
						return values[position - ctr];
					}
					ctr += values.length;
				}
			}
			return null;
		}

		@Override
		public int getItemCount() {
			return m_count;
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public int getItemViewType(int position) {
			// Anything that is not a DealOption, including null for an out-of-range position, gets
			// the value row type.
			Object item = getItem(position);
			return item instanceof DealOption ? TYPE_OPTION : TYPE_VALUE;
		}

		@Override
		public void onBindViewHolder(ViewHolder holder, int position) {
			holder.bind(position);
		}

		@Override
		public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
			if (viewType == TYPE_OPTION) {
				return new SectionHolder(parent);
			}

			return new OptionHolder(parent);
		}
	}
}
