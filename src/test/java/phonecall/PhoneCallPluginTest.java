package phonecall;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Handler;
import android.os.Looper;
import android.provider.CallLog;
import android.telephony.SmsManager;
import android.telephony.TelephonyManager;
import example.RowsProvider;
import io.flutter.embedding.engine.plugins.FlutterPlugin.FlutterPluginBinding;
import io.flutter.plugin.common.BinaryMessenger;
import io.flutter.plugin.common.MethodCall;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowSmsManager;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = PhoneCallPluginTest.DividingSmsManager.class)
public class PhoneCallPluginTest {
    /**
     * Each test gets a new messenger, because JUnit builds a new instance per test method.
     */
    private final BinaryMessenger messenger = new BinaryMessenger();
    private final PhoneCallPlugin plugin = new PhoneCallPlugin();
    /**
     * Holds the replies to the latest send only, because send clears it first; a call that is
     * answered later still adds its reply here.
     */
    private final List<Object> replies = new ArrayList<>();
    private Application app;
    private ShadowApplication device;

    @Before
    public void attach() {
        app = RuntimeEnvironment.getApplication();
        device = shadowOf(app);
        plugin.onAttachedToEngine(new FlutterPluginBinding(app, messenger));
    }

    /**
     * Returns the first reply, or "none" when nothing was answered during the call; this keeps a
     * pending call apart from a null reply.
     */
    private Object send(String method, Map<String, ?> arguments) {
        replies.clear();
        messenger.send("phone_call", new MethodCall(method, arguments), replies::add);
        return replies.isEmpty() ? "none" : replies.get(0);
    }

    /**
     * Builds the shape the plugin uses for outcomes; for example, status("sent") is a one-element
     * list holding {status=sent}.
     */
    private static List<Map<String, String>> status(String status) {
        return List.of(Map.of("status", status));
    }

    private void phoneState(String state) {
        app.sendBroadcast(new Intent(TelephonyManager.ACTION_PHONE_STATE_CHANGED).putExtra(TelephonyManager.EXTRA_STATE, state));
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Unwraps the pending sent intent of the last single-part message, so the test can broadcast
     * it itself.
     */
    private Intent sentIntent() {
        return shadowOf(shadowOf(SmsManager.getDefault()).getLastSentTextMessageParams().getSentIntent()).getSavedIntent();
    }

    /**
     * A waitForResult left pending is dropped on detach: the pending result and the call-state
     * receiver are cleared. A later makeCall then gets a null reply and starts no activity.
     */
    @Test
    public void detachStopsTheChannelAndDropsTheWait() {
        device.grantPermissions("android.permission.READ_CALL_LOG");
        assertEquals("none", send("waitForResult", null));
        plugin.onDetachedFromEngine(null);
        assertNull(plugin.pendingResult);
        assertNull(plugin.callStateReceiver);
        assertNull(send("makeCall", Map.of("phoneNumber", "5550100")));
        assertNull(device.getNextStartedActivity());
    }

    /**
     * Without CALL_PHONE the number goes out as ACTION_DIAL with tel:5550100; once CALL_PHONE is
     * granted, ACTION_CALL is used. An empty number answers false and leaves lastDialedNumber at
     * 5550101.
     */
    @Test
    public void makeCallDialsOrCallsByPermission() {
        assertEquals(List.of(true), send("makeCall", Map.of("phoneNumber", "5550100")));
        Intent dial = device.getNextStartedActivity();
        assertEquals(Intent.ACTION_DIAL, dial.getAction());
        assertEquals("tel:5550100", dial.getDataString());
        device.grantPermissions("android.permission.CALL_PHONE");
        assertEquals(List.of(true), send("makeCall", Map.of("phoneNumber", "5550101")));
        assertEquals(Intent.ACTION_CALL, device.getNextStartedActivity().getAction());
        assertEquals(List.of(false), send("makeCall", Map.of("phoneNumber", "")));
        assertEquals("5550101", plugin.lastDialedNumber);
    }

    /**
     * Without READ_CALL_LOG the answer is immediate. With it, the answer waits until the call goes
     * off hook and back to idle, and it follows the logged duration: 0 gives not_connected and 30
     * gives connected.
     */
    @Test
    public void waitForResultAnswersTheCallOutcome() {
        assertEquals(status("no_permission"), send("waitForResult", null));
        device.grantPermissions("android.permission.READ_CALL_LOG");
        RowsProvider log = RowsProvider.register(CallLog.AUTHORITY);
        send("makeCall", Map.of("phoneNumber", "5550123"));
        // Kept apart from replies, because each later send clears that list.
        List<Object> waiting = new ArrayList<>();
        messenger.send("phone_call", new MethodCall("waitForResult", null), waiting::add);
        // A second wait while one is pending gets an error made of a code, a message and null
        // details.
        assertEquals(Arrays.asList("ALREADY_WAITING", "Already waiting for call result", null), send("waitForResult", null));
        // An idle state with no off-hook before it answers nothing, so the wait survives it.
        phoneState(TelephonyManager.EXTRA_STATE_IDLE);
        assertTrue(waiting.isEmpty());
        log.add("calls", "5550123", null, System.currentTimeMillis(), 0);
        phoneState(TelephonyManager.EXTRA_STATE_OFFHOOK);
        phoneState(TelephonyManager.EXTRA_STATE_IDLE);
        assertEquals(List.of(status("not_connected")), waiting);
        assertNull(plugin.callStateReceiver);

        // Dated one millisecond after the first row, with duration 30.
        log.add("calls", "5550123", null, System.currentTimeMillis() + 1, 30);
        send("waitForResult", null);
        phoneState(TelephonyManager.EXTRA_STATE_OFFHOOK);
        phoneState(TelephonyManager.EXTRA_STATE_IDLE);
        assertEquals(List.of(status("connected")), replies);
    }

    /** Divides a longer test message into its GSM parts (153 characters first), which Robolectric's SmsManager cannot. */
    @Implements(SmsManager.class)
    public static class DividingSmsManager extends ShadowSmsManager {
        @Implementation
        protected ArrayList<String> divideMessage(String text) {
            // Needs text of at least 153 characters; 200 characters split into parts of 153 and
            // 47.
            return new ArrayList<>(List.of(text.substring(0, 153), text.substring(153)));
        }
    }

    @Test
    public void sendSmsAnswersOnceFromTheBroadcastOrTheSentBox() {
        // The answer waits for the sent broadcast, so nothing comes back during the call itself.
        assertEquals("none", send("sendSms", Map.of("phoneNumber", "5550123", "message", "hi")));
        assertEquals("hi", shadowOf(SmsManager.getDefault()).getLastSentTextMessageParams().getText());
        app.sendOrderedBroadcast(sentIntent(), null, null, null, Activity.RESULT_OK, null, null);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        assertEquals(List.of(status("sent")), replies);

        String longMessage = "a".repeat(200);
        send("sendSms", Map.of("phoneNumber", "5550123", "message", longMessage));
        ShadowSmsManager.TextMultipartParams multipart = shadowOf(SmsManager.getDefault()).getLastSentMultipartTextMessageParams();
        assertEquals(longMessage, String.join("", multipart.getParts()));
        // Only the second part's sent intent is broadcast, and that is enough for a sent answer.
        app.sendOrderedBroadcast(shadowOf(multipart.getSentIntents().get(1)).getSavedIntent(), null, null, null, Activity.RESULT_OK, null, null);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        assertEquals(List.of(status("sent")), replies);

        send("sendSms", Map.of("phoneNumber", "5550123", "message", "hi"));
        app.sendOrderedBroadcast(sentIntent(), null, null, null, SmsManager.RESULT_ERROR_GENERIC_FAILURE, null, null);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        assertEquals(List.of(status("failed")), replies);

        device.grantPermissions("android.permission.READ_SMS");
        RowsProvider box = RowsProvider.register("sms");
        // Dated a minute ahead, so the row is not older than the send. With READ_SMS granted, this
        // row alone answers sent within the idled second.
        box.add("sent", "5550123", "hi", System.currentTimeMillis() + 60_000, 0);
        send("sendSms", Map.of("phoneNumber", "5550123", "message", "hi"));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertEquals(List.of(status("sent")), replies);
        // A sent broadcast that arrives after that answer adds no second reply.
        app.sendBroadcast(sentIntent());
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, replies.size());

        // An empty message or a missing phoneNumber answers failed at once, with no pending
        // answer.
        assertEquals(status("failed"), send("sendSms", Map.of("phoneNumber", "5550123", "message", "")));
        assertEquals(status("failed"), send("sendSms", Map.of("message", "hi")));
    }

    @Test
    public void sendSmsWithoutPermissionAnswersNoPermission() {
        // Replaces the context after attach, so that registering the sent receiver throws
        // SecurityException; the plugin answers this with no_permission.
        plugin.applicationContext = new ContextWrapper(app) {
            @Override
            public Intent registerReceiver(BroadcastReceiver receiver, IntentFilter filter, String permission,
                    Handler scheduler, int flags) {
                throw new SecurityException("denied");
            }
        };
        assertEquals(status("no_permission"), send("sendSms", Map.of("phoneNumber", "5550123", "message", "hi")));
    }

    /**
     * The row has date 1002: a since of 1000 or 1002 matches and 1003 does not, so only rows dated
     * at or after since count. Number and body must match exactly, a null body does not match, and
     * READ_SMS is required.
     */
    @Test
    public void confirmSmsSentNeedsAnExactRowSinceTheSend() {
        RowsProvider box = RowsProvider.register("sms");
        box.add("sent", "5550123", "hi", 1002, 0);
        assertFalse(PhoneCallPlugin.confirmSmsSent(app, "5550123", "hi", 1000));
        device.grantPermissions("android.permission.READ_SMS");
        assertTrue(PhoneCallPlugin.confirmSmsSent(app, "5550123", "hi", 1000));
        assertTrue(PhoneCallPlugin.confirmSmsSent(app, "5550123", "hi", 1002));
        assertFalse(PhoneCallPlugin.confirmSmsSent(app, "5550123", "hi", 1003));
        assertFalse(PhoneCallPlugin.confirmSmsSent(app, "5550123", "hi!", 1000));
        assertFalse(PhoneCallPlugin.confirmSmsSent(app, "5550124", "hi", 1000));
        assertFalse(PhoneCallPlugin.confirmSmsSent(app, "5550123", null, 1000));
    }

    @Test
    public void otherMethodsAreNotImplemented() {
        // Both hangUp and a null method name get a null reply.
        assertNull(send("hangUp", null));
        assertNull(send(null, null));
    }
}
