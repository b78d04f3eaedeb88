/*
 * Keeps a small persistent log of automatic-start events for display. record stamps each stage
 * with the localized date and time, prepends it through AutoStartRules.appendHistory, and also
 * stores the last stage and its epoch time on their own. lastStatus shows the history and falls
 * back to that single stage when the history is empty. All reads and writes use device-protected
 * storage from API 24, so logging works before the user unlocks after boot.
 */
package br.com.valbedex.painelwebtv;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;

import java.text.DateFormat;
import java.util.Date;

final class BootDiagnostics {
    private static final String PREFS = "painel_web_tv_boot_diagnostics";
    private static final String KEY_STAGE = "stage";
    private static final String KEY_TIME = "time";
    private static final String KEY_HISTORY = "history";

    private BootDiagnostics() {
    }

    /**
     * Synchronized on the class, so two callers in the same process cannot interleave this
     * read-modify-write and lose an entry.
     */
    static synchronized void record(final Context context, final String stage) {
        final String safeStage = stage == null ? "" : stage;
        final String when = DateFormat.getDateTimeInstance(
                DateFormat.SHORT,
                DateFormat.MEDIUM).format(new Date());
        final SharedPreferences preferences = preferences(context);
        final String history = AutoStartRules.appendHistory(
                preferences.getString(KEY_HISTORY, ""),
                when + " — " + safeStage);
        // commit() writes synchronously, so the entry is on disk before a short-lived broadcast
        // returns.
        preferences.edit()
                .putString(KEY_HISTORY, history)
                .putString(KEY_STAGE, safeStage)
                .putLong(KEY_TIME, System.currentTimeMillis())
                .commit();
    }

    static String lastStatus(final Context context) {
        final SharedPreferences preferences = preferences(context);
        final String history = preferences.getString(KEY_HISTORY, "");
        if (history != null && !history.trim().isEmpty()) {
            return "Últimos eventos automáticos (mais recente primeiro):\n" + history;
        }
        // Sem histórico, recorre ao último estágio gravado isoladamente.
        final String stage = preferences.getString(KEY_STAGE, "");
        final long time = preferences.getLong(KEY_TIME, 0);
        // Nothing recorded yet (time still at its default of 0) yields an empty status.
        if (stage == null || stage.isEmpty() || time <= 0) {
            return "";
        }
        final String when = DateFormat.getDateTimeInstance(
                DateFormat.SHORT,
                DateFormat.MEDIUM).format(new Date(time));
        return "Último evento automático: " + stage + " — " + when;
    }

    private static SharedPreferences preferences(final Context context) {
        // Reads and writes must both use this same context. Otherwise they would point at
        // different files, one in credential storage and one in device-protected storage.
        final Context storageContext = Build.VERSION.SDK_INT >= Build.VERSION_CODES.N
                ? context.createDeviceProtectedStorageContext()
                : context;
        return storageContext.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }
}
