/*
 * Reads and writes single values in the private FIR_SDK preferences file; the runtime type of the
 * value, or of the default, picks the typed putter or getter.
 */
package im.fir.sdk;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * The SDK's own preferences file. The type of the value (or of the default) picks the getter.
 */
final class Prefs {

    private static SharedPreferences preferences(Context context) {
        return context.getSharedPreferences("FIR_SDK", Context.MODE_PRIVATE);
    }

    static void put(Context context, String key, Object value) {
        SharedPreferences.Editor editor = preferences(context).edit();
        if (value instanceof Boolean) {
            editor.putBoolean(key, (Boolean) value);
        } else if (value instanceof Integer) {
            editor.putInt(key, (Integer) value);
        } else {
            // Any other value must be a String or null, because it is cast to String here.
            editor.putString(key, (String) value);
        }
        editor.apply();
    }

    static Object get(Context context, String key, Object def) {
        SharedPreferences preferences = preferences(context);
        if (def instanceof Boolean) {
            return preferences.getBoolean(key, (Boolean) def);
        } else if (def instanceof Integer) {
            return preferences.getInt(key, (Integer) def);
        }
        // A default that is neither a Boolean nor an Integer, null included, reads the key as a
        // String.
        return preferences.getString(key, (String) def);
    }
}
