/*
 * Sends screen views and events to Google Analytics through one tracker per instance, built from
 * the property ID string resource. The constructor configures the tracker once. Every later call
 * reuses it, so a value set with setTrackerField is kept on that tracker.
 */
package ch.miveno.android.util;

import android.content.Context;

import ch.miveno.mediamarkt.android.R;

import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;

public class AnalyticsTracker {

	private final Tracker tracker;
	
	public AnalyticsTracker(Context context){
		
		tracker = GoogleAnalytics.getInstance(context).newTracker(context.getString(R.string.ga_property_id));
		// The library reads this timeout in seconds, so 300 means five minutes.
		tracker.setSessionTimeout(300L);
		tracker.a(false);

		
	}
	
	public void sendScreenView(String screenName){
		
		tracker.setScreenName(screenName);
		tracker.send(new HitBuilders.ScreenViewBuilder().build());
		
	}

    /**
     * Stores the field on the tracker itself, so it applies to later hits from this instance, not
     * just one.
     */
    public void setTrackerField(String key, String value){
        tracker.set(key, value);
    }

	public void sendEvent(String category, String action, String label){

		tracker.send(new HitBuilders.EventBuilder()
						.setCategory(category)
						.setAction(action)
						.setLabel(label)
						.build());
		
	}
	
	/**
	 * Same as sendEvent but also attaches a numeric value, for example a count or an amount.
	 */
	public void sendEventWithValue(String category, String action, String label, long value){
		tracker.send(new HitBuilders.EventBuilder()
		.setCategory(category)
		.setAction(action)
		.setLabel(label)
		.setValue(value)
		.build());
		
	}
	
}
