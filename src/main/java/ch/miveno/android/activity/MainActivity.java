/*
 * Main activity. With a session, it inflates the main layout; after creation it handles any push
 * data in the launch intent and opens the application's stored start fragment once. Intents
 * delivered later to the running activity are also checked for push data.
 */
package ch.miveno.android.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;

import ch.miveno.mediamarkt.android.R;

/**
 * Main activity
 */
public class MainActivity extends NavigationDrawerActivity {
    private void handlePushIntent(Intent intent) {
        String channel = intent.getStringExtra("com.parse.Channel");
        String data = intent.getStringExtra("com.parse.Data");
        // Both the channel and the data extras must be present, or the intent is ignored.
        if ( channel != null && data != null ) {
            application.handlePushMessage(this, channel, data);
        }
    }


    @Override
    protected void configureMenu(Menu menu) {
        getSupportActionBar().setLogo(R.drawable.action_bar_title_divider);
    }


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Without a session no layout is set, so the toolbar and navigation drawer are never
        // found.
        if ( application.hasSession() ) {
            setContentView(R.layout.activity_main);
        }
    }


    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        handlePushIntent(intent);
    }


    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);

        if (application.hasSession()) {
            handlePushIntent(getIntent());
            if (application.getStartFragmentClass() != null) {
                showFragment(application.getStartFragmentClass());
                // Clearing the stored class makes the start fragment open only once.
                application.setStartFragmentClass(null);
            }
        }
    }
}
