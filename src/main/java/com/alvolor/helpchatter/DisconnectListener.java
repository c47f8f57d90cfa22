/*
 * On a socket disconnect, logs the first argument and marks the shared SocketIoHelper
 * disconnected, so typing, message and image sends are skipped. It then shows the activity's
 * progress bar on the UI thread.
 */
package com.alvolor.helpchatter;

import io.socket.emitter.Emitter;

import lib.common.core.util.Logger;

class DisconnectListener implements Emitter.Listener
{
    final HelpchatterActivity activity;

    DisconnectListener(HelpchatterActivity activity) {
        this.activity = activity;
    }

    @Override
    public void call(Object... args) {
        Logger.info("Helpchatter", "socket onDisconnect: " + args[0]);
        SocketIoHelper.getInstance().connected = false;

        activity.runOnUiThread(new ShowViewRunnable(this));
    }
}
