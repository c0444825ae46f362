package settings;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.EnumMap;
import java.util.Map;

/**
 * The application's settings, kept in SharedPreferences. init loads them into the one static store
 * settings; set stages a value there and commit writes every staged value back.
 */
public class SettingsHelper {

    /**
     * init must run before commit, because preferences stays null until then.
     */
    public static final SettingsHelper settings = new SettingsHelper();

    private static final String PREFERENCES_NAME = "settings";

    private final Map<SettingKey, String> values = new EnumMap<>(SettingKey.class);

    private SharedPreferences preferences;

    public static void init(Context context) {
        settings.preferences = context.getApplicationContext()
                .getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
        // Values staged with set but not committed are dropped on every init.
        settings.values.clear();
        for (SettingKey key : SettingKey.values()) {
            // A key with no stored string is left out and read through get's defaults.
            String value = settings.preferences.getString(key.name(), null);
            if (value != null) {
                settings.values.put(key, value);
            }
        }
    }

    /**
     * An unset value reads as "", except isRunningFirstTime, which reads as "true" so that a new
     * install runs registration.
     */
    public String get(SettingKey key) {
        String value = values.get(key);
        if (value == null) {
            return key == SettingKey.isRunningFirstTime ? "true" : "";
        }
        return value;
    }

    public void set(SettingKey key, String value) {
        // Nothing is persisted until commit. A null value, once committed, removes the key.
        values.put(key, value);
    }

    public void commit() {
        SharedPreferences.Editor editor = preferences.edit();
        for (Map.Entry<SettingKey, String> entry : values.entrySet()) {
            editor.putString(entry.getKey().name(), entry.getValue());
        }
        // commit writes synchronously on the calling thread.
        editor.commit();
    }
}
