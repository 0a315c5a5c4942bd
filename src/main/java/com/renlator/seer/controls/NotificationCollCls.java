/*
 * Keeps notification messages in the default shared preferences under "Notify:1", "Notify:2" and
 * so on, with "TotalNotifyCount" holding how many are stored. The static mMsgCount mirrors that
 * count. AddNotification appends a message, ResetCount sets the count to zero, and
 * ClearNotification cancels the notification posted with NOTIFICATION_ID.
 */
package com.renlator.seer.controls;

import android.app.NotificationManager;
import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

public class NotificationCollCls {

    // An ID used to post the notification.
    public static final int NOTIFICATION_ID = 1;
    /**
     * Mirrors the stored "TotalNotifyCount"; AddNotification counts on from the stored value, so a
     * restarted process does not overwrite the earlier messages.
     */
    static int mMsgCount;

    public static void ResetCount(Context context){
        mMsgCount = 0;
        SharedPreferences app_preferences = PreferenceManager.getDefaultSharedPreferences(context);
        SharedPreferences.Editor editor = app_preferences.edit();

        editor.putInt("TotalNotifyCount", mMsgCount);
        // commit writes synchronously, so a read right after this sees zero.
        editor.commit();
    }

    public static void AddNotification(Context context, String strMsg){
        SharedPreferences app_preferences = PreferenceManager.getDefaultSharedPreferences(context);
        // Example: a stored count of 2 gives 3, so the message is saved under "Notify:3".
        mMsgCount = app_preferences.getInt("TotalNotifyCount", 0) + 1;
        String tempStr = String.format("Notify:%d", mMsgCount);
        SharedPreferences.Editor editor = app_preferences.edit();

        editor.putString(tempStr, strMsg);
        editor.putInt("TotalNotifyCount", mMsgCount);
        editor.commit();
    }

    public static void ClearNotification(Context context){
        NotificationManager mNotificationManager;

        mNotificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        mNotificationManager.cancel(NOTIFICATION_ID);
    }
}
