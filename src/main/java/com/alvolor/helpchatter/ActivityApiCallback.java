/*
 * Adapts an API result to the chat activity: a success makes the activity register its listeners,
 * and a failure is ignored.
 */
package com.alvolor.helpchatter;

class ActivityApiCallback implements ApiClient.ApiCallback
{
    final HelpchatterActivity activity;

    ActivityApiCallback(HelpchatterActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onResult(boolean success, String errorMessage) {

        if(success){
            activity.registerListeners();
        }
    }
}
