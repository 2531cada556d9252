package com.mirabex.tunekast3.utils.ads;

/**
 * A screen that can request and show an image interstitial.
 */
public interface WithInterstitialRequest {
    void requestAdInterstitial(String adSync, String tag);
}
