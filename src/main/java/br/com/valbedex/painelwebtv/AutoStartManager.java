/*
 * Makes the app the device's auto-started front end and keeps it there. It checks whether the app
 * answers the home intent, sends the user to home settings or the home-role request, and asks for
 * exemption from battery optimization. It also sets an exact wake-up alarm that reopens
 * MainActivity after the startup delay. A version flag in private preferences limits the setup
 * prompt to once per installed version code: shouldPrompt reads it and markPrompted writes it.
 * Both delay methods go through delayMillis, so the alarm and the remaining boot delay use the
 * same normalized value.
 */
package br.com.valbedex.painelwebtv;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.PendingIntent;
import android.app.role.RoleManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Build;
import android.os.PowerManager;
import android.os.SystemClock;
import android.provider.Settings;

import java.util.ArrayList;
import java.util.List;

final class AutoStartManager {
    /**
     * Action carried by the intent the alarm delivers to MainActivity; it is package-visible so
     * other classes can match it.
     */
    static final String ACTION_DELAYED_BOOT = "br.com.valbedex.painelwebtv.DELAYED_BOOT";

    private static final String PREFS = "painel_web_tv_auto_start";
    /**
     * Holds the version code at which the user was last prompted; when the key is absent the reads
     * below get 0.
     */
    private static final String KEY_PROMPT_VERSION = "prompt_version";

    private AutoStartManager() {
    }

    static void apply(final Context context, final boolean enabled, final String orientation) {
    }

    /**
     * Three sources are checked in order, and the first match returns true: the home role on API
     * 29+, the activity the system resolves for the home intent, then this package's preferred
     * activities. A missing or unheld role falls through instead of returning false.
     */
    static boolean isDefaultHome(final Context context) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            final RoleManager roleManager = context.getSystemService(RoleManager.class);
            if (roleManager != null
                    && roleManager.isRoleAvailable(RoleManager.ROLE_HOME)
                    && roleManager.isRoleHeld(RoleManager.ROLE_HOME)) {
                return true;
            }
        }
        final Intent homeIntent = new Intent(Intent.ACTION_MAIN)
                .addCategory(Intent.CATEGORY_HOME);
        // With MATCH_DEFAULT_ONLY and no default chosen among several launchers, the resolved
        // activity is the system chooser, whose package is not ours, so this check fails until a
        // default exists.
        final ResolveInfo resolved = context.getPackageManager().resolveActivity(
                homeIntent,
                PackageManager.MATCH_DEFAULT_ONLY);
        if (resolved != null
                && resolved.activityInfo != null
                && context.getPackageName().equals(resolved.activityInfo.packageName)) {
            return true;
        }

        // Confere também as atividades preferidas registradas para este pacote.
        final List<IntentFilter> filters = new ArrayList<>();
        final List<ComponentName> activities = new ArrayList<>();
        // Both lists are filled only with entries for this package. Any preferred entry counts
        // here, not only one for the home filter, because the filters are never inspected.
        context.getPackageManager().getPreferredActivities(filters, activities, context.getPackageName());
        for (final ComponentName activity : activities) {
            if (context.getPackageName().equals(activity.getPackageName())) {
                return true;
            }
        }
        return false;
    }

    /**
     * Pede ao sistema a exceção de otimização de bateria quando ela ainda não foi concedida.
     */
    static void requestBatteryOptimizationBypassIfNeeded(final Activity activity) {
        // The battery-exemption request exists only from API 23, so older versions return without
        // doing anything.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            return;
        }
        // Some devices lack this settings screen or reject the request, and any RuntimeException
        // is swallowed so the caller carries on.
        try {
            final PowerManager powerManager = (PowerManager) activity.getSystemService(Context.POWER_SERVICE);
            if (powerManager == null
                    || powerManager.isIgnoringBatteryOptimizations(activity.getPackageName())) {
                return;
            }
            final Intent request = new Intent(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS)
                    .setData(Uri.parse("package:" + activity.getPackageName()));
            activity.startActivity(request);
        } catch (final RuntimeException ignored) {
        }
    }

    /**
     * True whenever the stored code differs from the current VERSION_CODE. A fresh install (stored
     * 0) or an upgrade (stored 23, current 24) prompts again; the same code does not.
     */
    static boolean shouldPrompt(final Context context) {
        return context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
                .getInt(KEY_PROMPT_VERSION, 0) != BuildConfig.VERSION_CODE;
    }

    /**
     * apply() writes asynchronously. After this call, shouldPrompt returns false until the version
     * code changes.
     */
    static void markPrompted(final Context context) {
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
                .edit()
                .putInt(KEY_PROMPT_VERSION, BuildConfig.VERSION_CODE)
                .apply();
    }

    /**
     * The home settings screen is tried first. Only if starting it throws does the method fall
     * back: on API 29+, with the role available and not held, it requests the home role through
     * startActivityForResult with code 901; otherwise it opens a chooser.
     */
    static void openHomeSettings(final Activity activity) {
        try {
            activity.startActivity(new Intent(Settings.ACTION_HOME_SETTINGS));
        } catch (final RuntimeException error) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                final RoleManager roleManager = activity.getSystemService(RoleManager.class);
                if (roleManager != null
                        && roleManager.isRoleAvailable(RoleManager.ROLE_HOME)
                        && !roleManager.isRoleHeld(RoleManager.ROLE_HOME)) {
                    activity.startActivityForResult(
                            roleManager.createRequestRoleIntent(RoleManager.ROLE_HOME),
                            901);
                    return;
                }
            }
            // The chooser lists every home handler so the user can pick this app; NEW_TASK is set
            // on the target intent.
            activity.startActivity(Intent.createChooser(
                    new Intent(Intent.ACTION_MAIN)
                            .addCategory(Intent.CATEGORY_HOME)
                            .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK),
                    "Aplicativo inicial da TV"));
        }
    }

    /**
     * The PendingIntent reuses request code 902 with FLAG_UPDATE_CURRENT, so repeated calls
     * replace the same intent, and the last scheduled time wins. SINGLE_TOP with CLEAR_TOP brings
     * an existing MainActivity to the front instead of stacking a new one.
     */
    static void scheduleDelayedLaunch(final Context context, final int delaySeconds) {
        final AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        if (alarmManager == null) {
            return;
        }
        final Intent intent = new Intent(context, MainActivity.class)
                .setAction(ACTION_DELAYED_BOOT)
                .addFlags(
                        Intent.FLAG_ACTIVITY_NEW_TASK
                                | Intent.FLAG_ACTIVITY_SINGLE_TOP
                                | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        final PendingIntent pendingIntent = PendingIntent.getActivity(
                context,
                902,
                intent,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        // Elapsed realtime counts from boot, including sleep, so wall-clock changes cannot shift
        // the trigger; the WAKEUP type wakes the device when it fires.
        final long triggerAtMillis = SystemClock.elapsedRealtime() + delayMillis(delaySeconds);
        // On API 23+, setExactAndAllowWhileIdle lets the alarm fire even when the device is idle
        // in Doze.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            alarmManager.setExactAndAllowWhileIdle(
                    AlarmManager.ELAPSED_REALTIME_WAKEUP,
                    triggerAtMillis,
                    pendingIntent);
        } else {
            alarmManager.setExact(AlarmManager.ELAPSED_REALTIME_WAKEUP, triggerAtMillis, pendingIntent);
        }
    }

    /**
     * The delay is measured from boot, not from this call. If the normalized delay is 30 s and 12
     * 000 ms have passed since boot, 18 000 ms remain; at 45 000 ms the result is 0.
     */
    static long remainingInitialBootDelay(final int delaySeconds) {
        final long configuredDelay = delayMillis(delaySeconds);
        final long elapsed = SystemClock.elapsedRealtime();
        return elapsed >= configuredDelay ? 0 : configuredDelay - elapsed;
    }

    private static long delayMillis(final int delaySeconds) {
        // The 1000L literal forces long arithmetic, so large second counts cannot overflow int.
        return ConfigStore.normalizeStartupDelay(delaySeconds) * 1000L;
    }
}
