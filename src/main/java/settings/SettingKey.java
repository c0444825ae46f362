package settings;

/**
 * The names under which SettingsHelper keeps the application's settings.
 */
public enum SettingKey {
    /**
     * The constant names are the SharedPreferences keys, so renaming one orphans its stored value.
     */
    isRunningFirstTime,
    ServerUrl,
    UserName,
    ServerKey,
    ShowRoomId,
    ManagerEmail
}
