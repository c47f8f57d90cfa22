/*
 * Drives the chat screen end to end under Robolectric against a local chat server. Each test
 * starts the server and inits the SDK from a plain host activity in startGame, then opens the
 * screen through Helpchatter.openHelpchatter, acts on its views, and checks both MessageManager's
 * list and what the server recorded. The server's /control endpoints work in both directions:
 * agent and agentSays inject messages as if an agent wrote them, and state reports what the device
 * sent, such as socket info, users, messages, ratings and the typing count. Sends and socket
 * events arrive asynchronously, so checks on the server or on list rows poll through waitFor. The
 * controller field holds the screen open() builds, so closeChat can tear it down after the test.
 */
package com.alvolor.helpchatter;

import static com.alvolor.StandIns.BUNDLE_ID;
import static com.alvolor.StandIns.http;
import static com.alvolor.StandIns.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.net.Uri;
import android.os.SystemClock;
import android.util.Base64;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.alvolor.StandIns;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

import javax.imageio.ImageIO;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;

@RunWith(RobolectricTestRunner.class)
public class ChatScreenTest {
    @Rule
    public final StandIns standIns = new StandIns();

    /**
     * Robolectric's application; its shadow records every activity started from the app context,
     * which is how the intent sent by openHelpchatter is picked up.
     */
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Base URL of the chat server for this test; every /control request is built on it.
     */
    private String server;
    /**
     * Plain host activity passed to init as the context, the way a game would pass its own
     * activity.
     */
    private Activity game;
    /**
     * Set only by open(), so it stays null in tests that build the screen through create(), and
     * closeChat then skips teardown.
     */
    private ActivityController<HelpchatterActivity> controller;
    private HelpchatterActivity chat;

    /** The game starts the chat SDK from its activity. */
    @Before
    public void startGame() throws Exception {
        // The server is started before init, so the device-info post that init makes has a server
        // to reach.
        server = StandIns.chatServer();
        game = Robolectric.buildActivity(Activity.class).setup().get();
        Helpchatter.init(game, BUNDLE_ID, "alice");
    }

    /** Closing the chat stops its typing timer, which would post into later tests. */
    @After
    public void closeChat() {
        if (controller != null) {
            // Walks pause, stop and destroy in the order Android calls them, so the screen's
            // teardown runs as it would on a device.
            controller.pause().stop().destroy();
        }
    }

    private JSONObject state() throws Exception {
        // The server keeps its state per bundle id and device id, so passing the SDK's own UDID
        // limits the result to this device.
        return new JSONObject(http(server + "/control/state?bundleId=" + BUNDLE_ID + "&deviceId=" + Helpchatter.getUDID(), null));
    }

    private JSONArray serverList(String name) {
        // Any failure, including a missing array key, which makes getJSONArray throw, yields an
        // empty array, so polling lambdas can call this without handling exceptions.
        try {
            return state().getJSONArray(name);
        } catch (Exception e) {
            return new JSONArray();
        }
    }

    private void agent(JSONObject message) throws Exception {
        // Tags the message with this bundle and device so it goes into this conversation; the
        // caller's own fields, such as sender, chatSurvey, askRating or image, pass through
        // unchanged.
        http(server + "/control/message", message.put("bundleId", BUNDLE_ID).put("deviceId", Helpchatter.getUDID()).toString());
    }

    private void agentSays(String text) throws Exception {
        agent(new JSONObject().put("message", text).put("sender", "Ann"));
    }

    /**
     * Builds the screen only up to onCreate and keeps no controller, for tests that look at the
     * list loaded from local storage or that run with the server down; closeChat does not tear
     * this screen down.
     */
    private HelpchatterActivity create() {
        Helpchatter.openHelpchatter();
        // Takes the intent that openHelpchatter started from the application's record and replays
        // it into a Robolectric-built activity.
        Intent intent = shadowOf(app).getNextStartedActivity();
        return Robolectric.buildActivity(HelpchatterActivity.class, intent).create().get();
    }

    /** Opens the chat and waits until the server knows its socket and the list is loaded. */
    private void open() throws Exception {
        // Counts sockets before opening, so the wait below can tell this screen's connection from
        // any registered earlier.
        int sockets = serverList("socketInfo").length();
        Helpchatter.openHelpchatter();
        controller = Robolectric.buildActivity(HelpchatterActivity.class, shadowOf(app).getNextStartedActivity()).setup();
        chat = controller.get();
        // Both conditions are needed: the hidden progress bar means the list finished loading, and
        // the larger socket count means the server registered this screen, so agent messages sent
        // after open() reach it over the socket.
        waitFor("the conversation", () -> chat.progressBar.getVisibility() == View.GONE
                && serverList("socketInfo").length() > sockets);
    }

    private static List<String> rows() {
        // Copies the live list before streaming, since polling predicates call this while messages
        // may still be arriving; date-title rows become "title" and all others "sender: body".
        return new ArrayList<>(MessageManager.getInstance().messages).stream()
                .map(m -> m.isDateTitle() ? "title" : m.getSender().getText() + ": " + m.getBody())
                .collect(Collectors.toList());
    }

    private ChatMessage last() {
        List<ChatMessage> messages = MessageManager.getInstance().messages;
        // Throws on an empty list, so callers use it only after at least one row exists.
        return messages.get(messages.size() - 1);
    }

    /** The drawn row at a list position. */
    private View row(int position) throws Exception {
        RecyclerView list = chat.findViewById(R.id.recycler_view_message_list);
        // A holder exists only once the RecyclerView has laid out that position, so a row added by
        // a callback may not have one yet; waiting avoids a null dereference on the next line.
        waitFor("row " + position, () -> list.findViewHolderForAdapterPosition(position) != null);
        return list.findViewHolderForAdapterPosition(position).itemView;
    }

    private static String text(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }

    private void waitForRow(String row) throws Exception {
        waitFor(row, () -> rows().contains(row));
    }

    private static byte[] png(int width, int height) throws Exception {
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        // A blank RGB image of the given size, encoded as PNG in memory, gives the photo tests
        // real bytes that can be decoded.
        ImageIO.write(new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB), "png", png);
        return png.toByteArray();
    }

    @Test
    public void openingListsTheServersMessagesAfterSendingDeviceAndSocketInfo() throws Exception {
        // Both messages are written before the screen opens, so they can only reach the list
        // through the initial download, not through the socket.
        agentSays("first");
        agentSays("second");
        open();
        // Row 0 is the date title placed ahead of the day's first message, so the messages start
        // at row 1.
        assertEquals(List.of("title", "Ann: first", "Ann: second"), rows());
        assertEquals("Ann", text(row(1), R.id.text_message_name));
        assertEquals("second", text(row(2), R.id.text_message_body));
        assertEquals("Today", text(row(0), R.id.text_date_title));
        JSONObject socketInfo = serverList("socketInfo").getJSONObject(0);
        assertEquals("alice", socketInfo.getString("userName"));
        assertEquals(Helpchatter.getUDID(), socketInfo.getString("deviceId"));
        // Two device-info records are expected: the one init sent in startGame and the one sent
        // when the screen opened.
        assertEquals(2, serverList("users").length());
    }

    @Test
    public void emptyChatShowsTheWelcomeFromTheAgent() throws Exception {
        // Set before opening; with nothing stored or downloaded, the screen shows this text as if
        // the named agent had sent it.
        Helpchatter.setInitMessage("Welcome!", "Ben");
        open();
        assertEquals(List.of("title", "Ben: Welcome!"), rows());
        // Its source is Server, so it is drawn like any incoming agent message.
        assertEquals(ChatMessage.MessageSource.Server, last().getSource());
    }

    @Test
    public void sentTextIsShownAtOnceAndMarkedWithTheServersTime() throws Exception {
        open();
        // Changed after opening, so the sender shown and stored has to come from the current name,
        // not the one given to init.
        Helpchatter.setUsername("bob");
        // Sending with an empty input adds nothing, not even a date title.
        chat.findViewById(R.id.layout_chatbox_send).performClick();
        assertEquals(List.of(), rows());

        chat.messageInput.setText("hello");
        chat.findViewById(R.id.layout_chatbox_send).performClick();
        // The row and its date title appear synchronously on click, before any reply from the
        // server.
        assertEquals(List.of("title", "bob: hello"), rows());
        assertEquals("", chat.messageInput.getText().toString());
        ChatMessage sent = last();
        // The message counts as unsent until the server acknowledges it.
        waitFor("the ack", () -> !sent.isUnsent());
        JSONObject stored = serverList("messages").getJSONObject(0);
        assertEquals("bob", stored.getString("sender"));
        // After the ack, the local message carries the timestamp the server stored rather than its
        // own.
        assertEquals(stored.getLong("timestamp"), sent.getTimestamp());
    }

    @Test
    public void pickedPhotoIsSentAsABase64Image() throws Exception {
        open();
        chat.findViewById(R.id.button_chatbox_photo).performClick();
        // The photo button starts a picker for a result with request code 1 and an image MIME
        // type; the result is delivered back through that same intent below.
        ShadowActivity.IntentForResult picker = shadowOf(chat).getNextStartedActivityForResult();
        assertEquals(1, picker.requestCode);
        assertEquals("image/*", picker.intent.getType());

        Uri photo = Uri.parse("content://com.example.photos/cat.png");
        // The resolver shadow serves the PNG bytes for this URI, so the screen reads a real image.
        shadowOf(chat.getContentResolver()).registerInputStream(photo, new ByteArrayInputStream(png(800, 600)));
        // Delivers RESULT_OK with the picked URI to the screen's onActivityResult, as the system
        // picker would.
        shadowOf(chat).receiveResult(picker.intent, Activity.RESULT_OK, new Intent().setData(photo));

        assertEquals("alice: (photo)", rows().get(1));
        // The image is held as a data URI, so the same string is drawn locally and posted to the
        // server.
        assertTrue(last().getImage().startsWith("data:image/png;base64,"));
        assertNotNull(((ImageButton) row(1).findViewById(R.id.image_message_photo)).getDrawable());
        waitFor("the photo on the server", () -> serverList("messages").length() == 1);
        // The server stores the data URI exactly as it was sent.
        assertEquals(last().getImage(), serverList("messages").optJSONObject(0).optString("image"));
    }

    @Test
    public void agentMessagesAndTypingArriveOverTheSocket() throws Exception {
        open();
        agentSays("are you there?");
        waitForRow("Ann: are you there?");

        // This control call makes the server emit a typing event for this device, naming the agent
        // account.
        http(server + "/control/typing", new JSONObject().put("bundleId", BUNDLE_ID)
                .put("deviceId", Helpchatter.getUDID()).put("accountName", "Ann").toString());
        waitFor("the typing text", () -> chat.typingText.getVisibility() == View.VISIBLE
                && chat.typingText.getText().toString().startsWith("Ann is typing."));

        // Three edits in a row, yet the server counts a single typing event below, so the screen
        // does not report every keystroke.
        chat.messageInput.setText("h");
        chat.messageInput.setText("he");
        chat.messageInput.setText("hel");
        chat.findViewById(R.id.layout_chatbox_send).performClick();
        // Two messages on the server: the agent's question and this reply.
        waitFor("the message", () -> serverList("messages").length() == 2);
        assertEquals(1, state().getInt("typing"));
    }

    @Test
    public void pullToRefreshPrependsOlderMessagesInOrder() throws Exception {
        List<String> all = new ArrayList<>();
        // Fifteen agent messages on the server; the first load shows only the newest ten.
        for (int i = 1; i <= 15; i++) {
            agentSays("m" + i);
            all.add("Ann: m" + i);
        }
        open();
        // Rows 1 to 10 must equal all[5..14], which is m6 to m15; row 0 is the date title.
        assertEquals(all.subList(5, 15), rows().subList(1, 11));

        SwipeRefreshLayout swipe = chat.findViewById(R.id.swipe_container);
        // The listener is read from SwipeRefreshLayout's private field by reflection and called
        // directly instead of performing a swipe, so this depends on that field name in the
        // library.
        Field listener = SwipeRefreshLayout.class.getDeclaredField("mListener");
        listener.setAccessible(true);
        ((SwipeRefreshLayout.OnRefreshListener) listener.get(swipe)).onRefresh();
        // 16 rows means one title plus 15 messages: the five older ones are prepended and share
        // the existing title rather than adding a second one.
        waitFor("the older messages", () -> rows().size() == 16);
        assertEquals("title", rows().get(0));
        assertEquals(all, rows().subList(1, 16));
        // The refresh indicator is switched off once the older page is in.
        assertFalse(swipe.isRefreshing());
    }

    @Test
    public void surveyStarsAreSentAndShownAndTheFinalRatingGoesOnce() throws Exception {
        open();
        // A message carrying chatSurvey is drawn as a survey row, with the app's rating question
        // in place of the sent text.
        agent(new JSONObject().put("message", "How did we do?").put("sender", "Ann").put("chatSurvey", 8));
        waitForRow("Ann: How did we do?");
        View survey = row(1);
        assertEquals("How would you rate your conversation with Example Game?", text(survey, R.id.text_message_body));
        // While the survey is open the chat box is hidden, so the user has to rate or start a new
        // conversation first.
        assertEquals(View.GONE, chat.findViewById(R.id.layout_chatbox).getVisibility());

        // Three stars shows the result text shared by ratings three to five and posts a rating of
        // 3 at once.
        survey.findViewById(R.id.button_star3).performClick();
        assertEquals(app.getString(R.string.chat_survey_star3_4_5), text(row(1), R.id.text_star_result));
        waitFor("the rating", () -> serverList("ratings").length() == 1);
        assertEquals(3, serverList("ratings").optJSONObject(0).optInt("chatSurvey"));

        // Tapped twice, yet the ratings grow only from one to two, so the final rating is sent
        // once per survey.
        row(1).findViewById(R.id.button_new_conversation).performClick();
        row(1).findViewById(R.id.button_new_conversation).performClick();
        waitFor("the chat box", () -> chat.findViewById(R.id.layout_chatbox).getVisibility() == View.VISIBLE);
        assertEquals(2, serverList("ratings").length());
        // The stored survey message now carries the chosen rating of 3.
        assertEquals(3, serverList("messages").optJSONObject(0).optInt("chatSurvey"));

        agent(new JSONObject().put("message", "And now?").put("sender", "Ann").put("chatSurvey", 8));
        waitForRow("Ann: And now?");
        // The second survey is row 2 because both messages share today's title; five stars reveals
        // the rate-us layout.
        row(2).findViewById(R.id.button_star5).performClick();
        assertEquals(View.VISIBLE, row(2).findViewById(R.id.layout_rate_us).getVisibility());
        row(2).findViewById(R.id.button_rate_us).performClick();
        Intent store = shadowOf(chat).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, store.getAction());
        // The store link is a market URI built from the bundle id.
        assertEquals("market://details?id=" + BUNDLE_ID, store.getDataString());
    }

    @Test
    public void askRatingReviewOpensTheAppStoreLink() throws Exception {
        open();
        // A message with askRating is drawn as a review prompt naming the app, with a review
        // button.
        agent(new JSONObject().put("message", "Enjoying it?").put("sender", "Ann").put("askRating", 1));
        waitForRow("Ann: Enjoying it?");
        assertEquals("Enjoying Example Game? Please leave us a review.", text(row(1), R.id.text_message_body));
        row(1).findViewById(R.id.button_review).performClick();
        assertEquals("market://details?id=" + BUNDLE_ID, shadowOf(chat).getNextStartedActivity().getDataString());
    }

    private static void tap(View view) {
        // Sends a raw down/up pair at (5,5) with equal times instead of performClick, so handlers
        // that read touch events see a tap.
        long now = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 5, 5, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, 5, 5, 0));
    }

    @Test
    public void imageRowOpensTheFullScreenViewerWithAToggledCloseButton() throws Exception {
        open();
        // An agent image arrives as a data URI with unwrapped base64, the same form the screen
        // itself sends.
        String image = "data:image/png;base64," + Base64.encodeToString(png(40, 30), Base64.NO_WRAP);
        agent(new JSONObject().put("message", "(photo)").put("sender", "Ann").put("image", image));
        waitForRow("Ann: (photo)");
        row(1).findViewById(R.id.image_message_photo).performClick();
        Intent viewer = shadowOf(chat).getNextStartedActivity();
        // The tapped message is handed to the viewer through the static
        // PhotoViewActivity.pendingMessage.
        assertEquals(image, PhotoViewActivity.pendingMessage.getImage());

        PhotoViewActivity photo = Robolectric.buildActivity(PhotoViewActivity.class, viewer).setup().get();
        assertNotNull(((ImageView) photo.findViewById(R.id.photo_view_image)).getDrawable());
        View close = photo.findViewById(R.id.photo_view_close_bottom);
        // The bottom close button starts hidden, and each tap on the image toggles it.
        assertEquals(View.GONE, close.getVisibility());
        tap(photo.findViewById(R.id.photo_view_image));
        assertEquals(View.VISIBLE, close.getVisibility());
        tap(photo.findViewById(R.id.photo_view_image));
        assertEquals(View.GONE, close.getVisibility());
        close.performClick();
        assertTrue(photo.isFinishing());
        // Closing clears the static hand-off, so the message is not kept after the viewer ends.
        assertNull(PhotoViewActivity.pendingMessage);
    }

    @Test
    public void messagesSavedOnBackAreShownBeforeAnyDownload() throws Exception {
        agentSays("first");
        open();
        // Back saves the list locally before the screen finishes.
        chat.findViewById(R.id.button_chat_back).performClick();
        assertTrue(chat.isFinishing());

        // After the restart and a fresh init, create() runs only onCreate, so the rows checked
        // next come from what back saved, not from a download.
        StandIns.restartProcess();
        Helpchatter.init(game, BUNDLE_ID, "alice");
        create();
        assertEquals(List.of("title", "Ann: first"), rows());
    }

    @Test
    public void messageWrittenWhileTheServerIsDownIsSentAtTheNextOpening() throws Exception {
        StandIns.restartProcess();
        // Points the SDK at a loopback address where no chat server listens, so the send below
        // cannot reach a server.
        System.setProperty("helpchatter.server", "http://127.0.0.1:1");
        Helpchatter.init(game, BUNDLE_ID, "alice");
        HelpchatterActivity offline = create();
        offline.messageInput.setText("are you there?");
        offline.findViewById(R.id.layout_chatbox_send).performClick();
        // Leaving the screen saves the unsent message together with the list.
        offline.findViewById(R.id.layout_chat_back).performClick();

        StandIns.restartProcess();
        StandIns.chatServer();
        Helpchatter.init(game, BUNDLE_ID, "alice");
        open();
        // Opening resends the saved unsent message, and it is the only message on the server.
        waitFor("the resent message", () -> serverList("messages").length() == 1);
        waitFor("its confirmation", () -> !last().isUnsent());
        // Only one row follows the title: the confirmed copy replaced the unsent one instead of
        // being added next to it.
        assertEquals(List.of("title", "alice: are you there?"), rows());
    }
}
