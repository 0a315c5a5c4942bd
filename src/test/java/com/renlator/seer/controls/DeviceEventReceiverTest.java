package com.renlator.seer.controls;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.content.Intent;
import android.content.SharedPreferences;
import android.media.AudioManager;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.telephony.TelephonyManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Jobs 7 to 9 of shared/JOBS.md, each started by the broadcast Android sends. */
@RunWith(RobolectricTestRunner.class)
public class DeviceEventReceiverTest {
    private final Application ctx = RuntimeEnvironment.getApplication();
    private final AudioManager audio = ctx.getSystemService(AudioManager.class);
    private final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(ctx);

    @Before
    public void SetUp() {
        audio.setRingerMode(AudioManager.RINGER_MODE_VIBRATE);
        audio.setStreamVolume(AudioManager.STREAM_RING, 3, 0);
    }

    private void Send(Intent intent) {
        ctx.sendBroadcast(intent);
        shadowOf(Looper.getMainLooper()).idle();
    }

    private void PhoneState(String state) {
        Send(new Intent(TelephonyManager.ACTION_PHONE_STATE_CHANGED).putExtra(TelephonyManager.EXTRA_STATE, state));
    }

    @Test
    public void BootClearsOnFlagAndRearmsSchedule() {
        CommonCls.SetScheduleEnabled(ctx, 1);
        CommonCls.SeerControl(ctx, 1, CommonCls.SEER_ACTOR_TYPE.SEER_ACTOR_1_MANUAL);
        AlarmManager alarms = ctx.getSystemService(AlarmManager.class);
        shadowOf(alarms).getScheduledAlarms().forEach(alarm -> alarms.cancel(alarm.operation));

        Send(new Intent(Intent.ACTION_BOOT_COMPLETED));
        assertFalse(CommonCls.IsSeerEnabled(ctx));
        assertEquals(AudioManager.RINGER_MODE_SILENT, audio.getRingerMode());
        assertEquals(2, shadowOf(alarms).getScheduledAlarms().size());

        CommonCls.SetScheduleEnabled(ctx, 0);
        Send(new Intent(Intent.ACTION_BOOT_COMPLETED));
        assertTrue(shadowOf(alarms).getScheduledAlarms().isEmpty());
    }

    @Test
    public void ChargerSilencesAndRestoresOnlyWhenEnabled() {
        Send(new Intent(Intent.ACTION_POWER_CONNECTED));
        assertEquals(AudioManager.RINGER_MODE_VIBRATE, audio.getRingerMode());
        assertFalse(CommonCls.IsSeerEnabled(ctx));

        CommonCls.SetChargerEventEnabled(ctx, 1);
        Send(new Intent(Intent.ACTION_POWER_CONNECTED));
        assertEquals(AudioManager.RINGER_MODE_SILENT, audio.getRingerMode());
        assertTrue(prefs.getString("Notify:1", "").startsWith("Charger connected enabled: "));

        Send(new Intent(Intent.ACTION_POWER_DISCONNECTED));
        assertEquals(AudioManager.RINGER_MODE_VIBRATE, audio.getRingerMode());
        assertEquals(3, audio.getStreamVolume(AudioManager.STREAM_RING));
        assertTrue(prefs.getString("Notify:2", "").startsWith("Charger disconnected disabled: "));
    }

    @Test
    public void CallsRingOnlyWhileSeerIsOn() {
        PhoneState(TelephonyManager.EXTRA_STATE_RINGING);
        assertEquals(AudioManager.RINGER_MODE_VIBRATE, audio.getRingerMode());

        CommonCls.SeerControl(ctx, 1, CommonCls.SEER_ACTOR_TYPE.SEER_ACTOR_1_MANUAL);
        PhoneState(TelephonyManager.EXTRA_STATE_RINGING);
        assertEquals(AudioManager.RINGER_MODE_NORMAL, audio.getRingerMode());
        int maxVolume = audio.getStreamMaxVolume(AudioManager.STREAM_RING);
        assertEquals(maxVolume, audio.getStreamVolume(AudioManager.STREAM_RING));

        PhoneState(TelephonyManager.EXTRA_STATE_IDLE);
        assertEquals(AudioManager.RINGER_MODE_SILENT, audio.getRingerMode());
        CommonCls.SetVolumeLevel(ctx, maxVolume - 2);
        PhoneState(TelephonyManager.EXTRA_STATE_RINGING);
        assertEquals(maxVolume - 2, audio.getStreamVolume(AudioManager.STREAM_RING));

        PhoneState(TelephonyManager.EXTRA_STATE_IDLE);
        assertEquals(AudioManager.RINGER_MODE_SILENT, audio.getRingerMode());
    }
}
