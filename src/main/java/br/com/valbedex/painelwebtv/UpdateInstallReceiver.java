/*
 * Turns install-session status broadcasts into update states stored through AppUpdater. A pending
 * user action launches the system confirmation screen, and success marks the update done. Every
 * other result becomes cancelled or an error and returns to the panel, unless a timeout is already
 * recorded.
 */
package br.com.valbedex.painelwebtv;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInstaller;

public final class UpdateInstallReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        if (intent == null || !AppUpdater.ACTION_INSTALL_STATUS.equals(intent.getAction())) {
            return;
        }
        Context appContext = context.getApplicationContext();
        // A missing status extra counts as a generic failure and ends in the error branch.
        int status = intent.getIntExtra(PackageInstaller.EXTRA_STATUS, PackageInstaller.STATUS_FAILURE);
        int targetCode = intent.getIntExtra(AppUpdater.EXTRA_TARGET_CODE, 0);
        String targetName = intent.getStringExtra(AppUpdater.EXTRA_TARGET_NAME);
        if (status == PackageInstaller.STATUS_PENDING_USER_ACTION) {
            Intent confirmation = confirmationIntent(intent);
            if (confirmation == null) {
                AppUpdater.setState(appContext, AppUpdateRules.STATE_ERROR, targetCode, targetName, "a TV não abriu a tela de instalação");
                AppUpdater.returnToPanel(appContext);
                return;
            }
            // Needed because the screen is started from an application context, outside any
            // activity.
            confirmation.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            try {
                appContext.startActivity(confirmation);
            } catch (RuntimeException error) {
                AppUpdater.setState(appContext, AppUpdateRules.STATE_ERROR, targetCode, targetName, "a TV bloqueou a tela de instalação");
                AppUpdater.returnToPanel(appContext);
            }
            return;
        }
        // Checked before the stored status is read, so success is recorded even after a timeout.
        if (status == PackageInstaller.STATUS_SUCCESS) {
            AppUpdater.setState(appContext, AppUpdateRules.STATE_UPDATED, targetCode, targetName, "");
            AppUpdater.onUpdated(appContext);
            return;
        }
        ConfigStore store = new ConfigStore(appContext);
        ConfigStore.UpdateStatus current = store.readUpdateStatus();
        // Depois de um timeout, um resultado tardio não muda o estado.
        if (AppUpdateRules.STATE_TIMEOUT.equals(current.state)) {
            return;
        }
        if (status == PackageInstaller.STATUS_FAILURE_ABORTED) {
            AppUpdater.setState(appContext, AppUpdateRules.STATE_CANCELLED, targetCode, targetName, "");
            AppUpdater.returnToPanel(appContext);
            return;
        }
        String detail;
        // Both codes are reported as a signature mismatch with a reinstall hint; any other failure
        // carries the installer's message when it has one.
        if (status == PackageInstaller.STATUS_FAILURE_INCOMPATIBLE
                || status == PackageInstaller.STATUS_FAILURE_CONFLICT) {
            detail = "assinatura diferente — reinstalar pelo Downloader";
        } else {
            String message = intent.getStringExtra(PackageInstaller.EXTRA_STATUS_MESSAGE);
            detail = "instalação falhou" + (message == null || message.isEmpty() ? "" : ": " + message);
        }
        AppUpdater.setState(appContext, AppUpdateRules.STATE_ERROR, targetCode, targetName, detail);
        AppUpdater.returnToPanel(appContext);
    }

    private static Intent confirmationIntent(Intent intent) {
        return intent.getParcelableExtra(Intent.EXTRA_INTENT);
    }
}
