/*
 * The WebView exposes this object to page JavaScript as Android, so web pages can store the login
 * code and turn background notifications on or off. Both methods save their value in the default
 * shared preferences and act on the hosting MainActivity, so the context passed in must be that
 * activity.
 */
package com.example.delivery;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.webkit.JavascriptInterface;

public class WebAppInterface {
    private final Context mContext;

    public WebAppInterface(Context context) {
        mContext = context;
    }

    /**
     * Also writes the activity's field, so a later startTimer sends the new code without
     * re-reading preferences.
     */
    @JavascriptInterface
    public void setLoginCode(String loginCodeFromServer) {
        SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(mContext);
        SharedPreferences.Editor editor = sharedPref.edit();
        editor.putString("loginCode", loginCodeFromServer);
        editor.apply();
        ((MainActivity) mContext).loginCode = loginCodeFromServer;
    }

    /**
     * JavaScript interface calls arrive on a WebView background thread, so the work is posted to
     * the UI thread.
     */
    @JavascriptInterface
    public void setReceiveNotifications(final String receiveNotifications){
        ((MainActivity) mContext).runOnUiThread(() -> {
            SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(mContext);
            SharedPreferences.Editor editor = sharedPref.edit();
            editor.putString("receiveNotifications", receiveNotifications);
            editor.apply();

            // Only the exact string "1" starts the service; any other value, "0" included, stops
            // it.
            if(receiveNotifications.equals("1")){
                ((MainActivity) mContext).startTimer(mContext);
            }else{
                ((MainActivity) mContext).stopTimer(mContext);
            }
        });

    }
}
