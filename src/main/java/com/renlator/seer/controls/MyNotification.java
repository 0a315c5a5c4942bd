/*
 * Shows the stored notification messages in an activity with a banner ad. On create it cancels the
 * posted notification and reads the count saved by NotificationCollCls. It fills up to nine text
 * views from the "Notify:N" preference keys, then resets the count so the next batch numbers from
 * one again. The ad view is paused, resumed and destroyed along with the activity lifecycle.
 */
package com.renlator.seer.controls;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.TextView;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.renlator.seer.R;

public class MyNotification extends Activity {
    private AdView mAdView;

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        int msgCnt=0;
        Context context = getApplicationContext();
        super.onCreate(savedInstanceState);
        NotificationCollCls.ClearNotification(context);
        setContentView(R.layout.mynotificationlayout);
        configureAds();
        SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(context);
        // Count written by AddNotification; 0 when nothing was stored, so the loop shows nothing.
        msgCnt = settings.getInt("TotalNotifyCount", 0);
        int id = 0;
        int i;
        for(i = 0; i < msgCnt; i++) {
            id = 0;
            // Indexes 0 to 8 map to the nine text views. For an index of 9 or more, id stays 0,
            // and only views that are found get filled, through the null check below.
            switch (i){
                case 0:
                    id = R.id.TextView01;
                    break;
                case 1:
                    id = R.id.TextView02;
                    break;
                case 2:
                    id = R.id.TextView03;
                    break;
                case 3:
                    id = R.id.TextView04;
                    break;
                case 4:
                    id = R.id.TextView05;
                    break;
                case 5:
                    id = R.id.TextView06;
                    break;
                case 6:
                    id = R.id.TextView07;
                    break;
                case 7:
                    id = R.id.TextView08;
                    break;
                case 8:
                    id = R.id.TextView09;
                    break;
            }

            TextView TxtVw = this.findViewById(id);
            if(TxtVw!=null) {
                TxtVw.setVisibility(View.VISIBLE);
                // Keys are one-based: index 0 reads "Notify:1", matching the numbering
                // AddNotification writes.
                String tempStr = String.format("Notify:%d", i + 1);
                tempStr = settings.getString(tempStr, "");
                // An empty or missing message leaves the layout's own text in the view, which is
                // still made visible.
                if (0 < tempStr.length()) {
                    TxtVw.setText("-" + tempStr);
                }
            }
        }
        // Reset after display, so the next AddNotification writes "Notify:1" again, overwriting
        // old entries instead of deleting them.
        NotificationCollCls.ResetCount(context);
    }

    private void configureAds() {
        mAdView = findViewById(R.id.adView);
        mAdView.setVisibility(View.VISIBLE);

        if (mAdView != null) {
            AdRequest adRequest = new AdRequest.Builder().build();
            if (adRequest != null) {
                mAdView.loadAd(adRequest);
            }
        }
    }

    @Override
    public void onStart()
    {
        super.onStart();
        return;
    }
    @Override
    public void onStop()
    {
        super.onStop();
        return;
    }

    @Override
    public void onResume() {
        super.onResume();
        if (mAdView != null) {
            mAdView.resume();
        }
    }

    @Override
    public void onPause() {
        if (mAdView != null) {
            mAdView.pause();
        }
        super.onPause();
    }

    @Override
    public void onDestroy() {
        if (mAdView != null) {
            mAdView.destroy();
        }
        super.onDestroy();
    }
}
