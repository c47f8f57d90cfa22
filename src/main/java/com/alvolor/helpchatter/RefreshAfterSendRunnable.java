/*
 * Runnable posted for a sent message: it refreshes chat-box visibility and the list, then scrolls
 * to the end only if that message is still the last one in the MessageManager singleton.
 */
package com.alvolor.helpchatter;

class RefreshAfterSendRunnable implements Runnable {

    private final HelpchatterActivity activity;
    private final ChatMessage chatMessage;

    RefreshAfterSendRunnable(HelpchatterActivity activity, ChatMessage chatMessage) {
        this.activity = activity;
        this.chatMessage = chatMessage;
    }

    @Override
    public void run() {
        activity.updateChatBoxVisibility();
        activity.adapter.notifyDataSetChanged();
        if (MessageManager.getInstance().isLastMessage(chatMessage)) {
            activity.scrollToEndDelayed();
        }
    }
}
