/*
 * When the broadcast arrives, the receiver builds a call-back reminder from the NAME and NUMBER
 * extras. The reminder has a Call action that dials the number and a Message action that opens the
 * SMS composer for it. The notification is posted under the fixed id 0, so each reminder replaces
 * the previous one. The default notification sound is then played.
 */
package com.dorrario.hd.ios.themeos7;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.net.Uri;
import android.support.v4.app.NotificationCompat;

public class OnetimeAlarmReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {

        Intent intent_phn = new Intent(Intent.ACTION_CALL);
        // A missing NUMBER extra becomes the text "tel:null", because Java string concatenation
        // turns null into "null".
        intent_phn.setData(Uri.parse("tel:" + intent.getStringExtra("NUMBER")));
        // The number is carried in the intent's data, which PendingIntent matching does compare.
        // So different numbers give distinct pending intents even though the request code and
        // flags are both 0.
        PendingIntent intent_numbercall = PendingIntent.getActivity(context, 0,intent_phn, 0);

        Intent intent_sendsms = new Intent(Intent.ACTION_VIEW);
        intent_sendsms.putExtra("sms_body", "");
        intent_sendsms.putExtra("address", intent.getStringExtra("NUMBER"));
        intent_sendsms.setType("vnd.android-dir/mms-sms");
        // Its intent differs only in extras from the last reminder's, so they are updated in place.
        PendingIntent intent_numbersms = PendingIntent.getActivity(context, 0,intent_sendsms, PendingIntent.FLAG_UPDATE_CURRENT);

        Bitmap bm = BitmapFactory.decodeResource(context.getResources(), R.mipmap.ic_launcher);
        Notification reminder = new NotificationCompat.Builder(context)
                .setContentTitle("Call back reminder for " + intent.getStringExtra("NAME"))
                .setContentText(intent.getStringExtra("NUMBER"))
                .setSmallIcon(R.drawable.ic_call_white_24dp)
                .setLargeIcon(bm)
                .setAutoCancel(true)
                .setColor(context.getResources().getColor(R.color.ColorAccent))
                .addAction(R.drawable.ic_call_grey600_24dp, "Call", intent_numbercall)
                .addAction(R.drawable.ic_message_grey600_24dp, "Message", intent_numbersms)
                .build();


        NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        // Posting again under id 0 overwrites any reminder still shown, rather than adding a
        // second one.
        notificationManager.notify(0, reminder);
        // The sound is played after notify. Any exception from the ringtone lookup or playback is
        // caught and printed, so the reminder stays posted either way.
        try {
            Uri notification = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
            Ringtone r = RingtoneManager.getRingtone(context, notification);
            r.play();

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

}
