package com.mirabex.tunekast3.utils.ads;

import java.util.HashMap;
import java.util.Map;

/**
 * One interstitial request. targetParams is a copy of the given parameters, never null, so
 * targeting values can be added to it.
 */
public class InterstitialRequestInfo {
    public String key;
    public String partnerId;
    public String siteId;
    public Map<String, Object> targetParams;

    public InterstitialRequestInfo(String name, Map<String, Object> requestParams, String partnerId, String siteId) {
        this.key = name;
        this.partnerId = partnerId;
        this.siteId = siteId;
        this.targetParams = requestParams == null ? new HashMap<String, Object>() : new HashMap<String, Object>(requestParams);
    }
}
