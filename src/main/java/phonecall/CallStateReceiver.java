/*
 * Listens for phone state broadcasts. When a call that went off-hook returns to idle, the call log
 * row for the dialed number at or after the dial time tells whether it connected: a duration above
 * 0 gives connected, 0 gives not_connected, and no row or no dialed number gives unknown.
 */
package phonecall;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.provider.CallLog;
import android.telephony.TelephonyManager;
import android.util.Log;

import kotlin.Pair;
import kotlin.collections.MapsKt;

public final class CallStateReceiver extends BroadcastReceiver {
    private final String number;
    private final Long timeMillis;
    private final Callback callback;
    private boolean offHook;

    public CallStateReceiver(String number, Long timeMillis, Callback callback) {
        this.number = number;
        this.timeMillis = timeMillis;
        this.callback = callback;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        String state = intent.getStringExtra(TelephonyManager.EXTRA_STATE);
        Log.d("PhoneCallPlugin", "CallStateReceiver: state=" + state + ", offHook=" + this.offHook);
        if (TelephonyManager.EXTRA_STATE_OFFHOOK.equals(state)) {
            this.offHook = true;
        } else if (TelephonyManager.EXTRA_STATE_IDLE.equals(state) && this.offHook) {
            this.offHook = false;
            this.callback.onCallResult(MapsKt.hashMapOf(new Pair<>("status", callOutcome(context))));
        }
    }

    private String callOutcome(Context context) {
        if (this.number == null || this.timeMillis == null) {
            return "unknown";
        }
        String selection = CallLog.Calls.NUMBER + " = ? AND " + CallLog.Calls.DATE + " >= ?";
        String[] selectionArgs = new String[]{this.number, String.valueOf(this.timeMillis)};
        try (Cursor cursor = context.getContentResolver().query(CallLog.Calls.CONTENT_URI,
                new String[]{CallLog.Calls.DURATION}, selection, selectionArgs, CallLog.Calls.DATE + " DESC")) {
            if (cursor == null || !cursor.moveToFirst()) {
                return "unknown";
            }
            return cursor.getLong(0) > 0 ? "connected" : "not_connected";
        } catch (Exception ex) {
            Log.w("PhoneCallPlugin", "CallStateReceiver: call log query failed", ex);
            return "unknown";
        }
    }
}
