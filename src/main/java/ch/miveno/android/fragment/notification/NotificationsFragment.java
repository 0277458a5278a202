/*
 * Lists the stored notifications, each with its text, a relative age and an image. Tapping a row
 * navigates through the application's push-target handling. Rows come from the data store through
 * getValues. Each onStart sends a screen view and asks the API client to load unread
 * notifications. Rows whose message code is INVALID get a plain white background and no click
 * handler.
 */
package ch.miveno.android.fragment.notification;

import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import ch.miveno.android.activity.NavigationDrawerActivity;
import ch.miveno.android.fragment.generic.BaseListFragment;
import ch.miveno.android.util.BaseRecyclerAdapter;
import ch.miveno.android.view.img.NetworkImageView;
import ch.miveno.entities.Notification;
import ch.miveno.mediamarkt.android.R;

import java.util.Collection;

public class NotificationsFragment extends BaseListFragment.Simple<Notification> {
    /**
     * Thresholds used by bindView to choose between "now", hours and days.
     */
    public static final long MILLIS_PER_HOUR = 1000l * 60 * 60;
    public static final long MILLIS_PER_DAY = MILLIS_PER_HOUR * 24;

    public NotificationsFragment() {
        super(R.layout.fragment_list_light, R.layout.listitem_notification, Notification.class);
    }

    private void onNotificationClicked(Notification item) {
        application.navigateToPushTarget(getActivityAs(NavigationDrawerActivity.class), item.getCode(), item.getText());
    }

    @Override
    protected void bindView(BaseRecyclerAdapter<Notification>.ItemViewHolder holder, int position) {
        View itemView = holder.itemView;
        TextView t;
        final Notification item = holder.getItem();
        t = (TextView)itemView.findViewById(android.R.id.text1);
        t.setText(item.getText());
        String time;
        // A creation time in the future gives a negative age, which falls into the "now" branch.
        long timeAgo = System.currentTimeMillis() - item.getTimeCreated().getTime();
        if (timeAgo < MILLIS_PER_HOUR) {
            time = getString(R.string.time_now);
        } else if (timeAgo < MILLIS_PER_DAY) {
            // Integer division truncates to whole hours. For example, 150 minutes is 9,000,000 ms,
            // and 9,000,000 / 3,600,000 gives 2. The amount selects the plural form and is also
            // the format argument.
            int amount = (int) (timeAgo / MILLIS_PER_HOUR);
            time = getResources().getQuantityString(R.plurals.time_ago_hours, amount, amount);
        } else {
            // Whole days, truncated. For example, 36 hours gives 1 day.
            int amount = (int) (timeAgo / MILLIS_PER_DAY);
            time = getResources().getQuantityString(R.plurals.time_ago_days, amount, amount);
        }
        t = (TextView)itemView.findViewById(android.R.id.text2);
        t.setText(time);

        NetworkImageView image = (NetworkImageView) itemView.findViewById(R.id.image);
        image.setApp(application);
        image.setImage(item.getImage());

        // Both branches set the listener and the background because holders are recycled, so a
        // reused row must not keep the previous row's handler or colour.
        if (item.getCode() != Notification.MessageCode.INVALID) {
            itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    onNotificationClicked(item);
                }
            });
            // Consumed notifications use the normal selector, and unconsumed ones use the grey
            // one.
            itemView.setBackgroundResource(item.isConsumed() ? R.drawable.list_selector : R.drawable.list_selector_grey);
        } else {
            itemView.setBackgroundColor(getResources().getColor(R.color.white));
            itemView.setOnClickListener(null);
        }
    }

    @Override
    protected Collection<? extends Notification> getValues() {
        return application.getDataStore().getAllNotifications();
    }

    @Override
    public void onStart() {
        super.onStart();
        application.getTracker().sendScreenView("/notifications");
        application.getApiClient().loadUnreadNotifications();
    }

    @Override
    public void onViewCreated(View root, Bundle savedState) {
        super.onViewCreated(root, savedState);
        // The secondary empty-state line is hidden, so only the notifications message shows.
        m_emptyText.setText(R.string.msg_empty_notifications);
        m_emptyTextSub.setVisibility(View.GONE);
    }
}
