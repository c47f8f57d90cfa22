/*
 * On the socket manager's reconnect event, logs the first argument and marks the shared
 * SocketIoHelper connected again, so typing, message and image sends go through.
 */
package com.alvolor.helpchatter;

import io.socket.emitter.Emitter;

import lib.common.core.util.Logger;

class ReconnectListener implements Emitter.Listener
{
    final HelpchatterActivity activity;

    ReconnectListener(HelpchatterActivity activity) {
        this.activity = activity;
    }

    @Override
    public void call(Object... args) {
        Logger.info("Helpchatter", "socket onReconnect: " + args[0]);
        SocketIoHelper.getInstance().connected = true;

    }
}
