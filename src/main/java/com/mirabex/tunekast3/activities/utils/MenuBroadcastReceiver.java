/*
 * Turns menu selections, delivered as broadcasts, into the matching screen or action by reading
 * the string extra "com.mirabex.WDDOAM.menuItemExtras" and testing it case-insensitively against a
 * fixed chain of names. Most branches copy "nxt_scrn_url" and "nxt_scrn_title" from the incoming
 * intent into a new explicit intent and open an in-app activity through
 * MirabexAppUtils.openActivity, some also sending a GoogleAnalytics event. Other branches call
 * back into the owning MainActivity, resolve phone and SMS links through one shared
 * UriContentController, or check the location preference and provider state before opening the
 * weather screen. Names that match nothing fall through to a web screen chosen by the "view_type"
 * extra.
 */
package com.mirabex.tunekast3.activities.utils;

import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.preference.PreferenceManager;
import android.text.TextUtils;

import com.mirabex.tunekast3.R;
import com.mirabex.tunekast3.activities.AudioRecorderActivity;
import com.mirabex.tunekast3.activities.DownloadsActivity;
import com.mirabex.tunekast3.activities.MainActivity;
import com.mirabex.tunekast3.activities.NielsenSetupActivity;
import com.mirabex.tunekast3.activities.PlaylistActivity;
import com.mirabex.tunekast3.activities.PodcastActivity;
import com.mirabex.tunekast3.activities.RssActivity;
import com.mirabex.tunekast3.activities.ScheduleActivity;
import com.mirabex.tunekast3.activities.SettingsActivity;
import com.mirabex.tunekast3.activities.ShareCodeActivity;
import com.mirabex.tunekast3.activities.TextStationActivity;
import com.mirabex.tunekast3.activities.TrafficActivity;
import com.mirabex.tunekast3.activities.WeatherActivity;
import com.mirabex.tunekast3.activities.WebContentActivity;
import com.mirabex.tunekast3.activities.WebControlsActivity;
import com.mirabex.tunekast3.activities.WebInfoActivity;
import com.mirabex.tunekast3.activities.YoutubeChannelActivity;
import com.mirabex.tunekast3.location.LocationPair;
import com.mirabex.tunekast3.location.LocationProvider;
import com.mirabex.tunekast3.modules.NielsenHelper;
import com.mirabex.tunekast3.modules.OmnitureHelper;
import com.mirabex.tunekast3.modules.TestingHelper;
import com.mirabex.tunekast3.utils.MirabexAppUtils;
import com.mirabex.tunekast3.utils.MirabexHttpUtils;
import com.mirabex.tunekast3.utils.CustomToast;
import com.mirabex.tunekast3.utils.DialogUtils;
import com.mirabex.tunekast3.utils.EmptyRunnable;
import com.mirabex.tunekast3.utils.GoogleAnalytics;

/**
 * Opens the screen or action that belongs to the selected menu item.
 */
public class MenuBroadcastReceiver extends BroadcastReceiver {

    /**
     * Owning screen. Branches read its station profile, handler wrapper, location provider and
     * menu controller, and several use it instead of the broadcast context to build intents, show
     * dialogs or start activities.
     */
    private MainActivity activity;
    /**
     * One controller is kept for the receiver's lifetime and shared by the "call station" and "sms
     * station" branches. Each of those calls clear() and sets its own flags before resolving, so
     * one branch's settings do not carry into the other.
     */
    private UriContentController uriReslover;

    /**
     * Read only by the "Nielsen" branch, which takes its opt-out URL from it.
     */
    private NielsenHelper nielsenHelper;

    /**
     * Used by the call and SMS branches to pass the URL through prepareTestData and test, and by
     * the weather screen to check FEATURE_FAKE_LOCATION.
     */
    private TestingHelper testingHelper;

    /**
     * Notified through onCall or onShared after a call or SMS screen has been started. Both calls
     * are posted to the activity's handler wrapper.
     */
    private OmnitureHelper omnitureHelper;

    /**
     * Stores the collaborators as given and builds the shared controller once, with
     * WebControlsActivity and the "content_url" key as its constructor arguments. Nothing is
     * registered or started here.
     */
    public MenuBroadcastReceiver(final MainActivity activity, OmnitureHelper omnitureHelper, NielsenHelper nielsenHelper,
                                 TestingHelper testingHelper) {
        this.activity = activity;
        this.omnitureHelper = omnitureHelper;
        this.nielsenHelper = nielsenHelper;
        this.testingHelper = testingHelper;
        uriReslover = new UriContentController(true, true, false, WebControlsActivity.class, "content_url", null, null);
    }

    @Override
    public void onReceive(final Context context, Intent intent) {

        // Every sender must set this extra, because the first comparison calls a method on the
        // value.
        String menuType = intent.getStringExtra("com.mirabex.WDDOAM.menuItemExtras");

        // "Playlist" and "Most Played" open the same PlaylistActivity with the same extras. The
        // only difference is which analytics event is sent first.
        if (menuType.equalsIgnoreCase("Playlist") || menuType.equalsIgnoreCase("Most Played")) {
            if (menuType.equalsIgnoreCase("Playlist")) {
                GoogleAnalytics.sendEvent(context, "playlistRecentlyPlayed_android");
            }
            if (menuType.equalsIgnoreCase("Most Played")) {
                GoogleAnalytics.sendEvent(context, "playlistMostPopular_android");
            }

            Intent showRecentlyPlayedIntent = new Intent();
            showRecentlyPlayedIntent.setClass(context, PlaylistActivity.class);
            showRecentlyPlayedIntent.setPackage(context.getPackageName());
            showRecentlyPlayedIntent.putExtra("nxt_scrn_url", intent.getStringExtra("nxt_scrn_url"));
            showRecentlyPlayedIntent.putExtra("nxt_scrn_title", intent.getStringExtra("nxt_scrn_title"));
            // The station name comes from the current station profile, not from the broadcast.
            showRecentlyPlayedIntent.putExtra("station_name", activity.getStationProfile().getDisplayStationName());
            MirabexAppUtils.openActivity(context, PlaylistActivity.class, showRecentlyPlayedIntent);
        } else if (menuType.equalsIgnoreCase("Podcasts") || menuType.equalsIgnoreCase("podcast_shows")) {
            Intent podcastsIntent = new Intent();
            podcastsIntent.setClass(context, PodcastActivity.class);
            podcastsIntent.setPackage(context.getPackageName());
            podcastsIntent.putExtra("nxt_scrn_url", intent.getStringExtra("nxt_scrn_url"));
            podcastsIntent.putExtra("nxt_scrn_title", intent.getStringExtra("nxt_scrn_title"));
            podcastsIntent.putExtra("isVideo", false);
            MirabexAppUtils.openActivity(context, PodcastActivity.class, podcastsIntent);
            GoogleAnalytics.sendEvent(context, "podcasts_android");
        } else if (menuType.equalsIgnoreCase("Youtube")) {
            Intent youtubeIntent = new Intent();
            youtubeIntent.setClass(context, YoutubeChannelActivity.class);
            youtubeIntent.setPackage(context.getPackageName());
            String url = intent.getStringExtra("nxt_scrn_url");
            // With a null or empty URL only a toast is shown and no screen opens.
            if (TextUtils.isEmpty(url)) {
                CustomToast.showToast(context, "Sorry this feature not avalable now");
            } else {
                // getChannelId decides the target. If it yields no id, the full URL goes to
                // WebContentActivity under the content_* keys. Otherwise the id, not the URL, is
                // passed to YoutubeChannelActivity as nxt_scrn_url.
                String channelId = YoutubeChannelActivity.getChannelId(url);
                if (TextUtils.isEmpty(channelId)) {                                 //Opens in built-in browser
                    youtubeIntent.putExtra("content_url", url);
                    youtubeIntent.putExtra("content_title", intent.getStringExtra("nxt_scrn_title"));
                    // The intent built for YoutubeChannelActivity is retargeted here, so the
                    // earlier setClass has no effect on this path.
                    youtubeIntent.setClass(context, WebContentActivity.class);
                    youtubeIntent.setPackage(context.getPackageName());
                    MirabexAppUtils.openActivity(context, WebContentActivity.class, youtubeIntent);
                } else {
                    youtubeIntent.putExtra("nxt_scrn_url", channelId);
                    youtubeIntent.putExtra("nxt_scrn_title", intent.getStringExtra("nxt_scrn_title"));
                    MirabexAppUtils.openActivity(context, YoutubeChannelActivity.class, youtubeIntent);
                }
            }
        } else if (menuType.equalsIgnoreCase("Videos")) {
            // Same screen and keys as the "Podcasts" branch. Only isVideo and the analytics event
            // name differ.
            Intent podcastsIntent = new Intent();
            podcastsIntent.setClass(context, PodcastActivity.class);
            podcastsIntent.setPackage(context.getPackageName());
            podcastsIntent.putExtra("nxt_scrn_url", intent.getStringExtra("nxt_scrn_url"));
            podcastsIntent.putExtra("nxt_scrn_title", intent.getStringExtra("nxt_scrn_title"));
            podcastsIntent.putExtra("isVideo", true);
            MirabexAppUtils.openActivity(context, PodcastActivity.class, podcastsIntent);
            GoogleAnalytics.sendEvent(context, "videos_android");
        } else if (menuType.equalsIgnoreCase("Schedule")) {
            // Forwards the broadcast's URL and title unchanged to ScheduleActivity, then logs the
            // event after the open call.
            Intent scheduleIntent = new Intent();
            scheduleIntent.setClass(context, ScheduleActivity.class);
            scheduleIntent.setPackage(context.getPackageName());
            scheduleIntent.putExtra("nxt_scrn_url", intent.getStringExtra("nxt_scrn_url"));
            scheduleIntent.putExtra("nxt_scrn_title", intent.getStringExtra("nxt_scrn_title"));
            MirabexAppUtils.openActivity(context, ScheduleActivity.class, scheduleIntent);
            GoogleAnalytics.sendEvent(context, "scheduleStation_android");
        } else if (menuType.equalsIgnoreCase("Twitter") || menuType.equalsIgnoreCase("Tweets")) {
            // "Twitter"/"Tweets" and, below, "Facebook"/"FB" both show the page in
            // WebContentActivity. The incoming nxt_scrn_* values are renamed to the content_url
            // and content_title keys that screen reads.
            Intent showTwitterIntent = new Intent();
            showTwitterIntent.setClass(context, WebContentActivity.class);
            showTwitterIntent.setPackage(context.getPackageName());
            showTwitterIntent.putExtra("content_url", intent.getStringExtra("nxt_scrn_url"));
            showTwitterIntent.putExtra("content_title", intent.getStringExtra("nxt_scrn_title"));
            MirabexAppUtils.openActivity(context, WebContentActivity.class, showTwitterIntent);
            GoogleAnalytics.sendEvent(context, "twitter_android");
        } else if (menuType.equalsIgnoreCase("Facebook") || menuType.equalsIgnoreCase("FB")) {
            Intent showFacebookIntent = new Intent();
            showFacebookIntent.setClass(context, WebContentActivity.class);
            showFacebookIntent.setPackage(context.getPackageName());
            showFacebookIntent.putExtra("content_url", intent.getStringExtra("nxt_scrn_url"));
            showFacebookIntent.putExtra("content_title", intent.getStringExtra("nxt_scrn_title"));
            MirabexAppUtils.openActivity(context, WebContentActivity.class, showFacebookIntent);
            GoogleAnalytics.sendEvent(context, "facebook_android");
        } else if (menuType.equalsIgnoreCase("Alarm")) {
            // "Alarm", "Stations" and "Exit" pass no extras and leave all work to MainActivity.
            activity.openAlarmSetup(context);
        } else if (menuType.equalsIgnoreCase("Stations")) {
            activity.openMultiStations(context);
        } else if (menuType.equalsIgnoreCase("Exit")) {
            activity.showContinueInBackgroundDialog();
        } else if (menuType.equalsIgnoreCase("call station")) {
            String url = intent.getStringExtra("nxt_scrn_url");
            // The URL from the broadcast is passed through testingHelper before resolving. The
            // value returned by prepareTestData replaces the original.
            url = testingHelper.prepareTestData(5000, url);
            testingHelper.test(5000, url);
            // The controller is reset and then configured for a phone call: it may open URLs it
            // does not recognise, does not complete them to http, and is forced to use the phone.
            // The boolean result of resloverUrl is ignored in this branch.
            uriReslover.clear()
                    .setOpenUnknownUrls(true).setAutoCompleteToHttpAndOpen(false)
                    .fourceUsePhone(true);
            uriReslover.resloverUrl(url, context);
            // Posting defers the tracking call until after onReceive has returned and the call has
            // been handed off.
            activity.getHandlerWrapper().post(new Runnable() {
                @Override
                public void run() {
                    omnitureHelper.onCall(activity);
                }
            });
        } else if (menuType.equalsIgnoreCase("sms station")) {
            String url = intent.getStringExtra("nxt_scrn_url");
            url = testingHelper.prepareTestData(5000, url);
            testingHelper.test(5000, url);
            // Same reset as the call branch, but forced to SMS and with justReslobeUrl(true). The
            // resolved string is read back below instead of being opened here.
            uriReslover.clear()
                    .setOpenUnknownUrls(true).setAutoCompleteToHttpAndOpen(false)
                    .fourceUseSms(true)
                    .justReslobeUrl(true);
            // A resolved URL is used as is. Otherwise the raw value is prefixed, so an unresolved
            // "5551234" becomes "smsto:5551234".
            if (uriReslover.resloverUrl(url, context)) {
                url = uriReslover.getReslovedUrl();
            } else {
                url = "smsto:" + url;
            }
            // ACTION_SENDTO with an empty body and compose_mode set asks a messaging app to open
            // an empty compose screen for that address.
            Intent sendIntent = new Intent(Intent.ACTION_SENDTO, Uri.parse(url));
            sendIntent.putExtra("sms_body", "");
            sendIntent.putExtra("compose_mode", true);
            // resolveActivity with flags 0 returns null when no installed app handles the intent.
            // In that case only the "not supported" dialog is shown and nothing is started.
            ResolveInfo smsApplication = context.getPackageManager().resolveActivity(sendIntent, 0);
            if (smsApplication != null) {
                // Started from the activity rather than the broadcast context. The onShared
                // tracking runs only on this successful path.
                activity.startActivity(sendIntent);
                activity.getHandlerWrapper().post(new Runnable() {
                    @Override
                    public void run() {
                        omnitureHelper.onShared(activity);
                    }
                });


            } else {
                // Its OK button has an empty listener, so tapping it just closes the dialog with
                // no further action.
                new AlertDialog.Builder(context).
                        setMessage(context.getString(R.string.call_device_not_supperted))
                        .setCancelable(true).setPositiveButton(R.string.sms_ok_button, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {

                    }
                })
                        .show();
            }
        } else if (menuType.equalsIgnoreCase("Text The Station")) {
            // This branch starts the screen from the activity directly instead of openActivity. It
            // uses the camel-case keys "contentUrl" and "stationName", unlike the other branches.
            String url = intent.getStringExtra("nxt_scrn_url");
            Intent showTextStationIntent = new Intent();
            showTextStationIntent.setClass(context, TextStationActivity.class);
            showTextStationIntent.setPackage(context.getPackageName());
            showTextStationIntent.putExtra("contentUrl", url);
            showTextStationIntent.putExtra("stationName", activity.getStationProfile().getDisplayStationName());
            showTextStationIntent.putExtra("nxt_scrn_title", intent.getStringExtra("nxt_scrn_title"));
            activity.startActivity(showTextStationIntent);

        } else if (menuType.equalsIgnoreCase("Open menu")) {
            // Both the handler wrapper and the menu controller are checked for null before the
            // menu is toggled, and the toggle runs later on the handler instead of inside
            // onReceive.
            if (activity.getHandlerWrapper() != null) {
                activity.getHandlerWrapper().post(new Runnable() {
                    @Override
                    public void run() {
                        if (activity.getMenuController() != null) {
                            activity.getMenuController().openCloseMenu();
                        }
                    }
                });
            }
        } else if (menuType.equalsIgnoreCase("Car Mode")) {
            // Car mode does the menu toggle and then showCarMode in one posted runnable, so they
            // always run in that order.
            activity.getHandlerWrapper().post(new Runnable() {
                @Override
                public void run() {
                    if (activity.getMenuController() != null) {
                        activity.getMenuController().openCloseMenu();
                    }
                    activity.showCarMode();
                }
            });
        } else if (menuType.equalsIgnoreCase("Weather")) {
            // The location provider, the incoming intent and the preferences are copied into final
            // locals so the runnables below can use them after onReceive returns.
            final LocationProvider locationProvider = activity.getLocationProvider();
            final Intent localInrent = intent;

            final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(activity);
            // Reads the latest location pair when it runs, not when the broadcast arrived. A null
            // pair shows the location-problem message box and opens no screen.
            final Runnable openWeatherScreen = new Runnable() {
                @Override
                public void run() {
                    String url = localInrent.getStringExtra("nxt_scrn_url");
                    LocationPair pair = locationProvider.getLastestLocationPair();
                    if (pair != null) {
                        // With FEATURE_FAKE_LOCATION enabled, the fixed test coordinates replace
                        // the lat and lon parameters, although a real pair must still exist to
                        // reach this line.
                        if (testingHelper.isEnabled(TestingHelper.FEATURE_FAKE_LOCATION)) {
                            url = MirabexHttpUtils.replaceParameter(url, "lat", TestingHelper.FAKE_LATITUDE);
                            url = MirabexHttpUtils.replaceParameter(url, "lon", TestingHelper.FAKE_LONNGITUDE);
                        } else {
                            url = MirabexHttpUtils.replaceParameter(url, "lat", pair.getLat());
                            url = MirabexHttpUtils.replaceParameter(url, "lon", pair.getLon());
                        }
                        // The weather screen reads the rewritten URL and title under the content_*
                        // keys. The title still comes from the original broadcast.
                        Intent weatherIntent = new Intent();
                        weatherIntent.putExtra("content_url", url);
                        weatherIntent.putExtra("content_title", localInrent.getStringExtra("nxt_scrn_title"));
                        weatherIntent.setClass(activity, WeatherActivity.class);
                        MirabexAppUtils.openActivity(activity, WeatherActivity.class, weatherIntent);
                    } else {
                        DialogUtils.showMessageBox(activity, activity.getString(R.string.gps_get_location_problems));
                    }
                }
            };
            // Three outcomes are possible. With the preference on and some provider enabled, the
            // screen is posted to the handler. With the preference on but no provider enabled, the
            // GPS settings dialog opens. With the preference off, the enable dialog is shown
            // first.
            if (prefs.getBoolean(context.getString(R.string.pref_location_service), false)) {
                if (locationProvider.isAnyLocationProviderEnabled()) {
                    activity.getHandlerWrapper().post(openWeatherScreen);
                } else {
                    MainActivity.showGPSSettingsDialog(activity, activity.getLocationProvider());
                }
            } else {
                // On confirm, the preference is stored with commit, which writes synchronously,
                // then the same provider check runs. openWeatherScreen runs directly inside the
                // callback rather than being posted. Declining runs EmptyRunnable, which leaves
                // the preference off and opens nothing.
                MainActivity.showEnableGPSDialog(activity, new Runnable() {
                    @Override
                    public void run() {
                        prefs.edit().putBoolean(context.getString(R.string.pref_location_service), true).commit();
                        if (locationProvider.isAnyLocationProviderEnabled()) {
                            openWeatherScreen.run();
                        } else {
                            MainActivity.showGPSSettingsDialog(activity, activity.getLocationProvider());
                        }
                    }
                }, EmptyRunnable.get());
            }
        } else if (menuType.equalsIgnoreCase("Share")) {
            // All extras come from the station profile, none from the broadcast. Note the key
            // "share url" contains a space, and ShareCodeActivity must read that exact key.
            Intent shareCodeIntent = new Intent();
            shareCodeIntent.putExtra("track_name_parameter", activity.getStationProfile().getDisplayStationName());
            shareCodeIntent.putExtra("share url", activity.getStationProfile().getAppSharingUrl());

            shareCodeIntent.putExtra("logo_url", activity.getStationProfile().getLogoUrl());

            shareCodeIntent.setClass(activity, ShareCodeActivity.class);
            shareCodeIntent.setPackage(context.getPackageName());
            // Launched through launchSingleActivity with the identifier "5" instead of
            // openActivity.
            activity.launchSingleActivity("5", shareCodeIntent);
        } else if (menuType.equalsIgnoreCase("Downloads")) {
            // Only the title is forwarded, and DownloadsActivity receives no URL.
            Intent downloadsIntent = new Intent();
            downloadsIntent.setClass(activity, DownloadsActivity.class);
            downloadsIntent.setPackage(context.getPackageName());
            downloadsIntent.putExtra("nxt_scrn_title", intent.getStringExtra("nxt_scrn_title"));
            MirabexAppUtils.openActivity(context, DownloadsActivity.class, downloadsIntent);
        } else if (menuType.equalsIgnoreCase("Nielsen")) {
            Intent niekson = new Intent();

            // With a null or empty opt-out URL, a dialog is shown and the setup screen is not
            // opened.
            String url = nielsenHelper.getOupOutUrl();

            if (TextUtils.isEmpty(url)) {
                new AlertDialog.Builder(context).
                        setMessage(context.getString(R.string.niekson_no_opt_out_url))
                        .setCancelable(true).setPositiveButton(R.string.sms_ok_button, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.cancel();
                    }
                })
                        .show();
            } else {
                niekson.putExtra("content_url", url);
                // The title comes from a string resource, not from the broadcast.
                niekson.putExtra("content_title", context.getString(R.string.niekson_no_opt_out_title));
                niekson.setClass(activity, NielsenSetupActivity.class);
                niekson.setPackage(context.getPackageName());
                MirabexAppUtils.openActivity(context, NielsenSetupActivity.class, niekson);
            }
        } else if (menuType.equalsIgnoreCase("rss_list_display")) {
            // Renames the broadcast URL and title to the SHARED_RSS_* keys RssActivity reads. It
            // adds a fixed headline count of 20 and the profile's no-cover image URL.
            Intent rssIntent = new Intent();
            rssIntent.setClass(activity, RssActivity.class);
            rssIntent.setPackage(context.getPackageName());
            rssIntent.putExtra("SHARED_RSS_URL", intent.getStringExtra("nxt_scrn_url"));
            rssIntent.putExtra("SHARED_RSS_TITLE", intent.getStringExtra("nxt_scrn_title"));
            rssIntent.putExtra("SHARED_RSS_STATION_NAME", activity.getStationProfile().getDisplayStationName());
            rssIntent.putExtra("SHARED_RSS_HEADLINES", 20);
            rssIntent.putExtra("SHARED_RSS_NO_COVER_URL", activity.getStationProfile().getNoCoverUrl());
            // The EXTENDED_DATA serializable is forwarded unchanged as the list style. If the
            // sender set none, the extra is stored as null.
            rssIntent.putExtra("SHARED_RSS_STYLE", intent.getSerializableExtra("EXTENDED_DATA"));
            MirabexAppUtils.openActivity(context, RssActivity.class, rssIntent);
        } else if (menuType.equalsIgnoreCase("Record message")) {
            PackageManager pm = context.getPackageManager();
            // Devices without the microphone system feature only see a dialog, and the recorder
            // screen never opens.
            if (!pm.hasSystemFeature(PackageManager.FEATURE_MICROPHONE)) {
                new AlertDialog.Builder(context).
                        setMessage(context.getString(R.string.microphone_device_not_supperted))
                        .setCancelable(true).setPositiveButton(R.string.sms_ok_button, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.cancel();
                    }
                })
                        .show();
            } else {
                Intent audioRec = new Intent();
                audioRec.setClass(activity, AudioRecorderActivity.class);

                // The maximum duration and upload URL come from the station profile, so the
                // recorder needs no data from the broadcast.
                audioRec.putExtra("SHARED_MAX_RECORD_DURATION", activity.getStationProfile().getAudioMessageDuration());
                audioRec.putExtra("SHARED_UPLOAD_URL", activity.getStationProfile().getAudioMessageUrl());

                audioRec.setPackage(context.getPackageName());
                MirabexAppUtils.openActivity(context, AudioRecorderActivity.class, audioRec);
            }
        } else if (menuType.equalsIgnoreCase("Traffic")) {
            // Unlike most branches, the traffic URL is taken from the station profile, and the
            // broadcast's nxt_scrn_url is ignored.
            String url = activity.getStationProfile().getTrafficUrl();
            Intent intentTraffic = new Intent();
            intentTraffic.setClass(activity, TrafficActivity.class);
            intentTraffic.putExtra("nxt_scrn_url", url);
            intentTraffic.setPackage(context.getPackageName());
            MirabexAppUtils.openActivity(context, TrafficActivity.class, intentTraffic);
        } else if (menuType.equalsIgnoreCase("Settings")) {
            Intent settings = new Intent();
            settings.setClass(activity, SettingsActivity.class);
            settings.setPackage(context.getPackageName());
            MirabexAppUtils.openActivity(context, SettingsActivity.class, settings);
        } else {
            // Any unmatched menu name is routed by view_type, also tested case-insensitively, so
            // "WEB1" matches "web1". An empty value, "web2" and any unknown value all open
            // WebContentActivity with URL and title. "web" and "web1" pass only the URL, and
            // "web3" leaves the app.
            String viewType = intent.getStringExtra("view_type");
            Intent intentUrl = new Intent();
            if (TextUtils.isEmpty(viewType)) {
                intentUrl.setClass(context, WebContentActivity.class);
                intentUrl.setPackage(context.getPackageName());
                intentUrl.putExtra("content_url", intent.getStringExtra("nxt_scrn_url"));
                intentUrl.putExtra("content_title", intent.getStringExtra("nxt_scrn_title"));
                MirabexAppUtils.openActivity(context, WebContentActivity.class, intentUrl);
            } else if ("web".equalsIgnoreCase(viewType)) {
                intentUrl.putExtra("content_url", intent.getStringExtra("nxt_scrn_url"));
                intentUrl.setClass(context, WebInfoActivity.class);
                intentUrl.setPackage(context.getPackageName());
                MirabexAppUtils.openActivity(context, WebInfoActivity.class, intentUrl);
            } else if ("web1".equalsIgnoreCase(viewType)) {
                intentUrl.putExtra("content_url", intent.getStringExtra("nxt_scrn_url"));
                intentUrl.setClass(context, WebControlsActivity.class);
                intentUrl.setPackage(context.getPackageName());
                MirabexAppUtils.openActivity(context, WebControlsActivity.class, intentUrl);
            } else if ("web2".equalsIgnoreCase(viewType)) {
                intentUrl.putExtra("content_url", intent.getStringExtra("nxt_scrn_url"));
                intentUrl.putExtra("content_title", intent.getStringExtra("nxt_scrn_title"));
                intentUrl.setClass(context, WebContentActivity.class);
                intentUrl.setPackage(context.getPackageName());
                MirabexAppUtils.openActivity(context, WebContentActivity.class, intentUrl);
            } else if ("web3".equalsIgnoreCase(viewType)) {
                // Hands the URL to MirabexAppUtils.openBrowser instead of an in-app screen, and no
                // title is used.
                MirabexAppUtils.openBrowser(activity, intent.getStringExtra("nxt_scrn_url"));
            } else {
                intentUrl.setClass(context, WebContentActivity.class);
                intentUrl.setPackage(context.getPackageName());
                intentUrl.putExtra("content_url", intent.getStringExtra("nxt_scrn_url"));
                intentUrl.putExtra("content_title", intent.getStringExtra("nxt_scrn_title"));
                MirabexAppUtils.openActivity(context, WebContentActivity.class, intentUrl);
            }
        }
    }
}
