/*
 * Owns the single Socket.IO connection to the chat server and builds the signed events sent on it.
 * init stores the identity, connect opens the socket with its connect listener, and setListeners
 * then attaches the message, typing, state, disconnect and reconnect handlers, which needs the
 * socket from connect. Each outgoing payload is a JSON object hashed through
 * HelpchatterUtils.computeHash before the hash is added. The public connected flag is set by the
 * listeners and by disconnect and decides whether typing, message and image events are sent.
 */
package com.alvolor.helpchatter;

import io.socket.client.Ack;
import io.socket.client.IO;
import io.socket.client.Manager;
import io.socket.client.Socket;
import io.socket.emitter.Emitter;

import org.json.JSONException;
import org.json.JSONObject;

import lib.common.core.device.DeviceId;
import lib.common.core.util.Logger;

public class SocketIoHelper {
    private static SocketIoHelper instance;

    private Socket socket;

    private String bundleId;
    private String userName;
    private String deviceId;

    private Emitter.Listener connectListener;
    private Emitter.Listener messageListener;
    private Emitter.Listener typingListener;
    private Emitter.Listener changeStateListener;
    private Emitter.Listener disconnectListener;
    private Emitter.Listener reconnectListener;

    /**
     * Static, so the throttle window is shared by all instances; zero means nothing has been sent
     * yet.
     */
    private static long lastTypingTime;

    private final String socketInfoEvent = "socketInfo";
    private final String typingEvent = "typing";
    private final String changeStateEvent = "changeState";

    /**
     * Set true by the connect and reconnect listeners and false by the disconnect listener and
     * disconnect(); typing, message and image emits are skipped while it is false.
     */
    public boolean connected = false;

    public static SocketIoHelper getInstance(){
        if (instance == null) {
            instance = new SocketIoHelper();
        }

        return instance;
    }

    public SocketIoHelper(){
    }

    public void init(String bundleId, String userName) {
        this.bundleId = bundleId;
        this.userName = userName;
        this.deviceId = DeviceId.getUdid();
    }

    public void setUserName(String userName) {
        this.userName = userName;
    }

    /**
     * Builds a new socket on each call and registers only the connect listener before connecting,
     * so the connect event is not missed. Errors are logged, not thrown.
     */
    public void connect(Emitter.Listener connectListener) {
        this.connectListener = connectListener;

        try {
            // Uses the same server address that ApiClient uses for its HTTP base URL.
            socket = IO.socket(ApiClient.serverAddress());
            socket.on(Socket.EVENT_CONNECT, connectListener);
            socket.connect();

        }
        catch (Exception ex) {
            Logger.error("Helpchatter", "connect error:" + ex.getMessage());
            HelpchatterUtils.getInstance().logError("SocketIoHelper", "connect error", ex);
        }
    }

    /**
     * Keeps the five listeners so disconnect can remove the same instances, then attaches them.
     * Called before a socket exists, the resulting exception is caught and logged and no handler
     * is attached.
     */
    public void setListeners(
            Emitter.Listener messageListener,
            Emitter.Listener typingListener,
            Emitter.Listener changeStateListener,
            Emitter.Listener disconnectListener,
            Emitter.Listener reconnectListener) {
        this.messageListener = messageListener;
        this.typingListener = typingListener;
        this.changeStateListener = changeStateListener;
        this.disconnectListener = disconnectListener;
        this.reconnectListener = reconnectListener;

        try {
            socket.on("message", messageListener);
            socket.on("typing", this.typingListener);
            socket.on("changeState", this.changeStateListener);
            socket.on(Socket.EVENT_DISCONNECT, this.disconnectListener);
            // Reconnect is a Manager event, so it is attached to socket.io() and not to the
            // socket.
            socket.io().on(Manager.EVENT_RECONNECT, this.reconnectListener);
        }
        catch (Exception ex) {
            Logger.error("Helpchatter", "setListener error:" + ex.getMessage());
            HelpchatterUtils.getInstance().logError("SocketIoHelper", "setListener error", ex);
        }
    }

    /**
     * Clears connected, detaches every stored listener, closes the socket and drops it; a second
     * call only clears connected again.
     */
    public void disconnect(){
        connected = false;

        if (this.socket != null) {
            this.socket.off(Socket.EVENT_CONNECT, this.connectListener);
            this.socket.off("message", this.messageListener);
            this.socket.off("typing", this.typingListener);
            this.socket.off("changeState", this.changeStateListener);
            this.socket.io().off(Manager.EVENT_RECONNECT, this.reconnectListener);
            this.socket.disconnect();
            this.socket.off(Socket.EVENT_DISCONNECT, this.disconnectListener);
            this.socket = null;
        }
    }


    //SEND EVENTS
    public void sendSocketInfo() {
        // Sends bundleId, deviceId, userName and the IP address from ApiClient, signed over those
        // four keys. Unlike the other sends it does not check connected before emitting; connected
        // only decides whether an emit error is logged.
        JSONObject dataObj = new JSONObject();
        try {
            dataObj.put("bundleId", bundleId);
            dataObj.put("deviceId", deviceId);
            dataObj.put("userName",userName);

            // May still be the initial empty string; it is hashed and sent either way.
            String ipAddress = ApiClient.getInstance().getIpAddress();

            dataObj.put("ipAddress", ipAddress);

            // Hashing before hash is added keeps that key out of its own input; every send below
            // follows the same order.
            String hash = HelpchatterUtils.getInstance().computeHash(dataObj);
            dataObj.put("hash", hash);
        }
        catch (JSONException ex) {
            Logger.error("Helpchatter", "sendSocketInfo error:" + ex.getMessage());
            HelpchatterUtils.getInstance().logError("SocketIoHelper", "sendSocketInfo error", ex);
        }

        try {
            if (socket != null) {
                socket.emit(socketInfoEvent, dataObj);
            }
        }
        catch (Exception ex) {
            if (connected)
            {
                Logger.error("Helpchatter", "sendSocketInfo emit error:" + ex.getMessage());
                HelpchatterUtils.getInstance().logError("SocketIoHelper", "sendSocketInfo emit error", ex);
            }
        }
    }

    /**
     * Sends at most one typing event per 2000 ms: the first call sends, then only calls more than
     * 2000 ms after the last send. Example: after a send at 0, calls at 1500 and 2000 are dropped
     * and a call at 2001 sends. The time is recorded even when sendTyping then skips the emit.
     */
    public void sendTypingThrottled() {
        if (lastTypingTime == 0 || System.currentTimeMillis() - lastTypingTime > 2000) {
            lastTypingTime = System.currentTimeMillis();
            sendTyping();
        }
    }

    /**
     * Carries identity only, no text, and is emitted only with a socket and connected true.
     */
    public void sendTyping() {
        JSONObject dataObj = new JSONObject();
        try {
            dataObj.put("bundleId", bundleId);
            dataObj.put("deviceId", deviceId);
            dataObj.put("userName",userName);

            String hash = HelpchatterUtils.getInstance().computeHash(dataObj);
            dataObj.put("hash", hash);
        }
        catch (JSONException ex) {
            Logger.error("Helpchatter", "sendTyping error:" + ex.getMessage());
            HelpchatterUtils.getInstance().logError("SocketIoHelper", "sendTyping error", ex);
        }

        try {

            if (socket != null && connected) {
                socket.emit(typingEvent, dataObj);
            }
        }
        catch (Exception ex) {
            Logger.error("Helpchatter", "sendTyping emit error:" + ex.getMessage());
            HelpchatterUtils.getInstance().logError("SocketIoHelper", "sendTyping emit error", ex);
        }
    }

    /**
     * Images go through sendImage with the image string, and everything else goes through
     * sendMessage with the body; both keep the message's sid and the caller's ack.
     */
    public void sendChatMessage(ChatMessage chatMessage, Ack ack)
    {
        if(chatMessage.isImage())
        {
            sendImage(chatMessage.getSid(), chatMessage.getImage(), ack);
        }
        else
        {
            sendMessage(chatMessage.getSid(), chatMessage.getBody(), ack);
        }
    }

    /**
     * Without a socket, or while not connected, nothing is emitted and the ack is never called, so
     * the caller gets no end signal for that message.
     */
    public void sendMessage(long sid, String message, Ack ack) {
        JSONObject dataObj = new JSONObject();
        try {
            dataObj.put("sid", sid);
            dataObj.put("bundleId", bundleId);
            dataObj.put("deviceId", deviceId);
            dataObj.put("userName",userName);
            dataObj.put("message", message);

            String hash = HelpchatterUtils.getInstance().computeHash(dataObj);
            dataObj.put("hash", hash);
        }
        catch (JSONException ex) {
            Logger.error("Helpchatter", "sendMessage error:" + ex.getMessage());
            HelpchatterUtils.getInstance().logError("SocketIoHelper", "sendMessage error", ex);
        }

        try {
            if (socket != null && connected) {
                socket.emit("message", dataObj, ack);
            }
        }
        catch (Exception ex) {
            Logger.error("Helpchatter", "sendMessage emit error:" + ex.getMessage());
            HelpchatterUtils.getInstance().logError("SocketIoHelper", "sendMessage emit error", ex);
        }
    }

    /**
     * message is fixed to "(photo)" and the image string is one of the signed fields, so the hash
     * covers the whole image payload.
     */
    public void sendImage(long sid, String image, Ack ack) {
        JSONObject dataObj = new JSONObject();
        try {
            dataObj.put("sid", sid);
            dataObj.put("bundleId", bundleId);
            dataObj.put("deviceId", deviceId);
            dataObj.put("userName",userName);
            dataObj.put("message", "(photo)");

            dataObj.put("image", image);

            String hash = HelpchatterUtils.getInstance().computeHash(dataObj);
            dataObj.put("hash", hash);
        }
        catch (JSONException ex) {
            Logger.error("Helpchatter", "sendImage error:" + ex.getMessage());
            HelpchatterUtils.getInstance().logError("SocketIoHelper", "sendImage error", ex);
        }

        try {
            if (socket != null && connected) {
                socket.emit("message", dataObj, ack);
            }
        }
        catch (Exception ex) {
            Logger.error("Helpchatter", "sendImage emit error:" + ex.getMessage());
            HelpchatterUtils.getInstance().logError("SocketIoHelper", "sendImage emit error", ex);
        }
    }


}
