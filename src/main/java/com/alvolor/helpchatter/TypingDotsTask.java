package com.alvolor.helpchatter;

import java.util.TimerTask;

/**
 * Runs every 200 ms on the Timer thread. scrollOffsetY is the dot phase, cycling 0, 1, 2.
 * scrollOffsetX counts ticks since the last typing event.
 */
class TypingDotsTask extends TimerTask
{
    final TypingEventListener owner;
    final String text;

    TypingDotsTask(TypingEventListener owner, String text) {
        this.owner = owner;
        this.text = text;
    }

    @Override
    public void run() {
        String label = text;

        if(owner.activity.scrollOffsetY == 0)
        {
            // Padding with non-breaking spaces keeps the label the same width in every phase.
            label += ".&nbsp;&nbsp;";
        }
        else if(owner.activity.scrollOffsetY == 1)
        {
            label += "..&nbsp;";
        }
        else if(owner.activity.scrollOffsetY == 2)
        {
            label += "...";
        }

        HelpchatterActivity.access$7800(owner.activity, label);

        owner.activity.scrollOffsetX++;
        owner.activity.scrollOffsetY = (owner.activity.scrollOffsetY + 1) % 3;

        // 50 ticks at 200 ms each is 10 s without a new typing event. Past that, every tick
        // scrolls the list.
        if( owner.activity.scrollOffsetX >= 50 )
        {
            owner.activity.scrollListToEnd();
        }
    }
}
