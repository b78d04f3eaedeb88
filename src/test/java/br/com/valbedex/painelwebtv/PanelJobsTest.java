/*
 * Drives the app end to end under Robolectric against a local PanelServer that serves files from a
 * temporary folder. Each test writes JSON into the "loja1" directory, which the app reads through
 * that server. A ConfigStore on the same test application seeds the configuration and is read back
 * to check standby, manual override and update status. Time moves only when the main looper is
 * idled, and started activities and services are taken in order from the application shadow's
 * queues, so each check consumes the intents it reads.
 */
package br.com.valbedex.painelwebtv;

import static br.com.valbedex.painelwebtv.TestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.content.ComponentName;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.pm.PackageInstaller;
import android.os.Looper;
import android.webkit.WebView;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import panel.PanelServer;

/** Jobs 5 to 9, with the app talking to the panel stand-in. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = TestSupport.QuietSession.class)
public class PanelJobsTest {
    /**
     * Every day is enabled with start equal to end. RulesTest shows that a day whose start equals
     * its end runs at any hour, so this schedule keeps the panel open around the clock.
     */
    private static final String OPEN_ALL_WEEK = "{\"enabled\":true,\"days\":{"
            + "\"sunday\":{\"enabled\":true,\"start\":\"00:00\",\"end\":\"00:00\"},"
            + "\"monday\":{\"enabled\":true,\"start\":\"00:00\",\"end\":\"00:00\"},"
            + "\"tuesday\":{\"enabled\":true,\"start\":\"00:00\",\"end\":\"00:00\"},"
            + "\"wednesday\":{\"enabled\":true,\"start\":\"00:00\",\"end\":\"00:00\"},"
            + "\"thursday\":{\"enabled\":true,\"start\":\"00:00\",\"end\":\"00:00\"},"
            + "\"friday\":{\"enabled\":true,\"start\":\"00:00\",\"end\":\"00:00\"},"
            + "\"saturday\":{\"enabled\":true,\"start\":\"00:00\",\"end\":\"00:00\"}}}";

    /**
     * A fresh root for each test; servePanel fills it and the server reads from it, including the
     * "loja1" folder and downloads/TvPlayer.apk.
     */
    @Rule
    public final TemporaryFolder folder = new TemporaryFolder();
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Built on the same application the app code uses, so it reads the same preferences the app
     * writes.
     */
    private final ConfigStore store = new ConfigStore(app);
    private PanelServer server;
    /**
     * Set only by tests that start BootLaunchService; it stays null otherwise, which is why
     * stopPanel checks it.
     */
    private ServiceController<BootLaunchService> service;
    private Path panel;

    @Before
    public void servePanel() throws Exception {
        server = TestSupport.servePanel(folder.getRoot().toPath());
        // Matches the panel code every test saves, so files written here are the ones the app asks
        // for.
        panel = folder.getRoot().toPath().resolve("loja1");
    }

    @After
    public void stopPanel() {
        // Tear down the running service before the server goes away.
        if (service != null) {
            service.destroy();
        }
        server.stop();
    }

    @Test
    public void bootOpensThePanelAfterTheDelayAndOnlyMonitorsInStandby() {
        // The fourth argument is the startup delay in seconds; the report test maps it to
        // startup_delay_seconds.
        store.save(new ConfigStore.AppConfig("loja1", "horizontal", true, 5));
        app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        // Zero advances no time; it only runs work already due, such as delivering the broadcast.
        idleFor(0);
        // The boot receiver does two things, both checked here: it starts the delayed-launch
        // service and it schedules a backup alarm.
        final Intent launch = shadowOf(app).getNextStartedService();
        assertEquals(BootLaunchService.ACTION_LAUNCH_AFTER_DELAY, launch.getAction());
        final AlarmManager alarms = app.getSystemService(AlarmManager.class);
        assertEquals(AutoStartManager.ACTION_DELAYED_BOOT, shadowOf(shadowOf(alarms)
                .peekNextScheduledAlarm().operation).getSavedIntent().getAction());

        service = Robolectric.buildService(BootLaunchService.class, launch).create()
                .startCommand(0, 1);
        // 4 000 ms is one second short of the 5 s delay, so nothing has opened yet; one more
        // second opens it.
        idleFor(4_000);
        assertNull(shadowOf(app).getNextStartedActivity());
        idleFor(1_000);
        final Intent open = shadowOf(app).getNextStartedActivity();
        assertEquals(BootLaunchService.ACTION_REMOTE_OPEN, open.getAction());
        final MainActivity activity =
                Robolectric.buildActivity(MainActivity.class, open).setup().get();
        // Lets the activity's posted work run so the WebView has loaded its first URL.
        idleFor(0);
        assertEquals("https://panel.example/loja1/", shadowOf(TestSupport.find(
                activity.getWindow().getDecorView(), WebView.class)).getLastLoadedUrl());

        // With standby set, a boot must start the monitor instead of opening the panel.
        store.setStandby(true);
        app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        idleFor(0);
        Intent service;
        // Intents from the earlier launch may still be queued; skip the ACTION_APP_VISIBLE ones
        // until the next service start.
        do {
            service = shadowOf(app).getNextStartedService();
        } while (BootLaunchService.ACTION_APP_VISIBLE.equals(service.getAction()));
        assertEquals(BootLaunchService.ACTION_START_MONITOR, service.getAction());

        // A TV that refuses the foreground service: the log must not claim a running monitor.
        new BootReceiver().onReceive(new ContextWrapper(app) {
            @Override
            public ComponentName startForegroundService(Intent intent) {
                // Throws the way the platform does when a foreground service is not allowed at
                // that moment.
                throw new IllegalStateException("not allowed");
            }
        }, new Intent(Intent.ACTION_BOOT_COMPLETED));
        // The first line of lastStatus is a header and the second is the newest event (see
        // RulesTest).
        assertTrue(BootDiagnostics.lastStatus(app).split("\n")[1]
                .endsWith("monitor não iniciado; transmissão permanece em espera"));
    }

    @Test
    public void remoteCommandRunsOncePerId() throws Exception {
        // A zero delay, so openings are not held back by the startup wait.
        store.save(new ConfigStore.AppConfig("loja1", "horizontal", true, 0));
        // Marked as handled before the panel publishes it, so the monitor must skip it.
        store.markRemoteCommandHandled("cmd-0001");
        write("atualizacao.json", "{\"app_command\":{\"type\":\"standby\",\"id\":\"cmd-0001\"}}");
        // The schedule is read right after the command: its opening shows the handled id was
        // skipped, since a command taken over by hand keeps the schedule from opening the panel.
        write("operacao.json", OPEN_ALL_WEEK);
        startMonitor();
        waitFor(() -> isStarted(BootLaunchService.ACTION_REMOTE_OPEN));
        // No command was applied, so no manual override was recorded.
        assertFalse(store.isManualOverride());

        write("atualizacao.json", "{\"app_command\":{\"type\":\"standby\",\"id\":\"cmd-0002\"}}");
        // Twelve seconds of looper time let the monitor's delayed work run and read the new
        // command.
        idleFor(12_000);
        waitFor(store::isStandby);
        // Applying a new command sets standby and records the manual override.
        assertTrue(store.isManualOverride());
    }

    @Test
    public void scheduleClosesAndOpensThePanel() throws Exception {
        store.save(new ConfigStore.AppConfig("loja1", "horizontal", true, 0));
        // An enabled schedule with no days never runs, so the monitor puts the TV into standby.
        write("operacao.json", "{\"enabled\":true,\"timezone\":\"UTC\",\"days\":{}}");
        startMonitor();
        waitFor(store::isStandby);

        write("operacao.json", OPEN_ALL_WEEK);
        // Lets the monitor read the open schedule again; the panel reopens and standby is cleared.
        idleFor(12_000);
        waitFor(() -> isStarted(BootLaunchService.ACTION_REMOTE_OPEN));
        assertFalse(store.isStandby());
    }

    @Test
    public void updateCountsDownInstallsAndSucceeds() throws Exception {
        store.save(new ConfigStore.AppConfig("loja1", "horizontal", true, 0));
        // Without this permission the update would stop at no_permission instead of counting down.
        shadowOf(app.getPackageManager()).setCanRequestPackageInstalls(true);
        AppUpdater.start(app);
        waitFor(() -> isStarted(BootLaunchService.ACTION_UPDATE_COUNTDOWN));
        final ConfigStore.UpdateStatus countdown = store.readUpdateStatus();
        assertEquals(AppUpdateRules.STATE_COUNTDOWN, countdown.state);
        // The app under test has version code 24 (see the report test), and the served update
        // targets 25.
        assertEquals(25, countdown.targetCode);
        final MainActivity activity = Robolectric.buildActivity(MainActivity.class,
                new Intent(app, MainActivity.class)
                        .setAction(BootLaunchService.ACTION_UPDATE_COUNTDOWN)).setup().get();
        // 59 is accepted as well, since secondsLeft rounds up and part of a second may pass before
        // the text is read.
        assertTrue(TestSupport.shownTexts(activity.getWindow().getDecorView()).get(0)
                .matches("Atualização 1\\.4\\.12-joybox em (59|60) s"));

        // Moves the countdown end to now so the next tick finds it due and starts the install.
        store.setCountdownUntil(System.currentTimeMillis());
        idleFor(1_000);
        // waiting_ok is written after the commit, and its session right after.
        waitFor(() -> AppUpdateRules.STATE_WAITING_OK.equals(store.readUpdateStatus().state)
                && store.readUpdateStatus().sessionId >= 0);
        final int session = store.readUpdateStatus().sessionId;
        final PackageInstaller installer = app.getPackageManager().getPackageInstaller();
        // The stored session id must be the one the package installer actually opened.
        assertEquals(session, installer.getAllSessions().get(0).getSessionId());

        // Simulates the installer's answer for that session: the state becomes updated and the
        // panel is reopened.
        TestSupport.installerAnswers(session, PackageInstaller.STATUS_SUCCESS);
        assertEquals(AppUpdateRules.STATE_UPDATED, store.readUpdateStatus().state);
        assertTrue(isStarted(BootLaunchService.ACTION_REMOTE_OPEN));
    }

    @Test
    public void updateOfAnotherPackageIsRefused() throws Exception {
        store.save(new ConfigStore.AppConfig("loja1", "horizontal", true, 0));
        // A manifest for a different package with a higher version code, so only the package name
        // can cause the refusal.
        final Path manifest = folder.newFolder("other").toPath().resolve("AndroidManifest.xml");
        Files.write(manifest, ("<manifest xmlns:android=\"http://schemas.android.com/apk/res/android\""
                + " package=\"com.example.other\" android:versionCode=\"99\" />")
                .getBytes(StandardCharsets.UTF_8));
        final Path apk = folder.getRoot().toPath().resolve("downloads/TvPlayer.apk");
        // Replaces the APK the server offers with one built by aapt from that manifest; the exit
        // code must be 0.
        Files.delete(apk);
        assertEquals(0, new ProcessBuilder("aapt", "package", "-M", manifest.toString(),
                "-I", "/usr/share/android-framework-res/framework-res.apk", "-F", apk.toString())
                .inheritIO().start().waitFor());
        AppUpdater.start(app);
        waitFor(() -> AppUpdateRules.STATE_ERROR.equals(store.readUpdateStatus().state));
        // decideAfterDownload returns error for a different package, and this is the detail stored
        // with it.
        assertEquals("arquivo de outro aplicativo", store.readUpdateStatus().detail);
    }

    @Test
    public void stateChangesAreReportedOnlyOnceConfigured() throws Exception {
        // Sent before any configuration is saved, so no report may come from it; the single line
        // asserted below proves that.
        AppUpdater.setState(app, AppUpdateRules.STATE_CHECKING, 0, "", "");
        // The five-argument form sets vertical_video_solo, checked in the report.
        store.save(new ConfigStore.AppConfig("loja1", "vertical", false, 30, true));
        AppUpdater.setState(app, AppUpdateRules.STATE_ERROR, 25, "1.4.12", "falha ao baixar");
        final Path reports = folder.getRoot().toPath().resolve(PanelServer.REPORTS);
        // Reports that earlier tests left queued carry other device ids.
        final List<String> lines = new ArrayList<>();
        waitFor(() -> {
            // Cleared on each poll because waitFor may call this lambda several times, and lines
            // must not pile up.
            lines.clear();
            try {
                if (Files.exists(reports)) {
                    Files.readAllLines(reports).stream()
                            .filter(line -> line.contains(store.deviceId())).forEach(lines::add);
                }
            } catch (IOException error) {
                // The lambda cannot throw a checked exception, so it is wrapped.
                throw new UncheckedIOException(error);
            }
            return !lines.isEmpty();
        });
        assertEquals(1, lines.size());
        final JSONObject report = new JSONObject(lines.get(0));
        assertEquals(store.deviceId(), report.getString("device_id"));
        assertEquals("loja1", report.getString("panel_code"));
        // The version code and name come from the app build under test.
        assertEquals(24, report.getInt("version_code"));
        assertEquals("1.4.11-joybox", report.getString("version_name"));
        assertEquals("vertical", report.getString("orientation"));
        assertFalse(report.getBoolean("auto_start"));
        assertEquals(30, report.getInt("startup_delay_seconds"));
        assertTrue(report.getBoolean("vertical_video_solo"));
        assertFalse(report.getBoolean("standby"));
        assertEquals("error", report.getString("update_state"));
        assertEquals(25, report.getInt("update_target_code"));
        assertEquals("1.4.12", report.getString("update_target_name"));
        assertEquals("falha ao baixar", report.getString("update_detail"));
    }

    /**
     * Runs onCreate and then onStartCommand with flags 0 and start id 1; the controller is kept so
     * stopPanel can destroy it.
     */
    private void startMonitor() {
        service = Robolectric.buildService(BootLaunchService.class, new Intent(app,
                BootLaunchService.class).setAction(BootLaunchService.ACTION_START_MONITOR))
                .create().startCommand(0, 1);
    }

    /**
     * Drains the started-activity queue until a match, so the intents it passes over, and the
     * match itself, are gone for later calls; an empty queue gives false.
     */
    private boolean isStarted(String action) {
        for (Intent intent; (intent = shadowOf(app).getNextStartedActivity()) != null; ) {
            if (action.equals(intent.getAction())) {
                return true;
            }
        }
        return false;
    }

    private void write(String name, String body) throws Exception {
        // Overwrites any earlier file with the same name, so a test can change what the server
        // returns between polls.
        Files.write(panel.resolve(name), body.getBytes(StandardCharsets.UTF_8));
    }

    private static void idleFor(long millis) {
        // Advances the main looper's clock by the given time and runs every task that falls due.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }
}
