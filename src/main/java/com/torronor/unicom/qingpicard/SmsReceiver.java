/*
 * Forwards an incoming SMS's full text inside the app. getMessagesFromIntent parses the intent's
 * PDUs, their bodies are joined, and the text is rebroadcast.
 */
package com.torronor.unicom.qingpicard;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.provider.Telephony;
import android.telephony.SmsMessage;

/**
 * 接收短信，把短信内容以广播 "BroadcastReceiver"（内容在 "sms"）发给本应用的 MainActivity
 */
public class SmsReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        StringBuilder sms = new StringBuilder();
        // A long SMS can come as several parts in one intent, and appending the bodies in order
        // rebuilds the whole text, so a code split across parts still arrives complete.
        for (SmsMessage message : Telephony.Sms.Intents.getMessagesFromIntent(intent)) {
            sms.append(message.getMessageBody());
        }
        Intent broadcast = new Intent("BroadcastReceiver");
        broadcast.putExtra("sms", sms.toString());
        //MainActivity 的接收器不对外开放，只发给本应用
        broadcast.setPackage(context.getPackageName());
        context.sendBroadcast(broadcast);
    }
}
