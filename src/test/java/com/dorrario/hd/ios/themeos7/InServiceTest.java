/*
 * Robolectric tests of InService, the incoming-call screen, each started through CallScreens.start
 * with the number 5551234567. Tests check the attached windows, texts, background and layout
 * flags. They also check the answer, decline, message and reminder paths with their started
 * intents and alarms, and the handling of telephony call states. setUp gives every test a fresh
 * PhoneHost with Ann Lee as the caller, and tearDown resets it. The controller and service fields
 * always hold the latest screen, and each start destroys the one before it, so a test can run
 * several screens in turn.
 */
package com.dorrario.hd.ios.themeos7;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.telephony.TelephonyManager;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;
import java.util.Arrays;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAlarmManager;

@RunWith(RobolectricTestRunner.class)
public class InServiceTest {
    /**
     * Handed back to CallScreens.start as the previous screen, so starting again destroys this
     * one.
     */
    private ServiceController<InService> controller;
    private InService service;

    @Before
    public void setUp() {
        PhoneHost.install();
        PhoneHost.contact("Ann Lee");
    }

    @After
    public void tearDown() {
        PhoneHost.reset();
    }

    /** Starts the incoming call screen as the companion app does, after ending the last one. */
    private InService start(boolean numberFormat, boolean backpress, boolean callBack) {
        // Returns the new service and also stores it, so tests can write
        // start(...).btn_decline.performClick() and later use service.
        controller = CallScreens.start(InService.class, controller, "5551234567", numberFormat, backpress, callBack);
        return service = controller.get();
    }

    @Test
    public void startShowsTheIncomingCallScreen() {
        // numberFormat true, so 5551234567 must show as (555)123-4567.
        start(true, false, false);

        assertEquals(Arrays.asList(service.root), PhoneHost.windows());
        WindowManager.LayoutParams params = PhoneHost.params(service.root);
        // With no theme preferences saved, the defaults are a TYPE_SYSTEM_ERROR window with
        // Animation_Activity, layout over the status bar and the image1 background.
        assertEquals(WindowManager.LayoutParams.TYPE_SYSTEM_ERROR, params.type);
        assertEquals(android.R.style.Animation_Activity, params.windowAnimations);
        CallScreens.assertFullScreen(service.root, true);
        assertEquals("(555)123-4567", service.txt_outgoing_number.getText().toString());
        assertEquals("Ann Lee", service.txt_outgoing_name.getText().toString());
        assertEquals(PhoneHost.color(R.drawable.image1), PhoneHost.color(service.img_background.getDrawable()));
        // Before the call is answered, the accept and decline row shows and the call timer is
        // hidden.
        assertEquals(View.VISIBLE, service.lout_call_btn.getVisibility());
        assertEquals(View.GONE, service.txt_sec.getVisibility());
    }

    @Test
    public void startShowsAnUnknownCallerAndTheNumberAsGiven() {
        // With no contact match, the name falls back to "Unknown", and numberFormat false leaves
        // the number as given.
        PhoneHost.contact(null);
        start(false, false, false);

        assertEquals("5551234567", service.txt_outgoing_number.getText().toString());
        assertEquals("Unknown", service.txt_outgoing_name.getText().toString());
    }

    @Test
    public void backgroundIsTheContactPhotoThenTheCustomPictureThenTheSavedDrawable() throws Exception {
        CallScreens.assertBackgroundOrder(() -> start(false, false, false).img_background);
    }

    @Test
    public void themeSettingsPickTheAnimationAndFullScreen() {
        // Animation "2" with full screen off: Animation_Dialog, and FLAG_FULLSCREEN set instead of
        // FLAG_LAYOUT_IN_SCREEN.
        CallScreens.setTheme("2", false);
        start(false, false, false);

        assertEquals(android.R.style.Animation_Dialog, PhoneHost.params(service.root).windowAnimations);
        CallScreens.assertFullScreen(service.root, false);
    }

    @Test
    public void acceptAnswersThroughTheTelecomSessionAndShowsTheInCallLayout() {
        start(false, false, false);

        service.btn_accept.performClick();
        // The accept click's work only reaches the telecom key list after queued main-thread tasks
        // run.
        shadowOf(Looper.getMainLooper()).idle();

        // Answering sends exactly one key event, a HEADSETHOOK.
        assertEquals(1, PhoneHost.telecomKeys.size());
        assertEquals(KeyEvent.KEYCODE_HEADSETHOOK, PhoneHost.telecomKeys.get(0).getKeyCode());
        assertInCall();
    }

    @Test
    public void offHookShowsTheInCallLayout() {
        start(false, false, false);

        // OFFHOOK alone, without the accept button, must switch to the same in-call layout and
        // open no second window.
        PhoneHost.callState(TelephonyManager.CALL_STATE_OFFHOOK);

        assertInCall();
        assertEquals(1, PhoneHost.windows().size());
    }

    private void assertInCall() {
        assertEquals(View.VISIBLE, service.txt_sec.getVisibility());
        // A timer base within 100 ms of elapsedRealtime means the timer was reset when the call
        // switched to in-call.
        assertTrue(SystemClock.elapsedRealtime() - service.txt_sec.getBase() < 100);
        assertEquals(View.GONE, service.lout_call_btn.getVisibility());
        assertEquals(View.GONE, service.lout_remind_btn.getVisibility());
        assertEquals(View.VISIBLE, service.lout_call_btn1.getVisibility());
        assertEquals(View.VISIBLE, service.lout_call_function.getVisibility());
    }

    @Test
    public void declineHangsUpResetsAudioAndHandsBackToTheCompanion() {
        // callBack true, so declining must also start the companion's call-back service with the
        // number and name.
        start(false, false, true);
        // Audio is left in a call state so assertHungUp can prove that decline resets it.
        CallScreens.setCallAudio();

        service.btn_decline.performClick();

        CallScreens.assertHungUp(service);
        CallScreens.assertCallBack("5551234567", "Ann Lee");
    }

    @Test
    public void endingAnAnsweredCallWithoutCallBackStartsNothing() {
        start(false, false, false);
        // After accepting, the in-call decline button is the one that ends the call.
        service.btn_accept.performClick();

        service.btn_call_decline.performClick();

        CallScreens.assertHungUp(service);
        // callBack false, so ending the call starts no service.
        assertNull(shadowOf(PhoneHost.app()).getNextStartedService());
    }

    @Test
    public void muteAndSpeakerToggleTheAudioAndTheirIcons() {
        start(false, false, false);

        CallScreens.assertToggles(service.btn_mute, service.img_mute, service.ic_btn_mute_border,
                service.btn_speaker, service.img_speaker, service.ic_btn_speaker_border);
    }

    @Test
    public void shrinkButtonsSwapTheScreenForTheStripAndBack() {
        start(false, false, false);

        CallScreens.assertShrinks(service.root, service.root1, service.TapToBackLayout,
                service.btn_keypad, service.btn_addcall, service.btn_facetime, service.btn_contact);

        // Leaving the strip showing and then destroying the service checks that destroy removes
        // the strip window too.
        service.btn_keypad.performClick();
        controller.destroy();
        assertTrue(PhoneHost.windows().isEmpty());
    }

    @Test
    public void messageRepliesHangUpAndOpenTheSmsComposer() {
        start(false, false, false);

        // The message picker opens as a second window over root, and cancel removes only that
        // window.
        service.btn_messageme.performClick();
        assertEquals(Arrays.asList(service.root, service.View_message), PhoneHost.windows());
        service.btn_message_cancel.performClick();
        assertEquals(Arrays.asList(service.root), PhoneHost.windows());

        service.btn_messageme.performClick();
        // The reply text is taken from the button, so the check does not depend on its wording.
        String text = service.btn_message3.getText().toString();
        service.btn_message3.performClick();

        // Choosing a reply hangs up before opening the SMS composer, which gets the number as
        // address and the reply as sms_body.
        CallScreens.assertHungUp(service);
        Intent sms = shadowOf(PhoneHost.app()).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, sms.getAction());
        assertEquals("vnd.android-dir/mms-sms", sms.getType());
        assertEquals("5551234567", sms.getStringExtra("address"));
        assertEquals(text, sms.getStringExtra("sms_body"));
    }

    @Test
    public void remindersHangUpAndSetAnAlarmForTheCallBack() {
        start(false, false, false);
        service.btn_remindme.performClick();
        assertEquals(Arrays.asList(service.root, service.View_remind), PhoneHost.windows());
        service.btn_remind_cancel.performClick();
        assertEquals(Arrays.asList(service.root), PhoneHost.windows());

        // choice i maps to btn_remind(i+1) and minutes[i]; for example, choice 2 is btn_remind3 at
        // 30 minutes, so the alarm must fall 1,800,000 to 1,805,000 ms after before.
        int[] minutes = {5, 10, 30, 60};
        for (int choice = 0; choice < minutes.length; choice++) {
            // Each round needs a new screen, because picking a reminder closes the previous one.
            start(false, false, false);
            service.btn_remindme.performClick();
            View[] buttons = {service.btn_remind1, service.btn_remind2, service.btn_remind3, service.btn_remind4};
            // Taken just before the click, so the 5000 ms upper slack covers the time the click
            // takes.
            long before = System.currentTimeMillis();
            buttons[choice].performClick();

            assertTrue(PhoneHost.windows().isEmpty());
            ShadowAlarmManager alarms = shadowOf((AlarmManager) PhoneHost.app().getSystemService(Context.ALARM_SERVICE));
            ShadowAlarmManager.ScheduledAlarm alarm = alarms.getNextScheduledAlarm();
            assertEquals(AlarmManager.RTC_WAKEUP, alarm.type);
            long delay = alarm.triggerAtTime - before;
            assertTrue(delay >= minutes[choice] * 60000L && delay < minutes[choice] * 60000L + 5000);
            // The alarm's PendingIntent must wrap a broadcast to OnetimeAlarmReceiver carrying
            // NUMBER and NAME, which OnetimeAlarmReceiverTest fires.
            Intent fired = shadowOf(alarm.operation).getSavedIntent();
            assertEquals(OnetimeAlarmReceiver.class.getName(), fired.getComponent().getClassName());
            assertEquals("5551234567", fired.getStringExtra("NUMBER"));
            assertEquals("Ann Lee", fired.getStringExtra("NAME"));
        }
        // Each of the four reminder rounds ends one call; the earlier cancel ended none.
        assertEquals(4, PhoneHost.endedCalls);

        // A new number and contact after earlier alarms: the next alarm must carry Bob Ray's data,
        // not values kept from an earlier screen.
        PhoneHost.contact("Bob Ray");
        controller = CallScreens.start(InService.class, controller, "5559876543", false, false, false);
        controller.get().btn_remindme.performClick();
        controller.get().btn_remind1.performClick();
        ShadowAlarmManager alarms = shadowOf((AlarmManager) PhoneHost.app().getSystemService(Context.ALARM_SERVICE));
        Intent fired = shadowOf(alarms.getNextScheduledAlarm().operation).getSavedIntent();
        assertEquals("5559876543", fired.getStringExtra("NUMBER"));
        assertEquals("Bob Ray", fired.getStringExtra("NAME"));
    }

    @Test
    public void withoutTheHangUpAccessorEveryEndingStillClosesTheScreen() {
        // With the hang-up accessor removed, no call is counted, yet decline, a message reply and
        // a reminder must each still close the windows, reset audio and stop the service.
        PhoneHost.noHangUpAccessor();
        start(false, false, false).btn_decline.performClick();
        CallScreens.assertClosed(service, 0);

        start(false, false, false).btn_messageme.performClick();
        service.btn_message1.performClick();
        CallScreens.assertClosed(service, 0);

        start(false, false, false).btn_remindme.performClick();
        service.btn_remind1.performClick();
        CallScreens.assertClosed(service, 0);
    }

    @Test
    public void backClosesTheScreenOnlyWhenTheStarterAllowsIt() {
        // Backpress false: back leaves root attached; a second start with Backpress true lets back
        // remove it.
        start(false, false, false);
        CallScreens.pressBack(service.root);
        assertEquals(Arrays.asList(service.root), PhoneHost.windows());

        start(false, true, false);
        CallScreens.pressBack(service.root);
        assertTrue(PhoneHost.windows().isEmpty());
    }

    @Test
    public void idleCallStateResetsAudioAndEndsTheService() {
        start(false, false, false);
        CallScreens.setCallAudio();
        // The message window is open when IDLE arrives; the service stops itself at once, but the
        // windows are only checked empty after destroy.
        service.btn_messageme.performClick();

        PhoneHost.callState(TelephonyManager.CALL_STATE_IDLE);

        CallScreens.assertAudioReset();
        assertTrue(shadowOf(service).isStoppedBySelf());
        controller.destroy();
        assertTrue(PhoneHost.windows().isEmpty());
    }

    @Test
    public void anEndedScreenHearsNoMoreCallStates() {
        CallScreens.assertDeafOnceEnded(InService.class);
    }
}
