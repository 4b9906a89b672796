package app.ads;

/**
 * 广告设置
 */
public class AdConfig {
    /**
     * Set in the tests, this alone decides whether buildAdRequest adds AdMob extras.
     */
    public static boolean childDirected = false;
    // "0": global config only; "2": China config when the locale says China; else also not overseas
    public static String regionMode = "0";
    // ms that must pass after the stored config's update time before it is used
    public static long configRequestInterval = 0;
    /**
     * When true, networks named in excludedNetworks, matched ignoring case, leave the banner list
     * but not the ngs list.
     */
    public static boolean excludeNetworksEnabled = false;
    public static String[] excludedNetworks = new String[0];
    public static boolean bannerAutoRefresh = false;
    public static int bannerAdmobIndex = -1;
    public static String[] bannerAdmobWeights = new String[0];
    public static int ngsAdmobIndex = -1;
    public static String[] ngsAdmobWeights = new String[0];
    public static int nativeWithBanner = 0;
    public static int nativeWithNgs = 0;
}
