/*
 * Turns system broadcasts into CommonCls calls by matching the action string: boot completion,
 * charger connect and disconnect, and phone-state changes. Phone-state changes are split again on
 * the call state, so ringing and idle each reach their own handler. Any other action, or any other
 * call state such as off-hook, calls nothing.
 */
package com.renlator.seer.controls;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.telephony.TelephonyManager;

/**
 * Hands the device's boot, charger and phone-state broadcasts to the CommonCls method written for
 * each.
 */
public class DeviceEventReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        // The constants are compared against the action, so a null action matches nothing instead
        // of throwing.
        String action = intent.getAction();
        if (Intent.ACTION_BOOT_COMPLETED.equals(action)) {
            CommonCls.DeviceBootCompleted(context);
        } else if (Intent.ACTION_POWER_CONNECTED.equals(action)) {
            CommonCls.DeviceChargerEvent(context, CommonCls.DEVICE_CHARGER_EVENT_TYPE.CHARGER_EVENT_0_CONNECTED);
        } else if (Intent.ACTION_POWER_DISCONNECTED.equals(action)) {
            CommonCls.DeviceChargerEvent(context, CommonCls.DEVICE_CHARGER_EVENT_TYPE.CHARGER_EVENT_1_DISCONNECTED);
        } else if (TelephonyManager.ACTION_PHONE_STATE_CHANGED.equals(action)) {
            // A missing extra reads as null and matches neither state.
            String state = intent.getStringExtra(TelephonyManager.EXTRA_STATE);
            if (TelephonyManager.EXTRA_STATE_RINGING.equals(state)) {
                CommonCls.TakeActionForRinging(context);
            } else if (TelephonyManager.EXTRA_STATE_IDLE.equals(state)) {
                CommonCls.TakeActionForSilence(context);
            }
        }
    }
}
