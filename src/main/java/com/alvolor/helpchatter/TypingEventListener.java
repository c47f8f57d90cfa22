/*
 * Reacts to socket typing events by starting or extending the activity's typing-dots animation. An
 * event counts only when it carries accountName and its bundleId and deviceId equal this app's and
 * this device's, so typing aimed at other devices is ignored. A JSON read error is logged and
 * leaves the indicator as it was.
 */
package com.alvolor.helpchatter;

import io.socket.emitter.Emitter;

import java.util.Timer;

import org.json.JSONException;
import org.json.JSONObject;

import lib.common.core.device.DeviceId;
import lib.common.core.util.Logger;

class TypingEventListener implements Emitter.Listener
{
    final HelpchatterActivity activity;

    TypingEventListener(HelpchatterActivity activity) {
        this.activity = activity;
    }

    @Override
    public void call(Object... args) {
        try

        {
            // A first argument that is not a JSONObject throws a ClassCastException, which the
            // catch below does not handle.
            JSONObject jsonData = (JSONObject) args[0];

            boolean hasAccountName = jsonData.has("accountName");

            String bundleId = Helpchatter.getInstance().getBundleId();
            boolean metBundleId = jsonData.has("bundleId") && jsonData.getString("bundleId").equals(bundleId);

            // Read for each event, which gives the same device id that SocketIoHelper signs with.
            String deviceId = DeviceId.getUdid();
            boolean metDeviceId = jsonData.has("deviceId") && jsonData.getString("deviceId").equals(deviceId);

            if (hasAccountName && metBundleId && metDeviceId) {
                // The first matching event starts the dot animation, with a 200 ms delay and a 200
                // ms period. While the timer exists, later events only reset the tick count, which
                // postpones the 50-tick hide.
                if (activity.timer == null) {
                    String accountName = jsonData.getString("accountName");
                    // Example: accountName Support gives "<b>Support</b> is typing"; the dots task
                    // appends its dots to this same label on each tick.
                    String label = "<b>" + accountName + "</b> is typing";
                    activity.showTypingText( label );

                    activity.timer = new Timer();
                    activity.typingDotPhase = 0;
                    activity.timer.schedule(new TypingDotsTask(this, label), 200, 200);
                }
                else {
                    activity.typingTicks = 0;
                }
            }
        }
        catch (JSONException e)
        {
            Logger.error("Helpchatter", "socket onTyping error: " + e);
            HelpchatterUtils.getInstance().logError("HelpchatterActivity", "socket onTyping error", e);
        }
    }
}
