/*
 * RecyclerView adapter over a list of ChatMessage, picking one of seven row kinds per item.
 * getItemViewType classifies a message by fixed precedence (date title, rating request, chat
 * survey, then sender and image flag); onCreateViewHolder inflates the layout mapped to that code
 * in viewTypeLayouts and wraps it in the matching holder; onBindViewHolder casts the holder back
 * by the same code and calls its bind. Holders are reused across messages, so each bind sets its
 * views and click listeners afresh for the message it now shows. The survey holder also gets the
 * activity and draws its star state from the message's survey value.
 */
package com.alvolor.helpchatter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.Space;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

// Regarding XML resource items:  When you use R.layout.item_message_received
// the resource files must not have uppercase characters in their names.
public class MessageListAdapter extends RecyclerView.Adapter {
    /**
     * Placeholder in the layouts' body text of survey and rating rows, replaced with the app name
     * on bind.
     */
    private static final String kAppNameTag = "{app_name}";

    /**
     * Row codes returned by getItemViewType and used as keys in viewTypeLayouts; sent rows use 10
     * and 11, received rows 20 and 21.
     */
    private static final int kViewTypeDateTitle = 1;
    private static final int kViewTypeAskRating = 2;
    private static final int kViewTypeChatSurvey = 3;
    private static final int kViewTypeSentText = 10;
    private static final int kViewTypeSentImage = 11;
    private static final int kViewTypeReceivedText = 20;
    private static final int kViewTypeReceivedImage = 21;

    /**
     * Values of getChatSurvey: 1 to 5 are the chosen star count and 8 marks a submitted survey;
     * updateSurveyState uses the value itself as the number of filled stars.
     */
    private static final int kChatSurveyStar1 = 1;
    private static final int kChatSurveyStar2 = 2;
    private static final int kChatSurveyStar3 = 3;
    private static final int kChatSurveyStar4 = 4;
    private static final int kChatSurveyStar5 = 5;
    private static final int kChatSurveySubmitted = 8;

    private HelpchatterActivity activity;
    /**
     * The list passed in, held by reference; the adapter only reads it, so counts and rows follow
     * whatever it holds when RecyclerView asks.
     */
    private List<ChatMessage> messages;
    Map<Integer, Integer> viewTypeLayouts;
    Context context;

    public MessageListAdapter(Context context, HelpchatterActivity activity, List<ChatMessage> messages) {
        this.context = context;
        this.activity = activity;
        this.messages = messages;

        viewTypeLayouts = new HashMap<>();
        viewTypeLayouts.put(kViewTypeDateTitle, R.layout.item_date_title);
        viewTypeLayouts.put(kViewTypeAskRating, R.layout.item_ask_rating);
        viewTypeLayouts.put(kViewTypeChatSurvey, R.layout.item_chat_survey);
        viewTypeLayouts.put(kViewTypeSentText, R.layout.item_message_sent);
        viewTypeLayouts.put(kViewTypeSentImage, R.layout.item_image_sent);
        viewTypeLayouts.put(kViewTypeReceivedText, R.layout.item_message_received);
        viewTypeLayouts.put(kViewTypeReceivedImage, R.layout.item_image_received);
    }

    @Override
    public int getItemCount() {
        // Date titles, rating requests and surveys are list entries like any message, so each one
        // takes a row.
        return messages.size();
    }

    @Override
    public int getItemViewType(int position) {
        ChatMessage message = messages.get(position);
        // Checks run in this order, so a message flagged as date title, rating request or survey
        // never shows as plain text or image, whatever its source.
        if (message.isDateTitle())
            return kViewTypeDateTitle;
        if (message.isAskRating())
            return kViewTypeAskRating;
        if (message.isChatSurvey())
            return kViewTypeChatSurvey;
        // Only the Client source counts as sent; every other source is drawn as received.
        if (message.getSource() == ChatMessage.MessageSource.Client) {
            if (message.isImage())
                return kViewTypeSentImage;
            return kViewTypeSentText;
        } else {
            if (message.isImage())
                return kViewTypeReceivedImage;
            return kViewTypeReceivedText;
        }
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        ChatMessage message = messages.get(position);
        // holder.getItemViewType is the code the holder was created for, so each cast matches the
        // class built in onCreateViewHolder.
        switch (holder.getItemViewType()) {
            case kViewTypeSentText:
                ((MessageSentHolder) holder).bind(message);
                break;
            case kViewTypeReceivedText:
                ((MessageReceivedHolder) holder).bind(message);
                break;
            case kViewTypeSentImage:
                ((ImageSentHolder) holder).bind(message);
                break;
            case kViewTypeReceivedImage:
                ((ImageReceivedHolder) holder).bind(message);
                break;
            case kViewTypeChatSurvey:
                ((ChatSurveyHolder) holder).bind(message);
                break;
            case kViewTypeAskRating:
                ((AskRatingHolder) holder).bind(message);
                break;
            case kViewTypeDateTitle:
                ((DateTitleHolder) holder).bind(message);
                break;
        }
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // Every code getItemViewType returns is a key in the map, so this guard only catches codes
        // outside that set.
        if (!viewTypeLayouts.containsKey(viewType))
            return null;

        // Inflate the layout for this view type
        View view = LayoutInflater.from(parent.getContext()).inflate(viewTypeLayouts.get(viewType), parent, false);
        switch (viewType) {
            case kViewTypeSentText:
                return new MessageSentHolder(view);
            case kViewTypeReceivedText:
                return new MessageReceivedHolder(view);
            case kViewTypeSentImage:
                return new ImageSentHolder(view);
            case kViewTypeReceivedImage:
                return new ImageReceivedHolder(view);
            case kViewTypeChatSurvey: {
                ChatSurveyHolder chatSurveyHolder = new ChatSurveyHolder(view);
                // Only the survey holder needs the activity, and it gets it right after
                // construction.
                chatSurveyHolder.setActivity(activity);
                return chatSurveyHolder;
            }
            case kViewTypeAskRating:
                return new AskRatingHolder(view);
            case kViewTypeDateTitle:
                return new DateTitleHolder(view);
        }
        return null;
    }

    class ImageReceivedHolder extends RecyclerView.ViewHolder {
        /**
         * Exposes the outer adapter to the listener classes that are given this holder.
         */
        final MessageListAdapter adapter = MessageListAdapter.this;
        TextView timeText, nameText;
        ImageButton photoButton;

        ImageReceivedHolder(View itemView) {
            super(itemView);
            timeText = itemView.findViewById(R.id.text_message_time);
            nameText = itemView.findViewById(R.id.text_message_name);
            photoButton = itemView.findViewById(R.id.image_message_photo);
        }

        void bind(ChatMessage message) {
            timeText.setText(message.getTimeText());
            nameText.setText(message.getSender().getText());
            // MessageManager loads the thumbnail into the button; the click listener is rebuilt on
            // each bind because the holder may now show a different message.
            MessageManager.getInstance().loadImageThumbnail(context, message, photoButton);
            ImageMessageClickListener listener = new ImageMessageClickListener(this, message);
            photoButton.setOnClickListener(listener);
        }
    }

    private class MessageReceivedHolder extends RecyclerView.ViewHolder {
        TextView messageText, timeText, nameText;

        MessageReceivedHolder(View itemView) {
            super(itemView);

            messageText = itemView.findViewById(R.id.text_message_body);
            timeText = itemView.findViewById(R.id.text_message_time);
            nameText = itemView.findViewById(R.id.text_message_name);
        }

        void bind(ChatMessage message) {
            messageText.setText(message.getBody());

            // Format the stored timestamp into a readable String using method.
            timeText.setText(message.getTimeText());
            nameText.setText(message.getSender().getText());
        }
    }

    class ImageSentHolder extends RecyclerView.ViewHolder {
        final MessageListAdapter adapter = MessageListAdapter.this;
        TextView timeText;
        ImageButton photoButton;

        ImageSentHolder(View itemView) {
            super(itemView);
            timeText = itemView.findViewById(R.id.text_message_time);
            photoButton = itemView.findViewById(R.id.image_message_photo);
        }

        void bind(ChatMessage message) {
            timeText.setText(message.getTimeText());
            MessageManager.getInstance().loadImageThumbnail(context, message, photoButton);
            // Sent images use ImageMessageTapListener, while received ones use
            // ImageMessageClickListener.
            ImageMessageTapListener listener = new ImageMessageTapListener(this, message);
            photoButton.setOnClickListener(listener);
        }
    }

    private class MessageSentHolder extends RecyclerView.ViewHolder {
        TextView messageText, timeText;

        MessageSentHolder(View itemView) {
            super(itemView);

            messageText = itemView.findViewById(R.id.text_message_body);
            timeText = itemView.findViewById(R.id.text_message_time);
        }

        void bind(ChatMessage message) {
            messageText.setText(message.getBody());

            // Format the stored timestamp into a readable String using method.
            timeText.setText(message.getTimeText());
        }
    }

    class ChatSurveyHolder extends RecyclerView.ViewHolder {
        final MessageListAdapter adapter = MessageListAdapter.this;
        /**
         * Set by setActivity from onCreateViewHolder, not by the constructor.
         */
        HelpchatterActivity activity;
        TextView bodyText;
        ConstraintLayout rateUsLayout;
        TextView starResultText;
        Button feedbackButton;
        Space spacer;
        Button newConversationButton;
        /**
         * Filled in star order, so index i holds star i+1.
         */
        List<ImageButton> starButtons = new ArrayList<>();
        Button rateUsButton;

        ChatSurveyHolder(View itemView) {
            super(itemView);
            bodyText = itemView.findViewById(R.id.text_message_body);
            starButtons.add(itemView.findViewById(R.id.button_star1));
            starButtons.add(itemView.findViewById(R.id.button_star2));
            starButtons.add(itemView.findViewById(R.id.button_star3));
            starButtons.add(itemView.findViewById(R.id.button_star4));
            starButtons.add(itemView.findViewById(R.id.button_star5));
            starResultText = itemView.findViewById(R.id.text_star_result);
            feedbackButton = itemView.findViewById(R.id.button_feedback);
            spacer = itemView.findViewById(R.id.space_conversation);
            rateUsLayout = itemView.findViewById(R.id.layout_rate_us);
            rateUsButton = itemView.findViewById(R.id.button_rate_us);
            newConversationButton = itemView.findViewById(R.id.button_new_conversation);
        }

        void bind(ChatMessage message) {
            // The text is read back from the view, not the message, and the placeholder is swapped
            // for the app name; on a recycled view the tag is already gone and the text stays
            // unchanged.
            String str = bodyText.getText().toString();
            String appName = Helpchatter.getInstance().getAppName();
            str = str.replace(kAppNameTag, appName);
            bodyText.setText(str);

            updateSurveyState(message);

            for (int index = 0; index < 5; index++) {
                ImageButton button = starButtons.get(index);
                // The zero-based index becomes ratings 1 to 5.
                button.setOnClickListener(new StarRatingClickListener(this, message, index+1));
            }

            rateUsButton.setOnClickListener(new OpenAppStoreListener(this));

            // One listener instance serves both the feedback and the new-conversation buttons.
            NewConversationClickListener listener = new NewConversationClickListener(this, message);
            feedbackButton.setOnClickListener(listener);
            newConversationButton.setOnClickListener(listener);
        }

        public void setActivity(HelpchatterActivity activity) {
            this.activity = activity;
        }

        // Update the survey choice to reflect the chosen rating.
        void updateSurveyState(ChatMessage message) {
            // Worked cases: 8 hides the result text, feedback, spacer and rate-us block; 2 shows
            // the low-rating text, feedback and spacer; 4 shows the high-rating text with spacer
            // and rate-us hidden; 5 shows spacer and rate-us too. Any other value, such as 0,
            // leaves these visibilities as the recycled view had them.
            int surveyStyle = message.getChatSurvey();
            if (surveyStyle == kChatSurveySubmitted) {
                starResultText.setVisibility(View.GONE);
                feedbackButton.setVisibility(View.GONE);
                spacer.setVisibility(View.GONE);
                rateUsLayout.setVisibility(View.GONE);
            } else if (surveyStyle == kChatSurveyStar1 || surveyStyle == kChatSurveyStar2) {
                // 1-2 stars: feedback and Start New Conversation.
                starResultText.setVisibility(View.VISIBLE);
                starResultText.setText(context.getResources().getString(R.string.chat_survey_star1_2));
                feedbackButton.setVisibility(View.VISIBLE);
                spacer.setVisibility(View.VISIBLE);
                rateUsLayout.setVisibility(View.GONE);
            } else if (surveyStyle == kChatSurveyStar3 || surveyStyle == kChatSurveyStar4 || surveyStyle == kChatSurveyStar5) {
                // 3-5 stars: Start New Conversation and Rate Us.
                starResultText.setVisibility(View.VISIBLE);
                starResultText.setText(context.getResources().getString(R.string.chat_survey_star3_4_5));
                feedbackButton.setVisibility(View.GONE);
                if (surveyStyle == kChatSurveyStar3 || surveyStyle == kChatSurveyStar4)
                    spacer.setVisibility(View.GONE);
                else
                    spacer.setVisibility(View.VISIBLE);

                if (surveyStyle == kChatSurveyStar5)
                    rateUsLayout.setVisibility(View.VISIBLE);
                else
                    rateUsLayout.setVisibility(View.GONE);
            }

            // Set the stars to display the correct number of starts filled.
            int starCount = surveyStyle;
            // The submitted value 8 shows no filled stars; otherwise the value is the count, so 3
            // fills stars 1 to 3 and leaves 4 and 5 empty.
            if (surveyStyle == kChatSurveySubmitted)
                starCount = 0;
            for (int index = 0; index < 5; index++) {
                if (index < starCount) {
                    starButtons.get(index).setImageResource(R.drawable.star_rate_filled);
                } else {
                    starButtons.get(index).setImageResource(R.drawable.star_rate_empty);
                }
            }

            // Once the survey is answered, the action buttons take the grey text colour and grey
            // background; before that they use the star colour and the blue background.
            boolean greyed = message.isSurveyAnswered();
            int buttonTextColor;
            if (greyed)
                buttonTextColor = context.getResources().getColor(R.color.colorCameraIcon);
            else
                buttonTextColor = context.getResources().getColor(R.color.colorStar);

            // The feedback button is restyled only for 1 or 2 stars, the only values that show it.
            if (surveyStyle == kChatSurveyStar1 || surveyStyle == kChatSurveyStar2) {
                feedbackButton.setTextColor(buttonTextColor);
                if (greyed) {
                    feedbackButton.setBackgroundResource(R.drawable.rounded_rectangle_gray_button);
                } else {
                    feedbackButton.setBackgroundResource(R.drawable.rounded_rectangle_blue_button);
                }
            }

            // The new-conversation button is restyled for every survey value.
            newConversationButton.setTextColor(buttonTextColor);
            if (greyed) {
                newConversationButton.setBackgroundResource(R.drawable.rounded_rectangle_gray_button);
            } else {
                newConversationButton.setBackgroundResource(R.drawable.rounded_rectangle_blue_button);
            }


        }
    }

    class AskRatingHolder extends RecyclerView.ViewHolder {
        final MessageListAdapter adapter = MessageListAdapter.this;
        TextView bodyText;
        Button reviewButton;

        AskRatingHolder(View itemView) {
            super(itemView);

            bodyText = itemView.findViewById(R.id.text_message_body);
            reviewButton = itemView.findViewById(R.id.button_review);
        }

        void bind(ChatMessage askItem) {
            // Same placeholder swap as the survey row, reading the text back from the view.
            String str = bodyText.getText().toString();
            String appName = Helpchatter.getInstance().getAppName();
            str = str.replace(kAppNameTag, appName);
            bodyText.setText(str);

            // State 1 shows the active blue button with white text; any other state greys its text
            // and background.
            if (askItem.getAskRatingState() == 1) {
                reviewButton.setTextColor(context.getResources().getColor(R.color.white));
                reviewButton.setBackgroundResource(R.drawable.rounded_rectangle_blue_button);
            } else {
                int grayColor = context.getResources().getColor(R.color.colorCameraIcon);
                reviewButton.setTextColor(grayColor);
                reviewButton.setBackgroundResource(R.drawable.rounded_rectangle_gray_button);
            }

            // A new listener on each bind, so clicks act on the message this holder now shows.
            reviewButton.setOnClickListener(new ReviewClickListener(this, askItem));
        }
    }

    private class DateTitleHolder extends RecyclerView.ViewHolder {
        TextView dateText;

        DateTitleHolder(View itemView) {
            super(itemView);

            dateText = itemView.findViewById(R.id.text_date_title);
        }

        void bind(ChatMessage message) {
            long theDate = message.getTimestamp();
            // HelpchatterUtils turns the row's timestamp into a relative date label.
            String relDate = HelpchatterUtils.getInstance().formatRelativeDate(theDate);
            dateText.setText(relDate);
        }
    }
}
