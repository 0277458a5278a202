/*
 * Manages the single active Facebook SDK session and hands its access token to the application.
 * openSession reuses or creates the active session. If it is already open, the token is passed on
 * at once. Otherwise a read-permission login is started and a status callback passes the token on
 * once the session opens, or closes the session when login fails.
 */
package ch.miveno.android.util;

import android.content.Context;
import android.util.Log;

import ch.miveno.android.MivenoApplication;
import ch.miveno.android.activity.BaseActivity;
import ch.miveno.mediamarkt.android.R;

import com.facebook.Session;
import com.facebook.SessionState;

public class FacebookSessionUtil {
	
	private static final String TAG = FacebookSessionUtil.class.getSimpleName();
		
	/**
	 * Clears the token and drops the active session, so the next getOrCreateSession builds a fresh
	 * one.
	 */
	public static void closeSession(){
		if(Session.getActiveSession() != null){
			Session.getActiveSession().closeAndClearTokenInformation();
			Session.setActiveSession(null);
		}
	}
	
	/**
	 * Builds a session for the app ID resource only when none is active, so repeated calls return
	 * the same session.
	 */
	public static Session getOrCreateSession(Context context){
		if(Session.getActiveSession() == null){
			Session session = new Session.Builder(context)
    		.setApplicationId(context.getString(R.string.fb_app_id)).build();
			Session.setActiveSession(session);
		}
		return Session.getActiveSession();
	}
	
	/**
	 * Synchronized on the class, so two calls cannot both create a session at the same moment.
	 */
	public synchronized static void openSession(final BaseActivity activity, final boolean createUser){
		
		final MivenoApplication app = activity.getMivenoApplication();		
	
		Session session = getOrCreateSession(app);
		
		if(session.isOpened()) {
			storeAccessToken(app, createUser);
		} 
		else {	
			// Runs on each state change of the login. It hands the token over on every call that
			// sees the session open, and clears the session after a failed login so a later
			// attempt starts from scratch.
			final Session.StatusCallback statusCallback = new Session.StatusCallback() {
				
				@Override
				public void call(Session session, SessionState state,
						Exception exception) {
					if (exception == null) {
						Log.d(TAG, "session status changed: " + session.getState().toString());
					} else {
						Log.w(TAG, "session status changed with exception: " + session.getState().toString(), exception);
					}
					
					if (session.isOpened()) {
						storeAccessToken(app, createUser);
					} else if (session.getState() == SessionState.CLOSED_LOGIN_FAILED) {
						closeSession();
					}
					
				}
			};
			// Request code 3 marks the login activity's result.
			session.openForRead(new Session.OpenRequest(activity)
    		.setPermissions(activity.getResources().getStringArray(R.array.fb_read_permissions))
    		.setRequestCode(3)
    		.setCallback(statusCallback));
		}
	}
		
	/**
	 * createUser is handed to the application together with the token.
	 */
	private static void storeAccessToken(MivenoApplication app, boolean createUser){
		// Re-registers the current session as active, then sends its token to the application.
		Session.setActiveSession(getOrCreateSession(app));
		app.loginWithFacebook(getOrCreateSession(app).getAccessToken(), createUser );
	}
	

}
