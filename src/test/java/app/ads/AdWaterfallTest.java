/*
 * Robolectric tests that pin down the ad waterfall's behaviour against the ad_config preferences
 * file and the static AdConfig fields. Each test starts with a config marked as updated at time 1
 * by plugin version 11. It then writes control JSON under keys such as banner_ctrl and checks the
 * returned lists, rendered as name=weight text by describe. AdConfig and the default locale are
 * global, so reset restores every field after each test; a new AdConfig field needs a line there,
 * or later tests see leftover values.
 */
package app.ads;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.telephony.TelephonyManager;

import com.google.ads.mediation.admob.AdMobAdapter;
import com.google.android.gms.ads.AdRequest;
import com.smartads.plugin.GameApplication;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

@RunWith(RobolectricTestRunner.class)
public class AdWaterfallTest {

    /**
     * Captured when JUnit creates the instance for a test, before that test changes the default,
     * so reset can put the default back.
     */
    private final Locale locale = Locale.getDefault();
    private SharedPreferences config;

    @Before
    public void storeFreshConfig() {
        config = GameApplication.getInstance().getSharedPreferences("ad_config", Context.MODE_PRIVATE);
        // Update time 1 is long past, so with interval 0 the config counts as old enough. Version
        // 11 is the lowest the native-list test accepts.
        config.edit().putLong("config_update_time", 1).putInt("plugin_version", 11).commit();
    }

    @After
    public void reset() {
        Locale.setDefault(locale);
        AdConfig.childDirected = false;
        AdConfig.regionMode = "0";
        AdConfig.configRequestInterval = 0;
        AdConfig.excludeNetworksEnabled = false;
        AdConfig.excludedNetworks = new String[0];
        AdConfig.bannerAutoRefresh = false;
        AdConfig.bannerAdmobIndex = -1;
        AdConfig.bannerAdmobWeights = new String[0];
        AdConfig.ngsAdmobIndex = -1;
        AdConfig.ngsAdmobWeights = new String[0];
        AdConfig.nativeWithBanner = 0;
        AdConfig.nativeWithNgs = 0;
    }

    private void store(String key, String json) {
        // commit writes synchronously, so the next read in the same test sees the value.
        config.edit().putString(key, json).commit();
    }

    /**
     * Null stays null so tests can assert an absent list; admob with weight 5 renders as
     * "[admob=5]".
     */
    private static String describe(List<NetworkWeight> list) {
        if (list == null) {
            return null;
        }
        List<String> names = new ArrayList<String>();
        for (NetworkWeight o : list) {
            names.add(o.name + "=" + o.weight);
        }
        return names.toString();
    }

    private static NetworkWeight network(String name, int weight) {
        NetworkWeight o = new NetworkWeight();
        o.name = name;
        o.weight = weight;
        return o;
    }

    @Test
    public void buildAdRequestMarksChildDirectedRequestsForFamilies() {
        // Without childDirected, the request carries no AdMob extras bundle at all, not a bundle
        // holding false.
        assertNull(AdWaterfall.buildAdRequest().getNetworkExtrasBundle(AdMobAdapter.class));
        AdConfig.childDirected = true;
        AdRequest request = AdWaterfall.buildAdRequest();
        assertTrue(request.getNetworkExtrasBundle(AdMobAdapter.class).getBoolean("is_designed_for_families"));
    }

    @Test
    public void pickWeightedNetworkNeverPicksWeightZero() {
        List<NetworkWeight> list = Arrays.asList(network("a", 0), network("b", 5));
        // With weights 0 and 5, all 300 draws give b, so weight 0 is never chosen. All-zero, null
        // and empty lists give null.
        for (int i = 0; i < 300; i++) {
            assertEquals("b", AdWaterfall.pickWeightedNetwork(list));
        }
        assertNull(AdWaterfall.pickWeightedNetwork(Arrays.asList(network("a", 0), network("b", 0))));
        assertNull(AdWaterfall.pickWeightedNetwork(null));
        assertNull(AdWaterfall.pickWeightedNetwork(Collections.<NetworkWeight>emptyList()));
    }

    @Test
    public void bannerListKeepsAvailableNetworksAndReadsAuto() {
        store("banner_ctrl", "{\"exe\":\"on\",\"auto\":\"true\",\"admob\":\"5\",\"facebook\":\"3\",\"fbn\":\"2\"}");
        // facebook and fbn have no SDK in this build
        assertEquals("[admob=5]", describe(AdWaterfall.getBannerList()));
        // The "auto" entry sets the global bannerAutoRefresh as a side effect of building the
        // list, and neither it nor "exe" becomes a network.
        assertTrue(AdConfig.bannerAutoRefresh);
    }

    @Test
    public void listsWaitForAStoredConfigOlderThanTheInterval() {
        store("banner_ctrl", "{\"exe\":\"on\",\"admob\":\"5\"}");
        AdConfig.configRequestInterval = 60000;
        // Update time "now" with a 60000 ms interval is too fresh, so there is no list.
        config.edit().putLong("config_update_time", System.currentTimeMillis()).commit();
        assertNull(AdWaterfall.getBannerList());
        // With the update time removed it reads as 0, and that also gives no list, even with
        // interval 0.
        config.edit().remove("config_update_time").commit();
        AdConfig.configRequestInterval = 0;
        assertNull(AdWaterfall.getBannerList());
    }

    @Test
    public void configOffOrMissingGivesNoList() {
        // exe "off", text that is not JSON, and exe "1" with only a weight of -1 each give null
        // rather than an empty list.
        store("banner_ctrl", "{\"exe\":\"off\",\"admob\":\"5\"}");
        assertNull(AdWaterfall.getBannerList());
        store("banner_ctrl", "not json");
        assertNull(AdWaterfall.getBannerList());
        store("banner_ctrl", "{\"exe\":\"1\",\"admob\":\"-1\"}");
        assertNull(AdWaterfall.getBannerList());
    }

    @Test
    public void controlKeyFollowsRegionModeAndRegion() {
        store("banner_ctrl", "{\"exe\":\"on\",\"admob\":\"1\"}");
        store("cn_b_ctrl", "{\"exe\":\"on\",\"admob\":\"2\"}");
        // Under the China locale, mode "0" still reads banner_ctrl (weight 1), while modes "2" and
        // "1" read cn_b_ctrl (weight 2) before any SIM country is set.
        Locale.setDefault(Locale.CHINA);
        assertEquals("[admob=1]", describe(AdWaterfall.getBannerList()));
        AdConfig.regionMode = "2";
        assertEquals("[admob=2]", describe(AdWaterfall.getBannerList()));
        AdConfig.regionMode = "1";
        assertEquals("[admob=2]", describe(AdWaterfall.getBannerList()));
        TelephonyManager telephony = (TelephonyManager) GameApplication.getInstance()
                .getSystemService(Context.TELEPHONY_SERVICE);
        // A US SIM sends mode "1" back to banner_ctrl, and a US locale does the same for mode "2".
        shadowOf(telephony).setSimCountryIso("us");
        assertEquals("[admob=1]", describe(AdWaterfall.getBannerList()));
        Locale.setDefault(Locale.US);
        AdConfig.regionMode = "2";
        assertEquals("[admob=1]", describe(AdWaterfall.getBannerList()));
    }

    @Test
    public void admobListOverridesOrAddsAdmob() {
        // admob_list "7,9" replaces the admob weight 5: index -1 picks 7 and index 4 picks 9.
        store("banner_ctrl", "{\"exe\":\"on\",\"admob\":\"5\",\"admob_list\":\"7,9\"}");
        assertEquals("[admob=7]", describe(AdWaterfall.getBannerList()));
        AdConfig.bannerAdmobIndex = 4;
        assertEquals("[admob=9]", describe(AdWaterfall.getBannerList()));
        // With no admob key, admob_list still adds admob, while facebook drops out for lack of its
        // SDK.
        store("banner_ctrl", "{\"exe\":\"on\",\"facebook\":\"2\",\"admob_list\":\"3\"}");
        assertEquals("[admob=3]", describe(AdWaterfall.getBannerList()));
    }

    @Test
    public void excludedNetworksLeaveTheBannerList() {
        store("banner_ctrl", "{\"exe\":\"on\",\"admob\":\"5\",\"admob_list\":\"7\"}");
        // "ADMOB" removes admob here even though the case differs, and it also removes the entry
        // from admob_list. The result is an empty list, not null.
        AdConfig.excludeNetworksEnabled = true;
        AdConfig.excludedNetworks = new String[]{"ADMOB"};
        assertEquals("[]", describe(AdWaterfall.getBannerList()));
    }

    @Test
    public void ngsListUsesItsOwnKeysAndNoExclusion() {
        store("ngs_ctrl", "{\"exe\":\"on\",\"admob\":\"4\",\"facebook\":\"3\"}");
        store("cn_ngs_ctrl", "{\"exe\":\"true\",\"fbn\":\"2\",\"admob_list\":\"6\"}");
        // The same exclusion that empties the banner list leaves admob in the NGS list.
        AdConfig.excludeNetworksEnabled = true;
        AdConfig.excludedNetworks = new String[]{"admob"};
        assertEquals("[admob=4]", describe(AdWaterfall.getNgsList()));
        Locale.setDefault(Locale.CHINA);
        AdConfig.regionMode = "2";
        // In China with mode "2", the list comes from cn_ngs_ctrl, where exe "true" counts as on.
        // fbn drops out without the Facebook SDK, and admob_list adds admob at 6.
        assertEquals("[admob=6]", describe(AdWaterfall.getNgsList()));
    }

    @Test
    public void nativeListStoresItsFlags() {
        store("native_ctrl", "{\"exe\":\"on\",\"admob\":\"5\",\"facebook\":\"3\",\"withBanner\":\"1\",\"withNgs\":\"x\"}");
        // Starting nativeWithNgs at 7 shows that the unparseable "x" writes 0 instead of keeping
        // the old value; withBanner "1" gives 1.
        AdConfig.nativeWithNgs = 7;
        assertEquals("[admob=5]", describe(AdWaterfall.getNativeList()));
        assertEquals(1, AdConfig.nativeWithBanner);
        assertEquals(0, AdConfig.nativeWithNgs);
    }

    @Test
    public void nativeListNeedsPluginVersion11AndA320dpScreen() {
        store("native_ctrl", "{\"exe\":\"on\",\"admob\":\"5\"}");
        // Plugin version 10 gives no native list. At 11, a screen 300dp wide still gives none.
        config.edit().putInt("plugin_version", 10).commit();
        assertNull(AdWaterfall.getNativeList());
        config.edit().putInt("plugin_version", 11).commit();
        RuntimeEnvironment.setQualifiers("w300dp-h470dp");
        assertNull(AdWaterfall.getNativeList());
    }

    @Test
    public void logNetworkListLogsOnlyInDebuggableApps() {
        ApplicationInfo info = GameApplication.getInstance().getApplicationInfo();
        List<NetworkWeight> list = Arrays.asList(network("admob", 5), network("facebook", 3));
        // The flag is cleared and then set on the live ApplicationInfo that AdLog.isDebug reads,
        // so the same call first logs nothing, then logs once.
        info.flags &= ~ApplicationInfo.FLAG_DEBUGGABLE;
        AdWaterfall.logNetworkList(list, "Banner");
        assertTrue(ShadowLog.getLogsForTag("Banner").isEmpty());
        info.flags |= ApplicationInfo.FLAG_DEBUGGABLE;
        AdWaterfall.logNetworkList(list, "Banner");
        // The whole list goes into one message under the given tag, each entry as name=weight
        // followed by a comma, the last one included.
        assertEquals("admob=5,facebook=3,", ShadowLog.getLogsForTag("Banner").get(0).msg);
    }

    @Test
    public void enableSwitchesTheWaterfall() {
        // enable and disable switch the state that isEnabled reports.
        AdWaterfall.enable();
        assertTrue(AdWaterfall.isEnabled());
        AdWaterfall.disable();
        assertFalse(AdWaterfall.isEnabled());
    }
}
