/*
 * The plug-in's start. It does the Flutter engine's part: attaches PhoneCallPlugin through the
 * stand-in binding, sends method calls on channel "phone_call" over the stand-in messenger and
 * prints every reply. Robolectric plays the device: permissions, the call log, the SMS "sent"
 * broadcast and the phone-state broadcasts.
 */
package example;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.provider.CallLog;
import android.telephony.SmsManager;
import android.telephony.TelephonyManager;
import io.flutter.embedding.engine.plugins.FlutterPlugin.FlutterPluginBinding;
import io.flutter.plugin.common.BinaryMessenger;
import io.flutter.plugin.common.MethodCall;
import java.time.Duration;
import java.util.Map;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowApplication;
import phonecall.PhoneCallPlugin;

@RunWith(RobolectricTestRunner.class)
public class PhoneCallExample {
    /**
     * Shared by the attached plugin and every send below, so each call reaches the plugin.
     */
    static final BinaryMessenger messenger = new BinaryMessenger();

    /**
     * Prints only when a reply arrives; a pending call prints later, if it is ever answered.
     */
    static void send(String method, Map<String, ?> arguments) {
        messenger.send("phone_call", new MethodCall(method, arguments),
                reply -> System.out.println(method + " " + arguments + " -> " + reply));
    }

    /**
     * Idling the main looper delivers the broadcast to the plugin's receivers before returning.
     */
    static void phoneState(Application app, String state) {
        app.sendBroadcast(new Intent(TelephonyManager.ACTION_PHONE_STATE_CHANGED).putExtra(TelephonyManager.EXTRA_STATE, state));
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void run() {
        Application app = RuntimeEnvironment.getApplication();
        ShadowApplication device = shadowOf(app);
        RowsProvider callLog = RowsProvider.register(CallLog.AUTHORITY);
        new PhoneCallPlugin().onAttachedToEngine(new FlutterPluginBinding(app, messenger));

        // Without CALL_PHONE, the plugin tests expect a dial activity here; an empty number is
        // expected to answer false.
        send("makeCall", Map.of("phoneNumber", "5550100"));
        System.out.println("  started " + device.getNextStartedActivity().getAction());
        send("makeCall", Map.of("phoneNumber", ""));
        // READ_CALL_LOG is not granted yet, so this is expected to answer no_permission.
        send("waitForResult", null);

        device.grantPermissions("android.permission.CALL_PHONE", "android.permission.READ_CALL_LOG");
        send("makeCall", Map.of("phoneNumber", "5550123"));
        System.out.println("  started " + device.getNextStartedActivity().getAction());
        send("waitForResult", null);
        // A second wait while the first is pending is expected to answer ALREADY_WAITING.
        send("waitForResult", null);
        // The call row goes in before the off-hook and idle broadcasts, the order the tests use
        // for a connected call.
        callLog.add("calls", "5550123", null, System.currentTimeMillis(), 42);
        phoneState(app, TelephonyManager.EXTRA_STATE_OFFHOOK);
        phoneState(app, TelephonyManager.EXTRA_STATE_IDLE);

        send("sendSms", Map.of("phoneNumber", "5550123", "message", "hello"));
        // Takes the sent intent from the last message the shadow SmsManager recorded, then
        // broadcasts it with RESULT_OK.
        Intent sent = shadowOf(shadowOf(SmsManager.getDefault()).getLastSentTextMessageParams().getSentIntent()).getSavedIntent();
        app.sendOrderedBroadcast(sent, null, null, null, Activity.RESULT_OK, null, null);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        // No sent broadcast is delivered for this one and READ_SMS is not granted, so the idled
        // second shows whether any reply comes anyway.
        send("sendSms", Map.of("phoneNumber", "5550123", "message", "no broadcast for this one"));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        // The empty message is expected to answer failed, and hangUp to answer null.
        send("sendSms", Map.of("phoneNumber", "5550123", "message", ""));
        send("hangUp", null);
    }
}
