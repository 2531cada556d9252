package com.mirabex.tunekast3;

import android.content.Context;
import android.content.Intent;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/** Test-only shadow: Robolectric cannot answer IPackageManager.getSdkSandboxPackageName(), which
 *  ActivityThread.performLaunchActivity asks on SDK 34+ when LocalActivityManager embeds a child activity. */
@Implements(className = "android.app.sdksandbox.sandboxactivity.SdkSandboxActivityAuthority", isInAndroidSdk = false)
public class ShadowSdkSandboxActivityAuthority {
    @Implementation
    protected static boolean isSdkSandboxActivityIntent(Context context, Intent intent) {
        return false;
    }
}
