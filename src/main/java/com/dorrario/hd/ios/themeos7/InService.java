/*
 * Shows a full-screen call screen as system overlay windows from a service, started with the
 * caller's number and options in its start intent. onCreate inflates four views: the call screen,
 * a status-bar-high strip, and message and reminder pickers. It adds the call screen and, two
 * seconds later, starts listening for call state; onStartCommand then fills in the number, name
 * and background. onClick answers, hangs up, toggles mute or speaker, swaps the call screen for
 * the strip, or ends the call and then opens an SMS draft or sets an alarm. isBack, ismessage and
 * isremind record which views are attached so finish() removes exactly those, and stopSelf leads
 * to onDestroy, which clears whatever is left.
 */
package com.dorrario.hd.ios.themeos7;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.ComponentName;
import android.content.ContentUris;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.res.AssetFileDescriptor;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.PixelFormat;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.media.AudioManager;
import android.media.session.MediaController;
import android.media.session.MediaSessionManager;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.provider.ContactsContract;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;
import android.text.format.DateUtils;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.view.WindowManager.LayoutParams;
import android.widget.Button;
import android.widget.Chronometer;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.List;

/**
 * The service is its own click and key listener: every button in the four inflated views routes to
 * onClick by id, and key events on the call screen go to onKey.
 */
public class InService extends Service implements View.OnClickListener, View.OnKeyListener {
    /**
     * Parameters for the full-screen call view; its flags and entry animation depend on stored
     * preferences read in onCreate.
     */
    private WindowManager.LayoutParams mLayoutParams;
    /**
     * Parameters for the strip root1 is shown in: full width, status-bar height, pinned to the top
     * and not focusable.
     */
    private WindowManager.LayoutParams mLayoutParams_back;
    /**
     * Shared by both picker views; they are added over the call screen, which stays attached
     * beneath them.
     */
    private WindowManager.LayoutParams mLayoutParams_message;
    private WindowManager mWindowManager;

    /**
     * root and root1 are swapped in and out of the window manager and set to null once finish()
     * removes them, so a later finish() has nothing left to remove.
     */
    View root, root1, View_message, View_remind;
    RelativeLayout btn_decline, btn_accept, btn_speaker, btn_mute, btn_keypad, btn_addcall, btn_facetime, btn_contact, lout_call_btn, lout_call_btn1, TapToBackLayout, lout_remind_btn, lout_call_function, ic_btn_mute_border, ic_btn_speaker_border, btn_messageme, btn_remindme, btn_call_decline;
    ImageView img_mute, img_speaker, img_background;
    Typeface FontThin, FontMedium, FontLight;
    TextView txt_outgoing_number, txt_outgoing_name;
    Chronometer txt_sec;
    Button btn_message_cancel, btn_message1, btn_message2, btn_message3, btn_message4, btn_remind_cancel, btn_remind1, btn_remind2, btn_remind3, btn_remind4;
    String Outgoing_Number;
    /**
     * Null until onStartCommand reads the extras; readers use Boolean.TRUE.equals so a null counts
     * as false.
     */
    Boolean mNumberFormat, mBackpress;


    /**
     * isBack is true while root1 is attached in place of root; ismessage and isremind are true
     * while a picker may be attached. mCallBack starts true and is replaced by the CallBack extra,
     * which reads false when that key is absent from a non-empty extras bundle.
     */
    Boolean isBack = false, ismessage = false, isremind = false, mCallBack = true;
    String ContactName;

    SharedPreferences preferences;
    Handler mHandler;
    MyPhoneStateListener phoneListener;


    /**
     * Ends the current call and opens a messaging app with the chosen reply addressed to the
     * caller. The hang-up uses reflection: getITelephony on the TelephonyManager's runtime class
     * yields the internal telephony object, whose endCall is then invoked; each failing step only
     * prints its exception.
     */
    private void endcallwithmessage(final String message) {

        TelephonyManager telephonyManager = ((TelephonyManager) getApplicationContext().getSystemService(Context.TELEPHONY_SERVICE));
        Class c = null;
        try {
            c = Class.forName(telephonyManager.getClass().getName());
        } catch (ClassNotFoundException e) {
            e.printStackTrace();
        }
        Method m = null;
        try {
            m = c.getDeclaredMethod("getITelephony");
        } catch (NoSuchMethodException e) {
            e.printStackTrace();
        }
        // Without the hidden accessor, or the object it returns, the call can't be ended here;
        // the screen still closes.
        Object telephonyService = null;
        if (m != null) {
            m.setAccessible(true);
            try {
                telephonyService = m.invoke(telephonyManager);
            } catch (IllegalAccessException e) {
                e.printStackTrace();
            } catch (IllegalArgumentException e) {
                e.printStackTrace();
            } catch (InvocationTargetException e) {
                e.printStackTrace();
            }
        }
        if (telephonyService != null) {
            try {
                c = Class.forName(telephonyService.getClass().getName());
            } catch (ClassNotFoundException e) {
                e.printStackTrace();
            }
            try {
                m = c.getDeclaredMethod("endCall");
            } catch (NoSuchMethodException e) {
                e.printStackTrace();
            }
            m.setAccessible(true);
            try {
                m.invoke(telephonyService);
            } catch (IllegalAccessException e) {
                e.printStackTrace();
            } catch (IllegalArgumentException e) {
                e.printStackTrace();
            } catch (InvocationTargetException e) {
                e.printStackTrace();
            }
        }


        // Blocks the main thread, where onClick calls this, for half a second before the audio
        // reset; an interrupt just cuts the wait short.
        try {
            Thread.sleep(500);
        } catch (InterruptedException e) {

        }

        // Speaker off, mute off and normal mode, so audio changes made on this screen during the
        // call don't outlast it.
        AudioManager audio = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
        audio.setSpeakerphoneOn(false);
        audio.setMicrophoneMute(false);
        audio.setMode(AudioManager.MODE_NORMAL);


        // The overlays go first because system-error windows sit above app activities and would
        // otherwise cover the composer.
        finish();
        stopSelf();

        // The mms-sms directory type with address and sms_body extras asks a messaging app to open
        // a draft to the caller; NEW_TASK is required because a service has no activity task to
        // start into. Any failure shows a toast instead.
        Intent smsIntent = null;
        try {
            smsIntent = new Intent(Intent.ACTION_VIEW);
            smsIntent.setType("vnd.android-dir/mms-sms");
            smsIntent.putExtra("address", Outgoing_Number);
            smsIntent.putExtra("sms_body", message);
            smsIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            startActivity(smsIntent);
        } catch (Exception e) {
            Toast.makeText(getApplicationContext(), "SMS failed, please try again.", Toast.LENGTH_LONG).show();
            e.printStackTrace();
        }
    }

    /**
     * Same hang-up, pause and audio reset as endcallwithmessage, then a one-shot alarm for
     * OnetimeAlarmReceiver carrying the caller's number and shown name, reminder minutes from now.
     * Example: 10 fires at the current time plus 600000 ms.
     */
    private void endcallwithreminder(final Integer reminder) {

        TelephonyManager telephonyManager = ((TelephonyManager) getApplicationContext().getSystemService(Context.TELEPHONY_SERVICE));
        Class c = null;
        try {
            c = Class.forName(telephonyManager.getClass().getName());
        } catch (ClassNotFoundException e) {
            e.printStackTrace();
        }
        Method m = null;
        try {
            m = c.getDeclaredMethod("getITelephony");
        } catch (NoSuchMethodException e) {
            e.printStackTrace();
        }
        // Without the hidden accessor, or the object it returns, the call can't be ended here;
        // the screen still closes.
        Object telephonyService = null;
        if (m != null) {
            m.setAccessible(true);
            try {
                telephonyService = m.invoke(telephonyManager);
            } catch (IllegalAccessException e) {
                e.printStackTrace();
            } catch (IllegalArgumentException e) {
                e.printStackTrace();
            } catch (InvocationTargetException e) {
                e.printStackTrace();
            }
        }
        if (telephonyService != null) {
            try {
                c = Class.forName(telephonyService.getClass().getName());
            } catch (ClassNotFoundException e) {
                e.printStackTrace();
            }
            try {
                m = c.getDeclaredMethod("endCall");
            } catch (NoSuchMethodException e) {
                e.printStackTrace();
            }
            m.setAccessible(true);
            try {
                m.invoke(telephonyService);
            } catch (IllegalAccessException e) {
                e.printStackTrace();
            } catch (IllegalArgumentException e) {
                e.printStackTrace();
            } catch (InvocationTargetException e) {
                e.printStackTrace();
            }
        }


        try {
            Thread.sleep(500);
        } catch (InterruptedException e) {

        }

        AudioManager audio = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
        audio.setSpeakerphoneOn(false);
        audio.setMicrophoneMute(false);
        audio.setMode(AudioManager.MODE_NORMAL);


        finish();
        stopSelf();
        // Schedule the call-back reminder
        Intent intent = new Intent(this, OnetimeAlarmReceiver.class);
        intent.putExtra("NUMBER", Outgoing_Number);
        // finish() has already dropped root, but this field still holds the TextView, so its text
        // (the contact name or "Unknown") can still be read here.
        intent.putExtra("NAME", txt_outgoing_name.getText());
        // Request code 1: while an earlier reminder's PendingIntent still exists, the same one is
        // returned with this caller's extras, and set() replaces its pending alarm rather than
        // adding a second.
        PendingIntent pendingIntent = PendingIntent.getBroadcast(this, 1, intent, PendingIntent.FLAG_UPDATE_CURRENT);
        AlarmManager alarmManager = (AlarmManager) getSystemService(ALARM_SERVICE);
        // Minutes to milliseconds. RTC_WAKEUP wakes the device when it fires.
        alarmManager.set(AlarmManager.RTC_WAKEUP, System.currentTimeMillis() + (DateUtils.MINUTE_IN_MILLIS * reminder), pendingIntent);


    }

    /**
     * Inserts "-" before the last 4 characters, then ")" before the last 8, then "(" before the
     * last 12, counting each time on the already longer string. Example: "1234567890" becomes
     * "123456-7890", then "123)456-7890", then "(123)456-7890"; an 11-character "11234567890" ends
     * as "1(123)456-7890".
     */
    public static String formatPhoneNumber(String phoneNum) {

        String phoneNumber = phoneNum;
        try {

            phoneNumber = phoneNumber.substring(0, phoneNumber.length() -
                    4) + "-" + phoneNumber.substring(phoneNumber.length() -
                    4, phoneNumber.length());

            phoneNumber = phoneNumber.substring(0, phoneNumber.length() -
                    8) + ")" + phoneNumber.substring(phoneNumber.length() -
                    8, phoneNumber.length());

            phoneNumber = phoneNumber.substring(0, phoneNumber.length() -
                    12) + "(" + phoneNumber.substring(phoneNumber.length() -
                    12, phoneNumber.length());

        } catch (Exception e) {
            // A step whose start index goes negative throws and keeps the steps already done:
            // "5551234" becomes "555-1234", then ")555-1234", and the third step fails, so
            // ")555-1234" is returned. Input under 4 characters comes back unchanged, and a null
            // input returns null.
            Log.i("Failed", "Number convert failed " + e);
        }

        return phoneNumber;
    }

    /**
     * Builds all window parameters and views once per service instance; onStartCommand relies on
     * the views found here, and Android runs onCreate before the first onStartCommand.
     */
    @Override
    public void onCreate() {
        super.onCreate();

        /** Gets an instance of the WindowManager */
        mWindowManager = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
        // preffullscreen, default true, selects FLAG_LAYOUT_IN_SCREEN; false selects
        // FLAG_FULLSCREEN instead. Both variants wake the screen, show over the lock screen and
        // dismiss a non-secure keyguard.
        if (getBootFull(this.getApplicationContext())) {
            /** Window Params */
            mLayoutParams = new WindowManager.LayoutParams(
                    LayoutParams.MATCH_PARENT,
                    LayoutParams.MATCH_PARENT,
                    LayoutParams.TYPE_SYSTEM_ERROR,
                    LayoutParams.FLAG_DISMISS_KEYGUARD | LayoutParams.FLAG_TURN_SCREEN_ON | LayoutParams.FLAG_SHOW_WHEN_LOCKED | LayoutParams.FLAG_ALT_FOCUSABLE_IM | LayoutParams.FLAG_LAYOUT_IN_SCREEN,
                    PixelFormat.TRANSLUCENT );
        } else {
            mLayoutParams = new WindowManager.LayoutParams(
                    LayoutParams.MATCH_PARENT,
                    LayoutParams.MATCH_PARENT,
                    LayoutParams.TYPE_SYSTEM_ERROR,
                    LayoutParams.FLAG_DISMISS_KEYGUARD | LayoutParams.FLAG_TURN_SCREEN_ON | LayoutParams.FLAG_SHOW_WHEN_LOCKED | LayoutParams.FLAG_ALT_FOCUSABLE_IM | LayoutParams.FLAG_FULLSCREEN,
                    PixelFormat.TRANSLUCENT );
        }
        // Holds the display in portrait while this window is shown.
        mLayoutParams.screenOrientation = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT;

        // FLAG_NOT_FOCUSABLE keeps key input away from the strip and lets touches outside it reach
        // the windows behind.
        mLayoutParams_back = new WindowManager.LayoutParams(
                LayoutParams.MATCH_PARENT,
                getStatusBarHeight(),
                LayoutParams.TYPE_SYSTEM_ERROR,
                LayoutParams.FLAG_LAYOUT_IN_SCREEN | LayoutParams.FLAG_NOT_FOCUSABLE,
                PixelFormat.TRANSLUCENT );
        mLayoutParams_back.gravity = Gravity.TOP;
        mLayoutParams_back.x = 0;
        mLayoutParams_back.y = 0;
        mLayoutParams_back.screenOrientation = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT;

        // Same flags as the full-screen variant of the call screen, so a picker covers the whole
        // display above it.
        mLayoutParams_message = new WindowManager.LayoutParams(
                LayoutParams.MATCH_PARENT,
                LayoutParams.MATCH_PARENT,
                LayoutParams.TYPE_SYSTEM_ERROR,
                LayoutParams.FLAG_DISMISS_KEYGUARD | LayoutParams.FLAG_TURN_SCREEN_ON | LayoutParams.FLAG_SHOW_WHEN_LOCKED | LayoutParams.FLAG_ALT_FOCUSABLE_IM | LayoutParams.FLAG_LAYOUT_IN_SCREEN,
                PixelFormat.TRANSLUCENT );
        mLayoutParams_message.screenOrientation = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT;

        // Inflated with no parent because the window manager, not a view group, hosts each of
        // these views.
        LayoutInflater li = LayoutInflater.from(this);
        root = li.inflate(R.layout.activity_incoming_layout, null);
        root1 = li.inflate(R.layout.activity_outgoing_layout_back, null);
        View_message = li.inflate(R.layout.messageme_layout, null);
        View_remind = li.inflate(R.layout.remindme_layout, null);
        // Only root gets the key listener, and it must be focusable to receive keys, so onKey's
        // back handling applies only while the call screen has focus.
        root.setOnKeyListener(this);
        /** Means that this layout can be focused for key event listeners */
        root.setFocusable(true);
        root.setFocusableInTouchMode(true);

        FontThin = Typeface.createFromAsset(getAssets(), "Roboto-Thin.ttf");
        FontMedium = Typeface.createFromAsset(getAssets(), "Roboto-Medium.ttf");
        FontLight = Typeface.createFromAsset(getAssets(), "Roboto-Light.ttf");

        // Call-screen controls are looked up in root, picker buttons in their own views and
        // TapToBackLayout in root1.
        btn_call_decline = (RelativeLayout) root.findViewById(R.id.btn_call_decline);
        img_mute = (ImageView) root.findViewById(R.id.ic_btn_mute);
        img_speaker = (ImageView) root.findViewById(R.id.ic_btn_speaker);
        btn_accept = (RelativeLayout) root.findViewById(R.id.btn_accept);
        btn_decline = (RelativeLayout) root.findViewById(R.id.btn_decline);
        img_background = (ImageView) root.findViewById(R.id.img_background);
        lout_call_btn1 = (RelativeLayout) root.findViewById(R.id.lout_call_btn1);
        lout_call_btn = (RelativeLayout) root.findViewById(R.id.lout_call_btn);
        lout_call_function = (RelativeLayout) root.findViewById(R.id.lout_call_function);
        txt_sec = (Chronometer) root.findViewById(R.id.txt_incoming_contact_sec);
        txt_outgoing_number = (TextView) root.findViewById(R.id.txt_incoming_contact_number);
        txt_outgoing_name = (TextView) root.findViewById(R.id.txt_incoming_contact_name);
        txt_sec.setTypeface(FontLight);
        txt_outgoing_number.setTypeface(FontLight);
        txt_outgoing_name.setTypeface(FontLight);
        lout_remind_btn = (RelativeLayout) root.findViewById(R.id.lout_remind_btn);
        btn_mute = (RelativeLayout) root.findViewById(R.id.btn_mute);
        btn_speaker = (RelativeLayout) root.findViewById(R.id.btn_speaker);
        ic_btn_mute_border = (RelativeLayout) root.findViewById(R.id.ic_btn_mute_border);
        ic_btn_speaker_border = (RelativeLayout) root.findViewById(R.id.ic_btn_speaker_border);
        btn_messageme = (RelativeLayout) root.findViewById(R.id.btn_messageme);
        btn_remindme = (RelativeLayout) root.findViewById(R.id.btn_remindme);
        btn_keypad = (RelativeLayout) root.findViewById(R.id.btn_keypad);
        btn_addcall = (RelativeLayout) root.findViewById(R.id.btn_addcall);
        btn_facetime = (RelativeLayout) root.findViewById(R.id.btn_facetime);
        btn_contact = (RelativeLayout) root.findViewById(R.id.btn_contact);
        btn_message_cancel = (Button) View_message.findViewById(R.id.btn_message_cancel);
        btn_message1 = (Button) View_message.findViewById(R.id.btn_message1);
        btn_message2 = (Button) View_message.findViewById(R.id.btn_message2);
        btn_message3 = (Button) View_message.findViewById(R.id.btn_message3);
        btn_message4 = (Button) View_message.findViewById(R.id.btn_message4);
        btn_remind_cancel = (Button) View_remind.findViewById(R.id.btn_remind_cancel);
        btn_remind1 = (Button) View_remind.findViewById(R.id.btn_remind1);
        btn_remind2 = (Button) View_remind.findViewById(R.id.btn_remind2);
        btn_remind3 = (Button) View_remind.findViewById(R.id.btn_remind3);
        btn_remind4 = (Button) View_remind.findViewById(R.id.btn_remind4);

        TapToBackLayout = (RelativeLayout) root1.findViewById(R.id.TapToBackLayout);

        // All these share onClick, which dispatches on the clicked view's id.
        btn_call_decline.setOnClickListener(this);
        btn_accept.setOnClickListener(this);
        btn_decline.setOnClickListener(this);
        btn_speaker.setOnClickListener(this);
        btn_mute.setOnClickListener(this);
        btn_keypad.setOnClickListener(this);
        btn_addcall.setOnClickListener(this);
        btn_facetime.setOnClickListener(this);
        btn_contact.setOnClickListener(this);
        btn_messageme.setOnClickListener(this);
        btn_remindme.setOnClickListener(this);
        btn_message_cancel.setOnClickListener(this);
        btn_message1.setOnClickListener(this);
        btn_message2.setOnClickListener(this);
        btn_message3.setOnClickListener(this);
        btn_message4.setOnClickListener(this);
        btn_remind_cancel.setOnClickListener(this);
        btn_remind1.setOnClickListener(this);
        btn_remind2.setOnClickListener(this);
        btn_remind3.setOnClickListener(this);
        btn_remind4.setOnClickListener(this);

        TapToBackLayout.setOnClickListener(this);

        // Outgoing_Number is still unset here; it is filled in by onStartCommand, which runs after
        // onCreate.
        Log.i("NameSet", "" + Outgoing_Number);


        // Pickers always animate as toasts; the call screen's animation comes from the
        // prefanimation preference below.
        mLayoutParams_message.windowAnimations = android.R.style.Animation_Toast;

        // Stored values 0 to 4 choose a system animation style; any other number falls back to the
        // activity animation, the same as 0. Non-numeric stored text makes getAnimation throw
        // here.
        switch (getAnimation(getApplicationContext())) {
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

        /** add the view to the window */

        mWindowManager.addView(root, mLayoutParams);


        // Created on the main thread in onCreate, so the delayed task below runs, and the listener
        // is registered, on the main thread.
        mHandler = new Handler();
        // Registration waits two seconds, and mHandler is kept so onDestroy can cancel the task if
        // the service ends first. listen() reports the current call state right away, so a line
        // already idle at that moment stops the service at once.
        mHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                phoneListener = new MyPhoneStateListener();
                TelephonyManager telephonymanager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
                telephonymanager.listen(phoneListener, PhoneStateListener.LISTEN_CALL_STATE);
            }
        }, 2000);


    }


    /**
     * Picks the background image in this order: the display photo of the contact matching the
     * number, if it has one. Otherwise, the image file HDCALLBGLIGHT.jpg at the external storage
     * root when CustomBackground is set. Otherwise, the drawable id saved under Background,
     * defaulting to image1.
     */
    private void retrieveContactPhoto() {
        Log.i("incoming number down", "" + Outgoing_Number);
        try {
            Uri contactUri = Uri.withAppendedPath(
                    ContactsContract.PhoneLookup.CONTENT_FILTER_URI,
                    Uri.encode(Outgoing_Number));
            String[] projection = new String[]{
                    ContactsContract.PhoneLookup.DISPLAY_NAME,
                    ContactsContract.PhoneLookup._ID};
            Cursor cursor =
                    getContentResolver().query(contactUri, projection, null, null, null);

            String contactId = "";
            // Only the first matching row is used when several contacts share the number.
            if (cursor.moveToFirst()) {

                cursor.moveToFirst();
                contactId = cursor.getString(cursor.getColumnIndex(ContactsContract.Contacts._ID));


            }
            cursor.close();

            // contactId keeps the empty literal when no row matched, which sends control to the
            // fallback branch.
            if (contactId != "") {
                InputStream inputStream = openDisplayPhoto(Long.parseLong(contactId));
                if (inputStream != null) {
                    // decodeStream returns null for data it can't decode, which leaves the image
                    // view empty.
                    Bitmap photo = BitmapFactory.decodeStream(inputStream);
                    Log.e("bitmap", "" + photo);
                    img_background.setImageBitmap(photo);
                } else {

                    if (getBootIsCustomBackground(getApplicationContext())) {
                        String photoPath = (Environment.getExternalStorageDirectory()
                                + "/HDCALLBGLIGHT.jpg");
                        System.out.println("path " + photoPath);
                        // decodeFile returns null when the file is missing or unreadable, again
                        // leaving the view empty.
                        Bitmap bMap = BitmapFactory.decodeFile(photoPath);
                        img_background.setImageBitmap(bMap);
                    } else {
                        preferences = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
                        // The Background value lives in the HDCallScreen preferences, the same
                        // file CustomBackground is read from.
                        preferences = getSharedPreferences("HDCallScreen", MODE_PRIVATE);
                        // Stored as a drawable resource id, so setImageResource applies it
                        // directly.
                        int mBackImage = preferences.getInt("Background", R.drawable.image1);
                        Log.i("Image", "" + mBackImage);
                        img_background.setImageResource(mBackImage);
                    }
                }
                if (inputStream != null) {
                    inputStream.close();
                }
            } else {
                if (getBootIsCustomBackground(getApplicationContext())) {
                    String photoPath = (Environment.getExternalStorageDirectory()
                            + "/HDCALLBGLIGHT.jpg");
                    System.out.println("path " + photoPath);
                    Bitmap bMap = BitmapFactory.decodeFile(photoPath);
                    img_background.setImageBitmap(bMap);

                } else {
                    preferences = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
                    preferences = getSharedPreferences("HDCallScreen", MODE_PRIVATE);
                    int mBackImage = preferences.getInt("Background", R.drawable.image1);
                    Log.i("Image", "" + mBackImage);
                    img_background.setImageResource(mBackImage);
                }
            }
        } catch (IOException e) {
            // Only closing the photo stream can throw IOException here, since openDisplayPhoto
            // catches its own; the fallback image then replaces the photo already set.
            e.printStackTrace();
            if (getBootIsCustomBackground(getApplicationContext())) {
                String photoPath = (Environment.getExternalStorageDirectory()
                        + "/HDCALLBGLIGHT.jpg");
                System.out.println("path " + photoPath);
                Bitmap bMap = BitmapFactory.decodeFile(photoPath);
                img_background.setImageBitmap(bMap);

            } else {
                preferences = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
                preferences = getSharedPreferences("HDCallScreen", MODE_PRIVATE);
                int mBackImage = preferences.getInt("Background", R.drawable.image1);
                Log.i("Image", "" + mBackImage);
                img_background.setImageResource(mBackImage);
            }
        }
    }

    /**
     * Non-static so it can reach the service's views. It is created on the main thread, where the
     * listener's callbacks are delivered, so it may update views directly.
     */
    public class MyPhoneStateListener extends PhoneStateListener {

        @Override
        public void onCallStateChanged(int state, String incomingNumber) {

            switch (state) {
                // OFFHOOK means a call is active: the timer restarts from zero and the answer and
                // reminder rows give way to the in-call rows. This is the same switch btn_accept
                // makes, so a call answered elsewhere shows the same screen.
                case TelephonyManager.CALL_STATE_OFFHOOK:
                    Log.d("DEBUG", "OFFHOOK" + incomingNumber);
                    txt_sec.setVisibility(View.VISIBLE);
                    txt_sec.setBase(SystemClock.elapsedRealtime());
                    txt_sec.start();
                    lout_remind_btn.setVisibility(View.GONE);
                    lout_call_btn.setVisibility(View.GONE);
                    lout_call_btn1.setVisibility(View.VISIBLE);
                    lout_call_function.setVisibility(View.VISIBLE);
                    break;

                // IDLE ends the screen: audio goes back to normal, and stopSelf leads to
                // onDestroy, which removes the views and unregisters this listener.
                case TelephonyManager.CALL_STATE_IDLE:
                    Log.d("DEBUG", "IDLE" + incomingNumber);
                    AudioManager audio = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
                    audio.setSpeakerphoneOn(false);
                    audio.setMicrophoneMute(false);
                    audio.setMode(AudioManager.MODE_NORMAL);

                    stopSelf();
                    break;
                // Ringing changes nothing, since the screen already shows the answer controls.
                case TelephonyManager.CALL_STATE_RINGING:
                    Log.d("DEBUG", "RINGING" + incomingNumber);
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * Each start reads the caller's number and the NumberFormat, Backpress and CallBack flags from
     * the extras. A start without extras uses a placeholder number and leaves the flags as they
     * were. Then the background, number text and name are set on views built in onCreate.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null && intent.getExtras() != null) {
            Outgoing_Number = intent.getExtras().getString("OutNumber");
            mNumberFormat = intent.getExtras().getBoolean("NumberFormat");
            mBackpress = intent.getExtras().getBoolean("Backpress");
            mCallBack = intent.getExtras().getBoolean("CallBack");
        } else
            Outgoing_Number = "0123456789";

        // Looks up the contact by the number just read, so it must come after the extras step.
        retrieveContactPhoto();
        Log.i("NumberOnStart", Outgoing_Number);
        if (Boolean.TRUE.equals(mNumberFormat)) {
            txt_outgoing_number.setText(formatPhoneNumber(Outgoing_Number));
        } else {
            txt_outgoing_number.setText(Outgoing_Number);
        }
        Log.i("NumberSet", "" + Outgoing_Number);
        // getContactName returns null when no contact matches; the screen then shows "Unknown",
        // while ContactName keeps the null that the decline path sends as Name.
        ContactName = getContactName(getApplicationContext(), Outgoing_Number);
        if (ContactName == null) {
            txt_outgoing_name.setText("Unknown");
        } else {
            txt_outgoing_name.setText(ContactName);
        }

        // START_NOT_STICKY: the system doesn't recreate the service if its process is killed.
        return START_NOT_STICKY;
    }

    /**
     * Back closes the overlays only when the Backpress extra was true; the service keeps running,
     * and a later IDLE state still stops it. Returning false leaves the event unconsumed.
     */
    @Override
    public boolean onKey(View v, int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK && Boolean.TRUE.equals(mBackpress)) {
            finish();
        }
        return false;
    }

    @Override
    public void onDestroy() {
        // finish() may already have run. It only removes views still referenced, so a second call
        // removes nothing. The call-state listener, pending or registered, goes with the screen.
        super.onDestroy();
        finish();
        mHandler.removeCallbacksAndMessages(null);
        if (phoneListener != null) {
            ((TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE)).listen(phoneListener, PhoneStateListener.LISTEN_NONE);
        }
    }

    /**
     * Removes whichever of root and root1 isBack says is attached, then each picker whose flag is
     * set. Removing either call view nulls both references, and each picker is nulled as it goes,
     * so repeated calls do nothing. Used by the hang-up paths, onKey and onDestroy.
     */
    public void finish() {

        if (isBack) {
            if (root1 != null && mWindowManager != null) {
                mWindowManager.removeView(root1);
                root1 = null;
                root = null;
            }
        } else {
            if (root != null && mWindowManager != null) {
                mWindowManager.removeView(root);
                root = null;
                root1 = null;
            }
        }
        if (ismessage) {
            if (View_message != null && mWindowManager != null) {
                mWindowManager.removeView(View_message);
                View_message = null;
            }
        }
        if (isremind) {
            if (View_remind != null && mWindowManager != null) {
                mWindowManager.removeView(View_remind);
                View_remind = null;
            }
        }
    }

    /**
     * Start-only service: bind requests get no binder.
     */
    @Override
    public IBinder onBind(Intent intent) {


        return null;
    }

    /**
     * Reads the platform's status_bar_height dimension in pixels; 0 when no such resource exists,
     * which gives the strip zero height.
     */
    public int getStatusBarHeight() {
        int result = 0;
        int resourceId = getResources().getIdentifier("status_bar_height", "dimen", "android");
        if (resourceId > 0) {
            result = getResources().getDimensionPixelSize(resourceId);
        }
        return result;
    }

    /**
     * Dispatches on the id of the clicked view; ids not listed are ignored.
     */
    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btn_decline:
            case R.id.btn_call_decline: {
                // Decline: same reflective hang-up, pause and audio reset as endcallwithmessage,
                // then the overlays close and the service stops.
                TelephonyManager telephonyManager = ((TelephonyManager) getApplicationContext().getSystemService(Context.TELEPHONY_SERVICE));
                Class c = null;
                try {
                    c = Class.forName(telephonyManager.getClass().getName());
                } catch (ClassNotFoundException e) {
                    e.printStackTrace();
                }
                Method m = null;
                try {
                    m = c.getDeclaredMethod("getITelephony");
                } catch (NoSuchMethodException e) {
                    e.printStackTrace();
                }
                // Without the hidden accessor, or the object it returns, the call can't be ended here;
                // the screen still closes.
                Object telephonyService = null;
                if (m != null) {
                    m.setAccessible(true);
                    try {
                        telephonyService = m.invoke(telephonyManager);
                    } catch (IllegalAccessException e) {
                        e.printStackTrace();
                    } catch (IllegalArgumentException e) {
                        e.printStackTrace();
                    } catch (InvocationTargetException e) {
                        e.printStackTrace();
                    }
                }
                if (telephonyService != null) {
                    try {
                        c = Class.forName(telephonyService.getClass().getName());
                    } catch (ClassNotFoundException e) {
                        e.printStackTrace();
                    }
                    try {
                        m = c.getDeclaredMethod("endCall");
                    } catch (NoSuchMethodException e) {
                        e.printStackTrace();
                    }
                    m.setAccessible(true);
                    try {
                        m.invoke(telephonyService);
                    } catch (IllegalAccessException e) {
                        e.printStackTrace();
                    } catch (IllegalArgumentException e) {
                        e.printStackTrace();
                    } catch (InvocationTargetException e) {
                        e.printStackTrace();
                    }
                }


                try {
                    Thread.sleep(500);
                } catch (InterruptedException e) {

                }

                AudioManager audio = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
                audio.setSpeakerphoneOn(false);
                audio.setMicrophoneMute(false);
                audio.setMode(AudioManager.MODE_NORMAL);


                finish();
                stopSelf();
                // With CallBack set, starts a service in another package through an explicit
                // component, passing the number and the contact name, which is null for an unknown
                // caller.
                if (mCallBack) {

                    ComponentName cn = new ComponentName(
                            "com.dorrario.hd.themes",
                            "com.dorrario.hd.themes.ServiceCallBackActivity");
                    Intent serviceIntent = new Intent();
                    serviceIntent.setComponent(cn);
                    serviceIntent.putExtra("Number", Outgoing_Number);
                    serviceIntent.putExtra("Name", ContactName);
                    startService(serviceIntent);
                }
                Log.i("LOG", "Button Decline");
                break;
            }
            case R.id.btn_accept: {
                // Lollipop and later answer through media sessions. getActiveSessions needs
                // MyNotificationService enabled as a notification listener; otherwise it throws
                // the SecurityException caught below, and the call stays unanswered.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                    try {
                        List<MediaController> mMediaControllerMgr;
                        MediaSessionManager mMediaSessionManager = (MediaSessionManager) getApplicationContext().getSystemService(Context.MEDIA_SESSION_SERVICE);
                        mMediaControllerMgr = mMediaSessionManager.getActiveSessions(new ComponentName(getApplicationContext(), MyNotificationService.class));
                        // Answer through the first telecom media session
                        for (MediaController mediaController : mMediaControllerMgr) {
                            if ("com.android.server.telecom".equals(mediaController.getPackageName())) {
                                mediaController.dispatchMediaButtonEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_HEADSETHOOK));
                                break;
                            }
                        }
                    } catch (SecurityException s) {
                        s.printStackTrace();
                    }
                } else {
                    // Older versions run the input shell command for a headset-hook key on a
                    // background thread, keeping the main thread free while the process runs. If
                    // exec throws IOException, a down and up media-button pair is sent as ordered
                    // broadcasts to receivers holding CALL_PRIVILEGED.
                    new Thread(
                            new Runnable() {
                                @Override
                                public void run() {
                                    try {
                                        Runtime.getRuntime().exec("input keyevent " + Integer.toString(KeyEvent.KEYCODE_HEADSETHOOK));
                                    } catch (IOException e) {
                                        Intent i = new Intent(Intent.ACTION_MEDIA_BUTTON).putExtra(Intent.EXTRA_KEY_EVENT, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_HEADSETHOOK));
                                        Intent u = new Intent(Intent.ACTION_MEDIA_BUTTON).putExtra(Intent.EXTRA_KEY_EVENT, new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_HEADSETHOOK));
                                        getApplicationContext().sendOrderedBroadcast(i, "android.permission.CALL_PRIVILEGED");
                                        getApplicationContext().sendOrderedBroadcast(u, "android.permission.CALL_PRIVILEGED");
                                    }
                                }
                            }
                    ).start();
                }
                // The in-call layout appears right away, without waiting for OFFHOOK; that
                // callback later restarts the timer from zero again.
                txt_sec.setVisibility(View.VISIBLE);
                txt_sec.setBase(SystemClock.elapsedRealtime());
                txt_sec.start();
                lout_remind_btn.setVisibility(View.GONE);
                lout_call_btn.setVisibility(View.GONE);
                lout_call_btn1.setVisibility(View.VISIBLE);
                lout_call_function.setVisibility(View.VISIBLE);

                break;
            }
            // The branch is chosen by the microphone's current mute state, not by the icon. Muting
            // also sets MODE_IN_CALL and unmuting sets MODE_NORMAL, each after the same
            // half-second pause on the main thread.
            case R.id.btn_mute: {
                try {
                    Thread.sleep(500);
                } catch (InterruptedException e) {

                }
                AudioManager audio = ((AudioManager) getSystemService(AUDIO_SERVICE));
                if (!audio.isMicrophoneMute()) {
                    audio.setMode(AudioManager.MODE_IN_CALL);
                    audio.setMicrophoneMute(true);

                    Bitmap Mute = ((BitmapDrawable) getResources().getDrawable(R.drawable.ic_mute_select)).getBitmap();
                    img_mute.setImageBitmap(Mute);
                    ic_btn_mute_border.setBackgroundResource(R.drawable.number_fill);
                } else {
                    audio.setMicrophoneMute(false);
                    audio.setMode(AudioManager.MODE_NORMAL);

                    Bitmap Mute = ((BitmapDrawable) getResources().getDrawable(R.drawable.ic_mute)).getBitmap();
                    img_mute.setImageBitmap(Mute);
                    ic_btn_mute_border.setBackgroundResource(R.drawable.number_border);
                }
                break;
            }
            // Same pattern for the speaker, keyed on isSpeakerphoneOn, with the matching icon and
            // border.
            case R.id.btn_speaker: {
                try {
                    Thread.sleep(500);
                } catch (InterruptedException e) {

                }
                AudioManager audio = ((AudioManager) getSystemService(AUDIO_SERVICE));
                if (!audio.isSpeakerphoneOn()) {
                    audio.setMode(AudioManager.MODE_IN_CALL);
                    audio.setSpeakerphoneOn(true);

                    Bitmap Speaker = ((BitmapDrawable) getResources().getDrawable(R.drawable.ic_speaker_select)).getBitmap();
                    img_speaker.setImageBitmap(Speaker);
                    ic_btn_speaker_border.setBackgroundResource(R.drawable.number_fill);
                } else {
                    audio.setSpeakerphoneOn(false);
                    audio.setMode(AudioManager.MODE_NORMAL);

                    Bitmap Speaker = ((BitmapDrawable) getResources().getDrawable(R.drawable.ic_speaker)).getBitmap();
                    img_speaker.setImageBitmap(Speaker);
                    ic_btn_speaker_border.setBackgroundResource(R.drawable.number_border);
                }
                break;
            }
            // Keypad, add call, FaceTime and contact all do the same: the call screen is replaced
            // by the status-bar strip, and tapping the strip brings it back. isBack tells finish()
            // which of the two to remove.
            case R.id.btn_keypad: {
                TapToBackLayout.setVisibility(View.VISIBLE);
                mWindowManager.removeView(root);
                mWindowManager.addView(root1, mLayoutParams_back);
                isBack = true;
                break;
            }
            case R.id.btn_addcall: {
                TapToBackLayout.setVisibility(View.VISIBLE);
                mWindowManager.removeView(root);
                mWindowManager.addView(root1, mLayoutParams_back);
                isBack = true;
                break;
            }
            case R.id.btn_facetime: {
                TapToBackLayout.setVisibility(View.VISIBLE);
                mWindowManager.removeView(root);
                mWindowManager.addView(root1, mLayoutParams_back);
                isBack = true;
                break;
            }
            case R.id.btn_contact: {
                TapToBackLayout.setVisibility(View.VISIBLE);
                mWindowManager.removeView(root);
                mWindowManager.addView(root1, mLayoutParams_back);
                isBack = true;
                break;
            }
            // Adds the message picker over the call screen, which stays attached; ismessage makes
            // finish() remove it too.
            case R.id.btn_messageme: {
                ismessage = true;
                mWindowManager.addView(View_message, mLayoutParams_message);
                break;
            }
            case R.id.btn_remindme: {
                isremind = true;
                mWindowManager.addView(View_remind, mLayoutParams_message);
                break;
            }
            // Re-adds the call screen before removing the strip, so one of the two is attached at
            // each step.
            case R.id.TapToBackLayout: {
                TapToBackLayout.setVisibility(View.GONE);
                mWindowManager.addView(root, mLayoutParams);
                mWindowManager.removeView(root1);
                isBack = false;
                break;
            }
            // Cancel removes only the picker; the call goes on.
            case R.id.btn_message_cancel: {
                ismessage = false;
                mWindowManager.removeView(View_message);
                break;
            }
            // Each message button's own label becomes the SMS body.
            case R.id.btn_message1: {
                String message = btn_message1.getText().toString();
                endcallwithmessage(message);
                break;
            }
            case R.id.btn_message2: {
                String message = btn_message2.getText().toString();
                endcallwithmessage(message);
                break;
            }case R.id.btn_message3: {
                String message = btn_message3.getText().toString();
                endcallwithmessage(message);
                break;
            }case R.id.btn_message4: {
                String message = btn_message4.getText().toString();
                endcallwithmessage(message);
                break;
            }
            // Cancel removes only the reminder picker; the call goes on.
            case R.id.btn_remind_cancel: {
                isremind = false;
                mWindowManager.removeView(View_remind);
                break;
            }
            // Keeps isremind true so finish() removes the picker inside endcallwithreminder; the
            // four buttons give 5, 10, 30 and 60 minutes.
            case R.id.btn_remind1: {
                isremind = true;
                endcallwithreminder(5);
                break;
            }
            case R.id.btn_remind2: {
                isremind = true;
                endcallwithreminder(10);
                break;
            }
            case R.id.btn_remind3: {
                isremind = true;
                endcallwithreminder(30);
                break;
            }case R.id.btn_remind4: {
                isremind = true;
                endcallwithreminder(60);
                break;
            }
            default:
                break;
        }
    }

    /**
     * Opens the contact's full-size display photo. It returns null on IOException, including the
     * FileNotFoundException raised when the contact has no display photo; the caller closes the
     * stream it gets.
     */
    public InputStream openDisplayPhoto(long contactId) {
        Uri contactUri = ContentUris.withAppendedId(ContactsContract.Contacts.CONTENT_URI, contactId);
        Uri photoUri = Uri.withAppendedPath(contactUri, ContactsContract.Contacts.Photo.DISPLAY_PHOTO);
        try {
            AssetFileDescriptor fd =
                    getContentResolver().openAssetFileDescriptor(photoUri, "r");
            return fd.createInputStream();
        } catch (IOException e) {
            return null;
        }
    }
    /**
     * preffullscreen, default true, from PrefCallscreenThemeLight; MODE_MULTI_PROCESS reloads the
     * file if another process changed it.
     */
    public boolean getBootFull(Context context) {
        PreferenceManager.getDefaultSharedPreferences(context);


        SharedPreferences prefs = getSharedPreferences("PrefCallscreenThemeLight", Context.MODE_MULTI_PROCESS);

        return prefs.getBoolean("preffullscreen", true);

    }
    /**
     * CustomBackground, default false, from HDCallScreen, the file retrieveContactPhoto also reads
     * the Background id from.
     */
    public boolean getBootIsCustomBackground(Context context) {
        PreferenceManager.getDefaultSharedPreferences(context);


        SharedPreferences prefs = getSharedPreferences("HDCallScreen", Context.MODE_PRIVATE);

        return prefs.getBoolean("CustomBackground", false);

    }


    /**
     * prefanimation is stored as text, default "0", and parsed here; text that isn't a number
     * throws NumberFormatException to onCreate.
     */
    public int getAnimation(Context context) {
        PreferenceManager.getDefaultSharedPreferences(context);


        SharedPreferences prefs = getSharedPreferences("PrefCallscreenThemeLight", Context.MODE_MULTI_PROCESS);

        return Integer.parseInt(prefs.getString("prefanimation", "0"));

    }

    /**
     * prefblurphoto, default false, from the same file as getBootFull.
     */
    public boolean getBlurPhoto(Context context) {
        PreferenceManager.getDefaultSharedPreferences(context);


        SharedPreferences prefs = getSharedPreferences("PrefCallscreenThemeLight", Context.MODE_MULTI_PROCESS);

        return prefs.getBoolean("prefblurphoto", false);

    }

    /**
     * Returns the display name of the first contact matching the number through PhoneLookup, or
     * null when none matches or the query gives no cursor. Being static, it uses only the context
     * passed in.
     */
    public static String getContactName(Context context, String number) {


        String name = null;

        // define the columns the query returns
        String[] projection = new String[]{
                ContactsContract.PhoneLookup.DISPLAY_NAME};

        // encode the phone number and build the filter URI
        Uri contactUri = Uri.withAppendedPath(ContactsContract.PhoneLookup.CONTENT_FILTER_URI, Uri.encode(number));

        Cursor cursor = context.getContentResolver().query(contactUri, projection, null, null, null);

        // A null cursor is skipped and null returned; an open cursor is closed after the read.
        if (cursor != null) {
            if (cursor.moveToFirst()) {
                name = cursor.getString(cursor.getColumnIndex(ContactsContract.PhoneLookup.DISPLAY_NAME));
            }
            if (cursor != null && !cursor.isClosed()) {
                cursor.close();
            }
        }


        return name;
    }
}
