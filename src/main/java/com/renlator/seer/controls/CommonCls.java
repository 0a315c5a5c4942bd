/*
 * Keeps the app's on/off state, ringer snapshot, ring volume level, schedule times and option
 * flags as ints in the context's default shared preferences, and acts on them through the ringer,
 * the home-screen widget, notifications and two daily repeating alarms. SeerControl is the central
 * path: it stores the new state, redraws the widget, silences or restores the ringer, posts a
 * notification and, for the schedule actor, plans the next alarm. Every schedule setter, and every
 * schedule getter that has to fill in a missing default, ends in MakeSeerScheduleChange. That
 * method works out the current or next window from the stored times and arms or cancels the alarms
 * through SetAlarm. The preference keys and the static boolSeerActive flag are the only state the
 * methods share.
 */
package com.renlator.seer.controls;

import android.app.AlarmManager;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.media.AudioManager;
import android.net.Uri;
import android.preference.PreferenceManager;
import android.support.v4.app.NotificationCompat;
import android.util.Log;
import android.widget.RemoteViews;
import android.widget.Toast;

import com.renlator.seer.R;
import com.renlator.seer.widget;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

/**
 * All members are static and act on the preferences of the passed Context, so any component
 * holding a Context can call them without an instance.
 */
public class CommonCls
{
	/**
	 * The actor sets the notification wording in SeerControl, and only the schedule actor plans
	 * the next alarm afterwards; SEER_ACTOR_0_NONE posts no notification.
	 */
	public enum SEER_ACTOR_TYPE
	{
		SEER_ACTOR_0_NONE,
		SEER_ACTOR_1_MANUAL, // User turning ON/OFF manually
		SEER_ACTOR_2_SCHEDULE, // Turning ON/OFF by Schedule
		SEER_ACTOR_3_WIDGET, // Turning ON/OFF by Widget
		SEER_ACTOR_4_POWER_EVENT, // ON/OFF by connecting/disconnecting charger
	};
	
	private static final int REQUEST_MODIFY_DND = 1234;
	
	public static final int SEER_WEEK_DAYS = 101; // Calendar.MONDAY to Calendar.FRIDAY
	public static final int SEER_WEEK_ENDS = 102; // Calendar.SATURDAY/Calendar.SUNDAY
	
	/**
	 * Defaults are applied lazily by the schedule getters when a key is missing, and the hour
	 * getters add two hours on weekends, so a fresh install runs weekdays 21:00 to 07:00 and
	 * weekends 23:00 to 09:00.
	 */
	public static int SEER_DEFAULT_SCHEDULE_START_HOUR = 21;
	public static int SEER_DEFAULT_SCHEDULE_START_MINUTE = 0;
	public static int SEER_DEFAULT_SCHEDULE_END_HOUR = 7;
	public static int SEER_DEFAULT_SCHEDULE_END_MINUTE = 0;
	
	public static final int SEER_SCHEDULE_CHANGE_TYPE_ENABLED = 1;
	public static final int SEER_SCHEDULE_CHANGE_TYPE_DISABLED = 2;
	public static final int SEER_SCHEDULE_CHANGE_TYPE_START_TIME = 3;
	public static final int SEER_SCHEDULE_CHANGE_TYPE_END_TIME = 4;
	
	/**
	 * Held in memory only: MakeSilent sets it, while AllowRinging and RestorePreviousSettings
	 * clear it, and it starts as false again in each new process.
	 */
	private static boolean boolSeerActive = false;
	
	public static String MY_TAG = "com.renlator.seer";
	/**
	 * Intent extra key under which SetAlarm stores the timer type.
	 */
	static String TIMER_TYPE_NAME_STR = "TimerType";
	
	/**
	 * These values go into the alarm intent extra, its data URI and the choice between the
	 * "TimerStart" and "TimerEnd" status keys, so they must stay distinct.
	 */
	static int TIMER_TYPE_SCHEDULE_START = 1; // Uniquely identify this type
	static int TIMER_TYPE_SCHEDULE_END = 2; // Uniquely identify this type
	static long TIMER_REPEAT_AT_MILLISECONDS = AlarmManager.INTERVAL_DAY; // 24 hours
	
	public enum DEVICE_CHARGER_EVENT_TYPE
	{
		CHARGER_EVENT_0_CONNECTED,
		CHARGER_EVENT_1_DISCONNECTED,
	};
	
	/**
	 * Reads the stored flag, so UpdateWidget must run after the flag is committed for the icon to
	 * match the new state.
	 */
	public static int GetResourceIdForWidget(Context ctx)
	{
		int drawableId = R.drawable.seer_disabled;
		if(CommonCls.IsSeerEnabled(ctx))
		{
			drawableId = R.drawable.seer_enabled;
		}
		
		return drawableId;
	}
	
	/**
	 * Only a stored 1 counts as enabled; a missing key reads as -1, and that or any other value,
	 * including 0, means disabled.
	 */
	public static boolean IsSeerEnabled(Context ctx)
	{
		boolean isEnabled = false;
		int storedValue = 0;
		SharedPreferences app_preferences = PreferenceManager.getDefaultSharedPreferences(ctx);
		
		storedValue = app_preferences.getInt("SeerEnabled", -1);
		if(storedValue == 1)
		{
			isEnabled = true;
		}
	
		return isEnabled;
	}
	
	/**
	 * Stores the flag and redraws the widget without touching the ringer; commit() writes
	 * synchronously, so the widget redraw that follows already sees the new value.
	 */
	private static void JustControlSeer(Context ctx, int enable)
	{
		SharedPreferences app_preferences = PreferenceManager.getDefaultSharedPreferences(ctx);
		SharedPreferences.Editor editor = app_preferences.edit();
		editor.putInt("SeerEnabled", enable);
		editor.commit();
		CommonCls.UpdateWidget(ctx);
	}

	/**
	 * Order matters: flag and widget first, then the ringer is silenced or restored, then the
	 * notification, then alarm planning for the schedule actor. Any enable value other than 1
	 * takes the disable path.
	 */
	public static void SeerControl(Context ctx, int enable, SEER_ACTOR_TYPE whichActor)
	{
		JustControlSeer(ctx, enable);
		
		if(enable == 1)
			MakeSilent(ctx);
		else
			RestorePreviousSettings(ctx);
		
		// The notification text is actor, action, then the current time in a US-locale pattern,
		// e.g. "Charger connected enabled: " followed by the formatted time.
		String forStr;
		Calendar calNow = Calendar.getInstance();
		SimpleDateFormat sdf = new SimpleDateFormat("EEE, MMM d, hh:mm a", Locale.US);
		String timeNowStr = sdf.format(calNow.getTime());
		String actionStr = "";
		
		switch (whichActor)
		{
			// An empty forStr skips the notification below; the default branch leaves it empty the
			// same way.
			case SEER_ACTOR_0_NONE:
				forStr = "";
				actionStr = "";
				break;
			case SEER_ACTOR_1_MANUAL:
				forStr = "Manually";
				if(enable == 1)
					actionStr = "enabled";
				else
					actionStr = "disabled";
				
				break;
				
			case SEER_ACTOR_2_SCHEDULE:
				forStr = "Schedule";
				if(enable == 1)
					actionStr = "started";
				else
					actionStr = "ended";
				
				break;
				
			case SEER_ACTOR_3_WIDGET:
				forStr = "Widget";
				if(enable == 1)
					actionStr = "enabled";
				else
					actionStr = "disabled";
				break;
				
			case SEER_ACTOR_4_POWER_EVENT:
				if(enable == 1)
				{
					forStr = "Charger connected";
					actionStr = "enabled";
				}
				else
				{
					forStr = "Charger disconnected";
					actionStr = "disabled";
				}
				break;
			
			default:
				forStr = "";
		}
		
		if(!forStr.isEmpty())
		{
			ShowNotification(ctx, "" + forStr + " " + actionStr + ": " + timeNowStr);
		}
		
		// After a scheduled start or end fires, only the next upcoming alarm is re-armed; see the
		// timer branch of MakeSeerScheduleChange.
		if(whichActor == SEER_ACTOR_TYPE.SEER_ACTOR_2_SCHEDULE)
		{
			MakeSeerScheduleChange(ctx, true); // Let timer service know that it needs to setup next timer
		}
	}
	
	/**
	 * Credits the change to the widget actor, so the notification reads "Widget enabled" or
	 * "Widget disabled".
	 */
	public static void ToggleEnableDisable(Context ctx)
	{
		boolean enabled = IsSeerEnabled(ctx);
		int newVal = 1;
		if(enabled)
		{
			newVal = 0;
		}
		
		SeerControl(ctx, newVal, SEER_ACTOR_TYPE.SEER_ACTOR_3_WIDGET);
	}

	/**
	 * Stored as given with no range check; AllowRinging later applies it to the ring stream.
	 */
	public static void SetVolumeLevel(Context ctx, int volLevel)
	{
		SharedPreferences app_preferences = PreferenceManager.getDefaultSharedPreferences(ctx);
		SharedPreferences.Editor editor = app_preferences.edit();
		editor.putInt("VolumeLevel", volLevel);
		editor.commit();
	}

	/**
	 * A missing level (-1) is replaced by the ring stream's maximum, which is also written back so
	 * later reads return the same value.
	 */
	public static int GetVolumeLevel(Context ctx)
	{
		int volLevel = -1;
		SharedPreferences app_preferences = PreferenceManager.getDefaultSharedPreferences(ctx);
		
		volLevel = app_preferences.getInt("VolumeLevel", -1);
		if(volLevel == -1)
		{
			AudioManager mAudioManager = (AudioManager)ctx.getSystemService(Context.AUDIO_SERVICE);
			int maxVolume = mAudioManager.getStreamMaxVolume(AudioManager.STREAM_RING);
			SetVolumeLevel(ctx, maxVolume);
			volLevel = maxVolume;
		}
		
		return volLevel;
	}

	/**
	 * Returns false and does nothing when Seer is off. When on, the ringer goes to normal mode at
	 * the chosen level, but SeerEnabled and the saved snapshot stay as they are, so
	 * TakeActionForSilence can silence again and a later disable still restores the settings from
	 * before Seer.
	 */
	public static boolean TakeActionForRinging(Context ctx)
	{
		boolean actionTaken = false;
		if(IsSeerEnabled(ctx))
		{
			AllowRinging(ctx);
			actionTaken = true;
		}
		
		return actionTaken;
	}

	/**
	 * Because the snapshot flag is still set from enabling, MakeSilent does not store the ringing
	 * state left by TakeActionForRinging over the saved one. Returns true only when Seer was
	 * enabled.
	 */
	public static boolean TakeActionForSilence(Context ctx)
	{
		boolean restored = false;
		if(IsSeerEnabled(ctx))
		{
			// Turn off SeerApp i.e. make silent
			MakeSilent(ctx);
			restored = true;
		}
		
		return restored;
	}

	/**
	 * AlarmManager alarms do not survive a reboot, so the whole schedule is planned again here,
	 * with both alarms armed or cancelled. The ringer itself is not restored, and any saved
	 * snapshot stays in preferences.
	 */
	public static void DeviceBootCompleted(Context ctx)
	{
		// Turn off SeerApp to prevent Seer from remaining active by mistake due to restart
		JustControlSeer(ctx, 0);
		MakeSeerScheduleChange(ctx, false);
	}

	public static void DeviceChargerEvent(Context ctx,
			DEVICE_CHARGER_EVENT_TYPE chargerEvent)
	{
		// Nothing happens unless the charger option is stored as 1; connecting enables and
		// disconnecting disables through SeerControl.
		if(GetChargerEventEnabled(ctx))
		{
			if(chargerEvent == DEVICE_CHARGER_EVENT_TYPE.CHARGER_EVENT_0_CONNECTED)
				SeerControl(ctx, 1, SEER_ACTOR_TYPE.SEER_ACTOR_4_POWER_EVENT); // Enable Seer
			else
				SeerControl(ctx, 0, SEER_ACTOR_TYPE.SEER_ACTOR_4_POWER_EVENT); // Disable Seer
			
			CommonCls.UpdateWidget(ctx);
		}
	}

	/**
	 * Uses the same rule as IsSeerEnabled: only a stored 1 is true, so the schedule starts off on
	 * a fresh install.
	 */
	public static boolean GetScheduleEnabled(Context ctx)
	{
		boolean isEnabled = false;
		int storedValue = 0;
		SharedPreferences app_preferences = PreferenceManager.getDefaultSharedPreferences(ctx);
		
		storedValue = app_preferences.getInt("ScheduleEnabled", -1);
		if(storedValue == 1)
		{
			isEnabled = true;
		}
	
		return isEnabled;
	}
	
	/**
	 * Re-plans right away; with any value other than 1, both alarms are cancelled.
	 */
	public static void SetScheduleEnabled(Context ctx, int enable)
	{
		SharedPreferences app_preferences = PreferenceManager.getDefaultSharedPreferences(ctx);
		SharedPreferences.Editor editor = app_preferences.edit();
		editor.putInt("ScheduleEnabled", enable);
		editor.commit();
		MakeSeerScheduleChange(ctx, false);
	}
	
	/**
	 * weekDayType must be SEER_WEEK_DAYS or SEER_WEEK_ENDS; for any other value nothing is stored,
	 * but the schedule is still re-planned.
	 */
	public static void SetScheduleStartTime(Context ctx, int weekDayType, int hour, int min)
	{
		SharedPreferences app_preferences = PreferenceManager.getDefaultSharedPreferences(ctx);
		SharedPreferences.Editor editor = app_preferences.edit();
		
		switch (weekDayType)
		{
			case SEER_WEEK_DAYS:
						editor.putInt("ScheduleStartHH_wk_days", hour);
						editor.putInt("ScheduleStartMM_wk_days", min);
						break;
						
			case SEER_WEEK_ENDS:
						editor.putInt("ScheduleStartHH_wk_ends", hour);
						editor.putInt("ScheduleStartMM_wk_ends", min);
						break;
		}
		
		editor.commit();
		MakeSeerScheduleChange(ctx, false);
	}
	
	/**
	 * A missing hour is replaced by the default and written back through SetScheduleStartTime,
	 * which also stores the default minute and re-plans. The nested MakeSeerScheduleChange calls
	 * this getter again but now finds the stored hour, so the recursion ends. Example: a weekend
	 * with no keys returns 21 + 2 = 23.
	 */
	public static int GetScheduleStartTimeHour(Context ctx, int weekDayType)
	{
		int hour = -1;
		SharedPreferences app_preferences = PreferenceManager.getDefaultSharedPreferences(ctx);
		
		switch (weekDayType)
		{
			case SEER_WEEK_DAYS:
						hour = app_preferences.getInt("ScheduleStartHH_wk_days", -1);
						break;
			case SEER_WEEK_ENDS:
						hour = app_preferences.getInt("ScheduleStartHH_wk_ends", -1);
						break;
		}
		
		if(hour == -1)
		{
			hour = SEER_DEFAULT_SCHEDULE_START_HOUR;
			if(weekDayType == SEER_WEEK_ENDS)
			{
				// On weekends, by default one can sleep two hours later
				hour += 2;
			}
			
			SetScheduleStartTime(ctx, weekDayType, hour, SEER_DEFAULT_SCHEDULE_START_MINUTE);
		}
	
		
		return hour;
	}
	
	/**
	 * When the minute is missing, the start pair is written with the default hour and minute, and
	 * the default minute is returned.
	 */
	public static int GetScheduleStartTimeMin(Context ctx, int weekDayType)
	{
		int min = -1;
		SharedPreferences app_preferences = PreferenceManager.getDefaultSharedPreferences(ctx);
		
		switch (weekDayType)
		{
			case SEER_WEEK_DAYS:
						min = app_preferences.getInt("ScheduleStartMM_wk_days", -1);
						break;
			case SEER_WEEK_ENDS:
						min = app_preferences.getInt("ScheduleStartMM_wk_ends", -1);
						break;
		}
		
		if(min == -1)
		{
			min = SEER_DEFAULT_SCHEDULE_START_MINUTE;
			SetScheduleStartTime(ctx, weekDayType, SEER_DEFAULT_SCHEDULE_START_HOUR, min);
		}
		
		return min;
	}
	
	/**
	 * Only the time fields of today's date are set before formatting, so the date does not matter,
	 * and Locale.US keeps the AM/PM markers in English. Example: hour 21 and minute 0 give "09:00
	 * PM".
	 */
	private static String GetFormattedHourMinStr(int hour, int min)
	{
		final Calendar c = Calendar.getInstance();
		c.set(Calendar.HOUR_OF_DAY, hour);
		c.set(Calendar.MINUTE, min);
		Date tm = c.getTime();
		SimpleDateFormat sdf = new SimpleDateFormat("hh:mm a", Locale.US);
		String timeStr = sdf.format(tm);
		return timeStr;
	}
	
	/**
	 * The hour is read before the minute, so any missing defaults are stored before formatting.
	 */
	public static String GetScheduleStartTimeStr(Context ctx, int weekDayType)
	{
		int hour = GetScheduleStartTimeHour(ctx, weekDayType);
		int min = GetScheduleStartTimeMin(ctx, weekDayType);
		return GetFormattedHourMinStr(hour, min);
	}

	/**
	 * Works like SetScheduleStartTime for the end pair: only the two week type constants store
	 * anything, and the schedule is re-planned either way.
	 */
	public static void SetScheduleEndTime(Context ctx, int weekDayType, int hour, int min)
	{
		SharedPreferences app_preferences = PreferenceManager.getDefaultSharedPreferences(ctx);
		SharedPreferences.Editor editor = app_preferences.edit();
		
		switch (weekDayType)
		{
			case SEER_WEEK_DAYS:
						editor.putInt("ScheduleEndHH_wk_days", hour);
						editor.putInt("ScheduleEndMM_wk_days", min);
						break;
						
			case SEER_WEEK_ENDS:
						editor.putInt("ScheduleEndHH_wk_ends", hour);
						editor.putInt("ScheduleEndMM_wk_ends", min);
						break;
		}
		
		editor.commit();
		MakeSeerScheduleChange(ctx, false);
	}
	
	/**
	 * Example: a weekday with no keys returns 7 and stores 07:00; a weekend returns 9.
	 */
	public static int GetScheduleEndTimeHour(Context ctx, int weekDayType)
	{
		int hour = -1;
		SharedPreferences app_preferences = PreferenceManager.getDefaultSharedPreferences(ctx);
		
		switch (weekDayType)
		{
			case SEER_WEEK_DAYS:
						hour = app_preferences.getInt("ScheduleEndHH_wk_days", -1);
						break;
			case SEER_WEEK_ENDS:
						hour = app_preferences.getInt("ScheduleEndHH_wk_ends", -1);
						break;
		}
		
		if(hour == -1)
		{
			hour = SEER_DEFAULT_SCHEDULE_END_HOUR;
			if(weekDayType == SEER_WEEK_ENDS)
				hour += 2; // On weekends, by default one can sleep two hours later
			
			SetScheduleEndTime(ctx, weekDayType, hour, SEER_DEFAULT_SCHEDULE_END_MINUTE);
		}
		
		return hour;
	}
	
	/**
	 * As with the start minute, a missing end minute rewrites the end pair with the default hour
	 * and minute.
	 */
	public static int GetScheduleEndTimeMin(Context ctx, int weekDayType)
	{
		int min = -1;
		SharedPreferences app_preferences = PreferenceManager.getDefaultSharedPreferences(ctx);
		
		switch (weekDayType)
		{
			case SEER_WEEK_DAYS:
						min = app_preferences.getInt("ScheduleEndMM_wk_days", -1);
						break;
			case SEER_WEEK_ENDS:
						min = app_preferences.getInt("ScheduleEndMM_wk_ends", -1);
						break;
		}
		
		if(min == -1)
		{
			min = SEER_DEFAULT_SCHEDULE_END_MINUTE;
			SetScheduleEndTime(ctx, weekDayType, SEER_DEFAULT_SCHEDULE_END_HOUR, min);
		}
		
		return min;
	}
	
	public static String GetScheduleEndTimeStr(Context ctx, int weekDayType)
	{
		int hour = GetScheduleEndTimeHour(ctx, weekDayType);
		int min = GetScheduleEndTimeMin(ctx, weekDayType);
		return GetFormattedHourMinStr(hour, min);
	}
	
	/**
	 * Unlike the other flags, this one defaults to on: only a stored 0 disables it, so a missing
	 * key or any other value means enabled.
	 */
	public static boolean GetNotificationEnabled(Context ctx)
	{
		boolean isEnabled = true;
		int storedValue = 0;
		SharedPreferences app_preferences = PreferenceManager.getDefaultSharedPreferences(ctx);
		
		storedValue = app_preferences.getInt("NotificationEnabled", -1);
		if(storedValue == 0)
		{
			isEnabled = false;
		}
	
		return isEnabled;
	}

	/**
	 * Only stores the value; ShowNotification reads it on every call.
	 */
	public static void SetNotificationEnabled(Context ctx, int enable)
	{
		SharedPreferences app_preferences = PreferenceManager.getDefaultSharedPreferences(ctx);
		SharedPreferences.Editor editor = app_preferences.edit();
		editor.putInt("NotificationEnabled", enable);
		editor.commit();
	}
	
	public static boolean GetChargerEventEnabled(Context ctx)
	{
		boolean isEnabled = false;
		int storedValue = 0;
		SharedPreferences app_preferences = PreferenceManager.getDefaultSharedPreferences(ctx);
		
		storedValue = app_preferences.getInt("ChargerEventEnabled", -1);
		if(storedValue == 1)
		{
			isEnabled = true;
		}
	
		return isEnabled;
	}
	
	/**
	 * Read again on each charger event by DeviceChargerEvent.
	 */
	public static void SetChargerEventEnabled(Context ctx, int enable)
	{
		SharedPreferences app_preferences = PreferenceManager.getDefaultSharedPreferences(ctx);
		SharedPreferences.Editor editor = app_preferences.edit();
		editor.putInt("ChargerEventEnabled", enable);
		editor.commit();
	}
	
	/**
	 * The message goes into NotificationCollCls's list, while the posted notification shows only
	 * the app name and a fixed text. Tapping it opens MyNotification in a new task and auto-cancel
	 * removes it.
	 */
	public static void ShowNotification(Context context, String message)
	{
		if(GetNotificationEnabled(context))
		{
			NotificationCollCls.AddNotification(context, message);
			
			NotificationManager mNotificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
			int icon = R.drawable.ic_notification;
			CharSequence tickerText = context.getString(R.string.app_name);
			long when = System.currentTimeMillis();

			CharSequence contentTitle = tickerText; 
			CharSequence contentText = "Seer Notifications";
			Intent notificationIntent = new Intent(context, MyNotification.class);
			notificationIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

			PendingIntent contentIntent = PendingIntent.getActivity(context, 0, notificationIntent, 0);

			NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(context);
			
			notificationBuilder.setContentTitle(contentTitle);
			notificationBuilder.setContentText(contentText);
			notificationBuilder.setSmallIcon(icon);
			notificationBuilder.setAutoCancel(true);
			notificationBuilder.setContentIntent(contentIntent);
			notificationBuilder.setWhen(when);
			// A fixed id means each new notification replaces the previous one.
			mNotificationManager.notify(NotificationCollCls.NOTIFICATION_ID, notificationBuilder.build());
			
		}
	}
	
	/**
	 * Takes the snapshot only once per silent period: while HasOldRingerSettings is 1 the call
	 * does nothing, so enabling twice keeps the settings from before the first silence instead of
	 * saving the silent state. RestorePreviousSettings resets the flag.
	 */
	public static void StoreCurrentSettings(Context ctx)
	{
		SharedPreferences app_preferences = PreferenceManager.getDefaultSharedPreferences(ctx);
		int haveOldSettingsFlag = app_preferences.getInt("HasOldRingerSettings", 0);
		
		if(haveOldSettingsFlag == 0) // Don't already have old settings
		{
			// Retrieve and store current values.
			SharedPreferences.Editor editor = app_preferences.edit();
		
			AudioManager am = (AudioManager) ctx.getApplicationContext().getSystemService(Context.AUDIO_SERVICE);
			int previousRingVolume = am.getStreamVolume(AudioManager.STREAM_RING);
			int previousRingerMode = am.getRingerMode();
		
			editor.putInt("RingerOldVolume", previousRingVolume);
			editor.putInt("RingerOldMode", previousRingerMode);
			editor.putInt("HasOldRingerSettings", 1); // 1=>Old settings flag set
			editor.commit();
			Log.v(MY_TAG, "CommonCls::StoreCurrentSettings(): Stored old settings (Mode:" + previousRingerMode + ", Vol:" + previousRingVolume + ")");
		}
	}
	
	/**
	 * Always clears the saved flag. With nothing saved, as after a manual disable, the ringer is
	 * left as it is.
	 */
	private static void RestorePreviousSettings(Context ctx)
	{
		// Retrieve old stored values.
		SharedPreferences app_preferences = PreferenceManager.getDefaultSharedPreferences(ctx);
		// These fallbacks only ever reach the log line, since the ringer is changed only when the
		// flag is 1.
		int previousRingVolume = app_preferences.getInt("RingerOldVolume", 0);
		int previousRingerMode = app_preferences.getInt("RingerOldMode", AudioManager.RINGER_MODE_NORMAL);
		
		// Restore saved settings
		if(app_preferences.getInt("HasOldRingerSettings", 0) == 1)
		{
			AudioManager am = (AudioManager) ctx.getApplicationContext().getSystemService(Context.AUDIO_SERVICE);
			am.setRingerMode(previousRingerMode);
			am.setStreamVolume(AudioManager.STREAM_RING, previousRingVolume, 0);
		}
		
		// Resetting the flag lets the next MakeSilent take a fresh snapshot.
		boolSeerActive = false; // No longer active
		SharedPreferences.Editor editor = app_preferences.edit();
		editor.putInt("HasOldRingerSettings", 0); // 0=>Old settings flag reset
		editor.commit();
		Log.v(MY_TAG, "CommonCls::RestorePreviousSettings(): Restored previous settings back (Mode:" + previousRingerMode + ", Vol:" + previousRingVolume + ")");
	}
	
	/**
	 * Rebuilds the whole widget view each time: clicks send a broadcast with
	 * ACTION_WIDGET_RECEIVER to the widget receiver, and the image follows the stored flag.
	 * Updating by ComponentName applies the views to every instance of this widget provider.
	 */
	public static void UpdateWidget(Context ctx)
	{
		ComponentName thisAppWidget = new ComponentName(ctx.getPackageName(), widget.class.getName());
		RemoteViews views = new RemoteViews(ctx.getPackageName(), R.layout.widget_layout);

		Intent intent = new Intent(ctx, widget.class);
		intent.setAction(widget.ACTION_WIDGET_RECEIVER);
		
		// Register an onClickListener
		PendingIntent pendingIntent = PendingIntent.getBroadcast(ctx, 0,	intent, 0);

		views.setOnClickPendingIntent(R.id.imageView1, pendingIntent);
		
		int drawableRsrc = GetResourceIdForWidget(ctx);
		views.setImageViewResource(R.id.imageView1, drawableRsrc);
		
		AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(ctx);
		appWidgetManager.updateAppWidget(thisAppWidget, views);
	}
	
	/**
	 * Sets normal mode first and then the ring volume from GetVolumeLevel, which may first
	 * initialise the level to the stream maximum.
	 */
	private static void AllowRinging(Context ctx)
	{
		AudioManager mAudioManager = (AudioManager) ctx.getSystemService(Context.AUDIO_SERVICE);
		int volLevel = CommonCls.GetVolumeLevel(ctx);
				
		mAudioManager.setRingerMode(AudioManager.RINGER_MODE_NORMAL);
		mAudioManager.setStreamVolume(AudioManager.STREAM_RING, volLevel, 0);
		
		boolSeerActive = false; // No longer active				
		Log.v(MY_TAG, "CommonCls::AllowRinging(): Turning Ringer volume to " + volLevel + " for incoming call");
	}
	
	/**
	 * Snapshot first, then silence: in the reverse order StoreCurrentSettings would save silent
	 * mode as the previous settings.
	 */
	private static void MakeSilent(Context ctx)
	{
		StoreCurrentSettings(ctx);
		
		// Now make the phone silent
		AudioManager mAudioManager = (AudioManager) ctx.getSystemService(Context.AUDIO_SERVICE);
		mAudioManager.setRingerMode(AudioManager.RINGER_MODE_SILENT);
		
		boolSeerActive = true;
		// The flag was just set, so the toast and log always run.
		if(boolSeerActive)
		{
			Toast.makeText(ctx, "Notifications now silenced!",Toast.LENGTH_LONG).show();
			Log.v(MY_TAG, "CommonCls::MakeSilent(): Turning Ringer/Notification volume to silent");
		}
	}
	
	// Get week type i.e. weekDays or weekEnds based on the given Calendar.DAY_OF_WEEK value.
	private static int GetTypeFromWeekDay(int currentDay)
	{
		// Calendar numbers Sunday as 1 through Saturday as 7, so only 2 to 6 become week days, and
		// 1 and 7 keep the weekend type.
		int type = SEER_WEEK_ENDS;
		
		if((currentDay >= Calendar.MONDAY) && (currentDay <= Calendar.FRIDAY))
		{
			type = SEER_WEEK_DAYS;
		}
		
		return type;
	}
	
	/**
	 * Resets calObj's time of day to the stored start or end time for the week type of the date
	 * calObj now holds. This matters after a day shift: a start moved from Monday back to Sunday
	 * takes the weekend start time, 23:00 by default, not Monday's 21:00.
	 */
	private static void AdjustScheduleTime(Context ctx, Calendar calObj, int startOrEnd)
	{
		int type = GetTypeFromWeekDay(calObj.get(Calendar.DAY_OF_WEEK));
		
		int hh, mm;
		// Any value other than the start type uses the end time.
		if(startOrEnd == TIMER_TYPE_SCHEDULE_START) // Modifying start schedule time?
		{	
			hh = CommonCls.GetScheduleStartTimeHour(ctx, type);
			mm = CommonCls.GetScheduleStartTimeMin(ctx, type);
		}
		else
		{
			hh = CommonCls.GetScheduleEndTimeHour(ctx, type);
			mm = CommonCls.GetScheduleEndTimeMin(ctx, type);
		}
		
		calObj.set(Calendar.HOUR_OF_DAY, hh);
		calObj.set(Calendar.MINUTE, mm);
		// With seconds and milliseconds cleared, alarm times sit exactly on the minute.
		calObj.set(Calendar.SECOND, 0);
		calObj.set(Calendar.MILLISECOND, 0);		
	}
	
	/**
	 * Computes the current or next window from today's times. When not called from the timer
	 * service (after a settings change or boot), it arms or cancels both alarms. When called from
	 * the timer service after an alarm fired, it arms only the next one. A disabled schedule turns
	 * the same calls into cancels.
	 */
	private static void MakeSeerScheduleChange(Context ctx, boolean callFromTimerService)
	{
		String localLogStr = "CommonCls::MakeSeerScheduleChange():";
		
		Calendar calNow = Calendar.getInstance();
		Calendar calStart = (Calendar) calNow.clone();
		Calendar calEnd = (Calendar) calNow.clone();
		
		// Both times start from today's week type; AdjustScheduleTime corrects them if a date
		// shift crosses into the other type.
		int typeToday = GetTypeFromWeekDay(calNow.get(Calendar.DAY_OF_WEEK)); // Based on current week day e.g. WeekDays or WeekEnds
		
		int startHour = CommonCls.GetScheduleStartTimeHour(ctx, typeToday);
		int startMin = CommonCls.GetScheduleStartTimeMin(ctx, typeToday);  
		int endHour = CommonCls.GetScheduleEndTimeHour(ctx, typeToday);
		int endMin = CommonCls.GetScheduleEndTimeMin(ctx, typeToday);
		
		calStart.set(Calendar.HOUR_OF_DAY, startHour);
		calStart.set(Calendar.MINUTE, startMin);
		calStart.set(Calendar.SECOND, 0);
		calStart.set(Calendar.MILLISECOND, 0);
		
		calEnd.set(Calendar.HOUR_OF_DAY, endHour);
		calEnd.set(Calendar.MINUTE, endMin);
		calEnd.set(Calendar.SECOND, 0);
		calEnd.set(Calendar.MILLISECOND, 0);
	
		// Example with defaults on a Tuesday: start 21:00 is after end 07:00, so start moves to
		// Monday 21:00 and the window is Monday 21:00 to Tuesday 07:00. On a Monday the start
		// moves to Sunday and becomes 23:00.
		if(calStart.compareTo(calEnd) > 0)
		{
			// Start time is later than end time today, so the period
			// ending today started yesterday evening
			calStart.add(Calendar.DATE, -1); 
			AdjustScheduleTime(ctx, calStart, TIMER_TYPE_SCHEDULE_START);
				
			Log.v(MY_TAG, localLogStr + "ScheduleChange:0");
		}
		
		// Example: Tuesday at 23:00 is past both times, so the window becomes Tuesday 21:00 to
		// Wednesday 07:00. At 06:00 on Tuesday the Monday-to-Tuesday window is current and the
		// third branch matches.
		if((calNow.compareTo(calStart) > 0) && (calNow.compareTo(calEnd) > 0))
		{
			// i.e. we are already past the schedule
			// Start time for tomorrow i.e. for upcoming evening
			calStart.add(Calendar.DATE, 1); 
			AdjustScheduleTime(ctx, calStart, TIMER_TYPE_SCHEDULE_START);
				
			// End time for morning
			calEnd.add(Calendar.DATE, 1);
			AdjustScheduleTime(ctx, calEnd, TIMER_TYPE_SCHEDULE_END);
				
			Log.v(MY_TAG, localLogStr + "ScheduleChange:1");
		}		
		else if((calNow.compareTo(calStart) < 0) && (calNow.compareTo(calEnd) < 0))
		{
			// Schedule has not started yet
			Log.v(MY_TAG, localLogStr + "ScheduleChange:2");
		}
		else if((calNow.compareTo(calStart) >= 0) && (calNow.compareTo(calEnd) <= 0))
		{
			// We are now in the middle of the scheduled period
			Log.v(MY_TAG, localLogStr + "ScheduleChange:3");
		}
		else
		{
			Log.v(MY_TAG, localLogStr + "Should not have happened ScheduleChange:4");
		}
				
		// Alarms are set only when the schedule is enabled, otherwise cancelled
		int enable = 0;
		if(GetScheduleEnabled(ctx))
		{
			enable = 1;
		}
		
		
		// Timer example: the start alarm fires at Tuesday 21:00:03, and the window is now Tuesday
		// 21:00 to Wednesday 07:00. The zeroed now, 21:00:00, is not before the start, so only the
		// end alarm is armed for Wednesday 07:00.
		if(!callFromTimerService)
		{
			SetAlarm(ctx, TIMER_TYPE_SCHEDULE_START, calStart, enable);	
			SetAlarm(ctx, TIMER_TYPE_SCHEDULE_END, calEnd, enable);
		}
		else
		{
			calNow.set(Calendar.SECOND, 0);
			calNow.set(Calendar.MILLISECOND, 0);
			// Re-arms the start if it is still ahead, otherwise the end if that is still ahead;
			// the other alarm keeps its earlier repeating schedule.
			if(calNow.compareTo(calStart) < 0)
			{
				Log.v(MY_TAG, localLogStr + "FromTimer->Setting-Start-Timer");
				SetAlarm(ctx, TIMER_TYPE_SCHEDULE_START, calStart, enable);	
			}
			else if(calNow.compareTo(calEnd) < 0)
			{
				Log.v(MY_TAG, localLogStr + "FromTimer->Setting-End-Timer");
				SetAlarm(ctx, TIMER_TYPE_SCHEDULE_END, calEnd, enable);
			}
			else
				Log.v(MY_TAG, localLogStr + "FromTimer->Should not have happened");
		}
	}

	/**
	 * Arms a daily repeating wakeup alarm at calTime, or cancels it when enableAlarm is not 1. The
	 * last action is stored under the key "TimerStart" for the start type, otherwise under
	 * "TimerEnd".
	 */
	private static void SetAlarm(Context ctx, int timerType, Calendar calTime, int enableAlarm)
	{
		String localLogStr = "CommonCls::SetAlarm():";
		String timerStatusStr, timeStrNow = "";
		
		Calendar calNow = Calendar.getInstance();
		// Calendar.MONTH is zero-based, hence the +1; the fields are not padded, so 9:05:07 is
		// logged as "9:5:7".
		timeStrNow = ", at: " + (calNow.get(Calendar.MONTH)+1) + "/" + calNow.get(Calendar.DAY_OF_MONTH) + "/" + calNow.get(Calendar.YEAR) + " " 
							+ calNow.get(Calendar.HOUR_OF_DAY) + ":" + calNow.get(Calendar.MINUTE) + ":" + calNow.get(Calendar.SECOND);
		
		AlarmManager mgr = (AlarmManager) ctx.getSystemService(Context.ALARM_SERVICE);
		
		// Both timer types use request code 0 and are told apart only by the data URI. cancel()
		// finds the armed alarm because an equal intent is rebuilt here.
		Intent newIntent = new Intent(ctx, TimerService.class);
		newIntent.putExtra(CommonCls.TIMER_TYPE_NAME_STR, timerType);
		
		// Distinct data per timer type keeps the pending intents separate
		Uri data = Uri.withAppendedPath(Uri.parse("ExampleStudio://Seer/ID/#" + timerType), String.valueOf(timerType));
		newIntent.setData(data);
		// FLAG_UPDATE_CURRENT refreshes the extras of an existing matching pending intent, and
		// arming the same type again replaces its earlier alarm.
		PendingIntent pendIntent = PendingIntent.getService(ctx, 0, newIntent, PendingIntent.FLAG_UPDATE_CURRENT);
		
		if(enableAlarm == 1)
		{
			// RTC_WAKEUP uses wall-clock time and wakes the device; after the first trigger the
			// alarm repeats every TIMER_REPEAT_AT_MILLISECONDS.
			mgr.setRepeating(AlarmManager.RTC_WAKEUP, calTime.getTimeInMillis(), CommonCls.TIMER_REPEAT_AT_MILLISECONDS, pendIntent);
			timerStatusStr = "SetAlarm(Type:" + timerType + ") " + calTime.get(Calendar.HOUR_OF_DAY) + ":" + calTime.get(Calendar.MINUTE) + "(Day:" + calTime.get(Calendar.DAY_OF_MONTH) + ")";
			
			Log.v(MY_TAG, localLogStr + timerStatusStr+timeStrNow);
		}
		else
		{	
			mgr.cancel(pendIntent);
			timerStatusStr = "CancelAlarm(Type:" + timerType + ") " + calTime.get(Calendar.HOUR_OF_DAY) + ":" + calTime.get(Calendar.MINUTE) + "(Day:" + calTime.get(Calendar.DAY_OF_MONTH) + ")";
			
			Log.v(MY_TAG, localLogStr + timerStatusStr+timeStrNow);
		}	
		
		SharedPreferences app_preferences = PreferenceManager.getDefaultSharedPreferences(ctx);
		SharedPreferences.Editor editor = app_preferences.edit();
		// Example: arming type 1 at 21:00 stores, under "TimerStart", a text starting
		// "SetAlarm(Type:1) 21:0(Day:" followed by the day of month and the time of the call.
		editor.putString("Timer" + (timerType==TIMER_TYPE_SCHEDULE_START?"Start":"End"), timerStatusStr + timeStrNow);
		editor.commit();
	}
	
}
