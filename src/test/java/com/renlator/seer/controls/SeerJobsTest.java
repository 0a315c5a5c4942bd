/*
 * Drives Seer's jobs under Robolectric the way Android starts them. Broadcasts are sent and the
 * main looper idled, widget taps go through the widget's existing PendingIntent, TimerService runs
 * with the intents its alarms hold, and the history screen is built from the launcher intent. Each
 * test then checks the ringer mode, ring volume, alarms, notifications and history entries.
 * Default preferences keep those entries as "Notify:1", "Notify:2" and so on, in the order the
 * actions happened. Every test starts from vibrate at ring volume 3, the state that a restore must
 * return to.
 */
package com.renlator.seer.controls;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.content.Intent;
import android.content.SharedPreferences;
import android.media.AudioManager;
import android.os.Looper;
import android.os.PowerManager;
import android.preference.PreferenceManager;
import android.telephony.TelephonyManager;
import android.view.View;
import android.widget.TextView;

import com.renlator.seer.R;
import com.renlator.seer.widget;

import java.util.Calendar;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm;
import org.robolectric.shadows.ShadowPowerManager;

/** Seer's jobs, each started as Android starts it, and the rules they rest on. */
@RunWith(RobolectricTestRunner.class)
public class SeerJobsTest {
    private final Application ctx = RuntimeEnvironment.getApplication();
    private final AudioManager audio = ctx.getSystemService(AudioManager.class);
    private final AlarmManager alarms = ctx.getSystemService(AlarmManager.class);
    private final NotificationManager notifications = ctx.getSystemService(NotificationManager.class);
    /**
     * Holds the history entries under "Notify:N" keys and their total under "TotalNotifyCount".
     */
    private final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(ctx);

    @Before
    public void SetUp() {
        // Vibrate at volume 3 differs both from silent, which Seer sets, and from normal at full
        // volume, which ringing sets, so a restore can be told apart from either.
        audio.setRingerMode(AudioManager.RINGER_MODE_VIBRATE);
        audio.setStreamVolume(AudioManager.STREAM_RING, 3, 0);
    }

    /**
     * Returns "" for an absent entry, so a startsWith check on it fails as an assertion instead of
     * throwing.
     */
    private String Message(int number) {
        return prefs.getString("Notify:" + number, "");
    }

    private void AssertRestored() {
        assertEquals(AudioManager.RINGER_MODE_VIBRATE, audio.getRingerMode());
        assertEquals(3, audio.getStreamVolume(AudioManager.STREAM_RING));
    }

    private List<ScheduledAlarm> Alarms() {
        return shadowOf(alarms).getScheduledAlarms();
    }

    /**
     * The PendingIntent's saved intent is the one the alarm would deliver when it fires.
     */
    private Intent AlarmIntent(ScheduledAlarm alarm) {
        return shadowOf(alarm.operation).getSavedIntent();
    }

    /**
     * Clearing every alarm lets a later count show only the alarms armed after this point.
     */
    private void CancelAlarms() {
        Alarms().forEach(alarm -> alarms.cancel(alarm.operation));
    }

    /**
     * Alarms are cleared first, so the count afterwards shows only what the service itself armed;
     * the start command carries flags 0 and start id 1.
     */
    private void RunTimerService(Intent intent) {
        CancelAlarms();
        Robolectric.buildService(TimerService.class, intent).create().startCommand(0, 1);
    }

    /**
     * FLAG_NO_CREATE returns only an existing PendingIntent, else null, so send works only once
     * the widget has registered the tap. Idling the looper runs the broadcast that send queued.
     */
    private void TapWidget() throws PendingIntent.CanceledException {
        Intent tap = new Intent(ctx, widget.class).setAction(widget.ACTION_WIDGET_RECEIVER);
        PendingIntent.getBroadcast(ctx, 0, tap, PendingIntent.FLAG_NO_CREATE).send();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * The receivers run only when the main looper is idled, so the effects are in place before the
     * next assertion.
     */
    private void Send(Intent intent) {
        ctx.sendBroadcast(intent);
        shadowOf(Looper.getMainLooper()).idle();
    }

    private void PhoneState(String state) {
        Send(new Intent(TelephonyManager.ACTION_PHONE_STATE_CHANGED).putExtra(TelephonyManager.EXTRA_STATE, state));
    }

    @Test
    public void WidgetTapTogglesSeer() throws Exception {
        // Adding the widget runs its update, which must leave the tap PendingIntent behind for
        // TapWidget.
        shadowOf(AppWidgetManager.getInstance(ctx)).createWidget(widget.class, R.layout.widget_layout);
        assertEquals(R.drawable.seer_disabled, CommonCls.GetResourceIdForWidget(ctx));

        TapWidget();
        assertTrue(CommonCls.IsSeerEnabled(ctx));
        assertEquals(AudioManager.RINGER_MODE_SILENT, audio.getRingerMode());
        assertTrue(Message(1).startsWith("Widget enabled: "));
        assertEquals(R.drawable.seer_enabled, CommonCls.GetResourceIdForWidget(ctx));

        // The second tap must find Seer on and turn it off, so its entry is number 2.
        TapWidget();
        AssertRestored();
        assertTrue(Message(2).startsWith("Widget disabled: "));
        assertEquals(R.drawable.seer_disabled, CommonCls.GetResourceIdForWidget(ctx));
    }

    @Test
    public void ScheduleAlarmsStartAndEndQuietHours() {
        CommonCls.SetScheduleEnabled(ctx, 1);
        Intent start = null, end = null;
        // Enabling the schedule arms two alarms. The one whose timer-type extra equals
        // TIMER_TYPE_SCHEDULE_START is the start; the other, including one with no extra (read as
        // 0), is taken as the end.
        for (ScheduledAlarm alarm : Alarms()) {
            if (AlarmIntent(alarm).getIntExtra(CommonCls.TIMER_TYPE_NAME_STR, 0) == CommonCls.TIMER_TYPE_SCHEDULE_START) {
                start = AlarmIntent(alarm);
            } else {
                end = AlarmIntent(alarm);
            }
        }

        RunTimerService(start);
        assertEquals(AudioManager.RINGER_MODE_SILENT, audio.getRingerMode());
        assertTrue(Message(1).startsWith("Schedule started: "));
        // All alarms were cleared before the start ran, so this single alarm was armed by the
        // service.
        assertEquals(1, Alarms().size());
        PowerManager.WakeLock lock = ShadowPowerManager.getLatestWakeLock();
        // The service's most recent wake lock must have been released by the end of the command.
        assertFalse(lock.isHeld());

        RunTimerService(end);
        AssertRestored();
        assertTrue(Message(2).startsWith("Schedule ended: "));
        assertEquals(1, Alarms().size());
    }

    @Test
    public void TimerServiceWithoutExtrasDoesNothing() {
        RunTimerService(new Intent(ctx, TimerService.class));
        assertEquals(AudioManager.RINGER_MODE_VIBRATE, audio.getRingerMode());
        assertFalse(CommonCls.IsSeerEnabled(ctx));
        // A null latest wake lock shows that the service never created one for an intent without
        // extras.
        assertNull(ShadowPowerManager.getLatestWakeLock());
    }

    @Test
    public void ScheduleSettingsArmDailyAlarms() {
        CommonCls.SetScheduleEnabled(ctx, 1);
        for (int type : new int[] {CommonCls.SEER_WEEK_DAYS, CommonCls.SEER_WEEK_ENDS}) {
            // Both day types get 22:15 to 06:45, so whichever type applies today, the alarm times
            // are the same.
            CommonCls.SetScheduleStartTime(ctx, type, 22, 15);
            CommonCls.SetScheduleEndTime(ctx, type, 6, 45);
        }

        assertEquals("10:15 PM", CommonCls.GetScheduleStartTimeStr(ctx, CommonCls.SEER_WEEK_ENDS));
        // Two alarms, one start and one end, rather than one pair per day type.
        assertEquals(2, Alarms().size());
        for (ScheduledAlarm alarm : Alarms()) {
            boolean isStart = AlarmIntent(alarm).getIntExtra(CommonCls.TIMER_TYPE_NAME_STR, 0) == CommonCls.TIMER_TYPE_SCHEDULE_START;
            Calendar at = Calendar.getInstance();
            at.setTimeInMillis(alarm.getTriggerAtMs());
            assertEquals(isStart ? 22 : 6, at.get(Calendar.HOUR_OF_DAY));
            assertEquals(isStart ? 15 : 45, at.get(Calendar.MINUTE));
            // Each alarm wakes the device at wall-clock time and repeats every day.
            assertEquals(AlarmManager.RTC_WAKEUP, alarm.getType());
            assertEquals(AlarmManager.INTERVAL_DAY, alarm.getIntervalMs());
            // The period may have started already, but its end is always ahead.
            assertTrue(isStart || at.getTimeInMillis() > System.currentTimeMillis());
        }

        CommonCls.SetScheduleEnabled(ctx, 0);
        assertTrue(Alarms().isEmpty());
    }

    @Test
    public void ScheduleDefaults() {
        // The times read as zero-padded 12-hour strings; 21:00 reads "09:00 PM", as 22:15 read
        // "10:15 PM" above.
        assertEquals("09:00 PM", CommonCls.GetScheduleStartTimeStr(ctx, CommonCls.SEER_WEEK_DAYS));
        assertEquals("07:00 AM", CommonCls.GetScheduleEndTimeStr(ctx, CommonCls.SEER_WEEK_DAYS));
        assertEquals("11:00 PM", CommonCls.GetScheduleStartTimeStr(ctx, CommonCls.SEER_WEEK_ENDS));
        assertEquals("09:00 AM", CommonCls.GetScheduleEndTimeStr(ctx, CommonCls.SEER_WEEK_ENDS));
    }

    @Test
    public void LauncherOpensHistoryScreen() {
        CommonCls.SeerControl(ctx, 1, CommonCls.SEER_ACTOR_TYPE.SEER_ACTOR_1_MANUAL);
        CommonCls.SeerControl(ctx, 0, CommonCls.SEER_ACTOR_TYPE.SEER_ACTOR_1_MANUAL);
        Intent launch = ctx.getPackageManager().getLaunchIntentForPackage(ctx.getPackageName());
        MyNotification screen = Robolectric.buildActivity(MyNotification.class, launch).setup().get();

        // Opening the screen removes the posted notification.
        assertNull(shadowOf(notifications).getNotification(NotificationCollCls.NOTIFICATION_ID));
        TextView first = screen.findViewById(R.id.TextView01);
        TextView second = screen.findViewById(R.id.TextView02);
        assertEquals(View.VISIBLE, first.getVisibility());
        // Entries appear oldest first, each prefixed with "-". With two entries, the third line is
        // hidden.
        assertEquals("-" + Message(1), first.getText().toString());
        assertTrue(second.getText().toString().startsWith("-Manually disabled: "));
        assertEquals(View.GONE, screen.findViewById(R.id.TextView03).getVisibility());
        // Opening the screen resets the stored count to 0.
        assertEquals(0, prefs.getInt("TotalNotifyCount", -1));
    }

    @Test
    public void ActionPostsNotificationThatOpensHistory() {
        CommonCls.SeerControl(ctx, 1, CommonCls.SEER_ACTOR_TYPE.SEER_ACTOR_1_MANUAL);
        assertEquals(1, shadowOf(notifications).size());
        Notification posted = shadowOf(notifications).getNotification(NotificationCollCls.NOTIFICATION_ID);
        Intent opens = shadowOf(posted.contentIntent).getSavedIntent();
        // Tapping the notification opens the history screen.
        assertEquals(MyNotification.class.getName(), opens.getComponent().getClassName());
        assertTrue(Message(1).startsWith("Manually enabled: "));
    }

    @Test
    public void NotificationsOffPostAndStoreNothing() {
        CommonCls.SetNotificationEnabled(ctx, 0);
        CommonCls.SeerControl(ctx, 1, CommonCls.SEER_ACTOR_TYPE.SEER_ACTOR_1_MANUAL);
        assertEquals(AudioManager.RINGER_MODE_SILENT, audio.getRingerMode());
        assertEquals(0, shadowOf(notifications).size());
        // With notifications off, the ringer still changes, but nothing is posted and not even the
        // count key is written.
        assertFalse(prefs.contains("TotalNotifyCount"));
    }

    @Test
    public void HistoryCountsOnAfterProcessRestart() {
        CommonCls.ShowNotification(ctx, "first");
        CommonCls.ShowNotification(ctx, "second");
        // Zeroing the in-memory counter acts like a new process. The third message must still be
        // numbered 3, so numbering continues from the stored count of 2, not from 0.
        NotificationCollCls.mMsgCount = 0;
        CommonCls.ShowNotification(ctx, "third");
        assertEquals("first", Message(1));
        assertEquals("third", Message(3));
        assertEquals(3, prefs.getInt("TotalNotifyCount", 0));
    }

    @Test
    public void ManualControlSilencesAndRestores() {
        CommonCls.SeerControl(ctx, 1, CommonCls.SEER_ACTOR_TYPE.SEER_ACTOR_1_MANUAL);
        assertTrue(CommonCls.IsSeerEnabled(ctx));
        assertEquals(AudioManager.RINGER_MODE_SILENT, audio.getRingerMode());
        CommonCls.SeerControl(ctx, 0, CommonCls.SEER_ACTOR_TYPE.SEER_ACTOR_1_MANUAL);
        assertFalse(CommonCls.IsSeerEnabled(ctx));
        AssertRestored();
        assertTrue(Message(2).startsWith("Manually disabled: "));
    }

    @Test
    public void BootClearsOnFlagAndRearmsSchedule() {
        CommonCls.SetScheduleEnabled(ctx, 1);
        CommonCls.SeerControl(ctx, 1, CommonCls.SEER_ACTOR_TYPE.SEER_ACTOR_1_MANUAL);
        // Clearing the alarms means any alarms counted after boot were armed by the boot handler.
        CancelAlarms();

        Send(new Intent(Intent.ACTION_BOOT_COMPLETED));
        // Boot clears the on flag but does not restore the ringer, which stays silent.
        assertFalse(CommonCls.IsSeerEnabled(ctx));
        assertEquals(AudioManager.RINGER_MODE_SILENT, audio.getRingerMode());
        assertEquals(2, Alarms().size());

        CommonCls.SetScheduleEnabled(ctx, 0);
        // With the schedule off, boot arms nothing.
        Send(new Intent(Intent.ACTION_BOOT_COMPLETED));
        assertTrue(Alarms().isEmpty());
    }

    @Test
    public void ChargerSilencesAndRestoresOnlyWhenEnabled() {
        // Charger events are off by default, so connecting changes nothing.
        Send(new Intent(Intent.ACTION_POWER_CONNECTED));
        assertEquals(AudioManager.RINGER_MODE_VIBRATE, audio.getRingerMode());
        assertFalse(CommonCls.IsSeerEnabled(ctx));

        CommonCls.SetChargerEventEnabled(ctx, 1);
        Send(new Intent(Intent.ACTION_POWER_CONNECTED));
        assertEquals(AudioManager.RINGER_MODE_SILENT, audio.getRingerMode());
        assertTrue(Message(1).startsWith("Charger connected enabled: "));

        Send(new Intent(Intent.ACTION_POWER_DISCONNECTED));
        // Disconnecting restores exactly the vibrate mode and volume 3 saved when connecting.
        assertEquals(AudioManager.RINGER_MODE_VIBRATE, audio.getRingerMode());
        assertEquals(3, audio.getStreamVolume(AudioManager.STREAM_RING));
        assertTrue(Message(2).startsWith("Charger disconnected disabled: "));

        // With nothing saved, as after a manual disable, the ringer stays as the user set it.
        audio.setRingerMode(AudioManager.RINGER_MODE_NORMAL);
        Send(new Intent(Intent.ACTION_POWER_DISCONNECTED));
        assertEquals(AudioManager.RINGER_MODE_NORMAL, audio.getRingerMode());
    }

    @Test
    public void CallsRingOnlyWhileSeerIsOn() {
        // With Seer off, an incoming call leaves the ringer as it is.
        PhoneState(TelephonyManager.EXTRA_STATE_RINGING);
        assertEquals(AudioManager.RINGER_MODE_VIBRATE, audio.getRingerMode());

        CommonCls.SeerControl(ctx, 1, CommonCls.SEER_ACTOR_TYPE.SEER_ACTOR_1_MANUAL);
        PhoneState(TelephonyManager.EXTRA_STATE_RINGING);
        // While Seer is on, a call rings in normal mode at the ring stream's full volume.
        assertEquals(AudioManager.RINGER_MODE_NORMAL, audio.getRingerMode());
        int maxVolume = audio.getStreamMaxVolume(AudioManager.STREAM_RING);
        assertEquals(maxVolume, audio.getStreamVolume(AudioManager.STREAM_RING));

        PhoneState(TelephonyManager.EXTRA_STATE_IDLE);
        assertEquals(AudioManager.RINGER_MODE_SILENT, audio.getRingerMode());
        // A chosen level replaces full volume on the next ring; with a maximum of 7, the call
        // rings at 5.
        CommonCls.SetVolumeLevel(ctx, maxVolume - 2);
        PhoneState(TelephonyManager.EXTRA_STATE_RINGING);
        assertEquals(maxVolume - 2, audio.getStreamVolume(AudioManager.STREAM_RING));

        PhoneState(TelephonyManager.EXTRA_STATE_IDLE);
        // Going idle puts the ringer back to silent, since Seer is still on.
        assertEquals(AudioManager.RINGER_MODE_SILENT, audio.getRingerMode());
    }
}
