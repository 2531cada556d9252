package com.mirabex.tunekast3.activities.utils;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;

import com.mirabex.tunekast3.activities.MainActivity;
import com.mirabex.tunekast3.activities.SongInfoActivity;
import com.mirabex.tunekast3.activities.WebContentActivity;
import com.mirabex.tunekast3.activities.WebControlsActivity;
import com.mirabex.tunekast3.activities.WebInfoActivity;
import com.mirabex.tunekast3.utils.MirabexAppUtils;
import com.axhive.logging.LogFactory;

/**
 * Opens what a clicked slider or current-master item points to. The item's action type picks the
 * screen as the menu's view types do: "songinfo" the song info screen, "web" WebInfoActivity,
 * "web1" WebControlsActivity, "web3" the browser, anything else WebContentActivity with the item's
 * first line as title.
 */
public class SliderOrCurrentMasterBroadcastReceiver extends BroadcastReceiver {

    private MainActivity activity;

    public SliderOrCurrentMasterBroadcastReceiver(MainActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        String type = intent.getStringExtra(MainActivity.ATN_TYPE);
        String url = intent.getStringExtra(MainActivity.ATN_URL);
        // An item without an address has nothing to open.
        if (TextUtils.isEmpty(url)) {
            LogFactory.get().i(SliderOrCurrentMasterBroadcastReceiver.class, "item without url, type: " + type);
            return;
        }

        Intent intentUrl = new Intent();
        Class<? extends Activity> screen;
        if ("songinfo".equalsIgnoreCase(type)) {
            screen = SongInfoActivity.class;
            intentUrl.putExtra(SongInfoActivity.NXT_SCRN_URL, url);
        } else if ("web3".equalsIgnoreCase(type)) {
            MirabexAppUtils.openBrowser(activity, url);
            return;
        } else if ("web".equalsIgnoreCase(type)) {
            screen = WebInfoActivity.class;
            intentUrl.putExtra("content_url", url);
        } else if ("web1".equalsIgnoreCase(type)) {
            screen = WebControlsActivity.class;
            intentUrl.putExtra("content_url", url);
        } else {
            screen = WebContentActivity.class;
            intentUrl.putExtra("content_url", url);
            intentUrl.putExtra("content_title", intent.getStringExtra(MainActivity.LINE_NAME));
        }
        intentUrl.setClass(activity, screen);
        intentUrl.setPackage(activity.getPackageName());
        MirabexAppUtils.openActivity(activity, screen, intentUrl);
    }
}
