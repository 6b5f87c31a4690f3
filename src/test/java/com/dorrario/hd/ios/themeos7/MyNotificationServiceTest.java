/*
 * Robolectric tests of MyNotificationService.answercall, which answers a call by sending an action
 * of the last posted call notification. Each test posts a dialer notification to a freshly created
 * listener and reads which action's intent was started. The posted notification is kept in the
 * static mysbn, so clear nulls it after every test to keep one test's notification out of the
 * next.
 */
package com.dorrario.hd.ios.themeos7;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Process;
import android.service.notification.StatusBarNotification;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MyNotificationServiceTest {
    private MyNotificationService listener;

    @Before
    public void bind() {
        listener = Robolectric.buildService(MyNotificationService.class).create().get();
    }

    @After
    public void clear() {
        MyNotificationService.mysbn = null;
    }

    /** The dialer posts its call notification with these actions. */
    private void post(String... titles) {
        // Each action's PendingIntent wraps an Intent whose action is the title, with
        // title.hashCode() as request code, so actions stay distinct and sent().getAction() tells
        // which one fired.
        Context app = PhoneHost.app();
        Notification.Builder call = new Notification.Builder(app, "calls").setSmallIcon(R.drawable.ic_call_white_24dp);
        for (String title : titles) {
            PendingIntent action = PendingIntent.getActivity(app, title.hashCode(),
                    new Intent(title), PendingIntent.FLAG_IMMUTABLE);
            call.addAction(new Notification.Action.Builder(null, title, action).build());
        }
        listener.onNotificationPosted(new StatusBarNotification("com.android.dialer", "com.android.dialer",
                1, null, 0, 0, call.build(), Process.myUserHandle(), null, 0));
    }

    private static Intent sent() {
        // Null when nothing was started since the last read.
        return shadowOf(PhoneHost.app()).getNextStartedActivity();
    }

    @Test
    public void answerCallSendsTheAnswerAction() {
        post("Answer", "Decline");

        MyNotificationService.answercall();

        assertEquals("Answer", sent().getAction());
    }

    @Test
    public void answerCallLooksAtTheSecondActionAndNoFurther() {
        // ANSWER in second place is sent whatever its case; with Hold second and Answer third
        // nothing is sent, so the second action's title is checked as well as its position.
        post("Decline", "ANSWER");
        MyNotificationService.answercall();
        assertEquals("ANSWER", sent().getAction());

        post("Decline", "Hold", "Answer");
        MyNotificationService.answercall();
        assertNull(sent());
    }

    @Test
    public void answerCallDoesNothingWithoutANotification() {
        // Nothing is sent with no notification posted, nor with one that has no actions.
        MyNotificationService.answercall();
        assertNull(sent());

        post();
        MyNotificationService.answercall();
        assertNull(sent());
    }
}
