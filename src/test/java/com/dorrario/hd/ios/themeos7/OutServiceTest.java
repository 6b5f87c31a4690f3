/*
 * Robolectric tests of OutService, the outgoing-call screen, started through CallScreens.start
 * with the number 5559876543 and Bob Ray as the contact. They follow InServiceTest's checks of
 * windows, texts, background, theme, audio toggles, shrinking, back key and call states. Unlike
 * the incoming screen, the call timer runs from the start and the call ends only through
 * btn_call_decline. setUp and tearDown give every test a fresh PhoneHost, and each start destroys
 * the previous screen.
 */
package com.dorrario.hd.ios.themeos7;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.SystemClock;
import android.telephony.TelephonyManager;
import android.view.View;
import android.view.WindowManager;
import java.util.Arrays;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;

@RunWith(RobolectricTestRunner.class)
public class OutServiceTest {
    /**
     * Handed back to CallScreens.start as the previous screen, so starting again destroys this
     * one.
     */
    private ServiceController<OutService> controller;
    private OutService service;

    @Before
    public void setUp() {
        PhoneHost.install();
        PhoneHost.contact("Bob Ray");
    }

    @After
    public void tearDown() {
        PhoneHost.reset();
    }

    /** Starts the outgoing call screen as the companion app does, after ending the last one. */
    private OutService start(boolean numberFormat, boolean backpress, boolean callBack) {
        // Returns the new service and also stores it, so tests can chain a click onto the start.
        controller = CallScreens.start(OutService.class, controller, "5559876543", numberFormat, backpress, callBack);
        return service = controller.get();
    }

    @Test
    public void startShowsTheOutgoingCallScreenWithItsTimerRunning() {
        // numberFormat true, so 5559876543 must show as (555)987-6543.
        start(true, false, false);

        assertEquals(Arrays.asList(service.root), PhoneHost.windows());
        WindowManager.LayoutParams params = PhoneHost.params(service.root);
        // With no theme preferences saved: a TYPE_SYSTEM_ERROR window, Animation_Activity, layout
        // over the status bar and the image1 background.
        assertEquals(WindowManager.LayoutParams.TYPE_SYSTEM_ERROR, params.type);
        assertEquals(android.R.style.Animation_Activity, params.windowAnimations);
        CallScreens.assertFullScreen(service.root, true);
        assertEquals("(555)987-6543", service.txt_outgoing_number.getText().toString());
        assertEquals("Bob Ray", service.txt_outgoing_name.getText().toString());
        assertEquals(PhoneHost.color(R.drawable.image1), PhoneHost.color(service.img_background.getDrawable()));
        assertEquals(View.VISIBLE, service.txt_sec.getVisibility());
        // The timer is visible from the start; exact equality holds because the clock is not
        // advanced between start and this check.
        assertEquals(SystemClock.elapsedRealtime(), service.txt_sec.getBase());
    }

    @Test
    public void startShowsAnUnknownCallerAndTheNumberAsGiven() {
        // With no contact match the name falls back to "Unknown" and the unformatted number is
        // shown as given.
        PhoneHost.contact(null);
        start(false, false, false);

        assertEquals("5559876543", service.txt_outgoing_number.getText().toString());
        assertEquals("Unknown", service.txt_outgoing_name.getText().toString());
    }

    @Test
    public void backgroundIsTheContactPhotoThenTheCustomPictureThenTheSavedDrawable() throws Exception {
        CallScreens.assertBackgroundOrder(() -> start(false, false, false).img_background);
    }

    @Test
    public void themeSettingsPickTheAnimationAndFullScreen() {
        // Animation "4" with full screen off: Animation_InputMethod, and FLAG_FULLSCREEN set
        // instead of FLAG_LAYOUT_IN_SCREEN.
        CallScreens.setTheme("4", false);
        start(false, false, false);

        assertEquals(android.R.style.Animation_InputMethod, PhoneHost.params(service.root).windowAnimations);
        CallScreens.assertFullScreen(service.root, false);
    }

    @Test
    public void declineHangsUpResetsAudioAndHandsBackToTheCompanion() {
        start(false, false, true);
        // Audio is left in a call state so the hang-up can be shown to reset it.
        CallScreens.setCallAudio();

        service.btn_call_decline.performClick();

        CallScreens.assertHungUp(service);
        // callBack true, so the hang-up must start the companion's call-back service with Bob
        // Ray's number and name.
        CallScreens.assertCallBack("5559876543", "Bob Ray");
    }

    @Test
    public void declineWithoutCallBackStartsNothing() {
        start(false, false, false);

        service.btn_call_decline.performClick();

        CallScreens.assertHungUp(service);
        // callBack false, so no service is started after the hang-up.
        assertNull(shadowOf(PhoneHost.app()).getNextStartedService());
    }

    @Test
    public void declineWithoutTheHangUpAccessorStillClosesTheScreen() {
        PhoneHost.noHangUpAccessor();
        // With the hang-up accessor removed, no call is counted, yet the screen must still close,
        // reset audio and stop itself.
        start(false, false, false).btn_call_decline.performClick();

        CallScreens.assertClosed(service, 0);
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
    public void backClosesTheScreenOnlyWhenTheStarterAllowsIt() {
        // Backpress false: back leaves root attached; the second start with Backpress true lets
        // back remove it.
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

        // IDLE makes the service reset audio and stop itself; the windows are only checked empty
        // after destroy.
        PhoneHost.callState(TelephonyManager.CALL_STATE_IDLE);

        CallScreens.assertAudioReset();
        assertTrue(shadowOf(service).isStoppedBySelf());
        controller.destroy();
        assertTrue(PhoneHost.windows().isEmpty());
    }

    @Test
    public void anEndedScreenHearsNoMoreCallStates() {
        CallScreens.assertDeafOnceEnded(OutService.class);
    }
}
