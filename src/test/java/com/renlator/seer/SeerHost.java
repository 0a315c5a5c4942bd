package com.renlator.seer;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.content.Intent;
import android.media.AudioManager;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.renlator.seer.controls.MyNotification;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.junit.runner.notification.Failure;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * Starts Seer under Robolectric, its host here, and does only the host's part: the launcher adds
 * the widget and delivers a tap on it, then opens the app's launcher activity. It prints the
 * ringer mode and the lines that the screen shows. Not a test: README's start command runs it.
 */
@RunWith(RobolectricTestRunner.class)
public class SeerHost {
    /**
     * This array is indexed by ringer mode. AudioManager's silent, vibrate and normal modes are 0,
     * 1 and 2.
     */
    private static final String[] RINGER_MODES = {"silent", "vibrate", "normal"};

    public static void main(String[] args) {
        // JUnitCore runs the class under its RobolectricTestRunner, so a plain command line can
        // start the host. The exit code is 1 if anything fails.
        Result result = new JUnitCore().run(SeerHost.class);
        for (Failure failure : result.getFailures()) {
            System.err.println(failure.getTrace());
        }
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    @Test
    public void Run() throws PendingIntent.CanceledException {
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(AppWidgetManager.getInstance(app)).createWidget(widget.class, R.layout.widget_layout);
        Intent tap = new Intent(app, widget.class).setAction(widget.ACTION_WIDGET_RECEIVER);
        // FLAG_NO_CREATE fetches the tap intent the widget registered. If none was made, it gives
        // null and send throws.
        PendingIntent.getBroadcast(app, 0, tap, PendingIntent.FLAG_NO_CREATE).send();
        // Sending only queues the broadcast. Idling the main looper delivers it before the ringer
        // mode is read.
        shadowOf(Looper.getMainLooper()).idle();
        int mode = app.getSystemService(AudioManager.class).getRingerMode();
        System.out.println("Ringer mode: " + RINGER_MODES[mode]);

        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        MyNotification screen = Robolectric.buildActivity(MyNotification.class, launch).setup().get();
        ViewGroup content = screen.findViewById(android.R.id.content);
        // Only the direct children of the layout's root are walked, so nested text views are not
        // printed.
        ViewGroup lines = (ViewGroup) content.getChildAt(0);
        for (int i = 0; i < lines.getChildCount(); i++) {
            View line = lines.getChildAt(i);
            if (line instanceof TextView && line.getVisibility() == View.VISIBLE) {
                System.out.println(((TextView) line).getText());
            }
        }
    }
}
