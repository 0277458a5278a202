package ch.miveno.android.util;

import android.content.Context;

import ch.miveno.mediamarkt.android.R;

public class AnalyticsTracker {

	/**
	 * All sends go through this one tracker, built in the constructor from the property id string
	 * resource.
	 */
	private final com.google.android.gms.analytics.d_2 tracker;
	
	public AnalyticsTracker(Context context){
		
		tracker = com.google.android.gms.analytics.a_2.a(context).a(context.getString(R.string.ga_property_id));
		tracker.a(300L);
		tracker.a(false);

		
	}
	
	public void sendScreenView(String screenName){
		
		tracker.a(screenName);
		tracker.a(new com.google.android.gms.analytics.b_2.a_2().a());
		
	}

    public void setTrackerField(String key, String value){
        tracker.a(key, value);
    }

	public void sendEvent(String category, String action, String label){

		tracker.a(new com.google.android.gms.analytics.b_2.b_3()
						.a(category)
						.b(action)
						.c(label)
						.a());
		
	}
	
	public void sendEventWithValue(String category, String action, String label, long value){
		tracker.a(new com.google.android.gms.analytics.b_2.b_3()
		.a(category)
		.b(action)
		.c(label)
		.a(value)
		.a());
		
	}
	
}
