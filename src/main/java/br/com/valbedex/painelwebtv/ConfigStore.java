/*
 * Keeps the player's settings, standby and manual-override flags, a generated device id, the last
 * handled remote command and the app-update progress in one private SharedPreferences file, placed
 * in device-protected storage on Android N and later. Every writer normalizes its input and uses
 * commit, so the returned boolean reports whether the write reached disk, and a read right after
 * it sees the new value. AppConfig and UpdateStatus are immutable snapshots built by read and
 * readUpdateStatus. The update-status writers are synchronized on this instance so their multi-key
 * edits do not interleave.
 */
package br.com.valbedex.painelwebtv;

import android.content.Context;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Build;

import java.security.SecureRandom;
import java.util.List;
import java.util.Locale;

final class ConfigStore {
    /**
     * Upper bound enforced by normalizeStartupDelay; larger stored or saved values are clamped
     * down to it.
     */
    static final int MAX_STARTUP_DELAY_SECONDS = 600;
    static final String ORIENTATION_HORIZONTAL = "horizontal";
    static final String ORIENTATION_VERTICAL = "vertical";
    static final String ORIENTATION_VERTICAL_LEFT = "vertical_left";
    static final String PANEL_BASE_URL = "https://panel.example/";
    static final String APP_UPDATE_URL = "https://panel.example/downloads/TvPlayer.apk";
    static final String BRAND_HOST = "panel.example";
    static final int DEFAULT_STARTUP_DELAY_SECONDS = 60;

    private static final String PREFS = "painel_tv_youtube";
    private static final String KEY_PANEL_CODE = "panel_code";
    private static final String KEY_ORIENTATION = "orientation";
    private static final String KEY_AUTO_START = "auto_start";
    private static final String KEY_STARTUP_DELAY_SECONDS = "startup_delay_seconds";
    private static final String KEY_VERTICAL_VIDEO_SOLO = "vertical_video_solo";
    private static final String KEY_STANDBY = "standby";
    private static final String KEY_MANUAL_OVERRIDE = "manual_override";
    private static final String KEY_LAST_REMOTE_COMMAND = "last_remote_command";
    private static final String KEY_DEVICE_ID = "device_id";
    private static final String KEY_UPDATE_URL = "update_url";
    private static final String KEY_UPDATE_STATE = "update_state";
    private static final String KEY_UPDATE_TARGET_CODE = "update_target_code";
    private static final String KEY_UPDATE_TARGET_NAME = "update_target_name";
    private static final String KEY_UPDATE_DETAIL = "update_detail";
    private static final String KEY_UPDATE_STARTED_AT = "update_started_at";
    private static final String KEY_UPDATE_CHANGED_AT = "update_changed_at";
    private static final String KEY_UPDATE_SESSION_ID = "update_session_id";
    private static final String KEY_UPDATE_DEADLINE = "update_deadline";
    private static final String KEY_UPDATE_COUNTDOWN_UNTIL = "update_countdown_until";

    private final SharedPreferences preferences;

    ConfigStore(Context context) {
        // Device-protected storage can be read before the user unlocks the device, so the settings
        // are available during direct boot; older versions fall back to the normal context.
        Context storage = Build.VERSION.SDK_INT >= Build.VERSION_CODES.N
                ? context.createDeviceProtectedStorageContext()
                : context;
        // Moves only when the caller's context is credential-protected. This runs on every
        // construction, but after the first move the source file is already gone.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N
                && !context.isDeviceProtectedStorage()) {
            // Move a configuração existente para o armazenamento protegido do dispositivo.
            storage.moveSharedPreferencesFrom(context, PREFS);
        }
        preferences = storage.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }

    /**
     * Defaults when nothing is stored are an empty panel code, horizontal, auto-start on, the
     * default delay and solo off. AppConfig normalizes each value again, so out-of-range stored
     * data comes back in range.
     */
    AppConfig read() {
        return new AppConfig(
                preferences.getString(KEY_PANEL_CODE, ""),
                preferences.getString(KEY_ORIENTATION, ORIENTATION_HORIZONTAL),
                preferences.getBoolean(KEY_AUTO_START, true),
                preferences.getInt(KEY_STARTUP_DELAY_SECONDS, DEFAULT_STARTUP_DELAY_SECONDS),
                preferences.getBoolean(KEY_VERTICAL_VIDEO_SOLO, false));
    }

    /**
     * Writes only the five configuration keys and leaves standby, override, device id and update
     * fields untouched.
     */
    boolean save(AppConfig config) {
        return preferences.edit()
                .putString(KEY_PANEL_CODE, normalizePanelCode(config.panelCode))
                .putString(KEY_ORIENTATION, normalizeOrientation(config.orientation))
                .putBoolean(KEY_AUTO_START, config.autoStart)
                .putInt(KEY_STARTUP_DELAY_SECONDS,
                        normalizeStartupDelay(config.startupDelaySeconds))
                .putBoolean(KEY_VERTICAL_VIDEO_SOLO, config.verticalVideoSolo)
                .commit();
    }

    /**
     * Read-modify-write that is not synchronized, so a save from another thread between the read
     * and the save can be overwritten.
     */
    boolean disableAutoStart() {
        AppConfig current = read();
        return save(new AppConfig(current.panelCode, current.orientation, false,
                current.startupDelaySeconds, current.verticalVideoSolo));
    }

    boolean setStandby(boolean standby) {
        return preferences.edit().putBoolean(KEY_STANDBY, standby).commit();
    }

    boolean isStandby() {
        return preferences.getBoolean(KEY_STANDBY, false);
    }

    boolean setManualOverride(boolean active) {
        return preferences.edit().putBoolean(KEY_MANUAL_OVERRIDE, active).commit();
    }

    boolean isManualOverride() {
        return preferences.getBoolean(KEY_MANUAL_OVERRIDE, false);
    }

    /**
     * Returns true only once for a well-formed id that differs from the last stored one. Only the
     * last id is remembered, so the sequence A, B, A handles A twice.
     */
    synchronized boolean markRemoteCommandHandled(String commandId) {
        String normalized = commandId == null ? "" : commandId.trim();
        // Ids must be 8 to 100 characters from letters, digits, dot, underscore and hyphen; for
        // example "abc" or one containing a space is rejected.
        if (normalized.length() < 8 || normalized.length() > 100
                || !normalized.matches("[A-Za-z0-9._-]+")) {
            return false;
        }
        if (normalized.equals(preferences.getString(KEY_LAST_REMOTE_COMMAND, ""))) {
            return false;
        }
        return preferences.edit().putString(KEY_LAST_REMOTE_COMMAND, normalized).commit();
    }

    /**
     * Reuses a stored id of 12 to 80 allowed characters; otherwise it creates and stores a new
     * random one.
     */
    synchronized String deviceId() {
        String current = preferences.getString(KEY_DEVICE_ID, "");
        if (current != null && current.matches("[A-Za-z0-9_-]{12,80}")) return current;
        byte[] bytes = new byte[16];
        new SecureRandom().nextBytes(bytes);
        StringBuilder builder = new StringBuilder(32);
        // Each byte formats as exactly two lowercase hex digits, negative bytes included, so the
        // id is always 32 characters.
        for (byte value : bytes) builder.append(String.format(Locale.ROOT, "%02x", value));
        String id = builder.toString();
        // The commit result is ignored: if the write fails, this id is still returned and a
        // different one is generated on the next call.
        preferences.edit().putString(KEY_DEVICE_ID, id).commit();
        return id;
    }

    /**
     * The stored custom URL is used, trimmed, only when AppUpdateRules accepts it for BRAND_HOST;
     * anything else falls back to the fixed URL.
     */
    String updateUrl() {
        String custom = preferences.getString(KEY_UPDATE_URL, "");
        return AppUpdateRules.isAllowedUpdateUrl(custom, BRAND_HOST)
                ? custom.trim() : APP_UPDATE_URL;
    }

    UpdateStatus readUpdateStatus() {
        // Unrecognized stored states read back as idle. A session id of -1 and a time of 0 match
        // what the writers store when those fields are cleared.
        String state = preferences.getString(KEY_UPDATE_STATE, AppUpdateRules.STATE_IDLE);
        if (!AppUpdateRules.isKnownState(state)) state = AppUpdateRules.STATE_IDLE;
        return new UpdateStatus(state,
                preferences.getInt(KEY_UPDATE_TARGET_CODE, 0),
                preferences.getString(KEY_UPDATE_TARGET_NAME, ""),
                preferences.getString(KEY_UPDATE_DETAIL, ""),
                preferences.getLong(KEY_UPDATE_STARTED_AT, 0L),
                preferences.getLong(KEY_UPDATE_CHANGED_AT, 0L),
                preferences.getInt(KEY_UPDATE_SESSION_ID, -1),
                preferences.getLong(KEY_UPDATE_DEADLINE, 0L),
                preferences.getLong(KEY_UPDATE_COUNTDOWN_UNTIL, 0L));
    }

    /**
     * Besides the main fields, this clears the fields that do not belong to the new state. The
     * start time is stamped only on checking. Session and deadline survive only in waiting_ok or
     * no_permission, and the countdown only in countdown. For example, writing checking sets
     * startedAt and changedAt to the same now and resets session to -1 and both deadline and
     * countdown to 0. So setUpdateDeadline and setCountdownUntil must be called after entering
     * their state.
     */
    synchronized boolean writeUpdateStatus(String state, int targetCode,
                                           String targetName, String detail) {
        String safeState = AppUpdateRules.isKnownState(state)
                ? state : AppUpdateRules.STATE_IDLE;
        long now = System.currentTimeMillis();
        SharedPreferences.Editor editor = preferences.edit()
                .putString(KEY_UPDATE_STATE, safeState)
                .putInt(KEY_UPDATE_TARGET_CODE, Math.max(0, targetCode))
                .putString(KEY_UPDATE_TARGET_NAME, limit(targetName))
                .putString(KEY_UPDATE_DETAIL, limit(detail))
                .putLong(KEY_UPDATE_CHANGED_AT, now);
        if (AppUpdateRules.STATE_CHECKING.equals(safeState)) {
            editor.putLong(KEY_UPDATE_STARTED_AT, now);
        }
        if (!AppUpdateRules.STATE_WAITING_OK.equals(safeState)
                && !AppUpdateRules.STATE_NO_PERMISSION.equals(safeState)) {
            editor.putInt(KEY_UPDATE_SESSION_ID, -1).putLong(KEY_UPDATE_DEADLINE, 0L);
        }
        if (!AppUpdateRules.STATE_COUNTDOWN.equals(safeState)) {
            editor.putLong(KEY_UPDATE_COUNTDOWN_UNTIL, 0L);
        }
        return editor.commit();
    }

    /**
     * Negative timestamps become 0, which readers cannot tell apart from unset.
     */
    synchronized boolean setCountdownUntil(long timestamp) {
        return preferences.edit()
                .putLong(KEY_UPDATE_COUNTDOWN_UNTIL, Math.max(0L, timestamp)).commit();
    }

    /**
     * The deadline is clamped the same way; the session id is stored as given.
     */
    synchronized boolean setUpdateDeadline(int sessionId, long deadline) {
        return preferences.edit()
                .putInt(KEY_UPDATE_SESSION_ID, sessionId)
                .putLong(KEY_UPDATE_DEADLINE, Math.max(0L, deadline)).commit();
    }

    /**
     * A null becomes empty; otherwise the value is trimmed and cut to 80 characters.
     */
    private static String limit(String value) {
        if (value == null) return "";
        String text = value.trim();
        return text.length() > 80 ? text.substring(0, 80) : text;
    }

    static String normalizePanelCode(String value) {
        if (value == null) return "";
        String panelCode = value.trim().toLowerCase(Locale.ROOT);
        if (panelCode.startsWith("http://") || panelCode.startsWith("https://")) {
            try {
                Uri uri = Uri.parse(panelCode);
                if (!BRAND_HOST.equalsIgnoreCase(uri.getHost())) return "";
                List<String> segments = uri.getPathSegments();
                panelCode = segments.isEmpty() ? "" : segments.get(0);
            } catch (RuntimeException ignored) {
                return "";
            }
        }
        while (panelCode.startsWith("/")) panelCode = panelCode.substring(1);
        while (panelCode.endsWith("/")) panelCode = panelCode.substring(0, panelCode.length() - 1);
        return panelCode;
    }

    static boolean isValidPanelCode(String value) {
        String panelCode = normalizePanelCode(value);
        // Length must be 3 to 64 and the first character a lowercase letter or digit: "ab" and
        // "-abc" fail, "loja_1" passes.
        return panelCode.length() >= 3 && panelCode.length() <= 64
                && panelCode.matches("[a-z0-9][a-z0-9_-]*");
    }

    static String panelUrl(String value) {
        String panelCode = normalizePanelCode(value);
        if (!isValidPanelCode(panelCode)) return "";
        // Valid codes contain only characters Uri.encode leaves unchanged, so "loja1" gives
        // PANEL_BASE_URL plus "loja1/". Invalid input returns an empty string.
        return PANEL_BASE_URL + Uri.encode(panelCode) + "/";
    }

    static String normalizeOrientation(String value) {
        // Anything other than the two exact vertical values, including null or different case,
        // becomes horizontal.
        return ORIENTATION_VERTICAL.equals(value)
                || ORIENTATION_VERTICAL_LEFT.equals(value)
                ? value : ORIENTATION_HORIZONTAL;
    }

    static boolean isVertical(String orientation) {
        return ORIENTATION_VERTICAL.equals(orientation)
                || ORIENTATION_VERTICAL_LEFT.equals(orientation);
    }

    static int normalizeStartupDelay(int seconds) {
        // For example, -5 becomes 0 and 900 becomes 600.
        return Math.max(0, Math.min(MAX_STARTUP_DELAY_SECONDS, seconds));
    }

    static final class AppConfig {
        final String panelCode;
        /**
         * Derived from panelCode in the constructor, never passed in; it is empty when the code is
         * invalid.
         */
        final String url;
        final String orientation;
        final boolean autoStart;
        final int startupDelaySeconds;
        final boolean verticalVideoSolo;

        AppConfig(String panelCode, String orientation, boolean autoStart,
                  int startupDelaySeconds) {
            this(panelCode, orientation, autoStart, startupDelaySeconds, false);
        }

        AppConfig(String panelCode, String orientation, boolean autoStart,
                  int startupDelaySeconds, boolean verticalVideoSolo) {
            this.panelCode = normalizePanelCode(panelCode);
            this.url = panelUrl(this.panelCode);
            this.orientation = normalizeOrientation(orientation);
            this.autoStart = autoStart;
            this.startupDelaySeconds = normalizeStartupDelay(startupDelaySeconds);
            this.verticalVideoSolo = verticalVideoSolo;
        }

        /**
         * A valid code always produces a non-empty url, so both checks agree.
         */
        boolean isConfigured() {
            return isValidPanelCode(panelCode) && !url.isEmpty();
        }
    }

    static final class UpdateStatus {
        final String state;
        final int targetCode;
        final String targetName;
        final String detail;
        final long startedAtMillis;
        final long changedAtMillis;
        final int sessionId;
        final long deadlineMillis;
        final long countdownUntilMillis;

        UpdateStatus(String state, int targetCode, String targetName, String detail,
                     long startedAtMillis, long changedAtMillis, int sessionId,
                     long deadlineMillis, long countdownUntilMillis) {
            // State is stored as given; only null strings are replaced, and readUpdateStatus has
            // already sanitized the state.
            this.state = state;
            this.targetCode = targetCode;
            this.targetName = targetName == null ? "" : targetName;
            this.detail = detail == null ? "" : detail;
            this.startedAtMillis = startedAtMillis;
            this.changedAtMillis = changedAtMillis;
            this.sessionId = sessionId;
            this.deadlineMillis = deadlineMillis;
            this.countdownUntilMillis = countdownUntilMillis;
        }
    }
}
