/*
 * Runs one second after sendSms. When no "sent" broadcast arrived by then, the sent-box check
 * answers sent or unknown, and the receiver that waited for the broadcast is unregistered.
 */
package phonecall;

import io.flutter.plugin.common.MethodChannel.Result;

import android.util.Log;

import kotlin.Pair;
import kotlin.collections.MapsKt;
import kotlin.jvm.internal.Ref;

public final class SmsResultCheckTask implements Runnable {
    /**
     * Flag that SmsSentReceiver sets when its broadcast arrives; reading true here means that
     * receiver has already answered result and unregistered itself.
     */
    private final Ref.BooleanRef sentArrived;
    private final String phone;
    private final long sendTimeMillis;
    private final PhoneCallPlugin plugin;
    private final String message;
    private final SmsSentReceiver receiver;
    private final Result result;

    public SmsResultCheckTask(Ref.BooleanRef sentArrived, String phone, long sendTimeMillis, PhoneCallPlugin plugin,
                              String message, SmsSentReceiver receiver, Result result) {
        this.sentArrived = sentArrived;
        this.phone = phone;
        this.sendTimeMillis = sendTimeMillis;
        this.plugin = plugin;
        this.message = message;
        this.receiver = receiver;
        this.result = result;
    }

    @Override
    public void run() {
        // Skipping here avoids a second answer on the same Result and a second unregisterReceiver,
        // which Android rejects with IllegalArgumentException for a receiver no longer registered.
        if (this.sentArrived.element) {
            return;
        }
        // Only the boolean is used: true answers sent, false answers unknown, so a missing
        // broadcast is never reported as failed.
        boolean confirmed = PhoneCallPlugin.confirmSmsSent(this.plugin.applicationContext, this.phone, this.message, this.sendTimeMillis);
        Log.d("PhoneCallPlugin", "SmsResultCheckTask: no sent broadcast, confirmed=" + confirmed);
        this.result.success(MapsKt.hashMapOf(new Pair<>("status", confirmed ? "sent" : "unknown")));
        // The receiver is still registered because its onReceive never set the flag.
        this.plugin.applicationContext.unregisterReceiver(this.receiver);
    }
}
