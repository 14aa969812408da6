/*
 * Stand-in for xUtils' helpers: the user agent HttpHelper sends.
 */
package com.lidroid.xutils.util;

import android.content.Context;
import android.os.Build;

public class OtherUtils {

    public static String getUserAgent(Context context) {
        return "Mozilla/5.0 (Linux; Android " + Build.VERSION.RELEASE + "; " + Build.MODEL + ")";
    }
}
