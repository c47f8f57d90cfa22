/*
 * Socket listener for changeState events that only logs the first argument; an event with no
 * arguments throws on args[0].
 */
package com.alvolor.helpchatter;

import io.socket.emitter.Emitter;

import lib.common.core.util.Logger;

class ChangeStateListener implements Emitter.Listener
{
    final HelpchatterActivity activity;

    ChangeStateListener(HelpchatterActivity activity) {
        this.activity = activity;
    }

    @Override
    public void call(Object... args) {
        Logger.info("Helpchatter", "socket onChangeState: " + args[0]);
    }
}
