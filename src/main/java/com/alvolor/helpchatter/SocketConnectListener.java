/*
 * On a successful socket connect, marks the shared helper connected, sends the signed socket info,
 * then asks the activity to fetch the conversation. Because connected is already true, message and
 * typing sends made after this are not skipped.
 */
package com.alvolor.helpchatter;

import io.socket.emitter.Emitter;

import lib.common.core.util.Logger;

class SocketConnectListener implements Emitter.Listener
{
    final HelpchatterActivity activity;

    SocketConnectListener(HelpchatterActivity activity) {
        this.activity = activity;
    }

    @Override
    public void call(Object... args)
    {
        Logger.info("Helpchatter", "socket connect success");
        SocketIoHelper.getInstance().connected = true;
        SocketIoHelper.getInstance().sendSocketInfo();
        activity.fetchConversation();

    }
}
