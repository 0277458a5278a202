/*
 * Lists the data store's payment means, each drawn by a PaymentMeanView. Tapping one asks for
 * confirmation, and only after an affirmative answer is the API client asked to remove it. The
 * protected constructor lets a subclass supply another item layout; that layout must still contain
 * the payment_mean view, because bindView looks it up by that id.
 */
package ch.miveno.android.fragment.more;

import android.annotation.SuppressLint;
import android.view.View;

import ch.miveno.android.fragment.generic.BaseListFragment;
import ch.miveno.android.util.BaseRecyclerAdapter;
import ch.miveno.android.view.order.PaymentMeanView;
import ch.miveno.entities.PaymentMean;
import ch.miveno.mediamarkt.android.R;

import java.util.Collection;

import net.brineza.util.ValueConsumer;

public class PaymentMeansFragment extends BaseListFragment.Simple<PaymentMean> {

    //--- CONSTRUCTORS

    public PaymentMeansFragment() {
        super(R.layout.fragment_list, R.layout.view_payment_mean, PaymentMean.class);
    }

    /**
     * Lint flags fragments that have non-default constructors; the annotation silences that
     * warning for this one.
     */
    @SuppressLint("ValidFragment")
    protected PaymentMeansFragment(int itemLayoutId) {
        super(R.layout.fragment_list, itemLayoutId, PaymentMean.class);
    }

    @Override
    protected void bindView(BaseRecyclerAdapter<PaymentMean>.ItemViewHolder holder, int position) {
        View v = holder.itemView;
        // Final so that the dialog callback removes exactly the payment mean bound to this row.
        final PaymentMean item = holder.getItem();

        ((PaymentMeanView) v.findViewById(R.id.payment_mean)).setPaymentMean(item);

        v.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The confirmation text includes the holder of the payment mean.
                application.showDialog(
                        getString(R.string.msg_confirm_delete_payment_mean, item.getHolder()),
                        true,
                        new ValueConsumer<Boolean>() {

                            @Override
                            public void consume(Boolean ok) {
                                // Removal is requested only on a positive answer; a negative
                                // answer leaves the list unchanged.
                                if (ok) {
                                    application.getApiClient().removePaymentMean(item);
                                }
                            }
                        });
            }
        });
    }

    @Override
    public void onStart() {
        super.onStart();
        application.getApiClient().loadPaymentMeans(true);

        application.getTracker().sendScreenView("/more/paymentmean");
    }

    @Override
    protected Collection<? extends PaymentMean> getValues() {
        // Read from the data store, so a removal shows in the list once the store reflects it.
        return application.getDataStore().getPaymentMeans();
    }

}
