/*
 * Hands a call outcome from CallStateReceiver to the plug-in: the pending waitForResult is answered
 * once, cleared, and the phone state receiver is released.
 */
package phonecall;

import io.flutter.plugin.common.MethodChannel.Result;

import java.util.Map;

public final class Callback {
    private final PhoneCallPlugin plugin;
    private final int kind;

    public Callback(PhoneCallPlugin plugin, int kind) {
        this.plugin = plugin;
        this.kind = kind;
    }

    public void onCallResult(Map<String, ?> outcome) {
        Result result = this.plugin.pendingResult;
        this.plugin.pendingResult = null;
        this.plugin.unregisterCallStateReceiver();
        if (result != null) {
            result.success(outcome);
        }
    }
}
