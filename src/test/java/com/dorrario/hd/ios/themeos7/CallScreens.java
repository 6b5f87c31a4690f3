/*
 * Shared Robolectric helpers that InServiceTest and OutServiceTest use to start a call screen
 * service with the companion's intent extras and to check what it shows and does. start builds
 * each new service from the previous controller, so a test can chain screens, and the assertion
 * helpers read the result through PhoneHost (windows, audio, endedCalls, layout params, colours)
 * and Robolectric shadows. State is shared through the HDCallScreen and PrefCallscreenThemeLight
 * preference files and PhoneHost statics such as Contacts.photo and endedCalls. These persist
 * between calls within a test, so settings made by one step stay in force for the next.
 */
package com.dorrario.hd.ios.themeos7;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Service;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.os.Environment;
import android.telephony.TelephonyManager;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;
import java.io.File;
import java.util.Arrays;
import java.util.function.Supplier;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ServiceController;

/** Checks that the incoming and outgoing call screens share. */
final class CallScreens {
    /** Starts a call screen as the companion app does, after ending the last one. */
    static <T extends Service> ServiceController<T> start(Class<T> screen, ServiceController<T> last,
            String number, boolean numberFormat, boolean backpress, boolean callBack) {
        // Destroying the previous screen first leaves only the new screen's windows attached,
        // which the exact window-list comparisons in the tests depend on.
        if (last != null) {
            last.destroy();
        }
        // The extras are read by both screens: OutNumber carries the number for incoming and
        // outgoing alike. NumberFormat turns 5551234567 into (555)123-4567, Backpress lets the
        // back key close the screen, and CallBack makes a hang-up start the companion's call-back
        // service.
        Intent intent = new Intent(PhoneHost.app(), screen)
                .putExtra("OutNumber", number)
                .putExtra("NumberFormat", numberFormat)
                .putExtra("Backpress", backpress)
                .putExtra("CallBack", callBack);
        // create() runs onCreate and startCommand(0, 1) runs onStartCommand with no flags and
        // start id 1; the returned controller is what the caller hands back as last on its next
        // start.
        return Robolectric.buildService(screen, intent).create().startCommand(0, 1);
    }

    /** Each start gives the new screen's background: saved drawable, then custom picture, then photo. */
    static void assertBackgroundOrder(Supplier<ImageView> start) throws Exception {
        Context app = PhoneHost.app();
        // commit() writes synchronously, so the value is stored before start.get() builds the
        // screen that reads it.
        app.getSharedPreferences("HDCallScreen", Context.MODE_PRIVATE).edit().putInt("Background", R.drawable.number_fill).commit();
        assertEquals(PhoneHost.color(R.drawable.number_fill), PhoneHost.color(start.get().getDrawable()));

        app.getSharedPreferences("HDCallScreen", Context.MODE_PRIVATE).edit().putBoolean("CustomBackground", true).commit();
        // The green picture is only used because CustomBackground was switched on just before, and
        // the saved drawable stays set, so this proves the custom picture wins over it.
        PhoneHost.picture(new File(Environment.getExternalStorageDirectory(), "HDCALLBGLIGHT.jpg"), 0xFF00FF00);
        assertEquals(0xFF00FF00, PhoneHost.color(start.get().getDrawable()));

        // The custom picture and saved drawable are still set, so the red contact photo showing
        // proves the photo wins over both.
        PhoneHost.Contacts.photo = PhoneHost.picture(new File(app.getCacheDir(), "photo.png"), 0xFFFF0000);
        assertEquals(0xFFFF0000, PhoneHost.color(start.get().getDrawable()));
    }

    /**
     * Must run before a screen starts, since the screen reads these values when it is built; the
     * tests show "2" gives Animation_Dialog and "4" gives Animation_InputMethod.
     */
    static void setTheme(String animation, boolean fullScreen) {
        PhoneHost.app().getSharedPreferences("PrefCallscreenThemeLight", Context.MODE_PRIVATE).edit()
                .putString("prefanimation", animation).putBoolean("preffullscreen", fullScreen).commit();
    }

    /**
     * Exactly one of the two flags is expected: true means FLAG_LAYOUT_IN_SCREEN set and
     * FLAG_FULLSCREEN clear, false means the reverse, as with the full-screen preference off.
     */
    static void assertFullScreen(View root, boolean overStatusBar) {
        int flags = PhoneHost.params(root).flags;
        assertEquals(overStatusBar, (flags & WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN) != 0);
        assertEquals(!overStatusBar, (flags & WindowManager.LayoutParams.FLAG_FULLSCREEN) != 0);
    }

    /** Speaker, mute and mode as a call may leave them, for a hang-up to reset. */
    static void setCallAudio() {
        // Each value is the opposite of what assertAudioReset expects, so a passing reset proves
        // the screen changed all three.
        AudioManager audio = PhoneHost.audio();
        audio.setMode(AudioManager.MODE_IN_CALL);
        audio.setSpeakerphoneOn(true);
        audio.setMicrophoneMute(true);
    }

    static void assertAudioReset() {
        assertFalse(PhoneHost.audio().isSpeakerphoneOn());
        assertFalse(PhoneHost.audio().isMicrophoneMute());
        assertEquals(AudioManager.MODE_NORMAL, PhoneHost.audio().getMode());
    }

    /**
     * A normal hang-up ends exactly one call on a freshly counted screen.
     */
    static void assertHungUp(Service service) {
        assertClosed(service, 1);
    }

    /** The screen is gone, audio reset and the service stopped, after this many calls were ended. */
    static void assertClosed(Service service, int endedCalls) {
        // endedCalls accumulates over every screen started in one test, so callers pass the
        // running total, or 0 when the hang-up accessor is removed.
        assertEquals(endedCalls, PhoneHost.endedCalls);
        assertAudioReset();
        assertTrue(PhoneHost.windows().isEmpty());
        // isStoppedBySelf shows the service called stopSelf itself; the controller did not destroy
        // it.
        assertTrue(shadowOf(service).isStoppedBySelf());
    }

    static void assertCallBack(String number, String name) {
        // Takes the next service the app started; it must name the companion's
        // ServiceCallBackActivity and carry the number and the resolved contact name.
        Intent callBack = shadowOf(PhoneHost.app()).getNextStartedService();
        assertEquals(new ComponentName("com.dorrario.hd.themes", "com.dorrario.hd.themes.ServiceCallBackActivity"),
                callBack.getComponent());
        assertEquals(number, callBack.getStringExtra("Number"));
        assertEquals(name, callBack.getStringExtra("Name"));
    }

    /** Taps mute and speaker on and off, checking the audio state, icon and border each time. */
    static void assertToggles(View mute, ImageView muteIcon, View muteBorder,
                              View speaker, ImageView speakerIcon, View speakerBorder) {
        // Each control is tapped on and then off; the mode follows it, MODE_IN_CALL while on and
        // MODE_NORMAL once off, so speaker is tested from a normal state.
        AudioManager audio = PhoneHost.audio();
        mute.performClick();
        assertTrue(audio.isMicrophoneMute());
        assertEquals(AudioManager.MODE_IN_CALL, audio.getMode());
        assertIcon(R.drawable.ic_mute_select, R.drawable.number_fill, muteIcon, muteBorder);
        mute.performClick();
        assertFalse(audio.isMicrophoneMute());
        assertEquals(AudioManager.MODE_NORMAL, audio.getMode());
        assertIcon(R.drawable.ic_mute, R.drawable.number_border, muteIcon, muteBorder);

        speaker.performClick();
        assertTrue(audio.isSpeakerphoneOn());
        assertEquals(AudioManager.MODE_IN_CALL, audio.getMode());
        assertIcon(R.drawable.ic_speaker_select, R.drawable.number_fill, speakerIcon, speakerBorder);
        speaker.performClick();
        assertFalse(audio.isSpeakerphoneOn());
        assertEquals(AudioManager.MODE_NORMAL, audio.getMode());
        assertIcon(R.drawable.ic_speaker, R.drawable.number_border, speakerIcon, speakerBorder);
    }

    /**
     * Both sides go through PhoneHost.color, so a resource id and the drawable a view holds are
     * compared in the same terms.
     */
    private static void assertIcon(int icon, int border, ImageView image, View borderView) {
        assertEquals(PhoneHost.color(icon), PhoneHost.color(image.getDrawable()));
        assertEquals(PhoneHost.color(border), PhoneHost.color(borderView.getBackground()));
    }

    /** Each button swaps the screen for the strip, and a tap on the strip brings the screen back. */
    static void assertShrinks(View root, View strip, View tapToBack, View... buttons) {
        // After each button only the strip may be attached, and after the tap back only root, so a
        // button that leaves a window behind fails at once.
        for (View button : buttons) {
            button.performClick();
            assertEquals(Arrays.asList(strip), PhoneHost.windows());
            assertEquals(View.VISIBLE, tapToBack.getVisibility());

            tapToBack.performClick();
            assertEquals(Arrays.asList(root), PhoneHost.windows());
            assertEquals(View.GONE, tapToBack.getVisibility());
        }
    }

    /** An ended screen hears no call state: its listener is dropped and a pending one never starts. */
    static <T extends Service> void assertDeafOnceEnded(Class<T> screen) {
        // First case: the screen is destroyed before any call state arrives, and a later IDLE must
        // not make it stop itself.
        ServiceController<T> ended = start(screen, null, "5551234567", false, false, false).destroy();
        PhoneHost.callState(TelephonyManager.CALL_STATE_IDLE);
        assertFalse(shadowOf(ended.get()).isStoppedBySelf());

        // Second case: the screen hears OFFHOOK while live and is then destroyed, and the later
        // IDLE must still not reach it.
        ended = start(screen, null, "5551234567", false, false, false);
        PhoneHost.callState(TelephonyManager.CALL_STATE_OFFHOOK);
        ended.destroy();
        PhoneHost.callState(TelephonyManager.CALL_STATE_IDLE);
        assertFalse(shadowOf(ended.get()).isStoppedBySelf());
    }

    static void pressBack(View root) {
        // Focus first so the back key goes through root's key handling; only an ACTION_DOWN event
        // is sent.
        root.requestFocus();
        root.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
    }
}
