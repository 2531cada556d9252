/*
 * Bundles the inputs of one banner request in final fields set by the constructor and read through
 * getters. Only the semaphore and the id are assigned later, through setters, and toString joins
 * the id and source into a label for logging.
 */
package com.mirabex.tunekast3.utils.ads;

import android.app.Activity;

import com.admarvel.android.ads.AdMarvelView;
import com.mirabex.tunekast3.utils.HandlerWrapper;

import java.util.Map;
import java.util.concurrent.Semaphore;

/**
 * A banner request queued in AdMarvelRequestController: what to load into which view, the
 * listener to tell, and the semaphore the queue waits on until the ad arrives or fails.
 */
public class AdMarvelBannerRequest {
    /**
     * Used only in toString.
     */
    private final String source;
    private final Map<String, Object> adParameters;
    private final String partnerId;
    private final String siteId;
    private final Activity activity;
    private final AdMarvelView.AdMarvelViewListener listener;
    private final AdMarvelView adMarvelView;
    private final HandlerWrapper handlerWrapper;
    /**
     * Null until setSemaphore is called; getSemaphore returns null before that.
     */
    private Semaphore semaphore;
    /**
     * Stays 0 until setId is called, and then shows in toString.
     */
    private int id;

    public AdMarvelBannerRequest(String source, Map<String, Object> adParameters, String partnerId, String siteId,
            Activity activity, AdMarvelView.AdMarvelViewListener listener, AdMarvelView adMarvelView, HandlerWrapper handlerWrapper) {
        this.source = source;
        this.adParameters = adParameters;
        this.partnerId = partnerId;
        this.siteId = siteId;
        this.activity = activity;
        this.listener = listener;
        this.adMarvelView = adMarvelView;
        this.handlerWrapper = handlerWrapper;
    }

    public Map<String, Object> getAdParameters() {
        return adParameters;
    }

    public String getPartnerId() {
        return partnerId;
    }

    public String getSiteId() {
        return siteId;
    }

    public Activity getActivity() {
        return activity;
    }

    public AdMarvelView.AdMarvelViewListener getListener() {
        return listener;
    }

    public AdMarvelView getAdMarvelView() {
        return adMarvelView;
    }

    public HandlerWrapper getHandlerWrapper() {
        return handlerWrapper;
    }

    public Semaphore getSemaphore() {
        return semaphore;
    }

    public void setSemaphore(Semaphore semaphore) {
        this.semaphore = semaphore;
    }

    public void setId(int id) {
        this.id = id;
    }

    @Override
    public String toString() {
        // Example: id 3 and source "home" give "Request-3, from:home".
        return "Request-" + id + ", from:" + source;
    }
}
