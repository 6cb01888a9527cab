/*
 * Stand-in for SharedChamber (not served). Stores and reads back values under the key prefix in a
 * SharedPreferences file; clearChamber empties it.
 */
package com.chamber.java.library;

import android.content.Context;
import android.content.SharedPreferences;

import com.chamber.java.library.model.ChamberType;

public class SharedChamber {

    public final SharedPreferences preferences;
    public final String prefix;

    public SharedChamber(Context context, String prefix) {
        this.preferences = context.getSharedPreferences("shared_chamber", Context.MODE_PRIVATE);
        this.prefix = prefix;
    }

    public String getString(String key, String defaultValue) {
        return preferences.getString(prefix + key, defaultValue);
    }

    public void put(String key, String value) {
        preferences.edit().putString(prefix + key, value).apply();
    }

    public void put(String key, int value) {
        preferences.edit().putInt(prefix + key, value).apply();
    }

    public void put(String key, long value) {
        preferences.edit().putLong(prefix + key, value).apply();
    }

    public void put(String key, boolean value) {
        preferences.edit().putBoolean(prefix + key, value).apply();
    }

    public void clearChamber() {
        preferences.edit().clear().apply();
    }

    public static class ChamberBuilder {

        public final Context context;
        public String prefix = "";

        public ChamberBuilder(Context context) {
            this.context = context;
        }

        public ChamberBuilder setChamberType(ChamberType type) {
            return this;
        }

        /**
         * Both flags are ignored here, so values are stored as plain text, while SharedChamber
         * encrypts keys and values when asked.
         */
        public ChamberBuilder enableCrypto(boolean keys, boolean values) {
            return this;
        }

        public ChamberBuilder enableKeyPrefix(boolean enabled, String prefix) {
            this.prefix = enabled ? prefix : "";
            return this;
        }

        public SharedChamber buildChamber() {
            return new SharedChamber(context, prefix);
        }
    }
}
