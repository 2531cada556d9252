/*
 * Serializes AdMarvel banner ad requests so only one loads at a time. addRequest queues a request
 * with a fresh zero-permit semaphore and hands the shared runnable to a single-thread executor.
 * Each run posts the head request's view setup and requestNewAd to that request's handler, then
 * blocks the executor thread on the semaphore. The listener wrapper releases the semaphore when
 * the ad arrives or fails, and onPause releases every queued semaphore before clearing the list.
 * The request list is guarded by the controller's own monitor.
 */
package com.mirabex.tunekast3.utils.ads;

import android.app.Activity;

import com.admarvel.android.ads.AdMarvelUtils;
import com.admarvel.android.ads.AdMarvelView;
import com.mirabex.tunekast3.models.AdSyncData;
import com.mirabex.tunekast3.modules.TestingHelper;
import com.axhive.logging.LogFactory;
import com.google.inject.Inject;
import com.google.inject.Singleton;

import java.util.ArrayList;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Semaphore;

@Singleton
public class AdMarvelRequestController {


    @Inject
    public AdMarvelRequestController() {

    }

    /**
     * Each addRequest schedules one run, and each run handles only the head of the queue. That
     * request stays in the list while it is in flight and is removed only after the semaphore is
     * acquired.
     */
    private Runnable runnable = new Runnable() {
        @Override
        public void run() {
            log("run");
            AdMarvelBannerRequest request = null;
            // Only the lookup holds the lock; the ad call and the wait below happen outside it, so
            // addRequest and onPause are not held up by a request in flight.
            synchronized (AdMarvelRequestController.this) {
                if (requests.size() > 0) {
                    request = requests.get(0);
                }
            }

            if (request != null) {
                log("have request");

                if (request != null && request.getHandlerWrapper() != null) {
                    final AdMarvelBannerRequest localRequest = request;
                    // View setup, listener binding and requestNewAd run on the request's handler,
                    // not the executor thread. The listener gets this request's own semaphore, so
                    // the wait below ends for this request only.
                    request.getHandlerWrapper().post(new Runnable() {

                        @Override
                        public void run() {
                            AdMarvelView adMarvelView = localRequest.getAdMarvelView();
                            adMarvelView.setEnableAutoScaling(true);
                            adMarvelView.setEnableFitToScreenForTablets(true);
                            String partnerId = localRequest.getPartnerId();
                            String siteId = localRequest.getSiteId();

                            Map<String, Object> adParameters = localRequest.getAdParameters();
                            Activity activity = localRequest.getActivity();

                            adMarvelView.setListener(new AdMarvelViewListenerWrapper(localRequest, localRequest.getSemaphore(), testingHelper));
                            adMarvelView.requestNewAd(adParameters, partnerId, siteId, activity);
                            log("AdMarvel - requestNewAd: " + localRequest.toString());
                        }
                    });

                    try {
                        log("acquire");
                        // Blocks the single executor thread until the listener releases on receive
                        // or failure, or onPause releases it, so the next queued request cannot
                        // start before this one settles. Click, close, expand and request
                        // callbacks do not release.
                        request.getSemaphore().acquire();
                        log("acquire-complete");
                    } catch (InterruptedException e) {
                        log_e("RequestControllerListener: Interrrupted. ", e);
                    }

                    synchronized (AdMarvelRequestController.this) {
                        // If onPause already cleared the list, nothing is removed here.
                        requests.remove(request);
                    }

                }
            } else {
                log("no more requests");
            }
        }
    };

    /**
     * With a single thread, runs execute one after another, each waiting out its request before
     * the next looks at the head.
     */
    private ExecutorService executor = Executors.newSingleThreadExecutor();

    /**
     * Forwards each AdMarvel callback to the request's own listener when both exist. It releases
     * the semaphore on onReceiveAd and onFailedToReceiveAd, which unblocks the executor run
     * waiting on it.
     */
    private static class AdMarvelViewListenerWrapper implements AdMarvelView.AdMarvelViewListener {
        private AdMarvelBannerRequest request;
        private Semaphore semaphore;
        private TestingHelper helper;

        public AdMarvelViewListenerWrapper(AdMarvelBannerRequest request, Semaphore semaphore, TestingHelper helper) {
            this.request = request;
            this.semaphore = semaphore;
            this.helper = helper;
        }

        private void log(String message) {
            if (helper.isDebuging()) {
                LogFactory.get().i(AdSyncData.class, "RequestControllerListener: " + message);
            }
        }

        @Override
        public void onClickAd(AdMarvelView view, String url) {
            if (request != null && request.getListener() != null) {
                request.getListener().onClickAd(view, url);
                log("onClock, by :" + request.toString());
            }
        }

        @Override
        public void onClose(AdMarvelView adMarvelView) {
            if (request != null && request.getListener() != null) {
                request.getListener().onClose(adMarvelView);
                log("onClose, by :" + request.toString());
            }

        }

        @Override
        public void onExpand(AdMarvelView adMarvelView) {
            if (request != null && request.getListener() != null) {
                request.getListener().onExpand(adMarvelView);
                log("onExpand, by :" + request.toString());
            }

        }

        @Override
        public void onFailedToReceiveAd(AdMarvelView adMarvelView, int errorCode, AdMarvelUtils.ErrorReason errorReason) {
            if (request != null && request.getListener() != null) {
                request.getListener().onFailedToReceiveAd(adMarvelView, errorCode, errorReason);
                if (helper.isDebuging()) {
                    LogFactory.get().e(AdSyncData.class, "RequestControllerListener: onFailToReceiveAd (" +
                            errorCode + ", " + errorReason.toString() + "), by :" + request.toString());
                }
            }

            // The release happens even when no listener is attached, so a failed ad does not leave
            // the queue waiting.
            if (semaphore != null) {
                if (helper.isDebuging()) {
                    LogFactory.get().e(AdSyncData.class, "RequestControllerListener: release-on-fail");
                }
                semaphore.release();
            }
        }

        @Override
        public void onReceiveAd(AdMarvelView adMarvelView) {
            if (request != null && request.getListener() != null) {
                request.getListener().onReceiveAd(adMarvelView);
                log("onReceiveAd, by :" + request.toString());
            }

            if (semaphore != null) {
                log("release-on-receive");

                semaphore.release();
            }
        }

        @Override
        public void onRequestAd(AdMarvelView adMarvelView) {
            if (request != null && request.getListener() != null) {
                request.getListener().onRequestAd(adMarvelView);
                log("on request ad, by :" + request.toString());
            }

        }

    }

    private ArrayList<AdMarvelBannerRequest> requests = new ArrayList<>();

    public void onPause() {
        log("Pause");
        // Releasing each semaphore wakes the run blocked on the head request. Clearing the list
        // makes runs still pending in the executor find it empty and end.
        synchronized (this) {
            for (AdMarvelBannerRequest r : requests) {
                log("Clear request: " + r);
                if (r.getSemaphore() != null) {
                    r.getSemaphore().release();
                }
            }

            requests.clear();
        }
    }

    /**
     * Static, so ids keep rising across instances. It is incremented from addRequest under the
     * controller lock, and the first id is 1.
     */
    private static int requestId = 0;

    private int getRequestId() {
        requestId++;
        return requestId;
    }

    @Inject
    private TestingHelper testingHelper;

    public void addRequest(AdMarvelBannerRequest request) {
        synchronized (this) {
            // A zero-permit semaphore makes the run's acquire block until a callback or onPause
            // releases it.
            request.setSemaphore(new Semaphore(0));
            request.setId(getRequestId());

            ArrayList<AdMarvelBannerRequest> toRemove = new ArrayList<>();
            //TODO: Think about removing very first request
            for (int i = 1; i < requests.size(); ++i) {
                // Index 0 is skipped because the head may already be in flight, with a run waiting
                // on its semaphore. Example: queue [A(view1), B(view2), C(view1)] plus new
                // D(view1) leaves [A, B, D].
                if (requests.get(i).getAdMarvelView() == request.getAdMarvelView()) {
                    toRemove.add(requests.get(i));
                }
            }

            for (AdMarvelBannerRequest del : toRemove) {
                requests.remove(del);
            }

            requests.add(request);
        }

        log("Added request : " + request.toString());
        // One run is queued per added request. A run that finds the list empty, for instance after
        // duplicates were dropped or after onPause, just logs and ends.
        this.executor.execute(runnable);
    }

    private void log(String message) {
        if (testingHelper.isDebuging()) {
            LogFactory.get().i(AdSyncData.class, "RequestController: " + message);
        }
    }

    private void log_e(String message, Exception e) {
        if (testingHelper.isDebuging()) {
            LogFactory.get().e(AdSyncData.class, "RequestController: " + message, e);
        }
    }
}
