/*
 * Gives the screen size in density-independent pixels by dividing the pixel size by the density
 * and truncating; for example, 1080 px at density 3.0 gives 360.
 */
package com.smartads.ads;

import android.util.DisplayMetrics;

import com.smartads.plugin.GameApplication;

public class AdSize {

    public static int getScreenWidth() {
        DisplayMetrics metrics = GameApplication.getInstance().getResources().getDisplayMetrics();
        return (int) (metrics.widthPixels / metrics.density);
    }

    public static int getScreenHeight() {
        DisplayMetrics metrics = GameApplication.getInstance().getResources().getDisplayMetrics();
        return (int) (metrics.heightPixels / metrics.density);
    }
}
