/*
 * Stand-in for the maker's licence server (AlvaZaAuth's native methods). It always refuses:
 * items are not activated, export is refused with code 2002, and live pushes are refused too.
 * Nothing passes it.
 */
package com.alvaza.shadows;

import android.content.Context;

import com.alvaza.base.auth.AlvaZaAuth;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

@Implements(AlvaZaAuth.class)
public class ShadowAlvaZaAuth {

    private static final String REFUSED = "{\"code\":2002,\"message\":\"not authorized\"}";

    @Implementation
    protected static void checkAppkey(Context context, String appKey, String appSecret, String signature,
                                      String secretStr, String str) {
    }

    @Implementation
    protected static int enableItem(int what) {
        return AlvaZaAuth.AUTH_NONACTIVATED;
    }

    @Implementation
    protected static void checkExport(Context context, String signature) {
        ReflectionHelpers.callStaticMethod(AlvaZaAuth.class, "getExportJson",
                ClassParameter.from(String.class, REFUSED));
    }

    @Implementation
    protected static boolean inited() {
        return false;
    }

    @Implementation
    protected static void getLiveRtmp(String uid) {
        ReflectionHelpers.callStaticMethod(AlvaZaAuth.class, "getJniRtmp",
                ClassParameter.from(String.class, REFUSED));
    }
}
