/*
 * Application subclass that stores itself in a static field in onCreate, so other code reaches the
 * context through getInstance; before onCreate that returns null. PluginConfiguration reads the
 * stored config's update time and plugin version from the shared preferences file on each call,
 * and gives 0 when a key is absent.
 */
package com.smartads.plugin;

import android.app.Application;
import android.content.SharedPreferences;

import app.ads.AdUtils;

public class GameApplication extends Application {

    private static GameApplication instance;

    public static GameApplication getInstance() {
        return instance;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        instance = this;
    }

    public PluginConfiguration getConfiguration() {
        return new PluginConfiguration();
    }

    /**
     * The stored config's own settings, read at each call
     */
    public class PluginConfiguration {

        public long getConfigUpdateTime() {
            return preferences().getLong("config_update_time", 0);
        }

        public int getPluginVersion() {
            return preferences().getInt("plugin_version", 0);
        }

        private SharedPreferences preferences() {
            return getSharedPreferences(AdUtils.CONFIG_FILE, MODE_PRIVATE);
        }
    }
}
