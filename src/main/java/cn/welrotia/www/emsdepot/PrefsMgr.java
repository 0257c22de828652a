package cn.welrotia.www.emsdepot;

import android.content.Context;

/**
 * The login form's saved fields, in one SharedPreferences file of the app.
 */
public class PrefsMgr {
    private static final String PREFS_NAME = "emsdepot";

    /**
     * "" when nothing is saved under the key.
     */
    public static String getString(Context context,String key) {
        return context.getSharedPreferences(PREFS_NAME,Context.MODE_PRIVATE).getString(key,"");
    }
    public static void setString(Context context,String key,String value) {
        context.getSharedPreferences(PREFS_NAME,Context.MODE_PRIVATE).edit().putString(key,value).apply();
    }
}
