package ch.miveno.android.receiver;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;

import ch.miveno.android.MivenoApplication;

/**
 * Activity with no UI. It passes the incoming link URI to the application and closes.
 */
public class LinkReceiver extends AppCompatActivity {
    private static final String TAG = LinkReceiver.class.getSimpleName();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // finish() only schedules the close, so the code below still runs.
        finish();

        Log.d(TAG, "link to app clicked: " + getIntent().getData());
        ((MivenoApplication)getApplication()).openLink(getIntent().getData());
    }
}
