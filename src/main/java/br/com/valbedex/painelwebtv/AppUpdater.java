/*
 * Runs the self-update on the device. start downloads the APK on a single background thread,
 * checks its package and versionCode through AppUpdateRules, then either records a final state or
 * opens a countdown screen. checkDeadlines is the clock: it calls installNow when the countdown
 * ends and settles or times out stalled tasks. installNow streams the file into a PackageInstaller
 * session, whose result is broadcast to UpdateInstallReceiver. Every step stores its state through
 * ConfigStore and reports it via setState; the RUNNING and INSTALLING flags stop overlap within
 * the process, while the stored state guards across restarts.
 */
package br.com.valbedex.painelwebtv;

import android.accessibilityservice.AccessibilityServiceInfo;
import android.app.PendingIntent;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageInstaller;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.provider.Settings;
import android.view.accessibility.AccessibilityManager;
import android.widget.Toast;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * O próprio app se atualiza, sem tirar a pessoa da tela.
 *
 * Fluxo: baixa o APK → confere o pacote e o versionCode → conta 60s →
 * entrega o APK a uma sessão do PackageInstaller e espera a confirmação.
 */
final class AppUpdater {
    /**
     * Action of the broadcast the install session reports to; the two extras carry the target
     * versionCode and name to the receiver.
     */
    static final String ACTION_INSTALL_STATUS = "br.com.valbedex.painelwebtv.UPDATE_INSTALL_STATUS";
    static final String EXTRA_TARGET_CODE = "target_code";
    static final String EXTRA_TARGET_NAME = "target_name";

    /** Teto do download. Passou disso, não é APK legítimo. */
    private static final long MAX_APK_BYTES = 100L * 1024 * 1024;

    /**
     * Activity and toast work from the executor thread is posted here to the main thread.
     */
    private static final Handler MAIN = new Handler(Looper.getMainLooper());
    /**
     * One worker thread for download, install and cancel, so these tasks run in submission order
     * and never in parallel.
     */
    private static final ExecutorService EXECUTOR = Executors.newSingleThreadExecutor();
    /**
     * RUNNING covers the whole download-and-check task, and checkDeadlines does nothing while it
     * is set; INSTALLING keeps installNow from being queued twice.
     */
    private static final AtomicBoolean RUNNING = new AtomicBoolean(false);
    private static final AtomicBoolean INSTALLING = new AtomicBoolean(false);

    private AppUpdater() {
    }

    /** Texto-base para a tela explicar onde liberar o update. */
    static final String FIRE_TV_PERMISSION_PATH =
            "Configurações > Minha Fire TV > Opções do desenvolvedor > Instalar apps desconhecidos";

    static void start(Context context) {
        Context app = context.getApplicationContext();
        ConfigStore store = new ConfigStore(app);
        ConfigStore.UpdateStatus status = store.readUpdateStatus();
        // The stored-state check comes first, so a repeated command within 15 minutes is ignored
        // even after a process restart has reset RUNNING.
        if (AppUpdateRules.isUpdateBusy(status.state, status.startedAtMillis, System.currentTimeMillis())) {
            return; // comando repetido; não derruba o fluxo em andamento
        }
        // compareAndSet lets only one of two concurrent calls start a task.
        if (!RUNNING.compareAndSet(false, true)) {
            return;
        }

        // Checking is written before the task is queued, so the panel and isUpdateBusy see it at
        // once.
        setState(app, AppUpdateRules.STATE_CHECKING, 0, "", "");
        EXECUTOR.execute(() -> {
            try {
                run(app, store);
            } catch (Exception error) {
                setState(app, AppUpdateRules.STATE_ERROR, 0, "",
                        "falha inesperada: " + error.getClass().getSimpleName());
            } finally {
                // Released in finally, so an exception never leaves the flag set.
                RUNNING.set(false);
            }
        });
    }

    /**
     * Relógio dos prazos: o fim da contagem (que inicia a instalação) e a
     * volta garantida ao painel.
     */
    static void checkDeadlines(Context context) {
        // While a download runs, its own state writes take priority, so nothing is settled
        // underneath it.
        if (RUNNING.get()) {
            return;
        }
        Context app = context.getApplicationContext();
        ConfigStore store = new ConfigStore(app);
        ConfigStore.UpdateStatus status = store.readUpdateStatus();
        long now = System.currentTimeMillis();

        // The countdown end takes precedence and returns early; installNow then handles the file
        // and the state.
        if (AppUpdateRules.isCountdownDue(status.state, status.countdownUntilMillis, now)) {
            installNow(app);
            return;
        }

        // Fecha o update encerrado (ou travado): versão nova instalada
        // confirma de verdade, prazo vencido vira timeout.
        boolean deadlineDue = AppUpdateRules.isDeadlineDue(status.deadlineMillis, now);
        // The installed versionCode is BuildConfig.VERSION_CODE, the same value run uses; an
        // update counts as done once that reaches status.targetCode.
        String settled = AppUpdateRules.settledState(
                status.state,
                status.startedAtMillis,
                status.changedAtMillis,
                now,
                BuildConfig.VERSION_CODE, // versionCode instalado
                status.targetCode
        );
        if (settled != null) {
            if (AppUpdateRules.STATE_TIMEOUT.equals(settled)) {
                // A timed-out session is abandoned so it cannot complete later; abandonSession
                // ignores session id -1.
                abandonSession(app, status.sessionId);
            }
            if (AppUpdateRules.STATE_COUNTDOWN.equals(status.state)) {
                // A countdown that timed out still has the downloaded file on disk, so it is
                // removed here.
                updateFile(app).delete();
            }
            // The timeout message names the phase that stalled; other settled states carry no
            // detail.
            String detail = !AppUpdateRules.STATE_TIMEOUT.equals(settled)
                    ? ""
                    : AppUpdateRules.STATE_CHECKING.equals(status.state)
                    ? "o download não terminou"
                    : AppUpdateRules.STATE_COUNTDOWN.equals(status.state)
                    ? "a contagem não terminou"
                    : "ninguém confirmou na TV";
            setState(app, settled, status.targetCode, status.targetName, detail);
            if (AppUpdateRules.STATE_UPDATED.equals(settled)) {
                onUpdated(app);
            }
        }

        // Storing session -1 and time 0 makes isDeadlineDue false afterwards, so the return to the
        // panel runs once per deadline.
        if (deadlineDue) {
            store.setUpdateDeadline(-1, 0);
            MAIN.post(() -> returnToPanel(app));
        }
    }

    /** A tela de confirmação do update está aberta agora? */
    static boolean isConfirmationScreenUp(Context context) {
        ConfigStore.UpdateStatus status = new ConfigStore(context).readUpdateStatus();
        // Versão nova já instalada: não há mais o que confirmar.
        if (status.targetCode > 0 && BuildConfig.VERSION_CODE >= status.targetCode) {
            return false;
        }
        return AppUpdateRules.isConfirmationScreenUp(
                status.state, status.changedAtMillis, System.currentTimeMillis()
        );
    }

    /** Grava o estado e o reporta. */
    static void setState(Context context, String state, int targetCode, String targetName, String detail) {
        new ConfigStore(context).writeUpdateStatus(state, targetCode, targetName, detail);
        // Every change is reported right after it is stored, so each step reaches the server.
        AppStatusReporter.report(context);
    }

    /** Volta ao painel respeitando o estado do kiosk (standby fica em standby). */
    static void returnToPanel(Context context) {
        // The standby flag picks the action so MainActivity reopens in the same mode; CLEAR_TOP
        // with SINGLE_TOP reuses an existing instance instead of stacking a new one.
        String action = new ConfigStore(context).isStandby()
                ? BootLaunchService.ACTION_REMOTE_STANDBY
                : BootLaunchService.ACTION_REMOTE_OPEN;
        Intent intent = new Intent(context, MainActivity.class)
                .setAction(action)
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK
                        | Intent.FLAG_ACTIVITY_CLEAR_TOP
                        | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        try {
            context.startActivity(intent);
        } catch (RuntimeException ignored) {
            // Sem como abrir a atividade agora; segue sem voltar.
        }
    }

    /**
     * Leva a pessoa direto para a tela da permissão especial "Instalar apps
     * desconhecidos" do próprio app; sem ela, mostra o caminho num aviso.
     */
    static void openInstallPermissionSettings(Context context) {
        // The per-app unknown-sources screen exists from Android O; older versions and devices
        // without that screen fall through to the toast.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            Intent intent = new Intent(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES)
                    .setData(Uri.parse("package:" + context.getPackageName()))
                    .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            try {
                context.startActivity(intent);
                return;
            } catch (ActivityNotFoundException | SecurityException ignored) {
                // cai para o aviso abaixo
            }
        }
        Toast.makeText(
                context,
                "Libere em " + FIRE_TV_PERMISSION_PATH + ".",
                Toast.LENGTH_LONG
        ).show();
    }

    /** A permissão especial está mesmo liberada para este app? */
    static boolean canInstallPackages(Context context) {
        // Below O there is no per-app permission to query, so it counts as granted.
        return Build.VERSION.SDK_INT < Build.VERSION_CODES.O
                || context.getPackageManager().canRequestPackageInstalls();
    }

    // ---- fluxo ----------------------------------------------------------

    private static void run(Context app, ConfigStore store) {
        // Same path as updateFile, inside the app's private files folder.
        File dir = new File(app.getFilesDir(), "update");
        File file = new File(dir, "update.apk");

        try {
            download(store.updateUrl(), dir, file);
        } catch (IOException error) {
            file.delete();
            setState(app, AppUpdateRules.STATE_ERROR, 0, "", "falha ao baixar: " + error.getMessage());
            return;
        }

        // Confere no próprio APK baixado o pacote e o versionCode.
        PackageManager pm = app.getPackageManager();
        // With flags 0 only the manifest is read; a null result means an unreadable archive and
        // leads to the invalid-file error.
        PackageInfo archive = pm.getPackageArchiveInfo(file.getPath(), 0);
        String archivePackage = archive == null ? null : archive.packageName;
        int archiveCode = archive == null ? 0 : archiveVersionCode(archive);
        String targetName = archive == null || archive.versionName == null ? "" : archive.versionName;

        // The installed versionCode is BuildConfig.VERSION_CODE (24); an archive of the same
        // package with code 25 yields install.
        String decision = AppUpdateRules.decideAfterDownload(
                app.getPackageName(),
                BuildConfig.VERSION_CODE, // versionCode instalado
                archivePackage,
                archiveCode
        );

        if (AppUpdateRules.STATE_UP_TO_DATE.equals(decision)) {
            file.delete();
            setState(app, AppUpdateRules.STATE_UP_TO_DATE, archiveCode, targetName, "");
            return;
        }

        // Anything other than install or up_to_date is an error: a null package means the archive
        // could not be read, otherwise it belongs to another app.
        if (!AppUpdateRules.DECISION_INSTALL.equals(decision)) {
            file.delete();
            setState(app, AppUpdateRules.STATE_ERROR, 0, "", archivePackage == null
                    ? "arquivo baixado inválido"
                    : "arquivo de outro aplicativo");
            return;
        }

        // Without the permission the file is dropped and the flow stops; the deadline, with
        // session -1, brings the screen back to the panel after 600000 ms.
        if (!canInstallPackages(app)) {
            file.delete();
            setState(app, AppUpdateRules.STATE_NO_PERMISSION, archiveCode, targetName,
                    "liberar Instalar apps desconhecidos");
            // Abre a tela da permissão e agenda a volta ao painel.
            store.setUpdateDeadline(-1, System.currentTimeMillis() + AppUpdateRules.OK_WAIT_MILLIS);
            MAIN.post(() -> openInstallPermissionSettings(app));
            return;
        }

        // The state is written before the countdown end time; checkDeadlines calls installNow once
        // that time has passed.
        setState(app, AppUpdateRules.STATE_COUNTDOWN, archiveCode, targetName, "");
        store.setCountdownUntil(System.currentTimeMillis() + AppUpdateRules.COUNTDOWN_MILLIS);
        MAIN.post(() -> showCountdown(app));
    }

    /** Fim da contagem: entrega o APK ao sistema para a confirmação dele. */
    static void installNow(Context context) {
        Context app = context.getApplicationContext();
        // Repeated calls from the deadline clock are dropped while an install is still queued or
        // running.
        if (!INSTALLING.compareAndSet(false, true)) {
            return;
        }
        EXECUTOR.execute(() -> {
            try {
                ConfigStore store = new ConfigStore(app);
                ConfigStore.UpdateStatus status = store.readUpdateStatus();
                // Re-read on the worker thread: a cancel queued earlier on the same executor has
                // already moved the state away from countdown, and then nothing is installed.
                if (!AppUpdateRules.STATE_COUNTDOWN.equals(status.state)) {
                    return;
                }
                File file = updateFile(app);
                if (!file.isFile()) {
                    setState(app, AppUpdateRules.STATE_ERROR, status.targetCode, status.targetName,
                            "arquivo baixado não encontrado");
                    MAIN.post(() -> returnToPanel(app));
                    return;
                }

                // Fora do standby, marca o override manual.
                if (!store.isStandby()) {
                    // Same standby rule as in onUpdated.
                    store.setManualOverride(true);
                }

                try {
                    // Waiting_ok is written only after the commit succeeds, and its change time
                    // starts the OK_WAIT window used by settledState.
                    int sessionId = commitInstallSession(app, file, status.targetCode, status.targetName);
                    setState(app, AppUpdateRules.STATE_WAITING_OK, status.targetCode, status.targetName, "");
                    // Prazo para o OK; vencido, a sessão é abandonada.
                    store.setUpdateDeadline(
                            sessionId,
                            System.currentTimeMillis() + AppUpdateRules.OK_WAIT_MILLIS
                    );
                } catch (IOException | RuntimeException error) {
                    // commitInstallSession has already abandoned the session before rethrowing.
                    setState(app, AppUpdateRules.STATE_ERROR, status.targetCode, status.targetName,
                            "falha ao preparar a instalação");
                    MAIN.post(() -> returnToPanel(app));
                } finally {
                    // A sessão já copiou o pacote; o arquivo local pode ir embora.
                    file.delete();
                }
            } finally {
                // Cleared on every path, early returns included, so a later countdown can install
                // again.
                INSTALLING.set(false);
            }
        });
    }

    /** Upgrade confirmado: volta ao painel. */
    static void onUpdated(Context context) {
        Context app = context.getApplicationContext();
        ConfigStore store = new ConfigStore(app);

        // Same standby rule as in installNow.
        if (!store.isStandby()) {
            store.setManualOverride(true);
        }

        MAIN.post(() -> returnToPanel(app));
    }

    /** A pessoa desistiu no tempo da contagem: some o APK baixado. */
    static void cancelCountdown(Context context) {
        Context app = context.getApplicationContext();
        // Runs on the shared executor, so it is ordered with installNow's task and cannot race its
        // state check.
        EXECUTOR.execute(() -> {
            ConfigStore.UpdateStatus status = new ConfigStore(app).readUpdateStatus();
            if (!AppUpdateRules.STATE_COUNTDOWN.equals(status.state)) {
                return;
            }
            updateFile(app).delete();
            setState(app, AppUpdateRules.STATE_CANCELLED, status.targetCode, status.targetName, "saiu na contagem");
            MAIN.post(() -> returnToPanel(app));
        });
    }

    /**
     * True only when the enabled list holds UpdateAutoConfirmService from this very package;
     * package and class name must both match.
     */
    static boolean isAutoInstallEnabled(Context context) {
        try {
            AccessibilityManager manager =
                    (AccessibilityManager) context.getSystemService(Context.ACCESSIBILITY_SERVICE);
            if (manager == null) {
                return false;
            }
            String ownService = UpdateAutoConfirmService.class.getName();
            for (AccessibilityServiceInfo info : manager.getEnabledAccessibilityServiceList(
                    AccessibilityServiceInfo.FEEDBACK_ALL_MASK
            )) {
                if (info.getResolveInfo() != null
                        && info.getResolveInfo().serviceInfo != null
                        && context.getPackageName().equals(info.getResolveInfo().serviceInfo.packageName)
                        && ownService.equals(info.getResolveInfo().serviceInfo.name)) {
                    return true;
                }
            }
        } catch (RuntimeException ignored) {
            // Gerenciador indisponível: trata como desligado.
        }
        return false;
    }

    // ---- helpers --------------------------------------------------------

    private static void showCountdown(Context app) {
        // Failure to open the countdown screen is ignored, because checkDeadlines still starts the
        // install when the time is up.
        Intent intent = new Intent(app, MainActivity.class)
                .setAction(BootLaunchService.ACTION_UPDATE_COUNTDOWN)
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK
                        | Intent.FLAG_ACTIVITY_CLEAR_TOP
                        | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        try {
            app.startActivity(intent);
        } catch (RuntimeException ignored) {
            // Sem como abrir a atividade agora; o prazo da contagem continua valendo.
        }
    }

    /**
     * Must stay in step with the path built in run.
     */
    private static File updateFile(Context app) {
        return new File(new File(app.getFilesDir(), "update"), "update.apk");
    }

    private static void download(String url, File dir, File target) throws IOException {
        // Fails only when the folder is missing and cannot be created.
        if (!dir.isDirectory() && !dir.mkdirs()) {
            throw new IOException("sem espaço no aparelho");
        }
        // A timestamp parameter, with caches off, makes each request distinct so no cached copy is
        // served; "&" is used when the URL already has a query.
        String separator = url.contains("?") ? "&" : "?";
        HttpURLConnection connection = (HttpURLConnection) new URL(url + separator + "_=" + System.currentTimeMillis()).openConnection();
        try {
            connection.setConnectTimeout(15000);
            connection.setReadTimeout(60000);
            connection.setUseCaches(false);
            connection.setRequestProperty("User-Agent", "PainelTV-Android/1.4");

            int code = connection.getResponseCode();
            // Any response code other than 200 fails the download.
            if (code != 200) {
                throw new IOException("HTTP " + code);
            }
            long written = 0;
            try (InputStream input = connection.getInputStream();
                 OutputStream output = new FileOutputStream(target)) {
                byte[] buffer = new byte[65536];
                int read;
                while ((read = input.read(buffer)) != -1) {
                    // The size is counted before writing, so no more than MAX_APK_BYTES ever reach
                    // disk; one byte more aborts.
                    written += read;
                    if (written > MAX_APK_BYTES) {
                        throw new IOException("arquivo grande demais");
                    }
                    output.write(buffer, 0, read);
                }
            }
            // An empty body is refused here instead of being passed to the archive check.
            if (written == 0) {
                throw new IOException("arquivo vazio");
            }
        } finally {
            connection.disconnect();
        }
    }

    /** Entrega o APK validado ao sistema e devolve o id real da sessão. */
    private static int commitInstallSession(Context app, File file, int targetCode, String targetName) throws IOException {
        PackageInstaller installer = app.getPackageManager().getPackageInstaller();
        PackageInstaller.SessionParams params =
                new PackageInstaller.SessionParams(PackageInstaller.SessionParams.MODE_FULL_INSTALL);
        // Binds the session to this app's package name.
        params.setAppPackageName(app.getPackageName());
        // The declared size matches the length given to openWrite below.
        params.setSize(file.length());

        int sessionId = installer.createSession(params);
        PackageInstaller.Session session = installer.openSession(sessionId);
        try {
            try (InputStream input = new FileInputStream(file);
                 OutputStream output = session.openWrite("update.apk", 0, file.length())) {
                byte[] buffer = new byte[65536];
                int read;
                while ((read = input.read(buffer)) != -1) {
                    output.write(buffer, 0, read);
                }
                // fsync makes the written bytes durable before the commit.
                session.fsync(output);
            }

            Intent callback = new Intent(app, UpdateInstallReceiver.class)
                    .setAction(ACTION_INSTALL_STATUS)
                    .putExtra(EXTRA_TARGET_CODE, targetCode)
                    .putExtra(EXTRA_TARGET_NAME, targetName);
            // From Android S a mutability flag is required; mutable lets the system add the status
            // extras.
            int flags = PendingIntent.FLAG_UPDATE_CURRENT;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                flags |= PendingIntent.FLAG_MUTABLE; // o sistema preenche o status
            }
            // Using sessionId as the request code keeps each session's PendingIntent separate
            // under FLAG_UPDATE_CURRENT.
            PendingIntent pending = PendingIntent.getBroadcast(app, sessionId, callback, flags);
            session.commit(pending.getIntentSender());
        } catch (IOException | RuntimeException error) {
            // Any failure before or during commit abandons the session, and the error is rethrown
            // to installNow.
            session.abandon();
            throw error;
        } finally {
            // close only releases this handle; the committed session goes on in the system.
            session.close();
        }
        return sessionId;
    }

    /** Aborta a sessão pendente (sessionId negativo não faz nada). */
    private static void abandonSession(Context app, int sessionId) {
        // -1 is the value stored when there is no session.
        if (sessionId < 0) {
            return;
        }
        try {
            app.getPackageManager().getPackageInstaller().abandonSession(sessionId);
        } catch (RuntimeException ignored) {
            // Sessão já encerrada ou recusada; nada a fazer.
        }
    }

    @SuppressWarnings("deprecation")
    private static int archiveVersionCode(PackageInfo info) {
        // Reads the int versionCode field of the archive info.
        return info.versionCode;
    }
}
