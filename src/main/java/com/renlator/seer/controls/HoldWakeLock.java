/*
 * Wraps one partial wake lock that keeps the CPU running while the screen may be off. GetWakeLock
 * creates and acquires a new lock, and ReleaseWakeLock releases it, so calls must come in that
 * order.
 */
package com.renlator.seer.controls;

import android.content.Context;
import android.os.PowerManager;
import android.util.Log;

public class HoldWakeLock {

    static String MY_TAG = "com.scadaguru";

    private PowerManager.WakeLock wl;

    public void GetWakeLock(Context appContext){
        PowerManager pm = (PowerManager) appContext.getSystemService(Context.POWER_SERVICE);
        wl = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "HoldWakeLock");
        Log.v(MY_TAG, "HoldWakeLock::GetWakeLock()");
        wl.acquire();
    }

    /**
     * Must follow GetWakeLock, because wl stays null until then.
     */
    public void ReleaseWakeLock(){
        Log.v(MY_TAG, "HoldWakeLock::ReleaseWakeLock()");
        wl.release();
    }
}
