/*
 * Keeps one private SharedPreferences file behind static helpers that store and read string and
 * int values. Either set or the constructor must run before any other call, because every helper
 * uses the shared sp field they assign. Each later call to them replaces the stored context.
 */
package com.cloud.db;

import android.content.Context;
import android.content.SharedPreferences;

public class SharedPre {
    private static Context sContext;
    private static SharedPreferences sp;

    public static void set(Context context) {
        sContext = context;
        sp = sContext.getSharedPreferences("angInfo", Context.MODE_PRIVATE);
    }

    public SharedPre(Context context) {
        sContext = context;
        sp = sContext.getSharedPreferences("angInfo", Context.MODE_PRIVATE);

    }

    //其中key表示名称，value表示值

   public static void put(String key, String value) {
        SharedPreferences.Editor editor = sp.edit();
        editor.putString(key, value);
        editor.commit();
    }

    /**
     * Unlike the string overload, this one returns the commit result, so callers can detect a
     * failed write.
     */
    public static boolean put(String key, int value) {
        SharedPreferences.Editor editor = sp.edit();
        editor.putInt(key, value);
        return editor.commit();
    }

    /**
     * A missing key yields -1, so a stored -1 can't be told apart from an absent key.
     */
    public static int get(String key) {
        return sp.getInt(key, -1);
    }

    public static int get(String key, int defValue) {
        return sp.getInt(key, defValue);
    }

    public static String get(String key, String defValue) {
        return sp.getString(key, defValue);
    }
}
