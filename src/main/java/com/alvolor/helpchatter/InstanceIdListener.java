/*
 * Completion listener for the Firebase instance-id task that passes the token on to a
 * TokenCallback. A failed task gives the callback an empty string instead of an error, so the
 * callback runs on both outcomes and callers must treat an empty token as none.
 */
package com.alvolor.helpchatter;

import androidx.annotation.NonNull;

import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.iid.InstanceIdResult;

class InstanceIdListener implements OnCompleteListener<InstanceIdResult>
{
    final HelpchatterUtils utils;
    final HelpchatterUtils.TokenCallback callback;

    InstanceIdListener(HelpchatterUtils utils, HelpchatterUtils.TokenCallback callback) {
        this.utils = utils;
        this.callback = callback;
    }

    @Override
    public void onComplete(@NonNull Task<InstanceIdResult> task)
    {
        if (!task.isSuccessful()) {
            callback.onTokenReceived("");
            return;
        }

        String newToken = task.getResult().getToken();

        callback.onTokenReceived(newToken);
    }
}
