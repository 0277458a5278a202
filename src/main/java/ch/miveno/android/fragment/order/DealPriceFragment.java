/*
 * Shows a deal's price as a step of the order flow, with a button whose label counts down how long
 * the price stays valid. A runnable posted on the button redraws the label every half second and
 * reposts itself for as long as the fragment is added. Next, whether from the flow or from the
 * button, continues to product selection only while the price is valid; otherwise it shows an
 * expiry message. The deal and price come from instantiate or, after recreation, from the data
 * store by the stored deal id.
 */
package ch.miveno.android.fragment.order;

import android.os.Bundle;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.style.ImageSpan;
import android.view.Menu;
import android.view.View;
import android.widget.TextView;

import ch.miveno.android.activity.OrderFlowActivity;
import ch.miveno.android.fragment.BaseFragment;
import ch.miveno.android.util.AppUtils;
import ch.miveno.entities.Deal;
import ch.miveno.entities.DealPrice;
import ch.miveno.mediamarkt.android.R;

public class DealPriceFragment extends BaseFragment implements OrderFlowActivity.FlowStep {

    /**
     * Delay between countdown redraws; the label is rebuilt twice a second.
     */
    private static final long UPDATE_INTERVAL_MS = 500;

    private Deal m_deal;
    /**
     * Price whose validity gates next and whose remaining time fills the label.
     */
    private DealPrice m_price;
    /**
     * Created once per view and reused by every redraw, so each rebuilt label carries the same
     * icon span.
     */
    private ImageSpan m_clockIconSpan;
    private TextView m_timeBtn;

    public DealPriceFragment() {
        super(R.layout.fragment_order_deal_price);
    }

    public static DealPriceFragment instantiate(Deal deal, DealPrice price) {
        DealPriceFragment result = new DealPriceFragment();
        result.m_deal = deal;
        result.m_price = price;
        // The deal is kept in the arguments as well, for a fragment the system recreates, which
        // reads the deal's latest price again.
        setArgument(result, ARG_DEAL_ID, deal.getDbId());
        return result;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (m_deal == null) {
            // The deal is found by its local id, then its latest price by the deal's server id;
            // this can be a different price from the one the fragment was first given.
            m_deal = application.getDataStore().findById(Deal.class, getArguments().getLong(ARG_DEAL_ID));
            m_price = application.getDataStore().getLatestDealPrice(m_deal.getServerId());
        }
    }

    @Override
    public boolean hasNextButton() {
        return true;
    }

    @Override
    public void next() {
        // Validity is checked at the moment of the press, so a countdown that has already run out
        // still blocks the next step.
        if (m_price.isValid()) {
            getActivityAs(OrderFlowActivity.class).showProductSelection(true);
        } else {
            application.showConfirm(R.string.msg_deal_price_expired, null);
        }
    }

    @Override
    public boolean onNavigateBack() {
        // With only this entry on the back stack there is no earlier step, so the whole flow is
        // finished instead of popping.
        if (getFragmentManager().getBackStackEntryCount() == 1) {
            getActivityAs(OrderFlowActivity.class).finishFlow();
            return false;
        }

        return true;
    }

    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        super.onPrepareOptionsMenu(menu);

        getActivity().setTitle(R.string.title_deal_price);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        ((TextView)view.findViewById(R.id.inner).findViewById(R.id.text_price)).setText(AppUtils.formatPrice(m_price.getPriceInCents()));

        m_clockIconSpan = new ImageSpan(getActivity(), R.drawable.icon_clock_redeemdeal, ImageSpan.ALIGN_BASELINE);

        m_timeBtn = (TextView)view.findViewById(R.id.text_time);
        // Removes any transformation the button's style would apply, so the label is shown exactly
        // as the builder produced it, icon span included.
        m_timeBtn.setTransformationMethod(null);

        m_timeBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                next();
            }
        });

        // The first redraw happens after one interval; until then the button shows the text from
        // the layout.
        postUpdateTimeTextAction();
    }

    protected void postUpdateTimeTextAction() {
        m_timeBtn.postDelayed(updateTimeTextAction, UPDATE_INTERVAL_MS);
    }

    private Runnable updateTimeTextAction = new Runnable() {
        @Override
        public void run() {
            // Once the fragment is no longer added, the runnable neither redraws nor reposts,
            // which ends the loop.
            if (isAdded()) {
                updateTimeText();
                postUpdateTimeTextAction();
            }
        }
    };

    protected void updateTimeText() {
        // Remaining validity in milliseconds, formatted by AppUtils for the label.
        String timeLeft = AppUtils.formatDuration(m_price.timeLeftValidMs());

        SpannableStringBuilder builder = new SpannableStringBuilder();

        builder.append(getString(R.string.deal_price_redeem_btn_start));
        builder.append(" ");
        // The space just appended is the character the icon span covers; e.g. with a 10-character
        // start text the span covers index 10 to 11, so the icon replaces that space.
        builder.setSpan(m_clockIconSpan, builder.length() - 1, builder.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        builder.append(" ");
        // The end string is a format with the remaining time as its argument.
        builder.append(getString(R.string.deal_price_redeem_btn_end, timeLeft));

        m_timeBtn.setText(builder);
    }
}
