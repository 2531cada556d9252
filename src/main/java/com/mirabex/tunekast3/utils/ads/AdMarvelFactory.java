package com.mirabex.tunekast3.utils.ads;

import android.location.Location;
import android.view.View;
import android.view.ViewGroup;

import com.admarvel.android.ads.AdMarvelUtils;
import com.admarvel.android.ads.AdMarvelView;
import com.mirabex.tunekast3.location.LocationProvider;
import com.axhive.logging.LogFactory;
import com.google.inject.Inject;
import com.google.inject.Singleton;

import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * Builds banner listeners and the targeting values every banner request carries.
 */
@Singleton
public class AdMarvelFactory {

    @Inject
    private LocationProvider locationProvider;

    /**
     * A listener that runs onReceived when an ad arrives and onFailed when none does. The other
     * callbacks are only logged under the tag.
     */
    public AdMarvelView.AdMarvelViewListener createAdViewListener(final Runnable onReceived, final Runnable onFailed, final String tag) {
        return new AdMarvelView.AdMarvelViewListener() {
            @Override
            public void onReceiveAd(AdMarvelView adMarvelView) {
                LogFactory.get().i(AdMarvelFactory.class, tag + ": ad received");
                if (onReceived != null) {
                    onReceived.run();
                }
            }

            @Override
            public void onFailedToReceiveAd(AdMarvelView adMarvelView, int errorCode, AdMarvelUtils.ErrorReason errorReason) {
                LogFactory.get().i(AdMarvelFactory.class, tag + ": no ad (" + errorCode + ", " + errorReason + ")");
                if (onFailed != null) {
                    onFailed.run();
                }
            }

            @Override
            public void onRequestAd(AdMarvelView adMarvelView) {
                LogFactory.get().i(AdMarvelFactory.class, tag + ": ad requested");
            }

            @Override
            public void onClickAd(AdMarvelView adMarvelView, String url) {
                LogFactory.get().i(AdMarvelFactory.class, tag + ": ad clicked, " + url);
            }

            @Override
            public void onExpand(AdMarvelView adMarvelView) {
                LogFactory.get().i(AdMarvelFactory.class, tag + ": ad expanded");
            }

            @Override
            public void onClose(AdMarvelView adMarvelView) {
                LogFactory.get().i(AdMarvelFactory.class, tag + ": ad closed");
            }
        };
    }

    /**
     * Adds the device location to the banner targeting, in the form the interstitials use, when
     * a location is known.
     */
    public void setAdditionalParams(Map<String, Object> params) {
        Location location = locationProvider == null ? null : locationProvider.getCurrentLocation();
        if (location != null) {
            params.put("GEOLOCATION", String.format(Locale.US, "%f,%f", location.getLatitude(), location.getLongitude()));
            params.put("LOCATION_OBJECT", location);
        }
    }

    /**
     * Adds every view below root that is an instance of type to result, depth first.
     */
    public static void findViewOfTypeInHierarhy(View root, Class<?> type, List<View> result) {
        if (root instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) root;
            for (int i = 0; i < group.getChildCount(); i++) {
                View child = group.getChildAt(i);
                if (type.isInstance(child)) {
                    result.add(child);
                }
                findViewOfTypeInHierarhy(child, type, result);
            }
        }
    }

    /**
     * Writes one line per view (class, id, size, visibility), each level one indent deeper.
     */
    public static void logHierarhy(View view, String indent, StringBuilder out) {
        out.append(indent).append(view.getClass().getSimpleName())
                .append(" id=").append(view.getId())
                .append(" ").append(view.getWidth()).append("x").append(view.getHeight())
                .append(view.getVisibility() == View.VISIBLE ? "" : (view.getVisibility() == View.GONE ? " gone" : " invisible"))
                .append('\n');
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                logHierarhy(group.getChildAt(i), indent + "-", out);
            }
        }
    }
}
