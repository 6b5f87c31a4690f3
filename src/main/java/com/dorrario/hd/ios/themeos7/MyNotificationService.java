/*
 * The listener keeps the most recently posted status-bar notification from any app in a static
 * field. The static answercall method reads that field without needing a service instance. It
 * fires the action intent of whichever of that notification's first two actions is titled
 * "answer". onNotificationRemoved only logs, so the field can still hold a notification that has
 * since been removed.
 */
package com.dorrario.hd.ios.themeos7;

import android.annotation.TargetApi;
import android.app.PendingIntent;
import android.content.Context;
import android.os.Build;
import android.service.notification.NotificationListenerService;
import android.service.notification.StatusBarNotification;
import android.util.Log;

@TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR2)
public class MyNotificationService extends NotificationListenerService {

    /**
     * This field is shared by the running service and the static answercall. It is null until the
     * first notification arrives, and each new post overwrites it.
     */
    static StatusBarNotification mysbn;
    Context context;

    public static void answercall()

    {
        try {
            // Notification.actions exists only from API 19 (KITKAT), so on older versions
            // answercall does nothing.
            if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                if (mysbn != null && mysbn.getNotification().actions != null) {
                    // Only indexes 0 and 1 are checked, and the titles are compared ignoring case,
                    // so "Answer" matches. If neither title matches, nothing is sent.
                    if (mysbn.getNotification().actions.length > 0 && mysbn.getNotification().actions[0].title.toString()
                            .equalsIgnoreCase("answer")) {
                        mysbn.getNotification().actions[0].actionIntent
                                .send();
                    } else if (mysbn.getNotification().actions.length > 1 && mysbn.getNotification().actions[1].title
                            .toString().equalsIgnoreCase("answer")) {
                        mysbn.getNotification().actions[1].actionIntent
                                .send();
                    }
                }

            }
        } catch (PendingIntent.CanceledException e) {
            // A canceled pending intent is only printed and is not retried.
            e.printStackTrace();
        }
    }

    @Override
    public void onCreate() {
        super.onCreate();
        context = getApplicationContext();
    }

    @Override
    public void onNotificationPosted(
            StatusBarNotification sbn) {
        mysbn = sbn;
    }

    @Override
    public void onNotificationRemoved(StatusBarNotification sbn) {
        Log.i("Msg", "Notification Removed");
    }
}
