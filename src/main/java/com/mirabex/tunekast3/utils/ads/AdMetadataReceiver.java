package com.mirabex.tunekast3.utils.ads;

/**
 * Told by AdSyncController when a new ad-sync id arrives.
 */
public interface AdMetadataReceiver {
    void onAdMetadata();
}
