/*
 * Handles schedule timer intents. Each start reads the timer type from the extras and holds a
 * partial wake lock while CommonCls.SeerControl switches the schedule actor on for a start timer
 * or off for an end timer. The service then stops itself. Binding is not supported, and both the
 * older onStart and onStartCommand lead to the same handler.
 */
package com.renlator.seer.controls;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.IBinder;
import android.util.Log;

public class TimerService extends Service {
    @Override
    public IBinder onBind(final Intent intent) {
        // Returning null means clients cannot bind.
        return null;
    }

    @Override
    public void onCreate() {
        // Called only the first time the service is created.
        return;
    }

    @Override
    public void onStart(final Intent intent, final int startId) {
        HandleTheCall(intent);
        // The work has finished by this point, so the service ends right away.
        stopSelf();
        return;
    }

    @Override
    public int onStartCommand(final Intent intent, int flags, int startId) {
        HandleTheCall(intent);
        stopSelf();
        // The work is done synchronously, so the service need not be restarted if killed.
        return Service.START_NOT_STICKY;
    }

    void HandleTheCall(final Intent intent) {
        if(intent != null) {
            final Bundle extras = intent.getExtras();
            try {
                if (extras != null) {
                    Context context=getApplicationContext();
                    HoldWakeLock mLockObj = new HoldWakeLock();
                    mLockObj.GetWakeLock(context);
                    // A missing key reads as 0, and a type matching neither constant makes no
                    // change.
                    int timerType = extras.getInt(CommonCls.TIMER_TYPE_NAME_STR);
                    try {
                        if(timerType == CommonCls.TIMER_TYPE_SCHEDULE_START){
                            CommonCls.SeerControl(context, 1 , CommonCls.SEER_ACTOR_TYPE.SEER_ACTOR_2_SCHEDULE );
                        }
                        else if(timerType == CommonCls.TIMER_TYPE_SCHEDULE_END){
                            CommonCls.SeerControl(context, 0 , CommonCls.SEER_ACTOR_TYPE.SEER_ACTOR_2_SCHEDULE );
                        }
                    } finally {
                        // Released even if SeerControl throws.
                        mLockObj.ReleaseWakeLock();
                    }
                }
                // Exceptions from reading the extras or from SeerControl are logged, not rethrown,
                // so the caller still reaches stopSelf.
                return;
            } catch (final Exception e) {
                Log.e(CommonCls.MY_TAG, "TimerService::HandleTheCall(): Schedule change failed", e);
            }
        }
    }
}
