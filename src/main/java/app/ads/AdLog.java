/*
 * Writes debug log lines only when the running app is debuggable, checking the application flags
 * on every call.
 */
package app.ads;

import android.content.pm.ApplicationInfo;
import android.util.Log;

import com.smartads.plugin.GameApplication;

public class AdLog {

    public static boolean isDebug() {
        return (GameApplication.getInstance().getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0;
    }

    public static void log(String message, String tag) {
        if (isDebug()) {
            Log.d(tag, message);
        }
    }
}
