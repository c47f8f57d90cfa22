/*
 * Holds one chat row and converts it to and from the JSON text it is stored as. Most fields are
 * final. The exceptions are timestamp, chatSurvey, answered, dateTitle and storedIndex, which
 * change when a message is confirmed, a survey is rated or the row is stored. toJsonString and
 * fromJson use the same eleven keys, so a key added to one must be added to the other.
 */
package com.alvolor.helpchatter;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * One row of the chat list: a chat message or a date title. timestamp is the server's time, 0
 * until the server confirms a sent message. chatSurvey is a survey's state: 0 for none, 1-5 the
 * stars chosen, 8 when it is submitted to the user and not rated yet; an answered survey is drawn
 * grey. askRating is 0 for none and 1 while the review request is active.
 */
public class ChatMessage {
    /**
     * Where a message comes from; the server sends the index.
     */
    public enum MessageSource {
        /**
         * Order matters: toJsonString stores the ordinal (Client 0, Server 1) and fromJson indexes
         * values() with it, so reordering or inserting constants changes what stored rows mean.
         */
        Client,
        Server
    }

    private final long sid;
    private final String message;
    private final TextValue sender;
    private long timestamp;
    private final MessageSource source;
    private final String image;
    private final int askRating;
    private int chatSurvey;
    private boolean answered = false;
    private boolean dateTitle = false;
    /**
     * Stays -1 until setStoredIndex is called, and survives a round trip through toJsonString and
     * fromJson.
     */
    private int storedIndex = -1;

    public ChatMessage(long sid, String message, TextValue sender, long timestamp, MessageSource source,
                       String image, int askRating, int chatSurvey) {
        this.sid = sid;
        this.message = message;
        this.sender = sender;
        this.timestamp = timestamp;
        this.source = source;
        this.image = image;
        this.askRating = askRating;
        this.chatSurvey = chatSurvey;
    }

    public static ChatMessage createDateTitle(long timestamp) {
        // A date title has sid 0, an empty body, sender and image, Server as source and no rating
        // or survey; only its timestamp and the dateTitle flag carry meaning.
        ChatMessage title = new ChatMessage(0, "", new TextValue(""), timestamp, MessageSource.Server, "", 0, 0);
        title.dateTitle = true;
        return title;
    }

    /**
     * A message made on the device, stamped now.
     */
    public static ChatMessage create(String text, String senderName, MessageSource source) {
        long now = System.currentTimeMillis();
        // The same millisecond value is used as sid and timestamp, so the new message's timestamp
        // is its creation time rather than 0.
        return new ChatMessage(now, text, new TextValue(senderName), now, source, "", 0, 0);
    }

    public long getSid() {
        return sid;
    }

    public String getBody() {
        return message;
    }

    public TextValue getSender() {
        return sender;
    }

    public long getTimestamp() {
        return timestamp;
    }

    public void setTimestamp(long timestamp) {
        this.timestamp = timestamp;
    }

    public String getTimeText() {
        return HelpchatterUtils.getInstance().formatTime(timestamp);
    }

    public MessageSource getSource() {
        return source;
    }

    public String getImage() {
        return image;
    }

    public boolean isImage() {
        // Both null and "" mean the row has no image.
        return image != null && !image.isEmpty();
    }

    public boolean isUnsent() {
        return timestamp == 0;
    }

    public boolean isDateTitle() {
        return dateTitle;
    }

    public boolean isAskRating() {
        // Any non-zero state counts, not only 1.
        return askRating != 0;
    }

    public int getAskRatingState() {
        return askRating;
    }

    public boolean isChatSurvey() {
        // True both for a survey waiting for stars (8) and for a rated one (1-5).
        return chatSurvey != 0;
    }

    public int getChatSurvey() {
        return chatSurvey;
    }

    public void setRating(int stars) {
        // Replaces the survey state, so a survey in state 8 tapped at four stars becomes 4. This
        // does not set answered; markSurveyAnswered does.
        chatSurvey = stars;
    }

    public boolean isSurveyAnswered() {
        return answered;
    }

    public void markSurveyAnswered() {
        answered = true;
    }

    public int getStoredIndex() {
        return storedIndex;
    }

    public void setStoredIndex(int storedIndex) {
        this.storedIndex = storedIndex;
    }

    public String toJsonString() {
        JSONObject json = new JSONObject();
        try {
            json.put("sid", sid);
            json.put("message", message);
            json.put("sender", sender.getText());
            json.put("timestamp", timestamp);
            json.put("source", source.ordinal());
            json.put("image", image);
            json.put("askRating", askRating);
            json.put("chatSurvey", chatSurvey);
            json.put("answered", answered);
            json.put("dateTitle", dateTitle);
            json.put("storedIndex", storedIndex);
        } catch (JSONException e) {
            HelpchatterUtils.getInstance().logError("ChatMessage", "toJsonString error", e);
        }
        return json.toString();
    }

    /**
     * Returns null when the text is not a stored message.
     */
    public static ChatMessage fromJson(String jsonString) {
        try {
            JSONObject json = new JSONObject(jsonString);
            // Every key is required except sender. A missing key makes the get call throw
            // JSONException, and the method returns null. A missing sender instead becomes a
            // TextValue holding null.
            ChatMessage chatMessage = new ChatMessage(json.getLong("sid"), json.getString("message"),
                    new TextValue(json.optString("sender", null)), json.getLong("timestamp"),
                    MessageSource.values()[json.getInt("source")], json.getString("image"),
                    json.getInt("askRating"), json.getInt("chatSurvey"));
            // The flags and storedIndex are set after construction because the constructor does
            // not take them.
            chatMessage.answered = json.getBoolean("answered");
            chatMessage.dateTitle = json.getBoolean("dateTitle");
            chatMessage.storedIndex = json.getInt("storedIndex");
            return chatMessage;
        } catch (JSONException e) {
            HelpchatterUtils.getInstance().logError("ChatMessage", "fromJson error", e);
            return null;
        }
    }

    public String toLogString() {
        // The body, sender and image are left out.
        return "sid=" + sid + ",timestamp=" + timestamp + ",source=" + source + ",askRating=" + askRating
                + ",chatSurvey=" + chatSurvey + ",answered=" + answered;
    }
}
