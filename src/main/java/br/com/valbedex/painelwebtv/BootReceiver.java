/*
 * Handles boot, unlock, screen and package-replacement broadcasts. It logs each one, reads the
 * saved configuration and hands the work to BootLaunchService. If auto start is off or the
 * configuration is incomplete, it stops there. During standby, or while a confirmation screen is
 * up, the service starts only in monitor mode. Otherwise the service is asked to launch after the
 * configured delay, and AutoStartManager also sets a backup exact alarm, so either path can open
 * the app.
 */
package br.com.valbedex.painelwebtv;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Build;

public final class BootReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(final Context context, final Intent intent) {
        // A null intent, or one with a null action, fails every equals check in isWakeAction and
        // returns early.
        final String action = intent == null ? "" : intent.getAction();
        if (!isWakeAction(action)) {
            return;
        }
        BootDiagnostics.record(context, "receiver " + readableAction(action));
        // Visibility is cleared only for real boot actions, not for screen-on, unlock or
        // package-replaced events.
        if (AutoStartRules.isBootAction(action)) {
            BootLaunchService.forgetVisibility(context);
        }
        // O receiver só consulta a configuração e repassa o trabalho ao serviço.
        final ConfigStore store = new ConfigStore(context);
        final ConfigStore.AppConfig config = store.read();
        if (!config.autoStart || !config.isConfigured()) {
            BootDiagnostics.record(context, "ignorado: configuração indisponível no boot");
            return;
        }
        // If either standby is stored or the confirmation screen is showing, the panel must not
        // open by itself.
        final boolean monitorOnly = store.isStandby()
                || AppUpdater.isConfirmationScreenUp(context);
        final Intent serviceIntent = new Intent(context, BootLaunchService.class)
                .setAction(monitorOnly
                        ? BootLaunchService.ACTION_START_MONITOR
                        : BootLaunchService.ACTION_LAUNCH_AFTER_DELAY)
                .putExtra(BootLaunchService.EXTRA_DELAY_SECONDS, config.startupDelaySeconds);
        // Foreground-service start is required from API 26 for a background caller. A failure is
        // logged as such, and on the launch path the alarm is still set.
        boolean serviceStarted = true;
        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                context.startForegroundService(serviceIntent);
            } else {
                context.startService(serviceIntent);
            }
        } catch (RuntimeException error) {
            serviceStarted = false;
        }
        if (monitorOnly) {
            BootDiagnostics.record(context, serviceStarted
                    ? "monitor ativo; transmissão permanece em espera"
                    : "monitor não iniciado; transmissão permanece em espera");
            return;
        }
        // Agenda também a abertura pelo alarme do sistema.
        try {
            // Alarm errors are ignored, and the diagnostic entry below is written anyway.
            AutoStartManager.scheduleDelayedLaunch(context, config.startupDelaySeconds);
        } catch (final RuntimeException ignored) {
        }
        BootDiagnostics.record(context,
                "abertura agendada em " + config.startupDelaySeconds + "s");
    }

    /**
     * Known actions map to short labels for the diagnostic log. Unknown actions are logged as they
     * are, and a null or empty action as "desconhecido".
     */
    private static String readableAction(final String action) {
        if (Intent.ACTION_LOCKED_BOOT_COMPLETED.equals(action)) {
            return "boot bloqueado";
        }
        if (Intent.ACTION_BOOT_COMPLETED.equals(action)) {
            return "boot concluído";
        }
        if (Intent.ACTION_USER_UNLOCKED.equals(action)) {
            return "usuário liberado";
        }
        if (Intent.ACTION_SCREEN_ON.equals(action)) {
            return "tela ligada";
        }
        if ("android.intent.action.QUICKBOOT_POWERON".equals(action)
                || "com.htc.intent.action.QUICKBOOT_POWERON".equals(action)) {
            return "reinício rápido";
        }
        return action == null || action.isEmpty() ? "desconhecido" : action;
    }

    /**
     * This set is wider than AutoStartRules.isBootAction: screen-on, user present, unlock, package
     * replaced and dream stopped also trigger a launch attempt, but they do not clear visibility.
     */
    private static boolean isWakeAction(final String action) {
        return Intent.ACTION_BOOT_COMPLETED.equals(action)
                || Intent.ACTION_LOCKED_BOOT_COMPLETED.equals(action)
                || Intent.ACTION_MY_PACKAGE_REPLACED.equals(action)
                || Intent.ACTION_USER_UNLOCKED.equals(action)
                || Intent.ACTION_SCREEN_ON.equals(action)
                || Intent.ACTION_USER_PRESENT.equals(action)
                || Intent.ACTION_REBOOT.equals(action)
                || "android.intent.action.QUICKBOOT_POWERON".equals(action)
                || "com.htc.intent.action.QUICKBOOT_POWERON".equals(action)
                || Intent.ACTION_DREAMING_STOPPED.equals(action);
    }
}
