/*
 * Robolectric tests of OnetimeAlarmReceiver, the call-back reminder that InService schedules. fire
 * sends the same broadcast that alarm carries and idles the main looper so the receiver runs; the
 * test then reads the notification it posted. That notification has its title, number and Call and
 * Message actions, and a second reminder replaces the first.
 */
package com.dorrario.hd.ios.themeos7;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowNotificationManager;

@RunWith(RobolectricTestRunner.class)
public class OnetimeAlarmReceiverTest {
    /** Fires the reminder as the alarm that InService sets does. */
    private static void fire(String number, String name) throws Exception {
        Context app = PhoneHost.app();
        Intent intent = new Intent(app, OnetimeAlarmReceiver.class).putExtra("NUMBER", number).putExtra("NAME", name);
        // Request code 1 with FLAG_UPDATE_CURRENT matches the alarm's intent, and idling the
        // looper delivers the broadcast before the checks.
        PendingIntent.getBroadcast(app, 1, intent, PendingIntent.FLAG_UPDATE_CURRENT).send();
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void alarmPostsACallBackReminder() throws Exception {
        fire("5551234567", "Ann Lee");

        ShadowNotificationManager notifications = shadowOf(
                (NotificationManager) PhoneHost.app().getSystemService(Context.NOTIFICATION_SERVICE));
        Notification reminder = notifications.getNotification(0);
        assertEquals("Call back reminder for Ann Lee", reminder.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("5551234567", reminder.extras.getString(Notification.EXTRA_TEXT));
        // Two actions: Call dials tel:5551234567 with ACTION_CALL, and Message opens the SMS
        // composer addressed to the number.
        assertEquals(2, reminder.actions.length);
        assertEquals("Call", reminder.actions[0].title.toString());
        Intent call = shadowOf(reminder.actions[0].actionIntent).getSavedIntent();
        assertEquals(Intent.ACTION_CALL, call.getAction());
        assertEquals(Uri.parse("tel:5551234567"), call.getData());
        assertEquals("Message", reminder.actions[1].title.toString());
        Intent sms = shadowOf(reminder.actions[1].actionIntent).getSavedIntent();
        assertEquals(Intent.ACTION_VIEW, sms.getAction());
        assertEquals("vnd.android-dir/mms-sms", sms.getType());
        assertEquals("5551234567", sms.getStringExtra("address"));

        fire("5559876543", "Bob Ray");
        // Still one notification after the second reminder, so Bob Ray's reminder replaced Ann
        // Lee's, Message action included.
        assertEquals(1, notifications.size());
        assertEquals("Call back reminder for Bob Ray",
                notifications.getNotification(0).extras.getString(Notification.EXTRA_TITLE));
        assertEquals("5559876543", shadowOf(notifications.getNotification(0).actions[1].actionIntent)
                .getSavedIntent().getStringExtra("address"));
    }
}
