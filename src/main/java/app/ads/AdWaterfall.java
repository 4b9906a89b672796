/*
 * Chooses which ad networks serve banner, NGS and native ads, and builds the AdMob request. Each
 * get*List call first checks shouldRequestConfig. It then reads a key-value map, picked by region
 * in the matching get*Control, turns it into weighted NetworkWeight entries with a parse*Config
 * method, and drops names that fail the AdUtils availability check. For banner and NGS, the admob
 * weight can then be replaced by an entry from an admob_list kept in AdConfig, and banner lists
 * also lose excluded networks. pickWeightedNetwork draws one name from such a list in proportion
 * to its weights. The parse methods also write shared AdConfig fields, so the admob override later
 * in the same call reads values that the parse step has just set.
 */
package app.ads;

import android.os.Bundle;
import android.text.TextUtils;

import com.google.ads.mediation.admob.AdMobAdapter;
import com.google.android.gms.ads.AdRequest;
import com.smartads.ads.AdSize;
import com.smartads.plugin.GameApplication;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * All members are static, so the enabled flag and every AdConfig field touched here are shared
 * process-wide and are not guarded by any lock.
 */
public class AdWaterfall {

    /**
     * Written only by enable and disable and read by isEnabled; none of the list or request logic
     * below consults it.
     */
    private static boolean enabled = false;

    /**
     * Returns a fresh AdRequest on every call, so it picks up a change to AdConfig.childDirected
     * made at any time before the call.
     */
    public static AdRequest buildAdRequest() {

        AdRequest request;
        // The child-directed path does two things: it adds the families flag as an AdMob network
        // extra, and it tags the request for child-directed treatment through the builder.
        if (AdConfig.childDirected) {
            AdLog.log("idea ...", "admob");
            Bundle extras = new Bundle();
            extras.putBoolean("is_designed_for_families", true);
            request =
                    new AdRequest.Builder().addNetworkExtrasBundle(AdMobAdapter.class, extras).tagForChildDirectedTreatment(true)
                                           .build();
        } else {
            AdLog.log("good idea ...", "admob");
            request = new AdRequest.Builder().build();
        }
        return request;
    }

    /**
     * 权重网络选择算法
     *
     * @return 网络平台名称
     */
    public static String pickWeightedNetwork(List<NetworkWeight> values) {
        // A null or empty list returns null before any array is built, so callers must handle null
        // as well as a name.
        int length;
        if (values == null || values.size() == 0) {
            return null;
        } else {
            length = values.size();
        }
        // Build sum of input values
        int[] distribution = new int[length];
        int sum = 0;
        for (int ii = 0; ii < distribution.length; ii++) {
            sum += values.get(ii).weight;
            distribution[ii] = sum;
        }
        // Return randomly
        int rand = sum == 0 ? 0 : RandomUtil.nextInt(sum);
        for (int ii = 0; ii < distribution.length; ii++) {
            // rand ranges 0..sum-1, so a network of weight w owns w of the values below its
            // running total: weights [2,3] give totals [2,5]; rand 0..1 picks the first (2 of 5)
            // and rand 2..4 the second (3 of 5). Weight 0 is never picked.
            if (distribution[ii] > rand) {
                return values.get(ii).name;
            }
        }
        // Reached only when the sum is 0, because otherwise the last running total equals sum and
        // is always greater than rand.
        return null;
    }

    /**
     * Returns null in three cases: the config is not due, the parsed map is off or empty, or
     * parsing yields no entries. Otherwise it returns a new list that may still be empty after
     * filtering, which pickWeightedNetwork turns into null.
     */
    public static List<NetworkWeight> getBannerList() {
        // 是否需要请求配置
        if (shouldRequestConfig()) {
            // 获取配置
            List<NetworkWeight> list = parseBannerConfig(getBannerControl());
            if (list == null || list.size() == 0) {
                return null;
            }
            // 校验有效性
            List<NetworkWeight> tmpList = new ArrayList<NetworkWeight>();
            for (NetworkWeight o : list) {
                if (o != null && !TextUtils.isEmpty(o.name) && AdUtils.isBannerNetworkAvailable(o.name)) {
                    tmpList.add(o);
                }
            }
            list = tmpList;
            // An index of -1 means no admob_list has been seen; parseBannerConfig moves it to 0
            // the first time that key is present.
            if (AdConfig.bannerAdmobIndex != -1) {
                // admob变换权重不为-1,取本地搞的list
                int admobIndex = 0;
                // Indices past the end are clamped to the last entry: with weights "5,3,1" and
                // index 7, admobIndex becomes 2 and weight 1 is used.
                if (AdConfig.bannerAdmobIndex <= (AdConfig.bannerAdmobWeights.length - 1)) {
                    admobIndex = AdConfig.bannerAdmobIndex;
                } else {
                    admobIndex = AdConfig.bannerAdmobWeights.length - 1;
                }
                boolean containsAdmob = false;
                for (NetworkWeight o : list) {
                    if (o != null && !TextUtils.isEmpty(o.name) && o.name.equalsIgnoreCase("admob")) {
                        containsAdmob = true;
                        try {
                            // The list weight overrides whatever the admob key gave, and every
                            // admob entry that matches, ignoring case, gets the same value.
                            o.weight = Integer.parseInt(AdConfig.bannerAdmobWeights[admobIndex]);
                        } catch (Exception e) {
                            o.weight = 0;
                        }
                    }
                }
                if (!containsAdmob) {
                    NetworkWeight o = new NetworkWeight();
                    o.name = "admob";
                    // As in the loop above, a non-numeric admob_list entry gives weight 0.
                    o.weight = AdUtils.parseInt(AdConfig.bannerAdmobWeights[admobIndex], 0);
                    list.add(o);
                }
            }

            // Exclusion runs after the admob step, so an excluded admob is still removed even if
            // it was just added.
            if (AdConfig.excludeNetworksEnabled) {
                String[] excludedNetworks = AdConfig.excludedNetworks;
                for (int i = 0; i < excludedNetworks.length; i++) {
                    String excludedNetwork = excludedNetworks[i];
                    for (int j = 0; j < list.size(); j++) {
                        NetworkWeight o = list.get(j);
                        if (o != null && !TextUtils.isEmpty(o.name) && o.name.equalsIgnoreCase(excludedNetwork)) {
                            // After a removal the next entry shifts into slot j, so j is stepped
                            // back to check that slot again rather than skip it.
                            list.remove(j);
                            j--;
                        }
                    }
                }
            }

            return list;
        }
        return null;
    }

    /**
     * The map must hold exe set to on, true or 1, ignoring case; any other value, or a null or
     * empty map, gives null and leaves AdConfig untouched.
     */
    private static List<NetworkWeight> parseBannerConfig(Map<String, String> map) {
        List<NetworkWeight> banner_list = new ArrayList<NetworkWeight>();
        NetworkWeight o;
        if ((map == null) || (map.size() <= 0) || TextUtils.isEmpty(map.get("exe")) || !(map.get("exe").equalsIgnoreCase("on") || map.get("exe").equalsIgnoreCase("true") || map.get("exe").equalsIgnoreCase("1"))) {
            banner_list = null;
        } else {
            // The auto key sets bannerAutoRefresh only when present, so an absent key keeps the
            // earlier value; any text other than on, true or 1 turns it off.
            if (!TextUtils.isEmpty(map.get("auto"))){
                /**
                 * 是否自动刷新Banner广告
                 */
                AdConfig.bannerAutoRefresh = map.get("auto").equalsIgnoreCase("on") ||map.get("auto").equalsIgnoreCase("true")
                        ||map.get("auto").equalsIgnoreCase("1");
            }
            if (!TextUtils.isEmpty(map.get("admob_list"))) {
                // Resets the index only from -1, so an index already advanced elsewhere is kept
                // when a new weight list arrives.
                if(AdConfig.bannerAdmobIndex == -1){
                    AdConfig.bannerAdmobIndex = 0;
                }
                // The weights are stored as raw strings and parsed only when getBannerList applies
                // them; spaces after the commas stay in each entry.
                AdConfig.bannerAdmobWeights = map.get("admob_list").split(",");
            }
            if (!TextUtils.isEmpty(map.get("admob"))) {
                o = new NetworkWeight();
                o.name = "admob";
                // Always true here, since the outer check already passed; the 0 branch is never
                // reached. Non-numeric text also gives weight 0.
                if (!TextUtils.isEmpty(map.get("admob"))) {
                    o.weight = AdUtils.parseInt(map.get("admob"), 0);
                } else {
                    o.weight = 0;
                }
                // A weight of -1 removes the network from the list. A weight of 0 keeps it in the
                // list, but pickWeightedNetwork will never choose it.
                if (o.weight != -1) {
                    banner_list.add(o);
                }
            }
            if (!TextUtils.isEmpty(map.get("facebook"))) {
                o = new NetworkWeight();
                o.name = "facebook";
                if (!TextUtils.isEmpty(map.get("facebook"))) {
                    o.weight = AdUtils.parseInt(map.get("facebook"), 0);
                } else {
                    o.weight = 0;
                }
                if (o.weight != -1) {
                    banner_list.add(o);
                }
            }
            if (!TextUtils.isEmpty(map.get("fbn"))) {
                o = new NetworkWeight();
                o.name = "fbn";
                if (!TextUtils.isEmpty(map.get("fbn"))) {
                    o.weight = AdUtils.parseInt(map.get("fbn"), 0);
                } else {
                    o.weight = 0;
                }
                if (o.weight != -1) {
                    banner_list.add(o);
                }
            }
        }
        return banner_list;
    }

    /**
     * Region mode "0" always uses banner_ctrl. Mode "2" uses cn_b_ctrl whenever the device is
     * judged to be in China. Any other mode also requires that it is not judged overseas.
     */
    public static Map<String,String> getBannerControl() {
        Map<String, String> map;
        if (AdConfig.regionMode.equalsIgnoreCase("0")) {
            map = AdUtils.getConfigMap(GameApplication.getInstance(), "banner_ctrl");
        } else if (AdConfig.regionMode.equalsIgnoreCase("2")) {
            if (RegionChecker.getInstance().isChina()) {
                map = AdUtils.getConfigMap(GameApplication.getInstance(),
                        "cn_b_ctrl");

            } else {
                map = AdUtils.getConfigMap(GameApplication.getInstance(),
                        "banner_ctrl");
            }
        } else {
            if (!RegionChecker.getInstance().isOverseas() && RegionChecker.getInstance().isChina()) {
                map = AdUtils.getConfigMap(GameApplication.getInstance(),
                        "cn_b_ctrl");
            } else {
                map = AdUtils.getConfigMap(GameApplication.getInstance(),
                        "banner_ctrl");
            }
        }
        return map;
    }

    public static void enable() {
        AdWaterfall.enabled = true;
    }

    /**
     * Builds one line of name=weight pairs, each followed by a comma, e.g. admob 3 and facebook 2
     * give "admob=3,facebook=2,". Null entries are skipped, and nothing is built unless debug
     * logging is on.
     */
    public static void logNetworkList(List<NetworkWeight> networkList, String tag) {
        if (AdLog.isDebug()) {
            if (networkList != null) {
                try {
                    String text = "";
                    for (NetworkWeight o : networkList) {
                        if (o != null) {
                            text += o.name + "=" + o.weight + ",";
                        }
                    }
                    AdLog.log(text, tag);
                } catch (Exception e) {
                    e.printStackTrace();
                }

            }
        }
    }

    public static boolean isEnabled() {
        return enabled;
    }

    /**
     * Follows the same steps as getBannerList, using the NGS availability check and the ngsAdmob
     * fields, but it has no exclusion step, so excluded networks stay in this list.
     */
    public static List<NetworkWeight> getNgsList() {
        // 是否需要请求配置
        if (shouldRequestConfig()) {
            // 获取配置
            List<NetworkWeight> list = parseNgsConfig(getNgsControl());
            if (list == null || list.size() == 0) {
                return null;
            }
            // 校验有效性
            List<NetworkWeight> tmpList = new ArrayList<NetworkWeight>();
            for (NetworkWeight o : list) {
                if (o != null && !TextUtils.isEmpty(o.name) && AdUtils.isNgsNetworkAvailable(o.name)) {
                    tmpList.add(o);
                }
            }
            list = tmpList;
            if (AdConfig.ngsAdmobIndex != -1) {
                // admob变换权重不为-1,取本地搞的list
                int admobIndex = 0;
                if (AdConfig.ngsAdmobIndex <= (AdConfig.ngsAdmobWeights.length - 1)) {
                    admobIndex = AdConfig.ngsAdmobIndex;
                } else {
                    admobIndex = AdConfig.ngsAdmobWeights.length - 1;
                }
                boolean containsAdmob = false;
                for (NetworkWeight o : list) {
                    if (o != null && !TextUtils.isEmpty(o.name)
                            && o.name.equalsIgnoreCase("admob")) {
                        containsAdmob = true;
                        try {
                            o.weight = Integer
                                    .parseInt(AdConfig.ngsAdmobWeights[admobIndex]);
                        } catch (Exception e) {
                            o.weight = 0;
                        }
                    }
                }
                if (!containsAdmob) {
                    NetworkWeight o = new NetworkWeight();
                    o.name = "admob";
                    // As in getBannerList, a non-numeric admob_list entry gives weight 0.
                    o.weight = AdUtils.parseInt(AdConfig.ngsAdmobWeights[admobIndex], 0);
                    list.add(o);
                }
            }
            return list;
        }
        return null;
    }

    /**
     * Same gate and per-network parsing as parseBannerConfig, but without an auto-refresh key;
     * only admob_list touches AdConfig here.
     */
    private static List<NetworkWeight> parseNgsConfig(Map<String, String> map) {
        List<NetworkWeight> ngs_list = new ArrayList<NetworkWeight>();
        NetworkWeight o;
        if ((map == null) || (map.size() <= 0) || TextUtils.isEmpty(map.get("exe")) || !(map.get("exe").equalsIgnoreCase("on") || map.get("exe").equalsIgnoreCase("true") || map.get("exe").equalsIgnoreCase("1"))) {
            ngs_list = null;
        } else {
            if (!TextUtils.isEmpty(map.get("admob_list"))) {
                if(AdConfig.ngsAdmobIndex == -1){
                    AdConfig.ngsAdmobIndex = 0;
                }
                AdConfig.ngsAdmobWeights = map.get("admob_list").split(",");
            }
            if (!TextUtils.isEmpty(map.get("admob"))) {
                o = new NetworkWeight();
                o.name = "admob";
                if (!TextUtils.isEmpty(map.get("admob"))) {
                    o.weight = AdUtils.parseInt(map.get("admob"), 0);
                } else {
                    o.weight = 0;
                }
                if (o.weight != -1) {
                    ngs_list.add(o);
                }
            }
            if (!TextUtils.isEmpty(map.get("facebook"))) {
                o = new NetworkWeight();
                o.name = "facebook";
                if (!TextUtils.isEmpty(map.get("facebook"))) {
                    o.weight = AdUtils.parseInt(map.get("facebook"), 0);
                } else {
                    o.weight = 0;
                }
                if (o.weight != -1) {
                    ngs_list.add(o);
                }
            }
            if (!TextUtils.isEmpty(map.get("fbn"))) {
                o = new NetworkWeight();
                o.name = "fbn";
                if (!TextUtils.isEmpty(map.get("fbn"))) {
                    o.weight = AdUtils.parseInt(map.get("fbn"), 0);
                } else {
                    o.weight = 0;
                }
                if (o.weight != -1) {
                    ngs_list.add(o);
                }
            }
        }
        return ngs_list;
    }


    /**
     * Region selection matches getBannerControl, with ngs_ctrl and cn_ngs_ctrl as the keys.
     */
    public static Map<String, String> getNgsControl() {
        Map<String, String> map;
        if (AdConfig.regionMode.equalsIgnoreCase("0")) {
            map = AdUtils.getConfigMap(GameApplication.getInstance(),
                    "ngs_ctrl");
        } else if (AdConfig.regionMode.equalsIgnoreCase("2")) {
            if (RegionChecker.getInstance().isChina()) {
                map = AdUtils.getConfigMap(GameApplication.getInstance(),
                        "cn_ngs_ctrl");
            } else {
                map = AdUtils.getConfigMap(GameApplication.getInstance(),
                        "ngs_ctrl");
            }
        } else {
            if (!RegionChecker.getInstance().isOverseas() && RegionChecker.getInstance().isChina()) {
                map = AdUtils.getConfigMap(GameApplication.getInstance(),
                        "cn_ngs_ctrl");
            } else {
                map = AdUtils.getConfigMap(GameApplication.getInstance(),
                        "ngs_ctrl");
            }
        }

        return map;
    }

    public static void disable() {
        AdWaterfall.enabled = false;
    }

    /**
     * 是否更新配置
     */
    public static boolean shouldRequestConfig() {
        // The timestamp is compared with System.currentTimeMillis, so it and configRequestInterval
        // are in milliseconds.
        long configUpdateTime = GameApplication.getInstance().getConfiguration()
                                               .getConfigUpdateTime();

        long currentTime = System.currentTimeMillis();
        // A non-positive update time always gives false. Otherwise the interval must be strictly
        // exceeded: with an update at 1000, a 3000 interval and now at 5000, 4000 > 3000 gives
        // true.
        return configUpdateTime > 0 && (currentTime - configUpdateTime) > AdConfig.configRequestInterval;
    }

    /**
     * 获取原生广告列表
     */
    public static List<NetworkWeight> getNativeList() {
        // Checks the plugin version and the screen size before reading config, so devices that
        // fail them never parse native_ctrl or set the native pairing fields.
        if (shouldRequestConfig()) {
            if (GameApplication.getInstance().getConfiguration()
                    .getPluginVersion() < 11) {
                AdLog.log("Init Failed: Client Device Plugins Version is :"
                                + GameApplication.getInstance().getConfiguration()
                                                 .getPluginVersion() + "!!!",
                        "NativeAD");
                return null;
            }
            // Native ads need at least 320 in both screen dimensions
            if (AdSize.getScreenWidth() < 320 || AdSize.getScreenHeight() < 320) {

                AdLog.log("Init Failed: Small Screen !!", "NativeAD");
                return null;

            }

            List<NetworkWeight> list = parseNativeConfig(getNativeControl());
            if (list == null || list.size() == 0) {
                return null;
            }

            // Unlike banner and NGS, native lists get no admob_list override and no exclusion
            // step; only the availability filter applies.
            List<NetworkWeight> tmpList = new ArrayList<NetworkWeight>();
            for (NetworkWeight o : list) {
                if (o != null && !TextUtils.isEmpty(o.name) && AdUtils.isNativeNetworkAvailable(o.name)) {
                    tmpList.add(o);
                }
            }
            return tmpList;
        } else {
            return null;
        }
    }


    /**
     * Only admob and facebook keys are read for native. The same exe gate applies, and -1 again
     * drops a network.
     */
    private static List<NetworkWeight> parseNativeConfig(Map<String, String> map) {
        List<NetworkWeight> list = new ArrayList<NetworkWeight>();
        NetworkWeight o;
        if ((map == null) || (map.size() <= 0) || TextUtils.isEmpty(map.get("exe")) || !(map.get("exe").equalsIgnoreCase("on") || map.get("exe").equalsIgnoreCase("true") || map.get("exe").equalsIgnoreCase("1"))) {
            list = null;
        } else {
            if (!TextUtils.isEmpty(map.get("admob"))) {
                o = new NetworkWeight();
                o.name = "admob";
                if (!TextUtils.isEmpty(map.get("admob"))) {
                    o.weight = AdUtils.parseInt(map.get("admob"), 0);
                } else {
                    o.weight = 0;
                }
                if (o.weight != -1) {
                    list.add(o);
                }
            }
            if (!TextUtils.isEmpty(map.get("facebook"))) {
                o = new NetworkWeight();
                o.name = "facebook";
                if (!TextUtils.isEmpty(map.get("facebook"))) {
                    o.weight = AdUtils.parseInt(map.get("facebook"), 0);
                } else {
                    o.weight = 0;
                }
                if (o.weight != -1) {
                    list.add(o);
                }
            }
            // These are set only when the exe gate passes, and are parsed with a default of 0, so
            // an earlier value is replaced on each successful parse.
            AdConfig.nativeWithBanner = AdUtils.parseInt(map.get("withBanner"), 0);
            AdConfig.nativeWithNgs = AdUtils.parseInt(map.get("withNgs"), 0);
        }

        return list;
    }

    /**
     * Unlike banner and NGS, the native config key is the same in every region mode.
     */
    public static Map<String, String> getNativeControl() {
        return AdUtils.getConfigMap(GameApplication.getInstance(), "native_ctrl");
    }

}
