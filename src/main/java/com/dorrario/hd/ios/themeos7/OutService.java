/*
 * Shows an outgoing-call screen from a background service as a system-level overlay window added
 * through WindowManager. onCreate builds the window parameters, inflates two layouts (root, the
 * full call screen, and root1, a strip the height of the status bar), wires the buttons and
 * attaches root. onStartCommand runs after onCreate and fills in the number, contact name,
 * background image and call timer on those views. onClick toggles mute and speaker through
 * AudioManager, swaps between the two windows, or ends the call and tears everything down. A
 * call-state listener, registered two seconds after creation, stops the service when the line goes
 * idle, and onDestroy removes whichever window is attached and unregisters that listener.
 */
package com.dorrario.hd.ios.themeos7;

import android.app.Service;
import android.content.ComponentName;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.PixelFormat;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.provider.ContactsContract;
import android.provider.ContactsContract.PhoneLookup;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.Chronometer;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

/**
 * Listens for clicks and keys on its own views. isBack records which of root and root1 is
 * attached, and both finish and the TapToBack case rely on it to remove the right view.
 */
public class OutService extends Service implements View.OnClickListener, View.OnKeyListener
{

    ImageView img_background, img_mute, img_speaker;
    RelativeLayout btn_speaker, btn_keypad, btn_addcall, btn_facetime, btn_contact, btn_mute, btn_call_decline;
    RelativeLayout ic_btn_mute_border, ic_btn_speaker_border, TapToBackLayout;
    /**
     * root is the full call screen and root1 is the thin top strip holding TapToBackLayout; the
     * swaps in onClick keep only one of them attached at a time.
     */
    View root;
    View root1;
    TextView txt_outgoing_number, txt_outgoing_name;

    /**
     * Set in onCreate from the full-screen preference; it also carries the chosen window
     * animation.
     */
    private WindowManager.LayoutParams mLayoutParams;
    /**
     * Full width, status-bar height, pinned to the top; FLAG_NOT_FOCUSABLE keeps key input away
     * from the strip and lets touches outside it reach the windows below.
     */
    private WindowManager.LayoutParams mLayoutParams_back;
    private WindowManager mWindowManager;

    /**
     * Both are filled in onStartCommand. ContactName stays null when no contact matches, and both
     * values are passed to the callback service on decline.
     */
    String Outgoing_Number, ContactName;

    /**
     * Only mCallBack starts as true. mNumberFormat and mBackpress stay null until onStartCommand
     * reads extras, which is why they are tested with Boolean.TRUE.equals instead of being
     * unboxed. When extras exist but lack the CallBack key, getBoolean returns false and replaces
     * the true default.
     */
    Boolean mNumberFormat, mBackpress, mCallBack = true;
    Chronometer txt_sec;
    /**
     * True while root1 is shown in place of root.
     */
    Boolean isBack = false;

    SharedPreferences preferences;
    Handler mHandler;
    PhoneStateListener phoneStateListener;

    /**
     * Loaded from assets in onCreate; FontLight is the one applied to the text views.
     */
    Typeface FontThin, FontMedium, FontLight;

    @Override
    public void onClick(View v)
    {
        // Every case runs on the main thread, so the Thread.sleep calls below hold up the UI for
        // half a second each.
        switch (v.getId())
        {
            case R.id.btn_mute:
                try
                {
                    Thread.sleep(500);
                }
                catch (InterruptedException ignored)
                {
                }

                AudioManager mute = (AudioManager) getSystemService(AUDIO_SERVICE);

                // The toggle follows the system microphone state reported by AudioManager, not a
                // field, so the icon and border match the real state. Muting also switches the
                // mode to in-call, and unmuting returns it to normal.
                if (!mute.isMicrophoneMute())
                {
                    mute.setMode(AudioManager.MODE_IN_CALL);
                    mute.setMicrophoneMute(true);
                    Bitmap src1 = ((BitmapDrawable) getResources().getDrawable(R.drawable.ic_mute_select)).getBitmap();
                    img_mute.setImageBitmap(src1);
                    ic_btn_mute_border.setBackground(getResources().getDrawable(R.drawable.number_fill));
                }
                else
                {
                    mute.setMicrophoneMute(false);
                    mute.setMode(AudioManager.MODE_NORMAL);
                    Bitmap src1 = ((BitmapDrawable) getResources().getDrawable(R.drawable.ic_mute)).getBitmap();
                    img_mute.setImageBitmap(src1);
                    ic_btn_mute_border.setBackground(getResources().getDrawable(R.drawable.number_border));
                }
                break;

            case R.id.btn_keypad:
                // The keypad, addcall, facetime and contact cases all do the same swap: make the
                // tap target visible, remove the full screen, and show the top strip so the
                // windows underneath can be used.
                TapToBackLayout.setVisibility(View.VISIBLE);
                // root has to come off before root1 goes on; afterwards finish removes only the
                // view that isBack points to.
                mWindowManager.removeView(root);
                mWindowManager.addView(root1, mLayoutParams_back);
                isBack = true;
                break;

            case R.id.btn_speaker:
                try
                {
                    Thread.sleep(500);
                }
                catch (InterruptedException ignored)
                {
                }

                AudioManager speaker = (AudioManager) getSystemService(AUDIO_SERVICE);
                // Same pattern as mute: the current speakerphone state decides the direction, and
                // the mode moves to in-call when turning on and back to normal when turning off.
                if (!speaker.isSpeakerphoneOn())
                {
                    speaker.setMode(AudioManager.MODE_IN_CALL);
                    speaker.setSpeakerphoneOn(true);
                    Bitmap src1 = ((BitmapDrawable) getResources().getDrawable(R.drawable.ic_speaker_select)).getBitmap();
                    img_speaker.setImageBitmap(src1);
                    ic_btn_speaker_border.setBackgroundResource(R.drawable.number_fill);
                }
                else
                {
                    speaker.setSpeakerphoneOn(false);
                    speaker.setMode(AudioManager.MODE_NORMAL);
                    Bitmap src1 = ((BitmapDrawable) getResources().getDrawable(R.drawable.ic_speaker)).getBitmap();
                    img_speaker.setImageBitmap(src1);
                    ic_btn_speaker_border.setBackgroundResource(R.drawable.number_border);
                }
                break;

            case R.id.btn_addcall:
                TapToBackLayout.setVisibility(View.VISIBLE);
                mWindowManager.removeView(root);
                mWindowManager.addView(root1, mLayoutParams_back);
                isBack = true;
                break;

            case R.id.btn_facetime:
                TapToBackLayout.setVisibility(View.VISIBLE);
                mWindowManager.removeView(root);
                mWindowManager.addView(root1, mLayoutParams_back);
                isBack = true;
                break;

            case R.id.btn_contact:
                TapToBackLayout.setVisibility(View.VISIBLE);
                mWindowManager.removeView(root);
                mWindowManager.addView(root1, mLayoutParams_back);
                isBack = true;
                break;

            case R.id.TapToBackLayout:
                TapToBackLayout.setVisibility(View.GONE);
                // The reverse swap adds root back before removing root1, so there is no moment
                // with neither overlay attached.
                mWindowManager.addView(root, mLayoutParams);
                mWindowManager.removeView(root1);
                isBack = false;
                break;

            // Ends the call if the hidden telephony interface can be reached, then resets audio,
            // removes the overlay, stops the service and, if requested, hands the number on to
            // another service.
            case R.id.btn_call_decline:

                // Hang up through the hidden ITelephony.endCall() via reflection
                TelephonyManager tm = (TelephonyManager) getApplicationContext().getSystemService(Context.TELEPHONY_SERVICE);
                Class clsTelMgr = null;

                try
                {
                    // Loading by the runtime class name gives the concrete TelephonyManager class,
                    // which is where getDeclaredMethod looks for the non-public accessor.
                    clsTelMgr = Class.forName(tm.getClass().getName());
                }
                catch (ClassNotFoundException e)
                {
                    e.printStackTrace();
                }

                Method m = null;

                try
                {
                    m = clsTelMgr.getDeclaredMethod("getITelephony");
                }
                catch (NoSuchMethodException e)
                {
                    e.printStackTrace();
                }

                // Without the hidden accessor, or the object it returns, the call can't be ended here;
                // the screen still closes.
                Object objITelephony = null;

                if (m != null)
                {
                    // The accessor is not public, so access checks must be turned off before it
                    // can be invoked.
                    m.setAccessible(true);

                    try
                    {
                        objITelephony = m.invoke(tm);
                    }
                    catch (IllegalAccessException e)
                    {
                        e.printStackTrace();
                    }
                    catch (IllegalArgumentException e)
                    {
                        e.printStackTrace();
                    }
                    catch (InvocationTargetException e)
                    {
                        e.printStackTrace();
                    }
                }

                if (objITelephony != null)
                {
                    Class clsITelephony = clsTelMgr;

                    try
                    {
                        // endCall is looked up on the runtime class of the object that the
                        // accessor returned.
                        clsITelephony = Class.forName(objITelephony.getClass().getName());
                    }
                    catch (ClassNotFoundException e)
                    {
                        e.printStackTrace();
                    }

                    Method m2 = m;

                    try
                    {
                        m2 = clsITelephony.getDeclaredMethod("endCall");
                    }
                    catch (NoSuchMethodException e)
                    {
                        e.printStackTrace();
                    }

                    // Access checks are turned off again because the implementing class's method
                    // may not be accessible from here.
                    m2.setAccessible(true);

                    try
                    {
                        m2.invoke(objITelephony);
                    }
                    catch (IllegalAccessException e)
                    {
                        e.printStackTrace();
                    }
                    catch (IllegalArgumentException e)
                    {
                        e.printStackTrace();
                    }
                    catch (InvocationTargetException e)
                    {
                        e.printStackTrace();
                    }
                }

                // The half-second pause sits between the hang-up attempt and the audio reset.
                try
                {
                    Thread.sleep(500);
                }
                catch (InterruptedException ignored)
                {
                }

                AudioManager audioManager = (AudioManager) getSystemService(AUDIO_SERVICE);
                // Speaker, mute and mode are all put back to normal so the next call starts from a
                // clean state; the IDLE listener case does the same.
                audioManager.setSpeakerphoneOn(false);
                audioManager.setMicrophoneMute(false);
                audioManager.setMode(AudioManager.MODE_NORMAL);

                // finish removes the overlay right away. onDestroy calls it again, which does
                // nothing because finish nulls both view references after removing one.
                finish();

                stopSelf();
                // Starts a service in another package by explicit component, passing the number
                // and the name; Name is null when no contact matched.
                if (mCallBack)
                {
                    ComponentName defaultComp = new ComponentName("com.dorrario.hd.themes", "com.dorrario.hd.themes.ServiceCallBackActivity");
                    Intent in = new Intent();
                    in.setComponent(defaultComp);
                    in.putExtra("Number", Outgoing_Number);
                    in.putExtra("Name", ContactName);
                    startService(in);
                }

                Log.i("LOG", "Button Decline");

                break;
        }
    }

    /**
     * Runs before the first onStartCommand, so every view that onStartCommand writes to already
     * exists.
     */
    @Override
    public void onCreate()
    {
        super.onCreate();
        Log.i("OnCreate", "Called");

        // The preference defaults to true. Both branches give a whole-screen system window that
        // shows over the lock screen, turns the screen on and dismisses the keyguard. True uses
        // FLAG_LAYOUT_IN_SCREEN; false uses FLAG_FULLSCREEN, which hides the status bar.
        if (getBootFull(getApplicationContext()))
        {
            mLayoutParams = new WindowManager.LayoutParams(
                    WindowManager.LayoutParams.FILL_PARENT,
                    WindowManager.LayoutParams.FILL_PARENT,
                    WindowManager.LayoutParams.TYPE_SYSTEM_ERROR,
                    WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN
                            | WindowManager.LayoutParams.FLAG_ALT_FOCUSABLE_IM
                            | WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED
                            | WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON
                            | WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD,
                    PixelFormat.TRANSLUCENT);
        }
        else
        {
            mLayoutParams = new WindowManager.LayoutParams(
                    WindowManager.LayoutParams.FILL_PARENT,
                    WindowManager.LayoutParams.FILL_PARENT,
                    WindowManager.LayoutParams.TYPE_SYSTEM_ERROR,
                    WindowManager.LayoutParams.FLAG_FULLSCREEN
                            | WindowManager.LayoutParams.FLAG_ALT_FOCUSABLE_IM
                            | WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED
                            | WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON
                            | WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD,
                    PixelFormat.TRANSLUCENT);
        }

        // Locks the call screen to portrait while it is attached.
        mLayoutParams.screenOrientation = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT;

        // The height comes from the platform status-bar dimension, so the strip covers just that
        // band; it is 0 if the resource is missing.
        mLayoutParams_back = new WindowManager.LayoutParams(
                WindowManager.LayoutParams.MATCH_PARENT,
                getStatusBarHeight(),
                WindowManager.LayoutParams.TYPE_SYSTEM_ERROR,
                WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE | WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN,
                PixelFormat.TRANSLUCENT);
        mLayoutParams_back.gravity = Gravity.TOP;
        mLayoutParams_back.x = 0;
        mLayoutParams_back.y = 0;
        mLayoutParams_back.screenOrientation = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT;

        Log.i("mLayoutParams", "Done");
        mWindowManager = (WindowManager) getSystemService(Context.WINDOW_SERVICE);

        LayoutInflater inflater = LayoutInflater.from(this);
        root = inflater.inflate(R.layout.activity_outgoing_layout, null);
        root1 = inflater.inflate(R.layout.activity_outgoing_layout_back, null);
        Log.i("mWindowManager", "Done");

        // root must be focusable, including in touch mode, to receive the Back key in onKey.
        root.setOnKeyListener(this);
        root.setFocusable(true);
        root.setFocusableInTouchMode(true);

        FontThin = Typeface.createFromAsset(getAssets(), "Roboto-Thin.ttf");
        FontMedium = Typeface.createFromAsset(getAssets(), "Roboto-Medium.ttf");
        FontLight = Typeface.createFromAsset(getAssets(), "Roboto-Light.ttf");

        img_mute = (ImageView) root.findViewById(R.id.ic_btn_mute);
        img_speaker = (ImageView) root.findViewById(R.id.ic_btn_speaker);

        btn_call_decline = (RelativeLayout) root.findViewById(R.id.btn_call_decline);

        img_background = (ImageView) root.findViewById(R.id.img_background);

        btn_mute = (RelativeLayout) root.findViewById(R.id.btn_mute);
        btn_speaker = (RelativeLayout) root.findViewById(R.id.btn_speaker);
        // Looked up in root1, not root; it is the tap area that brings the full screen back.
        TapToBackLayout = (RelativeLayout) root1.findViewById(R.id.TapToBackLayout);

        txt_sec = (Chronometer) root.findViewById(R.id.txt_contact_sec);
        txt_outgoing_number = (TextView) root.findViewById(R.id.txt_contact_number);
        txt_outgoing_name = (TextView) root.findViewById(R.id.txt_contact_name);

        txt_sec.setTypeface(FontLight);
        txt_outgoing_number.setTypeface(FontLight);
        txt_outgoing_name.setTypeface(FontLight);

        ic_btn_mute_border = (RelativeLayout) root.findViewById(R.id.ic_btn_mute_border);
        ic_btn_speaker_border = (RelativeLayout) root.findViewById(R.id.ic_btn_speaker_border);

        btn_keypad = (RelativeLayout) root.findViewById(R.id.btn_keypad);
        btn_addcall = (RelativeLayout) root.findViewById(R.id.btn_addcall);
        btn_facetime = (RelativeLayout) root.findViewById(R.id.btn_facetime);
        btn_contact = (RelativeLayout) root.findViewById(R.id.btn_contact);

        btn_call_decline.setOnClickListener(this);
        btn_speaker.setOnClickListener(this);
        btn_mute.setOnClickListener(this);
        btn_keypad.setOnClickListener(this);
        btn_addcall.setOnClickListener(this);
        btn_facetime.setOnClickListener(this);
        btn_contact.setOnClickListener(this);
        TapToBackLayout.setOnClickListener(this);

        // Outgoing_Number is still null at this point, since it is only set in onStartCommand.
        Log.i("NameSet", "" + Outgoing_Number);

        // Maps the stored index to a platform window animation: 1 toast, 2 dialog, 3 translucent,
        // 4 input method. Both 0 and any unknown index use the activity animation. It must be set
        // before addView to affect how root appears.
        switch (getAnimation(getApplicationContext()))
        {
            case 0:
                mLayoutParams.windowAnimations = android.R.style.Animation_Activity;
                break;
            case 1:
                mLayoutParams.windowAnimations = android.R.style.Animation_Toast;
                break;
            case 2:
                mLayoutParams.windowAnimations = android.R.style.Animation_Dialog;
                break;
            case 3:
                mLayoutParams.windowAnimations = android.R.style.Animation_Translucent;
                break;
            case 4:
                mLayoutParams.windowAnimations = android.R.style.Animation_InputMethod;
                break;
            default:
                mLayoutParams.windowAnimations = android.R.style.Animation_Activity;
                break;
        }

        mWindowManager.addView(root, mLayoutParams);

        // A newly registered listener is told the current state at once, and IDLE stops the
        // service. Registering two seconds later gives the call time to leave idle first. If the
        // service is destroyed within those two seconds, onDestroy drops the pending registration.
        mHandler = new Handler();
        mHandler.postDelayed(new Runnable()
        {
            @Override
            public void run()
            {
                phoneStateListener = new MyPhoneStateListener();
                TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
                telephonyManager.listen(phoneStateListener, PhoneStateListener.LISTEN_CALL_STATE);
            }
        }, 2000);
    }

    /**
     * Only IDLE acts: it resets audio as decline does and stops the service, whose onDestroy
     * removes the overlay and unregisters this listener. RINGING and OFFHOOK are only logged.
     */
    public class MyPhoneStateListener extends PhoneStateListener
    {

        @Override
        public void onCallStateChanged(int state, String incomingNumber)
        {
            switch (state)
            {
                case TelephonyManager.CALL_STATE_RINGING:
                    Log.d("DEBUG", "RINGING" + incomingNumber);

                    break;
                case TelephonyManager.CALL_STATE_OFFHOOK:
                    Log.d("DEBUG", "OFFHOOK" + incomingNumber);
                    break;
                case TelephonyManager.CALL_STATE_IDLE:
                    Log.d("DEBUG", "IDLE" + incomingNumber);

                    AudioManager audioManager = (AudioManager) getSystemService(AUDIO_SERVICE);
                    audioManager.setSpeakerphoneOn(false);
                    audioManager.setMicrophoneMute(false);
                    audioManager.setMode(AudioManager.MODE_NORMAL);

                    stopSelf();
                    break;
            }
        }
    }

    @Override
    public boolean onKey(View v, int keyCode, KeyEvent event)
    {

        // Back closes the overlay only when the Backpress extra was true. The service keeps
        // running, and returning false lets other handlers see the key.
        if (keyCode == KeyEvent.KEYCODE_BACK && Boolean.TRUE.equals(mBackpress))
        {
            finish();
        }
        return false;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId)
    {

        // Each start overwrites the number and flags and redraws the screen. Keys missing from the
        // extras read as false.
        if (intent != null && intent.getExtras() != null)
        {
            Outgoing_Number = intent.getExtras().getString("OutNumber");
            mNumberFormat = intent.getExtras().getBoolean("NumberFormat");
            mBackpress = intent.getExtras().getBoolean("Backpress");
            mCallBack = intent.getExtras().getBoolean("CallBack");
        }
        else
        {
            // With no intent or no extras, a fixed number is shown and the flags keep their
            // earlier values.
            Outgoing_Number = "0123456789";
        }

        // Must come after Outgoing_Number is set, because the photo is found by looking up that
        // number.
        retrieveContactPhoto();

        Log.i("NumberOnStart", Outgoing_Number);
        // With formatting on, a ten-digit number such as 0123456789 is shown as (012)345-6789.
        if (Boolean.TRUE.equals(mNumberFormat))
        {
            txt_outgoing_number.setText(formatPhoneNumber(Outgoing_Number));
        }
        else
        {
            txt_outgoing_number.setText(Outgoing_Number);
        }

        Log.i("NumberSet", "" + Outgoing_Number);
        // Looked up fresh on every start. A null result shows Unknown and leaves ContactName null
        // for the callback extras.
        ContactName = getContactName(getApplicationContext(), Outgoing_Number);
        if (ContactName == null)
        {
            txt_outgoing_name.setText("Unknown");
        }
        else
        {
            txt_outgoing_name.setText(ContactName);
        }
        Log.i("NameSet", "Done");

        txt_sec.setVisibility(View.VISIBLE);
        // Resetting the base to now makes the chronometer count from zero on each start.
        txt_sec.setBase(SystemClock.elapsedRealtime());
        txt_sec.start();
        Log.i("Timer", "Done");



        return START_NOT_STICKY;
    }

    /**
     * Picks the background in this order: the matched contact's display photo; else the JPEG on
     * external storage if the CustomBackground preference is set; else the drawable id saved under
     * Background, or image1. That same fallback runs for no matching contact, no photo, and an
     * IOException.
     */
    private void retrieveContactPhoto() {

        Log.i("incoming number down", "" + Outgoing_Number);
        try {
            Uri uri = Uri.withAppendedPath(ContactsContract.PhoneLookup.CONTENT_FILTER_URI,
                    Uri.encode(Outgoing_Number));

            // PhoneLookup matches the number against contacts; only the first row's id is kept.
            Cursor mCursor = getContentResolver().query(uri, new String[] {
                    ContactsContract.Contacts.DISPLAY_NAME, ContactsContract.Contacts._ID}, null, null,
                    null);
            String ContactID = "";

            if (mCursor.moveToFirst())
            {

                mCursor.moveToFirst();
                ContactID = mCursor.getString(mCursor.getColumnIndex(ContactsContract.PhoneLookup._ID));

            }
            mCursor.close();
            // This branch runs only when the lookup above assigned an id from a matched row.
            if(ContactID != "")
            {

                // Long.parseLong relies on the _ID column holding numeric text.
                InputStream inputStream = openDisplayPhoto(Long.parseLong(ContactID));

                if (inputStream != null) {
                    Bitmap photos = BitmapFactory.decodeStream(inputStream);
                    Log.e("bitmap",""+photos);
                    img_background.setImageBitmap(photos);
                } else {

                    if (getBootIsCustomBackground(getApplicationContext())) {
                        // decodeFile returns null for a missing or unreadable file, which leaves
                        // the background image empty.
                        String path = Environment.getExternalStorageDirectory() + "/HDCALLBGLIGHT.jpg";
                        System.out.println("path " + path);
                        Bitmap b = BitmapFactory.decodeFile(path);
                        img_background.setImageBitmap(b);
                    } else {
                        preferences = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
                        preferences = getSharedPreferences("HDCallScreen", MODE_PRIVATE);
                        // The saved value is a drawable resource id passed straight to
                        // setImageResource; image1 is used when nothing is saved.
                        int selected = preferences.getInt("Background", R.drawable.image1);
                        Log.i("Image", "" + selected);

                        img_background.setImageResource(selected);
                    }
                }

                // The stream is closed only after decoding. A failure in close lands in the
                // IOException fallback, which replaces the photo already set.
                if (inputStream != null) {
                    inputStream.close();
                }
            }

            else {


                if (getBootIsCustomBackground(getApplicationContext())) {
                    String path = Environment.getExternalStorageDirectory() + "/HDCALLBGLIGHT.jpg";
                    System.out.println("path " + path);
                    Bitmap b = BitmapFactory.decodeFile(path);
                    img_background.setImageBitmap(b);
                } else {
                    preferences = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
                    preferences = getSharedPreferences("HDCallScreen", MODE_PRIVATE);
                    int selected = preferences.getInt("Background", R.drawable.image1);
                    Log.i("Image", "" + selected);

                    img_background.setImageResource(selected);
                }
            }
        }
        catch (IOException e)
        {
            e.printStackTrace();
            if (getBootIsCustomBackground(getApplicationContext())) {
                String path = Environment.getExternalStorageDirectory() + "/HDCALLBGLIGHT.jpg";
                System.out.println("path " + path);
                Bitmap b = BitmapFactory.decodeFile(path);
                img_background.setImageBitmap(b);
            } else {
                preferences = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
                preferences = getSharedPreferences("HDCallScreen", MODE_PRIVATE);
                int selected = preferences.getInt("Background", R.drawable.image1);
                Log.i("Image", "" + selected);

                img_background.setImageResource(selected);
            }
        }
    }

    // Returns the contact's full-size display photo, or null if it has none
    public InputStream openDisplayPhoto(long contactId) {
        Uri contactUri = ContentUris.withAppendedId(ContactsContract.Contacts.CONTENT_URI, contactId);
        Uri photoUri = Uri.withAppendedPath(contactUri, ContactsContract.Contacts.Photo.DISPLAY_PHOTO);
        FileInputStream stream = null;
        try {
            // openAssetFileDescriptor throws FileNotFoundException, an IOException, when the
            // contact has no display photo; it is caught here so null is returned.
            stream = getContentResolver().openAssetFileDescriptor(photoUri, "r").createInputStream();
        } catch (IOException e) {
        }
        return stream;
    }



    /**
     * Removes whichever view is attached according to isBack and then nulls both references, so
     * later calls do nothing. Only the window goes; the service is not stopped here.
     */
    public void finish()
    {

        if (isBack)
        {
            if (root1 != null && mWindowManager != null)
            {
                mWindowManager.removeView(root1);
                root1 = null;
                root = null;
            }
        }
        else
        {
            if (root != null && mWindowManager != null)
            {
                mWindowManager.removeView(root);
                root = null;
                root1 = null;
            }
        }
    }

    /**
     * Reads with MODE_MULTI_PROCESS, so values written by another process are reread. A stored
     * value that is not an integer makes parseInt throw out of onCreate.
     */
    public int getAnimation(Context context)
    {
        PreferenceManager.getDefaultSharedPreferences(context);
        SharedPreferences mSharedPreferences = getSharedPreferences("PrefCallscreenThemeLight", Context.MODE_MULTI_PROCESS);
        // The value is stored as text, so "2" parses to 2 and gives the dialog animation in
        // onCreate.
        return Integer.parseInt(mSharedPreferences.getString("prefanimation", "0"));
    }

    public boolean getBlurPhoto(Context context)
    {
        PreferenceManager.getDefaultSharedPreferences(context);
        SharedPreferences mSharedPreferences = getSharedPreferences("PrefCallscreenThemeLight", Context.MODE_MULTI_PROCESS);
        // Defaults to false when never set.
        return mSharedPreferences.getBoolean("prefblurphoto", false);
    }

    public boolean getBootFull(Context context)
    {
        PreferenceManager.getDefaultSharedPreferences(context);
        SharedPreferences mSharedPreferences = getSharedPreferences("PrefCallscreenThemeLight", Context.MODE_MULTI_PROCESS);
        // Defaults to true, which selects the FLAG_LAYOUT_IN_SCREEN window parameters in onCreate.
        return mSharedPreferences.getBoolean("preffullscreen", true);
    }

    public boolean getBootIsCustomBackground(Context context)
    {
        PreferenceManager.getDefaultSharedPreferences(context);
        // Unlike the other getters, this one reads the private HDCallScreen file, the same file
        // retrieveContactPhoto reads the Background id from.
        SharedPreferences mSharedPreferences = getSharedPreferences("HDCallScreen", Context.MODE_PRIVATE);
        return mSharedPreferences.getBoolean("CustomBackground", false);
    }

    public int getStatusBarHeight()
    {
        int result = 0;
        // The framework's status_bar_height dimension is found by name; getIdentifier returns 0
        // when it does not exist, so the result stays 0.
        int resourceId = getResources().getIdentifier("status_bar_height", "dimen", "android");
        if (resourceId > 0)
        {
            result = getResources().getDimensionPixelSize(resourceId);
        }
        return result;
    }

    /**
     * Inserts "-" before the last 4 characters, ")" before the last 8 and "(" before the last 12.
     * For 0123456789: 012345-6789, then 012)345-6789, then (012)345-6789. For 10123456789 the
     * result is 1(012)345-6789. A 7-digit 5551234 becomes )555-1234, then substring(0, -3) throws,
     * so the input is returned unchanged; null input also comes back as is.
     */
    public static String formatPhoneNumber(String toFormat)
    {
        try
        {
            String number = toFormat;
            number = number.substring(0, number.length() - 4) + "-" + number.substring(number.length() - 4, number.length());
            number = number.substring(0, number.length() - 8) + ")" + number.substring(number.length() - 8, number.length());
            number = number.substring(0, number.length() - 12) + "(" + number.substring(number.length() - 12, number.length());
            return number;
        }
        catch (Exception exception)
        {
            Log.i("Failed", "Number convert failed " + exception);
        }
        return toFormat;
    }

    public static String getContactName(Context context, String phoneNumber)
    {
        ContentResolver cr = context.getContentResolver();
        Uri uri = Uri.withAppendedPath(PhoneLookup.CONTENT_FILTER_URI, Uri.encode(phoneNumber));
        // Returns the first matching contact's display name, or null when the provider gives no
        // cursor or no row.
        Cursor cursor = cr.query(uri, new String[]{PhoneLookup.DISPLAY_NAME}, null, null, null);
        if (cursor == null)
        {
            return null;
        }
        String contactName = null;
        if (cursor.moveToFirst())
        {
            contactName = cursor.getString(cursor.getColumnIndex(PhoneLookup.DISPLAY_NAME));
        }

        if (cursor != null && !cursor.isClosed())
        {
            cursor.close();
        }

        return contactName;
    }

    @Override
    public IBinder onBind(Intent intent)
    {
        // The service is only started, never bound, so no binder is offered.
        return null;
    }

    @Override
    public void onDestroy()
    {
        super.onDestroy();
        // Removes the overlay if decline or Back did not already do so.
        finish();
        // The call-state listener, pending or registered, goes with the screen.
        mHandler.removeCallbacksAndMessages(null);
        if (phoneStateListener != null)
        {
            ((TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE)).listen(phoneStateListener, PhoneStateListener.LISTEN_NONE);
        }
        Log.i("Service", "onDestroy");
    }
}
