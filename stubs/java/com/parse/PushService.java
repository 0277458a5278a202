/*
 * Stand-in for the Parse SDK's PushService, whose push server can't be had here: the channel
 * subscriptions the app makes, kept in the app's preferences, and the hand-over of a push to the
 * activity subscribed to its channel, as the intent with the extras com.parse.Channel and
 * com.parse.Data. A push comes in through receive(..), where the Parse service would take it.
 */
package com.parse;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

public class PushService {

    private static SharedPreferences subscriptions(Context context) {
        return context.getSharedPreferences("com.parse.subscriptions", Context.MODE_PRIVATE);
    }

    /** Pushes on the channel will open the given activity; icon is the notification icon. */
    public static void subscribe(Context context, String channel, Class<? extends Activity> cls, int icon) {
        subscriptions(context).edit().putString(channel, cls.getName()).apply();
    }

    public static void unsubscribe(Context context, String channel) {
        subscriptions(context).edit().remove(channel).apply();
    }

    /**
     * Hands a push on the channel, with its JSON data, to the activity subscribed to that channel.
     * Returns false, doing nothing, when no activity is subscribed to it.
     */
    public static boolean receive(Context context, String channel, String data) {
        String activity = subscriptions(context).getString(channel, null);
        if (activity == null) {
            return false;
        }
        Intent intent = new Intent().setClassName(context, activity)
                .putExtra("com.parse.Channel", channel)
                .putExtra("com.parse.Data", data)
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        context.startActivity(intent);
        return true;
    }
}
