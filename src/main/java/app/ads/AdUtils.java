/*
 * Reads ad settings from the app's private preferences file and tells whether an ad network's SDK
 * is in the app. getConfigMap turns a stored JSON object into a name-to-text map. The three
 * network checks share one class lookup and differ only in whether "fbn" counts. parseInt gives a
 * fallback instead of throwing.
 */
package app.ads;

import android.content.Context;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

public class AdUtils {

    // SharedPreferences file of the stored remote config
    public static final String CONFIG_FILE = "ad_config";

    /**
     * @return the JSON object stored under key, its values as text; null when absent or not an object
     */
    public static Map<String, String> getConfigMap(Context context, String key) {
        // A key that was never written, or a preferences file that does not exist yet, gives null
        // text and so a null map.
        String text = context.getSharedPreferences(CONFIG_FILE, Context.MODE_PRIVATE).getString(key, null);
        if (text == null) {
            return null;
        }
        try {
            JSONObject json = new JSONObject(text);
            Map<String, String> map = new HashMap<String, String>();
            Iterator<String> keys = json.keys();
            while (keys.hasNext()) {
                String name = keys.next();
                // getString turns numbers and booleans into text, so {"admob":5} and {"admob":"5"}
                // both map admob to "5".
                map.put(name, json.getString(name));
            }
            return map;
        } catch (JSONException e) {
            return null;
        }
    }

    public static boolean isBannerNetworkAvailable(String name) {
        return isSdkPresent(name, true);
    }

    public static boolean isNgsNetworkAvailable(String name) {
        return isSdkPresent(name, true);
    }

    public static boolean isNativeNetworkAvailable(String name) {
        return isSdkPresent(name, false);
    }

    // A network is available when its SDK's class is in the app
    private static boolean isSdkPresent(String name, boolean withFbn) {
        String sdkClass;
        if ("admob".equals(name)) {
            sdkClass = "com.google.android.gms.ads.AdRequest";
        } else if ("facebook".equals(name) || (withFbn && "fbn".equals(name))) {
            sdkClass = "com.facebook.ads.AudienceNetworkAds";
        } else {
            return false;
        }
        try {
            // Only whether the class exists matters, so the loaded class is discarded.
            Class.forName(sdkClass);
            return true;
        } catch (ClassNotFoundException e) {
            return false;
        }
    }

    /**
     * Null or non-numeric text gives the fallback, for example parseInt("x", 0) is 0, because
     * Integer.parseInt throws NumberFormatException for both.
     */
    public static int parseInt(String text, int fallback) {
        try {
            return Integer.parseInt(text);
        } catch (NumberFormatException e) {
            return fallback;
        }
    }
}
