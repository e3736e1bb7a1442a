package com.common.apiutil.util;

import android.content.Context;

/** Stand-in for the Telpo device SDK's initialiser, which no registry serves: there is no device to set up. */
public class SDKUtil {
    private static SDKUtil instance;

    public static synchronized SDKUtil getInstance(Context context) {
        if (instance == null) instance = new SDKUtil();
        return instance;
    }

    public void initSDK() {}
}
