/*
 * Lists the data store's orders, each showing order number, status, product name, price and image.
 * The status text is colored through StatusColor, which maps some Order.Status values to color
 * resources. onStart asks the API client for fresh orders, and onViewCreated sets the messages
 * shown when the list is empty and logs the screen view.
 */
package ch.miveno.android.fragment.more;

import android.os.Bundle;
import android.util.SparseArray;
import android.view.View;
import android.widget.TextView;

import ch.miveno.android.fragment.generic.BaseListFragment;
import ch.miveno.android.util.BaseRecyclerAdapter;
import ch.miveno.android.view.img.NetworkImageView;
import ch.miveno.entities.Order;
import ch.miveno.mediamarkt.android.R;

import java.util.Collection;

public class OrdersFragment extends BaseListFragment.Simple<Order> {

    /**
     * PAID and COMPLETED share one color; a status with no entry here gets null from get.
     */
    private enum StatusColor {

        PAID(Order.Status.PAID, R.color.order_status_paid),
        RESERVED(Order.Status.RESERVED, R.color.order_status_reserved),
        COMPLETED(Order.Status.COMPLETED, R.color.order_status_paid);

        /**
         * Builds the lookup once, on the first call, keyed by each status's ordinal;
         * get(Order.Status.RESERVED), for example, looks up RESERVED.ordinal().
         */
        static StatusColor get(Order.Status status) {
            if (s_statusColors == null) {
                s_statusColors = new SparseArray<>(3);
                for (StatusColor c : values()) {
                    s_statusColors.put(c.status.ordinal(), c);
                }
            }
            // SparseArray returns null for a key it does not hold, which the caller handles.
            return s_statusColors.get(status.ordinal());
        }

        final Order.Status status;
        final int colorId;
        private static SparseArray<StatusColor> s_statusColors;

        StatusColor(Order.Status status, int colorId) {
            this.status = status;
            this.colorId = colorId;
        }

    }

    public OrdersFragment() {
        super(R.layout.fragment_list, R.layout.listitem_order, Order.class);
    }

    @Override
    protected void bindView(BaseRecyclerAdapter<Order>.ItemViewHolder holder, int position) {
        View v = holder.itemView;

        TextView txtName = ((TextView) v.findViewById(R.id.text_name));
        TextView txtStatus = (TextView) v.findViewById(R.id.text_status);
        TextView txtOrderNr = (TextView) v.findViewById(R.id.text_ordernr);
        TextView txtPrice = ((TextView) v.findViewById(R.id.text_price));
        NetworkImageView imgProduct = (NetworkImageView) v.findViewById(R.id.image);
        imgProduct.setApp(application);

        // The order is fetched from the adapter by position, not from the holder.
        Order order = m_adapter.getItem(position);

        txtOrderNr.setText(getResources().getText(R.string.order_number) + " " + order.getServerId());
        txtStatus.setText(order.getStatusFormatted());

        // A null status leaves the text color as it is.
        if (order.getStatus() != null) {
            StatusColor c = StatusColor.get(order.getStatus());
            if (c != null) {
                txtStatus.setTextColor(getResources().getColor(c.colorId));
            } else {
                // 0 is the ARGB value for fully transparent.
                txtStatus.setTextColor(0);
            }
        }

        if (order.getProduct() != null) {
            txtName.setText(order.getProduct().getName());
            // Cents are divided by 100f and shown with two decimals, so 12990 becomes "CHF
            // 129.90". String.format uses the default locale, so the decimal separator can differ.
            txtPrice.setText(String.format("CHF %.2f", order.getProduct().getPriceInCents() / 100f));
            imgProduct.setImage(order.getProduct().getImage());
        } else {
            // Every field is reset, so a recycled row shows nothing from a previous order.
            txtName.setText("UNKNOWN");
            txtPrice.setText("");
            imgProduct.setImageUrl(null);
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        application.getApiClient().loadOrders(true);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // These views come from the base class and are shown when the list is empty.
        m_emptyText.setText(R.string.msg_empty_orders);
        m_emptyTextSub.setText(R.string.msg_empty_orders_sub);

        application.getTracker().sendScreenView("/orders");
    }

    @Override
    protected Collection<? extends Order> getValues() {
        return application.getDataStore().getOrders();
    }

}
