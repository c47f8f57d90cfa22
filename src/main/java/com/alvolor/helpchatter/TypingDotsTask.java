package com.alvolor.helpchatter;

import java.util.TimerTask;

/**
 * Runs every 200 ms on the Timer thread. typingDotPhase cycles 0, 1, 2. typingTicks counts ticks
 * since the last typing event.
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

        if(owner.activity.typingDotPhase == 0)
        {
            // Padding with non-breaking spaces keeps the label the same width in every phase.
            label += ".&nbsp;&nbsp;";
        }
        else if(owner.activity.typingDotPhase == 1)
        {
            label += "..&nbsp;";
        }
        else if(owner.activity.typingDotPhase == 2)
        {
            label += "...";
        }

        owner.activity.showTypingText(label);

        owner.activity.typingTicks++;
        owner.activity.typingDotPhase = (owner.activity.typingDotPhase + 1) % 3;

        // 50 ticks at 200 ms each is 10 s without a new typing event. Past that, the tick hides
        // the typing indicator.
        if( owner.activity.typingTicks >= 50 )
        {
            owner.activity.hideTypingIndicator();
        }
    }
}
