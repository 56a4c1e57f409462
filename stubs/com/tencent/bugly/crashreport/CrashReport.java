/*
 * Stand-in for Bugly's crash report: the real one sends reports to its maker's server, which can't be
 * had here, so this one reports nothing.
 */
package com.tencent.bugly.crashreport;

import android.content.Context;

public class CrashReport {
    public static void initCrashReport(Context context, String appId, boolean isDebug) {
    }
}
