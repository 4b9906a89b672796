/*
 * Holds one ad network's name and its weight for a weighted pick.
 */
package app.ads;

/**
 * 一个广告网络及其权重
 */
public class NetworkWeight {
    public String name;
    public int weight;
}
