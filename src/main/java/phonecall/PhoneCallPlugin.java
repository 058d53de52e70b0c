/*
 * Bridges a Dart method channel to Android calling and SMS features. onMethodCall dispatches
 * makeCall, sendSms and waitForResult, and each either answers its result directly or passes it to
 * a receiver or a delayed task. makeCall records the dialed number and time in fields.
 * waitForResult later copies those fields into a CallStateReceiver that listens for phone state
 * broadcasts. sendSms registers a receiver for its own sent broadcast before sending, then
 * schedules a check one second later that is given the same sentArrived object. confirmSmsSent is
 * a static helper that looks for a matching row in the sent SMS store.
 */
package phonecall;

import kotlin.Pair;

import kotlin.io.CloseableKt;
import androidx.core.content.ContextCompat;

import kotlin.collections.MapsKt;

import kotlin.jvm.internal.Ref;

import io.flutter.embedding.engine.plugins.FlutterPlugin;
import io.flutter.embedding.engine.plugins.FlutterPlugin.FlutterPluginBinding;

import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel;
import io.flutter.plugin.common.MethodChannel.MethodCallHandler;
import io.flutter.plugin.common.MethodChannel.Result;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.telephony.SmsManager;
import android.telephony.SmsMessage;
import android.util.Log;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;

public final class PhoneCallPlugin implements FlutterPlugin, MethodCallHandler {
    public MethodChannel channel;

    public Context applicationContext;

    /**
     * The result of the one waitForResult call still open. While it is non-null, further
     * waitForResult calls get ALREADY_WAITING, and it is dropped on detach.
     */
    public Result pendingResult;

    /**
     * Set by makeCall just before the call activity starts, even if that start then throws. They
     * are read only when waitForResult builds a new CallStateReceiver, and both stay null until
     * makeCall has run once.
     */
    public String lastDialedNumber;
    public Long lastDialedTimeMillis;

    /**
     * Non-null while a phone state receiver is held, so waitForResult can skip a second
     * registration and unregisterCallStateReceiver knows there is something to remove.
     */
    public CallStateReceiver callStateReceiver;

    /**
     * A failure to unregister is only logged. The field is cleared in both cases, so the next
     * waitForResult registers a fresh receiver.
     */
    public void unregisterCallStateReceiver() {
        CallStateReceiver callStateReceiver = this.callStateReceiver;
        if (callStateReceiver != null) {
            try {
                Context context = this.applicationContext;
                context.unregisterReceiver(callStateReceiver);
                Log.d("PhoneCallPlugin", "unregisterCallStateReceiver: receiver unregistered");
            } catch (Exception ex) {
                Log.w("PhoneCallPlugin", "unregisterCallStateReceiver: failed to unregister receiver");
            }
        }
        this.callStateReceiver = null;
    }

    @Override
    public void onAttachedToEngine(FlutterPluginBinding flutterPluginBinding) {
        // Context and channel are stored here, and every method call later relies on both being
        // set.
        Context context = flutterPluginBinding.getApplicationContext();
        this.applicationContext = context;
        // The channel name must match the one used on the Dart side, or calls never reach
        // onMethodCall.
        this.channel = new MethodChannel(flutterPluginBinding.getBinaryMessenger(), "phone_call");
        this.channel.setMethodCallHandler(this);
    }

    @Override
    public void onDetachedFromEngine(FlutterPluginBinding binding) {
        // Removing the handler first stops new calls; then the receiver is released and any
        // waiting result is dropped without being answered here.
        this.channel.setMethodCallHandler(null);
        this.unregisterCallStateReceiver();
        this.pendingResult = null;
    }

    @Override
    public void onMethodCall(MethodCall call, Result result) {
        String method = call.method;
        Log.d("PhoneCallPlugin", "onMethodCall: method=" + method + ", arguments=" + call.arguments);

        boolean hasCallLogPermission;

        // a null method falls through to notImplemented
        switch (method != null ? method : "") {
            case "waitForResult":
                Log.d("PhoneCallPlugin", "waitForResult invoked, pendingResult=" + (this.pendingResult != null));
                // When checkSelfPermission for READ_CALL_LOG is not PERMISSION_GRANTED, the call answers at once
                // with a success map of status no_permission rather than a channel error, and
                // nothing is stored or registered.
                hasCallLogPermission = ContextCompat.checkSelfPermission(this.applicationContext, "android.permission.READ_CALL_LOG") == PackageManager.PERMISSION_GRANTED;
                Log.d("PhoneCallPlugin", "waitForResult: has READ_CALL_LOG permission=" + hasCallLogPermission);
                if (!hasCallLogPermission) {
                    Log.w("PhoneCallPlugin", "waitForResult: no READ_CALL_LOG permission, return no_permission");
                    HashMap<String, String> map = MapsKt.hashMapOf(new Pair<>("status", "no_permission"));
                    result.success(map);
                }
                else {
                    // Only one waiter is allowed. A second call while the first is open gets an
                    // ALREADY_WAITING error, and the first result stays pending.
                    if (this.pendingResult != null) {
                        Log.w("PhoneCallPlugin", "waitForResult: pendingResult already exists, return ALREADY_WAITING");
                        result.error("ALREADY_WAITING", "Already waiting for call result", null);
                    }
                    else {
                        // 保存 result，等待通话状态回调
                        this.pendingResult = result;
                        Log.d("PhoneCallPlugin", "waitForResult: pendingResult set, registering CallStateReceiver");
                        // 注册通话状态接收器，已注册时不重复注册
                        if (this.callStateReceiver != null) {
                            Log.d("PhoneCallPlugin", "registerCallStateReceiver: already registered, ignore");
                        }
                        else {
                            Log.d("PhoneCallPlugin", "registerCallStateReceiver: creating new CallStateReceiver, lastDialedNumber=" + this.lastDialedNumber + ", lastDialedTimeMillis=" + this.lastDialedTimeMillis);
                            // The receiver is built with the values as they are now, so a later
                            // makeCall does not change what it holds; both may be null if makeCall
                            // never ran.
                            String dialedNumber = this.lastDialedNumber;
                            Long dialedTimeMillis = this.lastDialedTimeMillis;
                            Callback callback = new Callback(this, 0);
                            this.callStateReceiver = new CallStateReceiver(dialedNumber, dialedTimeMillis, callback);
                            IntentFilter filter = new IntentFilter();
                            filter.addAction("android.intent.action.PHONE_STATE");
                            Context receiverContext = this.applicationContext;
                            // The receiver stays registered until unregisterCallStateReceiver
                            // runs, which onDetachedFromEngine does.
                            receiverContext.registerReceiver(this.callStateReceiver, filter);
                        }
                    }
                }
                return;

            case "makeCall":
                String phoneNumber = call.argument("phoneNumber");
                Log.d("PhoneCallPlugin", "makeCall invoked, phoneNumber=" + phoneNumber);
                // A null or empty number answers false without touching the dial fields.
                if (phoneNumber == null || phoneNumber.length() == 0) {
                    Log.w("PhoneCallPlugin", "makeCall: phoneNumber is null or empty, returning false");
                    result.success(false);
                    break;
                }

                boolean hasCallPermission = ContextCompat.checkSelfPermission(this.applicationContext, "android.permission.CALL_PHONE") == PackageManager.PERMISSION_GRANTED;
                // When the CALL_PHONE check gives PERMISSION_GRANTED the call is placed directly; any
                // other value falls back to DIAL, which opens the dialer on tel:<number> for the
                // user to confirm.
                String action = hasCallPermission ? "android.intent.action.CALL" : "android.intent.action.DIAL";
                Uri uri = Uri.parse("tel:" + phoneNumber);
                Intent intent = new Intent(action, uri);
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

                boolean success;
                try {
                    Log.d("PhoneCallPlugin", "makeCall(): preparing to start activity, phone=" + phoneNumber + ", hasCallPermission=" + hasCallPermission + ", action=" + action);
                    // The number and time are stored before startActivity, so they are updated
                    // even when the start throws and the call answers false.
                    this.lastDialedNumber = phoneNumber;
                    this.lastDialedTimeMillis = System.currentTimeMillis();
                    Context dialContext = this.applicationContext;

                    dialContext.startActivity(intent);
                    Log.d("PhoneCallPlugin", "makeCall(): startActivity success, phone=" + phoneNumber + ", dialTime=" + this.lastDialedTimeMillis);
                    success = true;
                } catch (Exception ex) {
                    Log.e("PhoneCallPlugin", "makeCall(): startActivity failed, phone=" + phoneNumber + ", error=" + ex.getMessage(), ex);
                    success = false;
                }

                Log.d("PhoneCallPlugin", "makeCall finished, phoneNumber=" + phoneNumber + ", success=" + success);
                // true means only that the activity started, not that a call connected.
                result.success(success);
                break;

            case "sendSms":
                String smsPhone = call.argument("phoneNumber");
                String smsMessage = call.argument("message");
                Log.d("PhoneCallPlugin", "sendSms method invoked from onMethodCall, phoneNumber=" + smsPhone + ", messageLength=" + (smsMessage != null ? smsMessage.length() : null));
                // 1. 入参校验
                if (smsPhone == null || smsPhone.length() == 0 || smsMessage == null || smsMessage.length() == 0) {
                    Log.w("PhoneCallPlugin", "sendSms: invalid args, phoneNumber or message is null/empty");
                    HashMap<String, String> mapForFailed = MapsKt.hashMapOf(new Pair<>("status", "failed"));
                    result.success(mapForFailed);
                    break;
                }

                SmsSentReceiver registeredReceiver = null;
                try {
                    // 2. 使用 SmsManager 发送短信
                    int sdkInt = Build.VERSION.SDK_INT;
                    Log.d("PhoneCallPlugin", "sendSms start, sdk=" + sdkInt + ", phone=" + smsPhone + ", messageLength=" + smsMessage.length());
                    SmsManager smsManager = SmsManager.getDefault();
                    // 这里提供了发送结果回调，通过构造一个 PendingIntent 并在广播接收器中处理发送结果
                    final String sentAction = "com.example.phone_call.SMS_SENT_" + System.currentTimeMillis();
                    Intent sentIntent = new Intent(sentAction);
                    Context context = this.applicationContext;
                    // Request code 0 is shared by every send, but the distinct action strings keep
                    // the PendingIntents apart. FLAG_UPDATE_CURRENT only matters when an equal
                    // intent already exists.
                    PendingIntent sentPI = PendingIntent.getBroadcast(context, 0, sentIntent,
                            PendingIntent.FLAG_IMMUTABLE + PendingIntent.FLAG_UPDATE_CURRENT);
                    long sendTimeMillis = System.currentTimeMillis();
                    Log.d("PhoneCallPlugin", "SMS sendTimeMillis=" + sendTimeMillis);
                    // 由发送回执接收器和延迟检查任务共享的状态
                    final Ref.BooleanRef sentArrived = new Ref.BooleanRef();

                    // The receiver and the delayed check task are both given the same sentArrived
                    // object, phone, message, send time and result, and the task also gets this
                    // receiver.
                    SmsSentReceiver receiver = new SmsSentReceiver(smsPhone, sentArrived, this,
                            sendTimeMillis, smsMessage, result);
                    Log.d("PhoneCallPlugin", "Registering SMS BroadcastReceiver for action=" + sentAction + ", phone=" + smsPhone);
                    // API level 33 and above register through ContextCompat; older levels use the
                    // plain Context registration.
                    if (sdkInt >= Build.VERSION_CODES.TIRAMISU) {
                        Context ctx33 = this.applicationContext;
                        // Android 13 及以上通过 ContextCompat 注册接收器
                        ContextCompat.registerReceiver(
                                ctx33,
                                receiver,
                                new IntentFilter(sentAction),
                                ContextCompat.RECEIVER_NOT_EXPORTED);
                    } else {
                        Context ctxOld = this.applicationContext;
                        ctxOld.registerReceiver(
                                receiver,
                                new IntentFilter(sentAction));
                    }
                    registeredReceiver = receiver;
                    Log.d("PhoneCallPlugin", "SMS BroadcastReceiver registered, sending SMS via SmsManager, phone=" + smsPhone);
                    // The receiver is registered before this call so the sent broadcast cannot
                    // fire with no listener. A SecurityException from here or from registration
                    // lands in the no_permission branch below.
                    // A message longer than one SMS is sent in parts, each part reporting to the
                    // same receiver.
                    if (SmsMessage.calculateLength(smsMessage, false)[0] > 1) {
                        ArrayList<String> parts = smsManager.divideMessage(smsMessage);
                        smsManager.sendMultipartTextMessage(smsPhone, null, parts,
                                new ArrayList<>(Collections.nCopies(parts.size(), sentPI)), null);
                    } else {
                        smsManager.sendTextMessage(smsPhone, null, smsMessage, sentPI, null);
                    }
                    Log.d("PhoneCallPlugin", "sendTextMessage invoked, phone=" + smsPhone + ", sendTimeMillis=" + sendTimeMillis);

                    // 3. 延迟 1000ms 后检查发送结果
                    Handler mainHandler = new Handler(Looper.getMainLooper());
                    // One second after sending, the check task runs on the main thread. On this
                    // success path nothing answers the result inside onMethodCall.
                    mainHandler.postDelayed(new SmsResultCheckTask(sentArrived, smsPhone, sendTimeMillis, this, smsMessage, receiver, result), 1000L);
                } catch (SecurityException se) {
                    // 权限被拒绝
                    Log.e("PhoneCallPlugin", "SecurityException when sending SMS: " + se.getMessage(), se);
                    // Permission errors answer with status no_permission and any other Exception
                    // answers unknown; in both cases the delayed check is not scheduled because
                    // postDelayed is the last step of the try.
                    // A registered receiver is unregistered first.
                    if (registeredReceiver != null) {
                        this.applicationContext.unregisterReceiver(registeredReceiver);
                    }
                    HashMap<String, String> mapNoPermission = MapsKt.hashMapOf(new Pair<>("status", "no_permission"));
                    result.success(mapNoPermission);
                } catch (Exception ex) {
                    Log.e("PhoneCallPlugin", "Unexpected error when sending SMS", ex);
                    if (registeredReceiver != null) {
                        this.applicationContext.unregisterReceiver(registeredReceiver);
                    }
                    HashMap<String, String> mapForUnknown = MapsKt.hashMapOf(new Pair<>("status", "unknown"));
                    result.success(mapForUnknown);
                }
                break;

            default:
                Log.w("PhoneCallPlugin", "onMethodCall: method not implemented -> " + method);
                result.notImplemented();
        }

    }

    /**
     * Returns true only when the sent SMS store holds a row whose address and body equal phone and
     * message exactly and whose date is at or after sendTimeMillis. A failed READ_SMS check, a
     * null cursor, no match or any Exception all give false, including a null message, which
     * throws inside the try. Example: a send at 1000 with a matching row dated 1002 gives true,
     * while the same row dated 999 is filtered out by the query.
     */
    public static boolean confirmSmsSent(Context context, String phone, String message, long sendTimeMillis) {
        // 读取“已发送短信”记录，根据发件箱记录确认短信是否真的发出
        try {
            Log.d("PhoneCallPlugin", "开始查询短信发件箱确认是否发送成功，phone=" + phone + ", sendTime=" + sendTimeMillis + ", messageLength=" + message.length());
            if (ContextCompat.checkSelfPermission(context, "android.permission.READ_SMS") != PackageManager.PERMISSION_GRANTED) {
                Log.w("PhoneCallPlugin", "没有 READ_SMS 权限，无法从发件箱校验短信是否发送成功，直接视为未确认");
                return false;
            }
            // content://sms/sent 为短信发件箱
            Uri sentUri = Uri.parse("content://sms/sent");
            /*
             * 查询字段
             * address 收件人号码
             * body 短信正文
             * date 短信发送时间戳，毫秒
             */
            String[] projection = new String[]{"address", "body", "date"};
            // Filtering on date at or after the send time leaves out older identical messages to
            // the same number. The date DESC order puts the newest candidate first.
            String selection = "address = ? AND date >= ?";
            String[] selectionArgs = new String[]{phone, String.valueOf(sendTimeMillis)};
            boolean foundMatch = false;
            Cursor cursor = context.getContentResolver().query(sentUri, projection, selection, selectionArgs, "date DESC");
            if (cursor == null) {
                Log.w("PhoneCallPlugin", "查询短信发件箱返回空 cursor，无法确认短信是否发送成功");
            } else {
                // cursor 需要关闭；出现异常时关闭 cursor 并继续抛出原异常
                try {
                    int addressIndex = cursor.getColumnIndex("address");
                    int bodyIndex = cursor.getColumnIndex("body");
                    int dateIndex = cursor.getColumnIndex("date");
                    Log.d("PhoneCallPlugin", "开始遍历短信发件箱记录，列索引 address=" + addressIndex + ", body=" + bodyIndex + ", date=" + dateIndex);
                    while (cursor.moveToNext()) {
                        // A missing column gives index -1. Address or body then read as null and
                        // the row is skipped below, while a missing date reads as 0.
                        String addr = addressIndex >= 0 ? cursor.getString(addressIndex) : null;
                        String body = bodyIndex >= 0 ? cursor.getString(bodyIndex) : null;
                        long date = dateIndex >= 0 ? cursor.getLong(dateIndex) : 0L;
                        Log.d("PhoneCallPlugin", "检查发件箱短信记录: address=" + addr +
                                ", date=" + date + ", bodyLength=" + (body != null ? body.length() : null) + ", sendTime=" + sendTimeMillis);
                        // Address and body are compared again here with exact equals and no number
                        // normalisation. The first row where both match ends the loop.
                        if (addr == null || addr.length() == 0 || !addr.equals(phone)) {
                            continue;
                        }
                        if (body == null || body.length() == 0 || !body.equals(message)) {
                            continue;
                        }
                        Log.d("PhoneCallPlugin", "在发件箱中找到与本次发送完全匹配的短信，视为发送成功");
                        foundMatch = true;
                        break;
                    }
                    if (!foundMatch) {
                        Log.d("PhoneCallPlugin", "发件箱中未找到与本次发送匹配的短信记录，视为未确认发送成功");
                    }
                } catch (Throwable t) {
                    // The cursor is closed before the throwable is rethrown. A rethrown Exception
                    // reaches the outer catches and the method returns false.
                    CloseableKt.closeFinally(cursor, t);
                    throw t;
                }
                // Normal-path close, reached only when the loop finishes without throwing.
                cursor.close();
            }
            return foundMatch;
        } catch (SecurityException se) {
            Log.w("PhoneCallPlugin", "读取短信发件箱时触发 SecurityException，可能没有 READ_SMS 权限", se);
        } catch (Exception e) {
            Log.w("PhoneCallPlugin", "查询短信发件箱出现未知异常，视为无法确认发送成功", e);
        }
        return false;
    }
}
