/*
 * Receives the "sent" broadcast of one sendSms: marks that it arrived, answers sent when the result
 * code is RESULT_OK and failed otherwise, then unregisters itself.
 */
package phonecall;

import io.flutter.plugin.common.MethodChannel.Result;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import kotlin.Pair;
import kotlin.collections.MapsKt;
import kotlin.jvm.internal.Ref;

/**
 * One instance serves one sendSms call and answers its Result, then removes itself.
 */
public final class SmsSentReceiver extends BroadcastReceiver {
    private final String phone;
    private final Ref.BooleanRef sentArrived;
    private final PhoneCallPlugin plugin;
    private final long sendTimeMillis;
    private final String message;
    private final Result result;

    public SmsSentReceiver(String phone, Ref.BooleanRef sentArrived, PhoneCallPlugin plugin,
                           long sendTimeMillis, String message, Result result) {
        this.phone = phone;
        this.sentArrived = sentArrived;
        this.plugin = plugin;
        this.sendTimeMillis = sendTimeMillis;
        this.message = message;
        this.result = result;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        // Set before answering, so SmsResultCheckTask, when it runs later with the same flag,
        // skips its own answer and its unregisterReceiver call.
        this.sentArrived.element = true;
        // The result code set by the sender of the sent broadcast; only Activity.RESULT_OK (-1)
        // counts as sent, and every other code gives failed.
        int resultCode = getResultCode();
        // Logs the message length rather than its text.
        Log.d("PhoneCallPlugin", "SMS sent broadcast, phone=" + this.phone + ", sendTimeMillis=" + this.sendTimeMillis
                + ", messageLength=" + this.message.length() + ", resultCode=" + resultCode);
        String status = resultCode == Activity.RESULT_OK ? "sent" : "failed";
        this.result.success(MapsKt.hashMapOf(new Pair<>("status", status)));
        // Unregisters through the plugin's application context once the answer is sent, so no
        // later broadcast can answer the same Result again.
        this.plugin.applicationContext.unregisterReceiver(this);
    }
}
