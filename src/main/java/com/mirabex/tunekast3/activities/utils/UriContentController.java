package com.mirabex.tunekast3.activities.utils;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.text.TextUtils;

import com.axhive.logging.LogFactory;

import java.util.Locale;
import java.util.regex.Pattern;

/**
 * Turns what a menu item holds (a phone number, a tel:, sms:, smsto: or web address) into the URI
 * to use and, unless only resolving is asked for, opens it: tel: with ACTION_DIAL, smsto: with
 * ACTION_SENDTO, web pages in the web screen, other schemes with ACTION_VIEW.
 */
public class UriContentController {

    private static final Pattern PHONE_NUMBER = Pattern.compile("\\+?[0-9 ()./-]*[0-9][0-9 ()./-]*");
    private static final Pattern HOST_NAME = Pattern.compile("[^\\s/:]+\\.[^\\s/:]+(:[0-9]+)?(/\\S*)?");

    private final boolean defaultOpenUnknownUrls;
    private final boolean defaultAutoCompleteToHttp;
    private final boolean defaultJustResolve;
    private final Class<? extends Activity> webActivity;
    private final String webUrlExtra;
    private final String webExtraName;
    private final String webExtraValue;

    private boolean openUnknownUrls;
    private boolean autoCompleteToHttp;
    private boolean justResolve;
    private boolean usePhone;
    private boolean useSms;
    private String resolvedUrl;

    /**
     * @param webActivity the screen web pages open in, with the page under webUrlExtra and, when
     *                    webExtraName is not null, webExtraValue under that name.
     */
    public UriContentController(boolean openUnknownUrls, boolean autoCompleteToHttpAndOpen, boolean justResolve,
                                Class<? extends Activity> webActivity, String webUrlExtra,
                                String webExtraName, String webExtraValue) {
        this.defaultOpenUnknownUrls = openUnknownUrls;
        this.defaultAutoCompleteToHttp = autoCompleteToHttpAndOpen;
        this.defaultJustResolve = justResolve;
        this.webActivity = webActivity;
        this.webUrlExtra = webUrlExtra;
        this.webExtraName = webExtraName;
        this.webExtraValue = webExtraValue;
        clear();
    }

    /**
     * Back to the constructor's flags, no forced phone or SMS, no resolved address.
     */
    public UriContentController clear() {
        openUnknownUrls = defaultOpenUnknownUrls;
        autoCompleteToHttp = defaultAutoCompleteToHttp;
        justResolve = defaultJustResolve;
        usePhone = false;
        useSms = false;
        resolvedUrl = null;
        return this;
    }

    /**
     * Addresses with another scheme (mailto:, geo:, ...) are opened as they are.
     */
    public UriContentController setOpenUnknownUrls(boolean openUnknownUrls) {
        this.openUnknownUrls = openUnknownUrls;
        return this;
    }

    /**
     * A bare host name such as "station.com/page" becomes "http://station.com/page".
     */
    public UriContentController setAutoCompleteToHttpAndOpen(boolean autoCompleteToHttp) {
        this.autoCompleteToHttp = autoCompleteToHttp;
        return this;
    }

    /**
     * Numbers resolve to tel:, and anything that is not a number fails.
     */
    public UriContentController fourceUsePhone(boolean usePhone) {
        this.usePhone = usePhone;
        return this;
    }

    /**
     * Numbers resolve to smsto:, and anything that is not a number fails.
     */
    public UriContentController fourceUseSms(boolean useSms) {
        this.useSms = useSms;
        return this;
    }

    /**
     * resloverUrl only resolves and opens nothing.
     */
    public UriContentController justReslobeUrl(boolean justResolve) {
        this.justResolve = justResolve;
        return this;
    }

    /**
     * Resolves url (see getReslovedUrl) and opens it unless justReslobeUrl is set. Returns false
     * when the value cannot be resolved or nothing can open it.
     */
    public boolean resloverUrl(String url, Context context) {
        resolvedUrl = null;
        if (TextUtils.isEmpty(url) || TextUtils.isEmpty(url.trim())) {
            return false;
        }
        String value = url.trim();
        String lower = value.toLowerCase(Locale.US);

        String number = null;
        boolean fromSms = false;
        if (lower.startsWith("tel:")) {
            number = value.substring(4);
        } else if (lower.startsWith("smsto:")) {
            number = value.substring(6);
            fromSms = true;
        } else if (lower.startsWith("sms:")) {
            number = value.substring(4);
            fromSms = true;
        } else if (PHONE_NUMBER.matcher(value).matches()) {
            number = value;
        }

        if (number != null) {
            if (TextUtils.isEmpty(number.trim())) {
                return false;
            }
            boolean sms = useSms || (fromSms && !usePhone);
            resolvedUrl = (sms ? "smsto:" : "tel:") + number.trim();
        } else if (usePhone || useSms) {
            return false;
        } else if (lower.startsWith("http://") || lower.startsWith("https://")) {
            resolvedUrl = value;
        } else if (autoCompleteToHttp && HOST_NAME.matcher(value).matches()) {
            resolvedUrl = "http://" + value;
        } else if (openUnknownUrls && Uri.parse(value).getScheme() != null) {
            resolvedUrl = value;
        } else {
            return false;
        }
        LogFactory.get().i(UriContentController.class, "resolved " + url + " to " + resolvedUrl);
        return justResolve || open(context);
    }

    public String getReslovedUrl() {
        return resolvedUrl;
    }

    private boolean open(Context context) {
        Uri uri = Uri.parse(resolvedUrl);
        String scheme = uri.getScheme().toLowerCase(Locale.US);
        Intent intent;
        if ("tel".equals(scheme)) {
            intent = new Intent(Intent.ACTION_DIAL, uri);
        } else if ("smsto".equals(scheme)) {
            intent = new Intent(Intent.ACTION_SENDTO, uri);
        } else if (webActivity != null && ("http".equals(scheme) || "https".equals(scheme))) {
            intent = new Intent(context, webActivity);
            intent.setPackage(context.getPackageName());
            intent.putExtra(webUrlExtra, resolvedUrl);
            if (webExtraName != null) {
                intent.putExtra(webExtraName, webExtraValue);
            }
        } else {
            intent = new Intent(Intent.ACTION_VIEW, uri);
        }
        if (!(context instanceof Activity)) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        try {
            context.startActivity(intent);
            return true;
        } catch (ActivityNotFoundException e) {
            LogFactory.get().e(UriContentController.class, "nothing opens " + resolvedUrl, e);
            return false;
        }
    }
}
