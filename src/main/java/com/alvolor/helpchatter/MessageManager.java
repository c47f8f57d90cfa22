/*
 * Keeps the chat transcript in memory and in UserDefaults. Rows reach the end of the list through
 * addClientMessage, addMessage, addDownloadedMessage and addWelcomeMessage, while insertMessage
 * puts older history at the front. Each of these appends calls addDateTitleIfNeeded, which
 * compares the new row's day with lastTimestamp, and three of them call retryPending first. A
 * client message waits in unsentMessages until markSent or confirmMessageSent gives it a timestamp
 * and moves it to sentMessages. loadMessages rebuilds all three lists from storage, and
 * saveAllMessages writes them back.
 */
package com.alvolor.helpchatter;

import android.content.ContentResolver;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.util.Base64;
import android.widget.ImageButton;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

import com.alvolor.sharedlibs.core.UserDefaults;

import lib.common.core.util.Logger;

/**
 * Singleton owning the display list and its persistence in UserDefaults. messages mixes date-title
 * rows and chat messages, oldest first. sentMessages and unsentMessages hold only chat messages
 * and are what gets saved.
 */
public class MessageManager {
    /**
     * Created by the first getInstance call and returned by every later call.
     */
    private static MessageManager instance = null;
    /**
     * Index 0 is the oldest row; hasPendingRequest, retryPending and isLastMessage look only at
     * the final row.
     */
    public List<ChatMessage> messages = new ArrayList<>();
    private List<ChatMessage> sentMessages = new ArrayList<>();
    private List<ChatMessage> unsentMessages = new ArrayList<>();
    /**
     * Timestamp of the last message appended with a known time. addDateTitleIfNeeded compares each
     * new row's day with it, and loadMessages resets it to 0 before reading.
     */
    private long lastTimestamp;
    /**
     * Empty by default, which makes addWelcomeMessage do nothing until a text is set.
     */
    private String welcomeMessage = "";
    private String agentName = "Customer Support";

    /**
     * Rounds dp times the screen density; for example, 220 dp at density 1.5 gives 330 px.
     */
    private int dpToPx(Context context, int dp) {
        return Math.round(dp * context.getResources().getDisplayMetrics().density);
    }

    /**
     * Returns the bitmap untouched when it is at most 500 px wide. Otherwise the width becomes 500
     * dp in pixels and the height keeps the aspect ratio, rounded down: at density 1.0, a 1000x750
     * image becomes 500x375. A null bitmap throws at getWidth.
     */
    private Bitmap downscaleBitmap(Context context, Bitmap bitmap) {
        int width = bitmap.getWidth();
        if (width <= 500) {
            return bitmap;
        }
        int height = bitmap.getHeight();
        int scaledWidth = dpToPx(context, 500);
        return Bitmap.createScaledBitmap(bitmap, scaledWidth, (int) Math.floor((double) height * ((double) scaledWidth / (double) width)), true);
    }

    /**
     * Removes only the first unsent message with this sid, and does nothing if none matches.
     */
    private void removeUnsentById(long sid) {
        for (int i = 0; i < this.unsentMessages.size(); i++) {
            if (sid == this.unsentMessages.get(i).getSid()) {
                this.unsentMessages.remove(i);
                return;
            }
        }
    }

    /**
     * Looks for a chat row with both the same sid and the same timestamp, scanning back from the
     * newest row and skipping date titles.
     */
    private boolean isDuplicateMessage(long sid, long timestamp) {
        for (int index = this.messages.size() - 1; index >= 0; index--) {
            ChatMessage chatMessage = this.messages.get(index);
            if (!chatMessage.isDateTitle()) {
                long messageSid = chatMessage.getSid();
                long messageTimestamp = chatMessage.getTimestamp();
                // The scan ends with false at the first row whose sid and timestamp are both
                // greater. For sid 7 and timestamp 200, meeting (8, 210) stops the search before
                // an older (7, 200) is reached, while meeting (7, 200) first returns true.
                if (sid >= messageSid || timestamp >= messageTimestamp) {
                    if (sid == messageSid && timestamp == messageTimestamp) {
                        return true;
                    }
                } else {
                    return false;
                }
            }
        }
        return false;
    }

    public static MessageManager getInstance() {
        if (instance == null) {
            instance = new MessageManager();
        }
        return instance;
    }

    /**
     * Appends a date title when the list is empty or when the new row's day differs from
     * lastTimestamp's day; the last row in the list is not consulted. A message that reports
     * isUnsent is dated by the current clock instead, since addClientMessage creates it with
     * timestamp 0.
     */
    private void addDateTitleIfNeeded(ChatMessage message) {
        int size = this.messages.size();
        long timestamp = message.getTimestamp();
        if (message.isUnsent()) {
            timestamp = System.currentTimeMillis();
        }
        if (size == 0 || !HelpchatterUtils.getInstance().isSameDay(timestamp, this.lastTimestamp)) {
            this.messages.add(ChatMessage.createDateTitle(timestamp));
        }
    }

    /**
     * Once a message has its new timestamp, drops the date title just above it if the row before
     * that title is a chat message on the same day. For [title Mon, A Mon, title Tue, B] with B
     * re-dated to Mon, the Tue title is removed, so B falls under the Mon title.
     */
    private void removeStaleDateTitle(ChatMessage chatMessage) {
        // List.lastIndexOf matches with equals; -1 means the message is no longer in the display
        // list, which is logged and otherwise ignored.
        int lastIndex = this.messages.lastIndexOf(chatMessage);
        if (lastIndex == -1) {
            Logger.error("Helpchatter", "checkToRemoveDateTitle error: idx=-1");
            HelpchatterUtils.getInstance().logInfo("MessageManager", "checkToRemoveDateTitle: idx=-1");
            return;
        }
        // Needs two rows above the message; at index 0 or 1 there is nothing to merge.
        if (lastIndex < 2) {
            return;
        }
        ChatMessage previousMessage = this.messages.get(lastIndex - 1);
        ChatMessage earlierMessage = this.messages.get(lastIndex - 2);
        if (!previousMessage.isDateTitle() || earlierMessage.isDateTitle() || !HelpchatterUtils.getInstance().isSameDay(chatMessage.getTimestamp(), earlierMessage.getTimestamp())) {
            return;
        }
        this.messages.remove(lastIndex - 1);
    }

    /**
     * Writes the count and one key per message starting at slot 0. Slots past the new count keep
     * old data, but loadMessages reads only up to the count.
     */
    private void saveUnsentMessages() {
        int size = this.unsentMessages.size();
        UserDefaults.putInt("hcMsgUnsentCount", size);
        for (int i = 0; i < size; i++) {
            UserDefaults.putString("hcMsgUnsent" + i, this.unsentMessages.get(i).toJsonString());
        }
        UserDefaults.synchronize();
    }

    /**
     * Decodes everything after the first comma, so a data URI header is skipped; with no comma,
     * indexOf gives -1 and the whole string is decoded. BitmapFactory returns null for bytes it
     * cannot decode.
     */
    public Bitmap decodeBase64Image(String image) {
        String encoded = image.substring(image.indexOf(",") + 1);
        byte[] decoded = Base64.decode(encoded, Base64.DEFAULT);
        return BitmapFactory.decodeByteArray(decoded, 0, decoded.length);
    }

    /**
     * Builds a client message with timestamp 0 and no rating or survey, then appends it to both
     * the display list and the unsent queue. Nothing is stored until saveAllMessages.
     */
    public ChatMessage addClientMessage(long sid, String text, String image) {
        ChatMessage chatMessage = new ChatMessage(sid, text, new TextValue(Helpchatter.getInstance().getUsername()), 0L, ChatMessage.MessageSource.Client, image, 0, 0);
        // Runs before the append, because retryPending looks only at the current last row; after
        // the append, a pending survey would no longer be last.
        retryPending();
        addDateTitleIfNeeded(chatMessage);
        this.messages.add(chatMessage);
        this.unsentMessages.add(chatMessage);
        return chatMessage;
    }

    public String uriToBase64(Context context, Uri uri, ContentResolver contentResolver) {
        if (uri == null) {
            return "";
        }
        String uriString = uri.toString();
        Bitmap.CompressFormat compressFormat = Bitmap.CompressFormat.PNG;
        String photoHeader = "data:image/png;base64,";

        if (uriString.contains(".")) {
            String extension = uriString.substring(uriString.lastIndexOf(".") + 1);
            if (extension.equals("jpg")) {
                compressFormat = Bitmap.CompressFormat.JPEG;
                photoHeader = "data:image/jpeg;base64,";
            } else if (extension.equals("gif")) {
                photoHeader = "data:image/gif;base64,";
            }
        }

        // try-with-resources closes the stream. The catch also covers a stream that does not
        // decode, since the null bitmap then throws in downscaleBitmap.
        try (InputStream inputStream = contentResolver.openInputStream(uri)) {
            Bitmap bitmap = downscaleBitmap(context, BitmapFactory.decodeStream(inputStream));
            ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
            // Quality 100 matters only for JPEG; PNG output ignores it.
            bitmap.compress(compressFormat, 100, byteArrayOutputStream);
            // Base64.DEFAULT wraps lines, which Base64.decode with DEFAULT in decodeBase64Image
            // accepts.
            return photoHeader + Base64.encodeToString(byteArrayOutputStream.toByteArray(), Base64.DEFAULT);
        } catch (Exception e) {
            Logger.error("Helpchatter", "UriToBase64 error:" + e.getMessage());
            HelpchatterUtils.getInstance().logError("MessageManager", "UriToBase64 error", e);
            return "";
        }
    }

    /**
     * If the last row is a survey that is still unanswered, marks it answered and sends its rating
     * with no callback, so the request's outcome is not seen here.
     */
    public void retryPending() {
        if (hasPendingRequest()) {
            ChatMessage chatMessage = this.messages.get(this.messages.size() - 1);
            chatMessage.markSurveyAnswered();
            ApiClient.getInstance().rateConversation(chatMessage.getChatSurvey(), chatMessage.getTimestamp(), null);
        }
    }

    /**
     * Always scales to 220 dp wide, enlarging small images too; for example, 440x330 at density
     * 1.0 becomes 220x165.
     */
    public void loadImageThumbnail(Context context, ChatMessage chatMessage, ImageButton imageButton) {
        Bitmap bitmap = decodeBase64Image(chatMessage.getImage());
        int width = bitmap.getWidth();
        int height = bitmap.getHeight();
        int scaledWidth = dpToPx(context, 220);
        imageButton.setImageBitmap(Bitmap.createScaledBitmap(bitmap, scaledWidth, (int) Math.floor((double) height * ((double) scaledWidth / (double) width)), true));
    }

    /**
     * Puts a fresh date title and then the message at indices 0 and 1. If the former first row was
     * a title for the same day, that title is removed, so the day keeps one heading. lastTimestamp
     * and the two save lists are not touched.
     */
    public void prependMessage(ChatMessage chatMessage) {
        long timestamp = chatMessage.getTimestamp();
        ChatMessage dateTitle = ChatMessage.createDateTitle(timestamp);
        this.messages.add(0, dateTitle);
        this.messages.add(1, chatMessage);
        ChatMessage nextMessage = this.messages.size() > 2 ? this.messages.get(2) : null;
        // Example: [title Mon, A Mon] plus a prepended Z Mon gives [title Mon, Z, title Mon, A],
        // and the title now at index 2 is removed.
        if (nextMessage != null && nextMessage.isDateTitle() && HelpchatterUtils.getInstance().isSameDay(timestamp, nextMessage.getTimestamp())) {
            this.messages.remove(2);
        }
    }

    /**
     * Leaves the message where it already sits in the display list, unlike confirmMessageSent. The
     * timestamp must be set first, because removeStaleDateTitle compares days using it.
     */
    public void markSent(ChatMessage chatMessage, long timestamp) {
        chatMessage.setTimestamp(timestamp);
        removeStaleDateTitle(chatMessage);
        // List.remove(Object) uses equals and removes only the first match.
        this.unsentMessages.remove(chatMessage);
        this.sentMessages.add(chatMessage);
        this.lastTimestamp = chatMessage.getTimestamp();
    }

    public void setWelcomeAndAgent(String welcomeMessage, String agentName) {
        this.welcomeMessage = welcomeMessage;
        this.agentName = agentName;
    }

    /**
     * Image defaults to "" and askRating and chatSurvey default to 0 when their keys are absent;
     * source is an ordinal into MessageSource.
     */
    public void insertMessage(JSONObject json) {
        try {
            long timestamp = json.getLong("timestamp");
            // A missing required key throws JSONException, which is logged and the record skipped.
            // A source outside MessageSource.values() throws ArrayIndexOutOfBoundsException, which
            // this catch does not handle.
            ChatMessage chatMessage = new ChatMessage(json.getLong("sid"), json.getString("message"), new TextValue(json.getString("sender")), timestamp, ChatMessage.MessageSource.values()[json.getInt("source")], json.has("image") ? json.getString("image") : "", json.has("askRating") ? json.getInt("askRating") : 0, json.has("chatSurvey") ? json.getInt("chatSurvey") : 0);
            prependMessage(chatMessage);
        } catch (JSONException e) {
            Logger.error("Helpchatter", "insertMessage error: " + e);
            HelpchatterUtils.getInstance().logError("MessageManager", "insertMessage error", e);
        }
    }

    /**
     * Moves the message to the end of the display list: it is removed, passed through the
     * date-title check and re-appended, so it lands after any rows that arrived while it was
     * unsent.
     */
    public void confirmMessageSent(ChatMessage chatMessage, long timestamp) {
        chatMessage.setTimestamp(timestamp);
        this.unsentMessages.remove(chatMessage);
        this.messages.remove(chatMessage);
        addDateTitleIfNeeded(chatMessage);
        this.messages.add(chatMessage);
        this.sentMessages.add(chatMessage);
        this.lastTimestamp = chatMessage.getTimestamp();
    }

    public void setWelcomeMessage(String welcomeMessage) {
        this.welcomeMessage = welcomeMessage;
    }

    /**
     * Handles a record fetched from the server. Any unsent message with the same sid leaves the
     * unsent queue even when the record is a duplicate, and that removal does not touch the
     * display list. A duplicate only advances lastTimestamp; any other record is appended as in
     * addMessage.
     */
    public void addDownloadedMessage(JSONObject json) {
        try {
            long sid = json.getLong("sid");
            long timestamp = json.getLong("timestamp");
            boolean isDuplicate = isDuplicateMessage(sid, timestamp);
            removeUnsentById(sid);
            if (!isDuplicate) {
                ChatMessage chatMessage = new ChatMessage(sid, json.getString("message"), new TextValue(json.getString("sender")), timestamp, ChatMessage.MessageSource.values()[json.getInt("source")], json.has("image") ? json.getString("image") : "", json.has("askRating") ? json.getInt("askRating") : 0, json.has("chatSurvey") ? json.getInt("chatSurvey") : 0);
                retryPending();
                addDateTitleIfNeeded(chatMessage);
                this.messages.add(chatMessage);
                this.sentMessages.add(chatMessage);
                this.lastTimestamp = chatMessage.getTimestamp();
            } else {
                this.lastTimestamp = timestamp;
            }
        } catch (JSONException e) {
            Logger.error("Helpchatter", "onDownloadMessage error: " + e);
            HelpchatterUtils.getInstance().logError("MessageManager", "onDownloadMessage error", e);
        }
    }

    /**
     * True only when the last display row is a survey that has not been answered; an empty list
     * gives false.
     */
    public boolean hasPendingRequest() {
        if (this.messages.size() <= 0) {
            return false;
        }
        ChatMessage chatMessage = this.messages.get(this.messages.size() - 1);
        return chatMessage.isChatSurvey() && !chatMessage.isSurveyAnswered();
    }

    /**
     * Compares by reference, so an equal but separate object does not count as the last message.
     */
    public boolean isLastMessage(ChatMessage chatMessage) {
        return this.messages.size() > 0 && chatMessage == this.messages.get(this.messages.size() - 1);
    }

    /**
     * Returns the oldest queued unsent message without removing it, or null when the queue is
     * empty.
     */
    public ChatMessage peekUnsent() {
        if (this.unsentMessages.size() > 0) {
            return this.unsentMessages.get(0);
        }
        return null;
    }

    /**
     * Rewrites the stored record in its old hcMsg slot with the index reset to -1. An index of -1
     * skips the write, so a second call stores nothing.
     */
    public void clearStoredIndex(ChatMessage chatMessage) {
        int storedIndex = chatMessage.getStoredIndex();
        if (storedIndex != -1) {
            chatMessage.setStoredIndex(-1);
            String jsonString = chatMessage.toJsonString();
            UserDefaults.putString("hcMsg" + storedIndex, jsonString);
            UserDefaults.synchronize();
        }
    }

    /**
     * Appends a server message like addDownloadedMessage but with no duplicate check and no unsent
     * cleanup; its JSON defaults and failures match insertMessage.
     */
    public void addMessage(JSONObject json) {
        try {
            long timestamp = json.getLong("timestamp");
            ChatMessage chatMessage = new ChatMessage(json.getLong("sid"), json.getString("message"), new TextValue(json.getString("sender")), timestamp, ChatMessage.MessageSource.values()[json.getInt("source")], json.has("image") ? json.getString("image") : "", json.has("askRating") ? json.getInt("askRating") : 0, json.has("chatSurvey") ? json.getInt("chatSurvey") : 0);
            retryPending();
            addDateTitleIfNeeded(chatMessage);
            this.messages.add(chatMessage);
            this.sentMessages.add(chatMessage);
            this.lastTimestamp = chatMessage.getTimestamp();
        } catch (JSONException e) {
            Logger.error("Helpchatter", "addMessage error: " + e);
            HelpchatterUtils.getInstance().logError("MessageManager", "addMessage error", e);
        }
    }

    public long getLastTimestamp() {
        return this.lastTimestamp;
    }

    public int getMessageCount() {
        return this.messages.size();
    }

    /**
     * Clears all three lists and lastTimestamp first, so repeated calls do not duplicate rows. A
     * stored hcMsgVer other than 0 or 1 leaves everything empty.
     */
    public void loadMessages() {
        this.messages.clear();
        this.sentMessages.clear();
        this.unsentMessages.clear();
        this.lastTimestamp = 0L;
        int recordVersion = UserDefaults.getInt("hcMsgVer");
        // From a version 0 store, only records whose message reports isUnsent are kept. No date
        // titles are added and lastTimestamp stays 0.
        if (recordVersion == 0) {
            int savedCount = UserDefaults.getInt("hcMsgCount");
            for (int i = 0; i < savedCount; i++) {
                String jsonString = UserDefaults.getString("hcMsg" + i);
                // An empty or missing slot is logged and skipped, and the loop goes on to the
                // later slots.
                if (jsonString == null || jsonString.isEmpty()) {
                    String details = "oldMsgCount=" + savedCount + ",i=" + i + ",jsonString=" + jsonString + ",recordVer=" + recordVersion;
                    Logger.error("Helpchatter", "loadMessages PREFERENCES_SAVE: " + details);
                    HelpchatterUtils.getInstance().logInfo("MessageManager.loadMessages PREFERENCES_SAVE", details);
                } else {
                    ChatMessage chatMessage = ChatMessage.fromJson(jsonString);
                    // A record that fromJson cannot turn into a message is skipped without a log.
                    if (chatMessage != null) {
                        chatMessage.setStoredIndex(i);
                        if (chatMessage.isUnsent()) {
                            this.messages.add(chatMessage);
                            this.unsentMessages.add(chatMessage);
                        }
                    }
                }
            }
            return;
        }
        // Version 1 first rebuilds the sent messages with date titles, each advancing
        // lastTimestamp, then appends the unsent messages after them without titles or stored
        // indexes.
        if (recordVersion == 1) {
            int savedCount = UserDefaults.getInt("hcMsgCount");
            for (int i = 0; i < savedCount; i++) {
                String jsonString = UserDefaults.getString("hcMsg" + i);
                if (jsonString == null || jsonString.isEmpty()) {
                    String details = "oldMsgCount=" + savedCount + ",jsonString=" + jsonString + ",recordVer=" + recordVersion;
                    Logger.error("Helpchatter", "loadMessages PREFERENCES_SAVE: " + details);
                    HelpchatterUtils.getInstance().logInfo("MessageManager.loadMessages PREFERENCES_SAVE", details);
                } else {
                    ChatMessage chatMessage = ChatMessage.fromJson(jsonString);
                    if (chatMessage != null) {
                        chatMessage.setStoredIndex(i);
                        addDateTitleIfNeeded(chatMessage);
                        this.messages.add(chatMessage);
                        this.sentMessages.add(chatMessage);
                        this.lastTimestamp = chatMessage.getTimestamp();
                    }
                }
            }
            int unsentCount = UserDefaults.getInt("hcMsgUnsentCount");
            for (int i = 0; i < unsentCount; i++) {
                String jsonString = UserDefaults.getString("hcMsgUnsent" + i);
                if (jsonString == null || jsonString.isEmpty()) {
                    String details = "oldMsgCount=" + unsentCount + ",jsonString=" + jsonString;
                    Logger.error("Helpchatter", "loadMessages PREFERENCES_UNSENT: " + details);
                    HelpchatterUtils.getInstance().logInfo("MessageManager.loadMessages PREFERENCES_UNSENT", details);
                } else {
                    ChatMessage chatMessage = ChatMessage.fromJson(jsonString);
                    if (chatMessage != null) {
                        this.messages.add(chatMessage);
                        this.unsentMessages.add(chatMessage);
                    }
                }
            }
        }
    }

    public void saveAllMessages() {
        // Runs first so an unanswered survey is already marked answered in its object when the
        // lists are written.
        retryPending();
        saveSentMessages();
        saveUnsentMessages();
    }

    /**
     * Writes version 1 even when there is nothing to save; with no sent messages, hcMsgCount and
     * the hcMsg slots keep their old values.
     */
    public void saveSentMessages() {
        UserDefaults.putInt("hcMsgVer", 1);
        UserDefaults.synchronize();
        int size = this.sentMessages.size();
        if (size > 0) {
            // Only the newest 100 messages are stored
            int offset = 0;
            // Example: 130 messages give offset 30, so entries 30 to 129 go to slots hcMsg0 to
            // hcMsg99 and the count is 100.
            if (size > 100) {
                offset = size - 100;
                size = 100;
            }
            UserDefaults.putInt("hcMsgCount", size);
            for (int i = 0; i < size; i++) {
                UserDefaults.putString("hcMsg" + i, this.sentMessages.get(i + offset).toJsonString());
            }
            UserDefaults.synchronize();
        }
    }

    /**
     * Appends the welcome text as a server message from agentName, with a date title, and adds it
     * to the sent list so it is saved with the others.
     */
    public void addWelcomeMessage() {
        if (this.welcomeMessage.isEmpty()) {
            return;
        }
        ChatMessage welcome = ChatMessage.create(this.welcomeMessage, this.agentName, ChatMessage.MessageSource.Server);
        addDateTitleIfNeeded(welcome);
        this.messages.add(welcome);
        this.sentMessages.add(welcome);
        this.lastTimestamp = welcome.getTimestamp();
    }
}
