/*
 * Chat screen that shows and updates the message list held by MessageManager. onCreate either
 * initializes the library from notification click data or finishes at once when the library is not
 * initialized, then finds the views, hands MessageManager's message list to a MessageListAdapter,
 * attaches the input and list listeners, loads stored messages and sends device info. Socket, API
 * and UI events are handled by small listener and Runnable classes built with this activity, and
 * methods that may run off the UI thread post their view work through runOnUiThread. Outgoing
 * messages go to SocketIoHelper with ack listener objects, and onSendMessageEnd and
 * onResendMessage take a message plus a server JSON carrying its timestamp. Messages are saved on
 * every pause and the socket is closed on destroy.
 */
package com.alvolor.helpchatter;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import io.socket.emitter.Emitter;

import java.util.Timer;

import lib.common.core.util.Logger;

import org.json.JSONException;
import org.json.JSONObject;

public class HelpchatterActivity extends Activity
{
    private LinearLayout chatBox;
    /**
     * Last result of hasPendingRequest, kept so updateChatBoxVisibility can act only when that
     * result changes.
     */
    private boolean chatBoxHidden;
    ProgressBar progressBar;
    private RecyclerView recyclerView;
    SwipeRefreshLayout swipeRefresh;

    // Chatbox
    EditText messageInput;
    ImageButton sendButton;
    TextView typingText;

    MessageListAdapter adapter;
    /**
     * Cancelled and set to null in onDestroy; while null, hideTypingIndicator and showTypingText
     * post nothing.
     */
    Timer timer;

    private final int maxMessages = 10;
    int typingTicks;
    int typingDotPhase;
    float touchStartX;
    float touchStartY;

    /**
     * Each listener is built once per activity with a reference to it, so the same objects are
     * handed to SocketIoHelper and ApiClient for the life of this screen.
     */
    private ApiClient.ApiCallback deviceInfoListener = new ActivityApiCallback(this);
    private Emitter.Listener connectListener = new SocketConnectListener(this);
    private Emitter.Listener messageListener = new SocketMessageListener(this);
    private Emitter.Listener typingListener = new TypingEventListener(this);
    private Emitter.Listener changeStateListener = new ChangeStateListener (this);
    private Emitter.Listener disconnectListener = new DisconnectListener(this);
    private Emitter.Listener reconnectListener = new ReconnectListener(this);

    //-----------------------------------------------------------------------------
    // Event processing
    //-----------------------------------------------------------------------------

    protected void registerListeners() {
        // The connect call comes first with its own listener; the message, typing, state,
        // disconnect and reconnect listeners are then handed over together.
        SocketIoHelper.getInstance().connect(connectListener);
        SocketIoHelper.getInstance().setListeners(messageListener,
                typingListener, changeStateListener, disconnectListener, reconnectListener);
    }

    public void onNewMessage(ChatMessage message)
    {
        // Posts the refresh through runOnUiThread, so callers need not be on the UI thread.
        runOnUiThread(new RefreshAfterSendRunnable(this, message));
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent resultData)
    {
        super.onActivityResult(requestCode, resultCode, resultData);

        // Request code 1 is the result of the image picker.
        if (requestCode != 1 || resultCode != RESULT_OK)
            return;

        Uri uri = resultData.getData();
        if (uri == null)
            return;

        // Add the picked image as a new photo message.
        String base64 = MessageManager.getInstance().uriToBase64(this, uri, getContentResolver());
        // The body text "(photo)" is sent together with the encoded image from uriToBase64,
        // through the same path as typed text.
        sendMessage("(photo)", base64);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Initialize from the notification click data if present
        if(getIntent().hasExtra("hcClick"))
        {
            Bundle clickDataBundle = getIntent().getBundleExtra("hcClick");
            // Initialization runs only if the library is not yet initialized, using the bundle id
            // and user name in the click data.
            Helpchatter.getInstance().initWithClickData(this, clickDataBundle);
        }
        else
        {
            if(!Helpchatter.getInstance().isInit())
            {
                // Without click data and without prior initialization the screen closes before
                // setContentView, so no view fields are assigned.
                finish();
                return;
            }
        }

        setContentView(R.layout.activity_message_list);

        if (getActionBar() != null) {
            getActionBar().hide();
        }

        progressBar = findViewById(R.id.progressBar_loading);
        progressBar.setVisibility(View.VISIBLE);

        swipeRefresh = findViewById(R.id.swipe_container);
        recyclerView = findViewById(R.id.recycler_view_message_list);
        // The adapter keeps the list object MessageManager.messages refers to now, so rows change
        // when that list changes and the adapter is notified.
        adapter = new MessageListAdapter(this, this,  MessageManager.getInstance().messages);
        recyclerView.setAdapter(adapter);

        LinearLayoutManager layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // Look up the chat box views.
        chatBox = findViewById(R.id.layout_chatbox);
        messageInput = findViewById(R.id.edittext_chatbox);
        sendButton = findViewById(R.id.button_chatbox_send);
        typingText = findViewById(R.id.textView_typing);

        // These run after the findViewById calls because they attach to recyclerView, swipeRefresh
        // and messageInput.
        setTouchListener();
        setRefreshListener();
        setTextWatcher();
        setSendListener();
        setPhotoListener();
        setBackClickListeners();

        // Load the stored messages.
        MessageManager.getInstance().loadMessages();

        // Send the basic device info to the API server.
        ApiClient.getInstance().sendBasicDeviceInfo(deviceInfoListener);
    }

    final void onSendMessageEnd(ChatMessage message, JSONObject json)
    {
        MessageManager manager = MessageManager.getInstance();
        try {
            // The ack's timestamp field is passed to markSent; if it is missing, the error is
            // logged, the message is not marked, and the list is still refreshed.
            long timeStamp = json.getLong("timestamp");
            manager.markSent(message, timeStamp);
        } catch (JSONException e) {
            Logger.error("Helpchatter", "onSendMessageEnd error: " + e);
            HelpchatterUtils.getInstance().logError("HelpchatterActivity", "onSendMessageEnd error", e);
        }
        runOnUiThread(new RefreshListRunnable(this));
    }

    final void onResendMessage(ChatMessage message, JSONObject json) {
        MessageManager manager = MessageManager.getInstance();
        try {
            long timeStamp = json.getLong("timestamp");
            // Same timestamp read as onSendMessageEnd, but passed to confirmMessageSent, and no
            // list refresh follows.
            manager.confirmMessageSent(message, timeStamp);
        } catch (JSONException e) {
            Logger.error("Helpchatter", "onResendMessage error: " + e);
            HelpchatterUtils.getInstance().logError("HelpchatterActivity", "onResendMessage error", e);
        }
    }

    @Override
    public void onDestroy()
    {
        super.onDestroy();

        // The timer is nulled after it is cancelled; a null timer turns hideTypingIndicator and
        // showTypingText into no-ops.
        SocketIoHelper.getInstance().disconnect();

        // Disable the UI refresh timer.
        if (timer != null) {
            // Cancelling stops the timer's scheduled tasks; setting it to null then blocks later
            // typing updates.
            timer.cancel();
            timer = null;
        }

        if(progressBar != null)
        {
            // progressBar is still null when onCreate finished early, hence the check.
            progressBar.setVisibility(View.GONE);
        }
    }

    @Override
    public void onPause()
    {
        super.onPause();

        // Messages are saved on every pause, so they are stored whenever the screen is left.
        MessageManager.getInstance().saveAllMessages();
    }

    @Override
    public void onResume()
    {
        super.onResume();

        // Re-checks the pending request each time the screen returns, so the chat box matches the
        // current state.
        updateChatBoxVisibility();
    }

    /**
     * The chat box is hidden while a request is pending. Work happens only on a change of state:
     * hide the typing indicator on visible→hidden, refresh on hidden→visible.
     */
    final void updateChatBoxVisibility()
    {
        // chatBoxHidden starts false, so a first call with no pending request only sets
        // visibility; with a pending request it hides the box and, if the timer exists, the typing
        // indicator.
        boolean prevHidden = chatBoxHidden;
        chatBoxHidden = MessageManager.getInstance().hasPendingRequest();
        chatBox.setVisibility(chatBoxHidden ? View.GONE : View.VISIBLE);
        if (!prevHidden && chatBoxHidden && timer != null)
        {
            hideTypingIndicator();
        }

        if (prevHidden && !chatBoxHidden)
            runOnUiThread(new NotifyAndUpdateRunnable(this));
    }

    /**
     * After a survey change: the row is redrawn, the message written back to its stored slot, and
     * the chat box shown again once the survey is answered.
     */
    final void onMessageUpdated(ChatMessage message) {
        MessageManager.getInstance().clearStoredIndex(message);
        adapter.notifyItemChanged(MessageManager.getInstance().messages.indexOf(message));
        updateChatBoxVisibility();
    }

    final void fetchConversation() {
        // Requests app info; the handler gets this activity so it can act on the response.
        ApiClient.getInstance().getAppInfo(new AppInfoResponseHandler(this) );
    }

    // Load new messages that are not already in the list.
    final void loadNewerMessages()
    {
        MessageManager manager = MessageManager.getInstance();
        // Asks the server for messages from one past the newest stored timestamp, so the newest
        // message held is not fetched again: a last timestamp of 1000 requests from 1001.
        long lastTimeStamp = manager.getLastTimestamp();
        // Call the server and add new messages to the list.
        ApiClient.getInstance().getNewMessages(lastTimeStamp + 1, new NewMessagesResponseHandler(this, manager));
    }

    // Load the messages older than the first one in the list.
    final void loadOlderMessages()
    {
        MessageManager manager = MessageManager.getInstance();
        int count = manager.getMessageCount();
        // An empty list has no oldest message to anchor on, so no request is made.
        if (count == 0)
            return;

        ChatMessage message = manager.messages.get(0);
        // The first row's timestamp bounds the older-messages request, whatever kind of row it is.
        long theTime = message.getTimestamp();

        // Call the server and add older messages to the list.
        ApiClient.getInstance().getOldMessages(theTime, new OldMessagesResponseHandler(this, manager));
    }

    final void hideKeyboard()
    {
        InputMethodManager imm = (InputMethodManager) getSystemService(Activity.INPUT_METHOD_SERVICE);
        //Find the currently focused view, so we can grab the correct window token from it.
        View view = getCurrentFocus();
        // With no focused view there is no window token, so the keyboard is left as it is.
        if (view != null) {
            imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
        }
    }


    final void scrollToEndDelayed()
    {
        // new Handler() binds to the calling thread's Looper, so this must run on a thread that
        // has one, such as the UI thread; the scroll runs 100 ms later.
        new Handler().postDelayed(new ScrollToEndRunnable(this), 100);
    }

    final void retryPendingMessage()
    {
        MessageManager manager = MessageManager.getInstance();
        // Resends only the first unsent message per call; when none is left the list is just
        // refreshed.
        ChatMessage message = manager.peekUnsent();
        if (message != null) {
            SocketIoHelper.getInstance().sendChatMessage(message, new RetryAckListener(this, message));
        } else {
            runOnUiThread(new RefreshListRunnable(this));
        }
    }

    // Scroll the list to the last row.
    final void scrollToLastItem()
    {
        int count = MessageManager.getInstance().getMessageCount();
        // The last row index is count minus one, e.g. 12 rows scroll to position 11.
        recyclerView.scrollToPosition(count - 1);
    }

    // Scroll the list to the first row.
    final void scrollToFirstItem()
    {
        recyclerView.scrollToPosition(0);
    }


    final void hideTypingIndicator()
    {
        if (timer == null)
            return;

        runOnUiThread(new HideTypingIndicatorRunnable(this));
    }



    //-----------------------------------------------------------------------------
    // Setup methods
    //-----------------------------------------------------------------------------

    private void setBackClickListeners() {
        // The back button and the layout around it each get their own click listener.
        findViewById(R.id.button_chat_back).setOnClickListener(new BackClickListener(this));
        findViewById(R.id.layout_chat_back).setOnClickListener(new BackLayoutClickListener(this));
    }



    private void setSendListener() {
        // The click target is the layout around the send button, not sendButton itself.
        findViewById(R.id.layout_chatbox_send).setOnClickListener(new SendClickListener(this));
    }

    private void setPhotoListener() {
        findViewById(R.id.button_chatbox_photo).setOnClickListener(new PhotoClickListener(this));
    }

    @SuppressLint("ClickableViewAccessibility")
    private void setTouchListener() {
        recyclerView.setOnTouchListener(new ListTouchListener(this));
    }

    private void setRefreshListener() {
        swipeRefresh.setOnRefreshListener(new SwipeRefreshListener(this));
    }

    private void setTextWatcher() {
        messageInput.addTextChangedListener(new ChatTextWatcher(this));
    }

    //-----------------------------------------------------------------------------
    // Message processing
    //-----------------------------------------------------------------------------

    // Send a message to the agent.
    final void sendMessage(String text, String image)
    {
        MessageManager manager = MessageManager.getInstance();

        // The message is stamped with the device clock, in milliseconds, when it is created.
        long timeStamp = System.currentTimeMillis();
        ChatMessage message = manager.addClientMessage(timeStamp, text, image);

        // The new message object is handed both to the send call and to its ack listener.
        SocketIoHelper.getInstance().sendChatMessage(message, new MessageAckListener(this, message));

        runOnUiThread(new RefreshMessagesRunnable(this));
    }

    // Add the received message object to the list and refresh it on the UI thread.
    final void addReceivedMessage(JSONObject json)
    {
        MessageManager manager = MessageManager.getInstance();

        // The raw JSON goes straight to MessageManager.addMessage; the list reload is then posted
        // to the UI thread.
        manager.addMessage(json);

        runOnUiThread(new ReloadMessagesRunnable(this));
    }

    final void showTypingText(String html)
    {
        if (timer == null)
            return;

        // The HTML string is handed to a runnable on the UI thread; nothing is posted once the
        // timer is null.
        runOnUiThread(new ShowHtmlTextRunnable(this, html));
    }
}
