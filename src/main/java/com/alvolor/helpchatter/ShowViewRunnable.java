/*
 * Makes the activity's progress bar visible, reaching the activity through the owning disconnect
 * listener; a null progress bar is skipped.
 */
package com.alvolor.helpchatter;

import android.view.View;

class ShowViewRunnable implements Runnable
{
    final DisconnectListener owner;

    ShowViewRunnable(DisconnectListener owner) {
        this.owner = owner;
    }

    @Override
    public void run() {
        if (owner.activity.progressBar!= null) {
            owner.activity.progressBar.setVisibility(View.VISIBLE);
        }
    }
}
