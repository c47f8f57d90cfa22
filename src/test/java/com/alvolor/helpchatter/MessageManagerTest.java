/*
 * Unit-checks MessageManager and ChatMessage without the screen: JSON round trips, where
 * date-title rows go, deduplication, replacement of unsent messages, survey state and the limit on
 * saved messages. The manager is a singleton, so every test here works on the same instance.
 * initialise prepares the utilities and UserDefaults before each test. download builds a message
 * in the shape the server returns, with sid as its id and source 1, and rows flattens the list to
 * bodies, with "title" for date rows.
 */
package com.alvolor.helpchatter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.alvolor.StandIns;
import com.alvolor.sharedlibs.core.UserDefaults;

import java.util.List;
import java.util.stream.Collectors;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class MessageManagerTest {
    /**
     * One day in milliseconds, used to put a message on an earlier calendar day.
     */
    private static final long DAY = 24 * 60 * 60 * 1000L;

    @Rule
    public final StandIns standIns = new StandIns();

    private final MessageManager manager = MessageManager.getInstance();
    /**
     * Captured once per test instance, so every timestamp in a test derives from the same instant.
     */
    private final long now = System.currentTimeMillis();

    @Before
    public void initialise() {
        // Both are given the application context before each test, so the manager's save and load
        // have a context to work with.
        HelpchatterUtils.getInstance().init(RuntimeEnvironment.getApplication(), "test");
        UserDefaults.init(RuntimeEnvironment.getApplication());
    }

    private static JSONObject download(long sid, long timestamp, String text) throws Exception {
        return new JSONObject().put("sid", sid).put("timestamp", timestamp).put("message", text).put("sender", "Ann").put("source", 1);
    }

    private List<String> rows() {
        return manager.messages.stream().map(m -> m.isDateTitle() ? "title" : m.getBody()).collect(Collectors.toList());
    }

    @Test
    public void storedMessageKeepsEveryField() {
        ChatMessage message = new ChatMessage(7, "hi", new TextValue("Ann"), 1234, ChatMessage.MessageSource.Server, "data:x", 1, 3);
        // The answered flag and stored index are set so the round trip also covers fields the
        // constructor does not take.
        message.markSurveyAnswered();
        message.setStoredIndex(4);
        ChatMessage back = ChatMessage.fromJson(message.toJsonString());
        // Identical JSON strings show that no field is lost or changed by toJsonString and
        // fromJson.
        assertEquals(message.toJsonString(), back.toJsonString());
        assertEquals("Ann", back.getSender().getText());
        assertTrue(back.isSurveyAnswered() && back.isImage() && back.isAskRating());
        // JSON holding only a sid gives null rather than a half-filled message.
        assertNull(ChatMessage.fromJson("{\"sid\":1}"));
    }

    @Test
    public void downloadsGetOneDateTitleADayAndNoDuplicates() throws Exception {
        // Yesterday and today each get one title, and the repeated sid 3 is dropped, so the list
        // holds five rows, not six.
        manager.addDownloadedMessage(download(1, now - DAY, "yesterday"));
        manager.addDownloadedMessage(download(2, now - 1000, "today"));
        manager.addDownloadedMessage(download(3, now, "again today"));
        manager.addDownloadedMessage(download(3, now, "again today"));
        assertEquals(List.of("title", "yesterday", "title", "today", "again today"), rows());
        assertEquals(now, manager.getLastTimestamp());
    }

    @Test
    public void olderPageSharesTheDateTitleOfItsDay() throws Exception {
        // insertMessage adds older messages in front: the two same-day messages share one title
        // placed before "older", and the message two days back gets its own title at the top.
        manager.insertMessage(download(2, now, "newer"));
        manager.insertMessage(download(1, now - 1000, "older"));
        manager.insertMessage(download(0, now - 2 * DAY, "much older"));
        assertEquals(List.of("title", "much older", "title", "older", "newer"), rows());
    }

    @Test
    public void downloadedCopyReplacesTheUnsentMessage() throws Exception {
        // The download with the same sid 5 replaces the client message in the list, so nothing
        // unsent remains, while the replaced object itself still reports unsent.
        ChatMessage unsent = manager.addClientMessage(5, "hello", "");
        manager.addDownloadedMessage(download(5, now, "hello"));
        assertNull(manager.peekUnsent());
        assertTrue(unsent.isUnsent());
    }

    @Test
    public void newMessageAnswersAPendingSurvey() throws Exception {
        StandIns.chatServer();
        Helpchatter.init(RuntimeEnvironment.getApplication(), StandIns.BUNDLE_ID, "alice");
        // Any new client message answers a pending survey: row 1, after the title, becomes
        // answered and the pending request clears.
        manager.addDownloadedMessage(download(1, now, "rate us").put("chatSurvey", 8));
        assertTrue(manager.hasPendingRequest());
        manager.addClientMessage(2, "no thanks", "");
        assertTrue(manager.messages.get(1).isSurveyAnswered());
        assertFalse(manager.hasPendingRequest());
    }

    @Test
    public void onlyTheNewestHundredSentMessagesAreSaved() throws Exception {
        // 130 same-day downloads plus one unsent message: saving keeps the newest 100 sent ones,
        // m30 to m129, and the unsent one, so the reload gives 1 title + 100 + 1 = 102 rows.
        for (int i = 0; i < 130; i++) {
            manager.addDownloadedMessage(download(i, now - 130 + i, "m" + i));
        }
        manager.addClientMessage(500, "unsent", "");
        manager.saveAllMessages();
        manager.loadMessages();
        List<String> rows = rows();
        assertEquals(List.of("title", "m30"), rows.subList(0, 2));
        assertEquals(List.of("m129", "unsent"), rows.subList(rows.size() - 2, rows.size()));
        assertEquals(102, rows.size());
    }
}
