package com.alvolor.helpchatter;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.alvolor.unityplugin.NotificationBuilder;

/**
 * Posts a chat push as a notification whose tap opens the given activity with the payload as the
 * "hcClick" bundle. A request code or flags of -1 take the defaults.
 */
class NotificationHelper {
    private static final int NOTIFICATION_ID = 8310;

    static void showNotification(Context context, Bundle bundle, Class<?> activityClass, int pendingIntentCode, int flags) {
        Intent intent = new Intent(context, activityClass);
        intent.putExtra("hcClick", bundle);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);

        PendingIntent pendingIntent = PendingIntent.getActivity(context,
                pendingIntentCode == -1 ? 0 : pendingIntentCode, intent,
                flags == -1 ? PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE : flags);

        NotificationBuilder.buildNotification(context, NOTIFICATION_ID, bundle.getString("title"),
                bundle.getString("message"), pendingIntent);
    }
}
