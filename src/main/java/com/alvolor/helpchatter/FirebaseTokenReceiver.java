/*
 * Stores a received Firebase token on the Helpchatter instance, then sends the basic device info
 * again with no callback, so that update carries the token.
 */
package com.alvolor.helpchatter;

final class FirebaseTokenReceiver implements HelpchatterUtils.TokenCallback
{
    @Override
    public void onTokenReceived(String token){
        try
        {
            Helpchatter.getInstance().firebaseToken = token;
        }
        catch( Exception e)
        {
            e.printStackTrace();
        }

        ApiClient.getInstance().sendBasicDeviceInfo(null);
    }
}
