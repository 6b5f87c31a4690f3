/*
 * Fakes the phone's side for Robolectric tests of a call screen, keeping what the screen does in
 * static fields that the tests read back. install resets those fields, puts in a telephony proxy
 * that counts hang-ups, and registers a media controller under the telecom package that records
 * the media-button key events it is sent. Contacts serves one contact row and an optional display
 * photo from static fields that contact sets. callState pushes a call state, then runs the main
 * looper forward so delayed work happens. reset clears the static telephony hook that install
 * sets.
 */
package com.dorrario.hd.ios.themeos7;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.res.AssetFileDescriptor;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.media.AudioManager;
import android.media.session.MediaController;
import android.media.session.ISessionController;
import android.media.session.MediaSession;
import android.media.session.MediaSessionManager;
import android.net.Uri;
import android.os.Looper;
import android.os.ParcelFileDescriptor;
import android.provider.BaseColumns;
import android.provider.ContactsContract;
import android.telephony.TelephonyManager;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;
import com.android.internal.telephony.ITelephony;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.lang.reflect.Array;
import java.lang.reflect.Proxy;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.Function;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowWindowManagerImpl;

/** The phone's part in the call screen tests, set up through Robolectric's shadows. */
final class PhoneHost {
    /** The hidden hang-up call that the phones this code targets had on their telephony object. */
    public interface EndCall {
        boolean endCall();
    }

    /**
     * Counts endCall invocations on the telephony proxy; install sets it back to zero.
     */
    static int endedCalls;
    /**
     * Key events sent to the telecom media controller, in the order they arrived; install clears
     * it.
     */
    static final List<KeyEvent> telecomKeys = new ArrayList<>();

    static Application app() {
        return RuntimeEnvironment.getApplication();
    }

    static void install() {
        endedCalls = 0;
        telecomKeys.clear();
        // The proxy implements both ITelephony and EndCall, so the object has a public endCall
        // method; each call adds one to endedCalls and reports success.
        TelephonyManager.setupITelephonyForTest(service(ITelephony.class, "endCall", args -> {
            endedCalls++;
            return true;
        }, EndCall.class));
        // The session token wraps a proxy ISessionController whose sendMediaButton stores its
        // second argument as a KeyEvent; every other controller method returns a default.
        MediaController telecom = new MediaController(app(), new MediaSession.Token(0,
                service(ISessionController.class, "sendMediaButton",
                        args -> telecomKeys.add((KeyEvent) args[1]))));
        // The telecom package name sets this controller apart among the controllers the session
        // manager lists.
        shadowOf(telecom).setPackageName("com.android.server.telecom");
        shadowOf((MediaSessionManager) app().getSystemService(Context.MEDIA_SESSION_SERVICE))
                .addController(telecom);
    }

    /** A system service object of the host that answers one call; the rest do nothing. */
    private static <T> T service(Class<T> type, String call, Function<Object[], Object> answer, Class<?>... more) {
        // The interface list is the extra interfaces followed by type, so more = {EndCall} gives
        // {EndCall, ITelephony}; the cast below holds because type is always in the list.
        Class<?>[] types = Arrays.copyOf(more, more.length + 1);
        types[more.length] = type;
        // The named call goes to answer; equals and hashCode use identity; any other method with a
        // primitive result gets that type's zero value from a fresh one-element array (false, 0,
        // 0.0), and void or object methods get null.
        return type.cast(Proxy.newProxyInstance(PhoneHost.class.getClassLoader(), types, (proxy, method, args) ->
                        method.getName().equals(call) ? answer.apply(args)
                        : method.getName().equals("equals") ? proxy == args[0]
                        : method.getName().equals("hashCode") ? System.identityHashCode(proxy)
                        : method.getReturnType().isPrimitive() && method.getReturnType() != void.class
                        ? Array.get(Array.newInstance(method.getReturnType(), 1), 0) : null));
    }

    /** A phone whose telephony object lacks the hidden accessor that leads to the hang-up call. */
    static void noHangUpAccessor() {
        // Registered for TELEPHONY_SERVICE, so later getSystemService calls on the app return this
        // bare subclass instance.
        shadowOf(app()).setSystemService(Context.TELEPHONY_SERVICE, new TelephonyManager(app()) { });
    }

    static void reset() {
        // Clears the static ITelephony hook so the counting proxy does not carry over into later
        // tests.
        TelephonyManager.setupITelephonyForTest(null);
    }

    /** The phone's contacts: one contact with an optional display photo, or no one. */
    public static class Contacts extends ContentProvider {
        /**
         * Shared with contact; when null, every query returns an empty cursor.
         */
        static String name;
        /**
         * Cleared by contact, so a test that wants a photo sets this after calling it.
         */
        static File photo;

        @Override
        public boolean onCreate() {
            return true;
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
            // The cursor has exactly the requested columns, in the requested order.
            MatrixCursor cursor = new MatrixCursor(projection);
            if (name != null) {
                Object[] row = new Object[projection.length];
                for (int column = 0; column < row.length; column++) {
                    // Each _ID column gets "7" and every other column gets the name; projection
                    // {_id, display_name} with name "Ann" gives the row {"7", "Ann"}.
                    row[column] = projection[column].equals(BaseColumns._ID) ? "7" : name;
                }
                cursor.addRow(row);
            }
            return cursor;
        }

        @Override
        public AssetFileDescriptor openAssetFile(Uri uri, String mode) throws FileNotFoundException {
            // Only the display photo of contact 7, the id that query reports, is served; any other
            // path, or a null photo, throws.
            if (photo == null || !uri.getPath().equals("/contacts/7/display_photo")) {
                throw new FileNotFoundException(uri.toString());
            }
            // The whole file opens read-only; UNKNOWN_LENGTH makes the descriptor run to the end
            // of the file.
            return new AssetFileDescriptor(ParcelFileDescriptor.open(photo,
                    ParcelFileDescriptor.MODE_READ_ONLY), 0, AssetFileDescriptor.UNKNOWN_LENGTH);
        }

        @Override
        public String getType(Uri uri) {
            return null;
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            return null;
        }

        @Override
        public int delete(Uri uri, String selection, String[] args) {
            return 0;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] args) {
            return 0;
        }
    }

    /** The contacts lookup finds this name, or no one when name is null; the contact has no photo. */
    static void contact(String name) {
        Contacts.name = name;
        Contacts.photo = null;
        // Registering under the contacts authority makes ContactsContract URIs resolve to this
        // provider.
        Robolectric.setupContentProvider(Contacts.class, ContactsContract.AUTHORITY);
    }

    /** Writes a solid image of this colour to a file, as a photo or picture on the phone. */
    static File picture(File file, int color) throws IOException {
        // Every pixel of the 8x8 image gets the same colour, so color() can read any one pixel
        // back.
        Bitmap bitmap = Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(color);
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        return file;
    }

    /** Reports the call state, then lets the services' delayed listeners register and hear it. */
    static void callState(int state) {
        shadowOf((TelephonyManager) app().getSystemService(Context.TELEPHONY_SERVICE))
                .setCallState(state);
        // Two seconds of simulated time run the main-looper tasks that are due within that window.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
    }

    static AudioManager audio() {
        return (AudioManager) app().getSystemService(Context.AUDIO_SERVICE);
    }

    static List<View> windows() {
        // Returns the views added through the window manager, as the Robolectric shadow recorded
        // them.
        return ((ShadowWindowManagerImpl) shadowOf(
                (WindowManager) app().getSystemService(Context.WINDOW_SERVICE))).getViews();
    }

    static WindowManager.LayoutParams params(View window) {
        return (WindowManager.LayoutParams) window.getLayoutParams();
    }

    /** The colour of a solid placeholder image. */
    static int color(Drawable drawable) {
        // Needs a BitmapDrawable; for a solid image the top-left pixel gives its colour.
        return ((BitmapDrawable) drawable).getBitmap().getPixel(0, 0);
    }

    static int color(int drawableId) {
        return color(app().getResources().getDrawable(drawableId));
    }
}
