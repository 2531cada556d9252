/*
 * Tracks the current ad sync id, stored in AdSyncPreferences, and tells registered
 * AdMetadataReceivers when it changes. Depending on the configured AdSyncEnabled mode, the id
 * comes either from stream metadata broadcasts, parsed for an "ak=" value, or from a
 * PollingController whose UI adapter reports polled AdSyncData. Both paths meet in onNewAdSync,
 * which stores a changed id and fires the receivers. Ad code then copies the id into targeting
 * parameters under the "ak" key. Setup happens in initialize and is undone by dispose, which also
 * stops polling and drops the receivers.
 */
package com.mirabex.tunekast3.utils.ads;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import com.mirabex.media.MediaPlayerService;
import com.mirabex.tunekast3.controllers.BroadcastManager;
import com.mirabex.tunekast3.controllers.CurrentMasterFactory;
import com.mirabex.tunekast3.controllers.ObjectManager;
import com.mirabex.tunekast3.models.AdSyncData;
import com.mirabex.tunekast3.modules.TestingHelper;
import com.mirabex.tunekast3.polling.InterstitialAdSyncModelAdapter;
import com.mirabex.tunekast3.polling.PollingController;
import com.mirabex.tunekast3.polling.UIAdapter;
import com.mirabex.tunekast3.utils.MirabexHttpUtils;
import com.mirabex.tunekast3.utils.ClosableEntity;
import com.mirabex.tunekast3.utils.HandlerWrapper;
import com.mirabex.tunekast3.utils.preferences.AdSyncPreferences;
import com.mirabex.tunekast3.utils.smartlog.SmartLog;
import com.axhive.logging.LogFactory;
import com.google.inject.Inject;
import com.google.inject.Singleton;

import java.util.ArrayList;
import java.util.Map;

import roboguice.RoboGuice;

@Singleton
public class AdSyncController implements ObjectManager.ManagedObject {

    private Context context;
    private boolean initialized = false;

    @Override
    public void configure(Context context, Object param) {

    }

    @Override
    public void initialize(Context context, int initContext) {
        // Only init contexts 2 and 3 set up the controller, and only once until dispose clears the
        // flag.
        if (    (initContext==2||
                 initContext==3)) {
            if (!initialized) {
                initialized  = true;

                this.context = context.getApplicationContext();

                // Members are injected here rather than at construction. The handler wrapper and
                // polling adapter below use the injected helpers, so they must be built after this
                // call.
                RoboGuice.injectMembers(this.context, this);
                // The handler targets the main looper. The entity reports closed whenever the
                // controller is not initialized.
                handlerWrapper = new HandlerWrapper(this.context, new Handler(Looper.getMainLooper()), entity);
                adSyncModelAdapter = new InterstitialAdSyncModelAdapter(mirabexHttpUtils, handlerWrapper, adSyncPreferences, testingHelper);

                logAdSync("initialize");
            }
        }
    }

    /**
     * Ties the handler wrapper's closed state to the initialized flag, so after dispose it reports
     * closed.
     */
    private ClosableEntity entity = new ClosableEntity() {
        @Override
        public boolean isClosed() {
            return !initialized;
        }
    };

    @Inject
    private TestingHelper testingHelper;
    @Inject
    private SmartLog slog;
    @Inject
    private AdSyncPreferences adSyncPreferences;
    @Inject
    private BroadcastManager broadcastManager;
    @Inject
    private PollingController<AdSyncData> adSyncPollingController;
    @Inject
    private MirabexHttpUtils mirabexHttpUtils;

    private InterstitialAdSyncModelAdapter adSyncModelAdapter;
    private HandlerWrapper handlerWrapper;

    /* Variable start Sync Ad */

    private ArrayList<AdMetadataReceiver> adMetadataReceiveds = new ArrayList<>();
    IntentFilter metadataIntentFilter = new IntentFilter(MediaPlayerService.METADATA_RECEIVED);

    public AdSyncPreferences getAdSyncPreferences() {
        return adSyncPreferences;
    }

    private class InterstitialAdSyncUIAdapter implements UIAdapter<AdSyncData>{
        @Override
        public void updateUI(AdSyncData data, Runnable runnable) {
            testingHelper.test(321, data);
            // Null data leaves the id unchanged, but the runnable is still run.
            if (data != null){
                logAdSync("UpdateUI to : " + data.getAdSyncId());
                onNewAdSync(data.getAdSyncIdParam());
            }

            runnable.run();
        }
    }

    /**
     * Get AdSync
     *
     * @return AdSync ID
     */
    public synchronized String getAdSync(){
        return adSyncPreferences.adSyncId().get();
    }

    /* Control */

    private InterstitialAdSyncUIAdapter adSyncUIAdapter = new InterstitialAdSyncUIAdapter();

    public static final String SHARED_AD_SYNC_ID = "SHARED_AD_SYNC_ID";


    public synchronized void setAdSync(String newAdSyncId) {
        // Synchronized with getAdSync on this controller, so a read does not interleave with a
        // change.
        String oldAdSyncId = adSyncPreferences.adSyncId().get();
        logAdSync("set adSync from " +
                (oldAdSyncId == null ? "<null>" : oldAdSyncId) + ", to " + (newAdSyncId == null ? "<null>" : newAdSyncId));
        adSyncPreferences.adSyncId().set(newAdSyncId);
    }

    public AdSyncPreferences prefs() {
        return adSyncPreferences;
    }


    public void updateTargetParameters(Map<String, Object> target, String logMessage) {
        String adSync = getAdSync();
        updateTargetParametersWihAdSync(target,adSync, logMessage);
    }

    public void updateTargetParametersWihAdSync(Map<String, Object> target, String adSync, String logMessage) {
        logAdSync("use adSync : " + adSync + ", current : " + getAdSync());
        // A null or empty id removes "ak", so a previous value is not left in the caller's map.
        if (!TextUtils.isEmpty(adSync)) {
            target.put("ak", adSync);
        } else {
            target.remove("ak");
        }
    }

    private void updateNewMetadata(String metadata) {
        logAdSync("receive metadata =" + metadata);
        String adSyncParam = null;
        // Splits on hyphens and looks for "ak=" in the first segment, then the second; later
        // segments are not checked. Everything after "ak=" in the trimmed segment is taken.
        // Example: "Artist - Song ak=123" gives "Artist " and " Song ak=123"; the first has no
        // marker, and the second yields "123". Metadata made only of hyphens splits to an empty
        // array, hence the length check.
        String[] arrTiTle = metadata.split("[-]");
        if (arrTiTle.length > 0) {
            final String first = arrTiTle[0].trim();
            int akIndex = first.indexOf("ak=");
            if (akIndex != -1) {
                adSyncParam = first.substring(akIndex + 3);
            }else{
                if (arrTiTle.length>1) {
                    final String second = arrTiTle[1].trim();
                    akIndex = second.indexOf("ak=");
                    if (akIndex!= -1){
                        adSyncParam = second.substring(akIndex + 3);
                    }
                }
            }
        }

        if (adSyncParam != null) {
            onNewAdSync(adSyncParam);
        } else {
            logAdSync("metadata is not adSync, " + "metadata = " + metadata);
        }

    }

    private void onNewAdSync(String newAdSyncId) {
        // Nothing happens when ad sync is disabled, when the id is null, or when it matches the
        // stored one ignoring case. For example, a stored "ABC" followed by "abc" fires nothing.
        if (AdSyncPreferences.AdSyncEnabled.enabled(adSyncPreferences)) {
            final String oldAdSyncId= getAdSync();
            if (newAdSyncId != null && !newAdSyncId.equalsIgnoreCase(oldAdSyncId)) {

                logAdSync("receive New AdSync = " + newAdSyncId + ", old AdSync = " + (oldAdSyncId == null ? "<null>" : oldAdSyncId));

                setAdSync(newAdSyncId);

                // Receivers are notified only after the new id is stored, so they can read it
                // through getAdSync.
                fireMetadataReceived();

            }
        }
    }


    /****************** AdMarvel adSync listener *******************/

    private void fireMetadataReceived(){
        LogFactory.get().i(AdSyncData.class, "fireMetadataReceived");
        String adSyncId = getAdSync();
        // Receivers are called only if the testing helper's result for the stored id is non-null.
        String testAdSyncId = testingHelper.prepareTestData(312, adSyncId, this);
        if (testAdSyncId != null) {
            LogFactory.get().i(AdSyncData.class, "adSync!=null");
            for (AdMetadataReceiver receiver : adMetadataReceiveds) {
                LogFactory.get().i(AdSyncData.class, "receiver.onAdMetadata()");
                receiver.onAdMetadata();
            }
        }
    }

    public void registerAdMetadataReceiver(AdMetadataReceiver adMetadataReceiver, String sender){
        logAdSync("register adSync listener, for : " + sender);
        if (adMetadataReceiver != null){
            // Null and duplicate receivers are ignored. Registering here does not start polling,
            // unlike startMetadataReceiver.
            if (!adMetadataReceiveds.contains(adMetadataReceiver)){
                adMetadataReceiveds.add(adMetadataReceiver);
            }
        }
    }

    private BroadcastReceiver metadataReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            testingHelper.test(322,intent);
            // A missing type extra falls back to INTENT_DEFAULT, which is treated as stream
            // metadata. Breaking news types are dropped without logging.
            int type = intent.getIntExtra(CurrentMasterFactory.INTENT_TYPE, CurrentMasterFactory.INTENT_DEFAULT);
            if (type == CurrentMasterFactory.INTENT_DEFAULT) {
                final String metadata = intent.getStringExtra(MediaPlayerService.METADATA);
                updateNewMetadata(metadata);
            }
            else if (type==CurrentMasterFactory.INTENT_BREAKING_NEWS||
                    type==CurrentMasterFactory.INTENT_BREAKING_NEWS_FINISH){
                //don't log
            }else {
                logAdSync("Metadata receiver, receive message, type = " + type + " intent: " + intent);
            }
        }
    };

    public void registerMetadataReceiverForActivity(BroadcastManager.BroadcastGroupAdapter groupAdapter){
        // Broadcast registration happens only in METADATA mode; in POLLING mode ids arrive through
        // the polling controller instead.
        if (adSyncPreferences.adSyncEnabled().get() == AdSyncPreferences.AdSyncEnabled.METADATA) {
            broadcastManager.getOrCreateBroadcast(groupAdapter, metadataReceiver,
                    metadataIntentFilter, BroadcastManager.TYPE_PAUSE_RESUME);
        }
    }


    public void startMetadataReceiver(BroadcastManager.BroadcastGroupAdapter groupAdapter, AdMetadataReceiver adMetadataReceiver, String sender) {
        logAdSync("start metadata receiver, for : " + sender);
        if (adMetadataReceiver != null) {
            if (!adMetadataReceiveds.contains(adMetadataReceiver)) {
                adMetadataReceiveds.add(adMetadataReceiver);
            }
        }
        testingHelper.test(313, adMetadataReceiver);
        // Polling starts only in POLLING mode; other modes just keep the receiver registered.
        startAdSync(groupAdapter);
    }


    private void logAdSync(String message) {
        if (testingHelper.isDebuging()) {
            LogFactory.get().i(AdSyncData.class, "Controller: " + message);
        }
    }

    public void stopMetadataReceier(AdMetadataReceiver adMetadataReceiver) {
        logAdSync("stop metadata receiver");

        testingHelper.test(314, adMetadataReceiver);
        // Polling is stopped for all receivers, not only the one passed in, before that receiver
        // is removed.
        stopAdSync();

        if (adMetadataReceiver != null) {
            adMetadataReceiveds.remove(adMetadataReceiver);
        }

    }

    private void startAdSync(BroadcastManager.BroadcastGroupAdapter groupAdapter) {
        if (adSyncPreferences.adSyncEnabled().get() == AdSyncPreferences.AdSyncEnabled.POLLING) {
            long pool = adSyncPreferences.adSyncPool().get();
            String url = adSyncPreferences.adSyncUrl().get();
            // A missing url or a non-positive pool value leaves polling off.
            if (TextUtils.isEmpty(url) || pool<=0) {
                testingHelper.test(319, false, pool, url);
                LogFactory.get().e(InterstitialController.class, "AdSync : Do not Start. pool="+pool+", url="+url);
            }else {
                LogFactory.get().e(InterstitialController.class, "AdSync : Start. pool="+pool+", url="+url);
                testingHelper.test(319, true, pool, url);
                adSyncPollingController.start(adSyncModelAdapter, adSyncUIAdapter, true, 200, groupAdapter);
            }
        }
    }

    private void stopAdSync() {
        if (adSyncPreferences.adSyncEnabled().get() == AdSyncPreferences.AdSyncEnabled.POLLING) {
            LogFactory.get().e(InterstitialController.class, "AdSync : Stop");
            testingHelper.test(320);
            adSyncPollingController.finish();
        }
    }


	/*
	 * ObjectManager.ManagedObject
	 */

    @Override
    public int getName() {
        return 6;
    }

    @Override
    public void dispose() {
        // Clearing the flag first makes the handler's entity report closed. A later initialize
        // with context 2 or 3 runs the full setup again.
        this.initialized = false;
        stopAdSync();
        if (adMetadataReceiveds!=null){
            adMetadataReceiveds.clear();
        }
        logAdSync("dispose adSyncController");
    }

    @Override
    public boolean isInitialized() {
        return initialized;
    }


}
