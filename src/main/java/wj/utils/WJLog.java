/*
 * Debug and error logging helpers that all write under one shared tag.
 */
package wj.utils;

import android.util.Log;

public class WJLog {

    private static final String TAG = "wjutils";

    public static void LOGD(String msg) {
        Log.d(TAG, msg);
    }

    public static void LOGE(String msg) {
        Log.e(TAG, msg);
    }
}
