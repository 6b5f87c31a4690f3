package com.dorrario.hd.ios.themeos7;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.os.Environment;
import android.os.SystemClock;
import android.telephony.TelephonyManager;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;
import java.io.File;
import java.util.Arrays;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;

@RunWith(RobolectricTestRunner.class)
public class OutServiceTest {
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
        if (controller != null) {
            controller.destroy();
        }
        Intent intent = new Intent(PhoneHost.app(), OutService.class)
                .putExtra("OutNumber", "5559876543")
                .putExtra("NumberFormat", numberFormat)
                .putExtra("Backpress", backpress)
                .putExtra("CallBack", callBack);
        controller = Robolectric.buildService(OutService.class, intent).create().startCommand(0, 1);
        return service = controller.get();
    }

    @Test
    public void startShowsTheOutgoingCallScreenWithItsTimerRunning() {
        start(true, false, false);

        assertEquals(Arrays.asList(service.root), PhoneHost.windows());
        WindowManager.LayoutParams params = PhoneHost.params(service.root);
        assertEquals(WindowManager.LayoutParams.TYPE_SYSTEM_ERROR, params.type);
        assertEquals(android.R.style.Animation_Activity, params.windowAnimations);
        assertEquals("(555)987-6543", service.txt_outgoing_number.getText().toString());
        assertEquals("Bob Ray", service.txt_outgoing_name.getText().toString());
        assertEquals(PhoneHost.color(R.drawable.image1), PhoneHost.color(service.img_background.getDrawable()));
        assertEquals(View.VISIBLE, service.txt_sec.getVisibility());
        assertEquals(SystemClock.elapsedRealtime(), service.txt_sec.getBase());
    }

    @Test
    public void startShowsAnUnknownCallerAndTheNumberAsGiven() {
        PhoneHost.contact(null);
        start(false, false, false);

        assertEquals("5559876543", service.txt_outgoing_number.getText().toString());
        assertEquals("Unknown", service.txt_outgoing_name.getText().toString());
    }

    @Test
    public void backgroundIsTheContactPhotoThenTheCustomPictureThenTheSavedDrawable() throws Exception {
        Context app = PhoneHost.app();
        app.getSharedPreferences("HDCallScreen", 0).edit().putInt("Background", R.drawable.number_fill).commit();
        start(false, false, false);
        assertEquals(PhoneHost.color(R.drawable.number_fill), PhoneHost.color(service.img_background.getDrawable()));

        app.getSharedPreferences("HDCallScreen", 0).edit().putBoolean("CustomBackground", true).commit();
        PhoneHost.picture(new File(Environment.getExternalStorageDirectory(), "HDCALLBGLIGHT.jpg"), 0xFF00FF00);
        start(false, false, false);
        assertEquals(0xFF00FF00, PhoneHost.color(service.img_background.getDrawable()));

        PhoneHost.Contacts.photo = PhoneHost.picture(new File(app.getCacheDir(), "bob.png"), 0xFFFF0000);
        start(false, false, false);
        assertEquals(0xFFFF0000, PhoneHost.color(service.img_background.getDrawable()));
    }

    @Test
    public void themeSettingsPickTheAnimationAndFullScreen() {
        PhoneHost.app().getSharedPreferences("PrefCallscreenThemeLight", 0).edit()
                .putString("prefanimation", "4").putBoolean("preffullscreen", false).commit();
        start(false, false, false);

        WindowManager.LayoutParams params = PhoneHost.params(service.root);
        assertEquals(android.R.style.Animation_InputMethod, params.windowAnimations);
        assertTrue((params.flags & WindowManager.LayoutParams.FLAG_FULLSCREEN) != 0);
        assertFalse((params.flags & WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN) != 0);
    }

    @Test
    public void declineHangsUpResetsAudioAndHandsBackToTheCompanion() {
        start(false, false, true);
        AudioManager audio = PhoneHost.audio();
        audio.setMode(AudioManager.MODE_IN_CALL);
        audio.setSpeakerphoneOn(true);
        audio.setMicrophoneMute(true);

        service.btn_call_decline.performClick();

        assertEquals(1, PhoneHost.endedCalls);
        assertFalse(audio.isSpeakerphoneOn());
        assertFalse(audio.isMicrophoneMute());
        assertEquals(AudioManager.MODE_NORMAL, audio.getMode());
        assertTrue(PhoneHost.windows().isEmpty());
        assertTrue(shadowOf(service).isStoppedBySelf());
        Intent callBack = shadowOf(PhoneHost.app()).getNextStartedService();
        assertEquals(new ComponentName("com.dorrario.hd.themes", "com.dorrario.hd.themes.ServiceCallBackActivity"),
                callBack.getComponent());
        assertEquals("5559876543", callBack.getStringExtra("Number"));
        assertEquals("Bob Ray", callBack.getStringExtra("Name"));
    }

    @Test
    public void declineWithoutCallBackStartsNothing() {
        start(false, false, false);

        service.btn_call_decline.performClick();

        assertEquals(1, PhoneHost.endedCalls);
        assertTrue(PhoneHost.windows().isEmpty());
        assertNull(shadowOf(PhoneHost.app()).getNextStartedService());
    }

    @Test
    public void muteAndSpeakerToggleTheAudioAndTheirIcons() {
        start(false, false, false);
        AudioManager audio = PhoneHost.audio();

        service.btn_mute.performClick();
        assertTrue(audio.isMicrophoneMute());
        assertEquals(AudioManager.MODE_IN_CALL, audio.getMode());
        InServiceTest.assertIcon(R.drawable.ic_mute_select, R.drawable.number_fill, service.img_mute, service.ic_btn_mute_border);
        service.btn_mute.performClick();
        assertFalse(audio.isMicrophoneMute());
        assertEquals(AudioManager.MODE_NORMAL, audio.getMode());
        InServiceTest.assertIcon(R.drawable.ic_mute, R.drawable.number_border, service.img_mute, service.ic_btn_mute_border);

        service.btn_speaker.performClick();
        assertTrue(audio.isSpeakerphoneOn());
        assertEquals(AudioManager.MODE_IN_CALL, audio.getMode());
        InServiceTest.assertIcon(R.drawable.ic_speaker_select, R.drawable.number_fill, service.img_speaker, service.ic_btn_speaker_border);
        service.btn_speaker.performClick();
        assertFalse(audio.isSpeakerphoneOn());
        assertEquals(AudioManager.MODE_NORMAL, audio.getMode());
        InServiceTest.assertIcon(R.drawable.ic_speaker, R.drawable.number_border, service.img_speaker, service.ic_btn_speaker_border);
    }

    @Test
    public void shrinkButtonsSwapTheScreenForTheStripAndBack() {
        start(false, false, false);

        for (View button : new View[] {service.btn_keypad, service.btn_addcall, service.btn_facetime, service.btn_contact}) {
            button.performClick();
            assertEquals(Arrays.asList(service.root1), PhoneHost.windows());
            assertEquals(View.VISIBLE, service.TapToBackLayout.getVisibility());

            service.TapToBackLayout.performClick();
            assertEquals(Arrays.asList(service.root), PhoneHost.windows());
            assertEquals(View.GONE, service.TapToBackLayout.getVisibility());
        }

        service.btn_keypad.performClick();
        controller.destroy();
        assertTrue(PhoneHost.windows().isEmpty());
    }

    @Test
    public void backClosesTheScreenOnlyWhenTheStarterAllowsIt() {
        start(false, false, false);
        pressBack();
        assertEquals(Arrays.asList(service.root), PhoneHost.windows());

        start(false, true, false);
        pressBack();
        assertTrue(PhoneHost.windows().isEmpty());
    }

    private void pressBack() {
        service.root.requestFocus();
        service.root.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
    }

    @Test
    public void idleCallStateResetsAudioAndEndsTheService() {
        start(false, false, false);
        service.btn_speaker.performClick();

        PhoneHost.callState(TelephonyManager.CALL_STATE_IDLE);

        assertFalse(PhoneHost.audio().isSpeakerphoneOn());
        assertEquals(AudioManager.MODE_NORMAL, PhoneHost.audio().getMode());
        assertTrue(shadowOf(service).isStoppedBySelf());
        controller.destroy();
        assertTrue(PhoneHost.windows().isEmpty());
    }
}
