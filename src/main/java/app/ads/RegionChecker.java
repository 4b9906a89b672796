/*
 * Answers two region questions through one shared instance: isChina reads the country of the
 * default locale, and isOverseas reads the SIM's country code.
 */
package app.ads;

import android.content.Context;
import android.telephony.TelephonyManager;
import android.text.TextUtils;

import com.smartads.plugin.GameApplication;

import java.util.Locale;

public class RegionChecker {

    private static final RegionChecker instance = new RegionChecker();

    public static RegionChecker getInstance() {
        return instance;
    }

    public boolean isChina() {
        return "CN".equalsIgnoreCase(Locale.getDefault().getCountry());
    }

    /**
     * SIM 卡国家已知且不是中国
     */
    public boolean isOverseas() {
        TelephonyManager tm = (TelephonyManager) GameApplication.getInstance().getSystemService(Context.TELEPHONY_SERVICE);
        String iso = tm.getSimCountryIso();
        // With no SIM or an unknown country the code is empty, so the result is false, not
        // overseas.
        return !TextUtils.isEmpty(iso) && !iso.equalsIgnoreCase("cn");
    }
}
