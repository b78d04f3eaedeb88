/*
 * Runs a foreground service that exists only while auto-start is enabled and configured, and that
 * opens, puts on standby or blanks a panel activity. A main-thread Handler drives a repeating
 * monitor. Each cycle hands work to a single network thread, which polls a remote command file and
 * an operating schedule under the configured base URL, checks update deadlines and reports status,
 * then posts any action back to the main thread. Launch requests come from start intents, schedule
 * transitions, remote commands and screen-on broadcasts. They are gated by two values: a "visible
 * until" timestamp kept in device-protected preferences, and the standby flag in ConfigStore.
 */
package br.com.valbedex.painelwebtv;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.app.admin.DevicePolicyManager;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.PowerManager;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Calendar;
import java.util.Locale;
import java.util.TimeZone;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONObject;

/**
 * The service is never bound. onStartCommand is its only entry point, and each call re-reads the
 * configuration before deciding whether to keep running.
 */
public final class BootLaunchService extends Service {

    /**
     * An action not tested in onStartCommand, including this one, falls through and only makes
     * sure the service is in the foreground and monitoring.
     */
    static final String ACTION_START_MONITOR = "br.com.valbedex.painelwebtv.START_MONITOR";
    static final String ACTION_LAUNCH_AFTER_DELAY = "br.com.valbedex.painelwebtv.LAUNCH_AFTER_DELAY";
    static final String ACTION_UPDATE_COUNTDOWN = "br.com.valbedex.painelwebtv.UPDATE_COUNTDOWN";
    static final String ACTION_APP_VISIBLE = "br.com.valbedex.painelwebtv.APP_VISIBLE";
    static final String ACTION_APP_HIDDEN = "br.com.valbedex.painelwebtv.APP_HIDDEN";
    static final String ACTION_CANCEL_PENDING_LAUNCH = "br.com.valbedex.painelwebtv.CANCEL_PENDING_LAUNCH";
    /**
     * The REMOTE_* actions are set on intents sent to MainActivity, so the activity is what reacts
     * to them; this service only sends them.
     */
    static final String ACTION_REMOTE_OPEN = "br.com.valbedex.painelwebtv.REMOTE_OPEN";
    static final String ACTION_REMOTE_POWER_OFF = "br.com.valbedex.painelwebtv.REMOTE_POWER_OFF";
    static final String ACTION_REMOTE_STANDBY = "br.com.valbedex.painelwebtv.REMOTE_STANDBY";
    static final String ACTION_REMOTE_UNINSTALL = "br.com.valbedex.painelwebtv.REMOTE_UNINSTALL";
    /**
     * Read together with LAUNCH_AFTER_DELAY and passed through normalizeStartupDelay. A missing
     * extra falls back to the configured startup delay.
     */
    static final String EXTRA_DELAY_SECONDS = "delay_seconds";

    private static final String MONITOR_CHANNEL = "painel_tv_monitor";
    private static final String LAUNCH_CHANNEL = "painel_tv_launch";
    private static final String STATE_PREFS = "painel_web_tv_service";
    /**
     * Holds the wall-clock time in milliseconds until which the panel counts as on screen; 0 or
     * missing means not visible.
     */
    private static final String KEY_VISIBLE_UNTIL = "visible_until";
    /**
     * Separate ids let the launch notification be cancelled without touching the foreground one.
     * They also serve as PendingIntent request codes, so the two panel PendingIntents stay
     * distinct under FLAG_UPDATE_CURRENT.
     */
    private static final int MONITOR_NOTIFICATION_ID = 4101;
    private static final int LAUNCH_NOTIFICATION_ID = 4102;
    /**
     * The next poll is posted only after a cycle finishes, so the real interval is 12 s plus
     * network time.
     */
    private static final long REMOTE_POLL_MILLIS = 12_000L;
    /**
     * 5 × 60 000 = 300 000 ms between periodic status reports.
     */
    private static final long STATUS_REPORT_MILLIS = 5 * 60_000L;

    /**
     * Launch and monitor runnables are posted here, so launchRunnable and monitorRunnable are only
     * touched on the main thread.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());
    /**
     * A single thread keeps polls strictly in order: the start-up check runs first, and cycles
     * never overlap.
     */
    private final ExecutorService networkExecutor = Executors.newSingleThreadExecutor();
    private Runnable monitorRunnable;
    private Runnable launchRunnable;
    private BroadcastReceiver wakeReceiver;
    /**
     * Tri-state: null means no schedule reading since monitoring started or since the schedule was
     * disabled, which makes the next reading act as a fresh start. It is written from the network
     * thread.
     */
    private Boolean lastScheduledRunning;
    /**
     * In-memory mirror of the persisted manual override. It is volatile because the network thread
     * and the main thread (stopMonitoring) both write it.
     */
    private volatile boolean manualOverrideActive;
    private volatile long lastStatusReportAt;

    @Override
    public void onCreate() {
        super.onCreate();
        // Channels must exist before startForeground posts the monitor notification on API 26 and
        // later.
        createNotificationChannels();
        registerWakeReceiver();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A sticky restart delivers a null intent. The empty action then matches no branch, so the
        // service just resumes monitoring.
        final String action = intent == null ? "" : intent.getAction();
        if (ACTION_APP_VISIBLE.equals(action)) {
            if (launchRunnable != null) {
                BootDiagnostics.record(this, "abertura automática dispensada: painel aberto na tela");
            }
            // While this mark lasts, scheduleLaunch, the wake receiver and launchPanel all treat
            // the panel as already shown.
            markVisibleFor(AutoStartRules.VISIBLE_WINDOW_MILLIS);
            cancelPendingLaunch();
        } else if (ACTION_APP_HIDDEN.equals(action)) {
            // Hiding leaves a 5 s grace instead of clearing the mark. A screen-on broadcast within
            // 5 s of hiding still sees the panel as visible and schedules nothing.
            markVisibleFor(5_000L);
        } else if (ACTION_CANCEL_PENDING_LAUNCH.equals(action)) {
            cancelPendingLaunch();
        }
        // Re-reading on every command means that turning auto-start off and then sending any
        // action stops the service.
        final ConfigStore.AppConfig config = new ConfigStore(this).read();
        if (!config.autoStart || !config.isConfigured()) {
            // START_NOT_STICKY keeps the system from recreating a service that should not run.
            stopMonitoring();
            stopSelf();
            return START_NOT_STICKY;
        }

        // Called on every command, not only the first. A service started with
        // startForegroundService must call startForeground promptly.
        startForeground(MONITOR_NOTIFICATION_ID, monitorNotification());
        // Idempotent; a monitor that is already running is left alone.
        startMonitoring();

        if (ACTION_LAUNCH_AFTER_DELAY.equals(action)) {
            // The delay comes from the intent extra, defaulting to the configured value, and is
            // normalized before use.
            final int delay = intent == null
                ? config.startupDelaySeconds
                : ConfigStore.normalizeStartupDelay(intent.getIntExtra(
                    EXTRA_DELAY_SECONDS, config.startupDelaySeconds));
            BootDiagnostics.record(this, "serviço ativo; abrir em " + delay + "s");
            scheduleLaunch(delay);
        }
        return START_STICKY;
    }

    @Override
    public void onDestroy() {
        // Logged only when a countdown was still pending, meaning the panel never opened.
        if (launchRunnable != null) {
            BootDiagnostics.record(this, "serviço encerrado antes de abrir o painel");
        }
        cancelPendingLaunch();
        stopMonitoring();
        // Interrupts any poll in flight. Its finally block then finds monitorRunnable null and
        // does not reschedule.
        networkExecutor.shutdownNow();
        if (wakeReceiver != null) {
            try {
                // Unregistering a receiver that is not registered throws IllegalArgumentException;
                // that case is ignored.
                unregisterReceiver(wakeReceiver);
            } catch (IllegalArgumentException ignored) {
            }
            wakeReceiver = null;
        }
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    private void startMonitoring() {
        // Guard so that repeated start commands never create a second polling loop.
        if (monitorRunnable != null) {
            return;
        }
        // Queued before the first cycle on the same single thread, so deadlines are checked and
        // status reported first. It also sets lastStatusReportAt, which makes the periodic report
        // wait a full five minutes.
        networkExecutor.execute(this::settleUpdateStateOnStart);
        monitorRunnable = new Runnable() {
            @Override
            public void run() {
                // Read on the main thread each cycle, then captured by the network task, so one
                // cycle always uses a single consistent config.
                final ConfigStore.AppConfig config = new ConfigStore(BootLaunchService.this).read();
                if (!config.autoStart || !config.isConfigured()) {
                    // stopSelf leads to onDestroy, which is where monitoring is actually stopped.
                    stopSelf();
                    return;
                }
                networkExecutor.execute(() -> {
                    try {
                        pollRemoteCommand(config);
                        pollOperationSchedule(config);
                        AppUpdater.checkDeadlines(BootLaunchService.this);
                        // Reporte periódico do status enquanto o serviço estiver ativo.
                        if (System.currentTimeMillis() - lastStatusReportAt
                                >= STATUS_REPORT_MILLIS) {
                            // The timestamp is set before reporting, so a slow or failing report
                            // does not trigger another one on the next cycle.
                            lastStatusReportAt = System.currentTimeMillis();
                            AppStatusReporter.report(BootLaunchService.this);
                        }
                    } catch (RuntimeException ignored) {
                        // Falhas de rede ou JSON inválido não podem encerrar o monitor.
                    } finally {
                        // Posted from finally so the loop survives exceptions. Inside the lambda,
                        // this is the anonymous Runnable, so a loop that was stopped or replaced
                        // ends here instead of rescheduling.
                        handler.post(() -> {
                            if (monitorRunnable == this) {
                                handler.postDelayed(this, REMOTE_POLL_MILLIS);
                            }
                        });
                    }
                });
            }
        };
        // The first cycle runs immediately; later cycles are chained from the network task.
        handler.post(monitorRunnable);
    }

    private void stopMonitoring() {
        if (monitorRunnable != null) {
            handler.removeCallbacks(monitorRunnable);
        }
        monitorRunnable = null;
        // Only the in-memory override is cleared; the persisted one in ConfigStore is kept across
        // restarts.
        lastScheduledRunning = null;
        manualOverrideActive = false;
    }

    private void pollRemoteCommand(ConfigStore.AppConfig config) {
        // The command file is fetched by appending its name straight onto config.url. A null
        // result (network, HTTP or parse failure) skips only this part of the cycle.
        final JSONObject envelope = fetchJson(config.url + "atualizacao.json");
        if (envelope == null) {
            return;
        }
        final JSONObject command = envelope.optJSONObject("app_command");
        if (command == null) {
            return;
        }
        final String type = command.optString("type", "").trim().toLowerCase(Locale.ROOT);
        final String id = command.optString("id", "").trim();
        final long expiresAt = command.optLong("expires_at", 0L);
        // expires_at is in Unix seconds, and 0 or missing means no expiry. Example: expires_at
        // 1000 with the clock at 1001 s drops the command.
        if (expiresAt > 0L && expiresAt < System.currentTimeMillis() / 1000L) {
            return;
        }
        // Unknown types return before the id is marked, so they are never recorded as handled.
        if (!("open".equals(type) || "standby".equals(type) || "power_off".equals(type)
                || "close".equals(type) || "uninstall".equals(type) || "update".equals(type))) {
            return;
        }
        final ConfigStore store = new ConfigStore(this);
        // The command stays in the file across 12 s polls, so a false result here is the only
        // thing that stops it being applied again.
        if (!store.markRemoteCommandHandled(id)) {
            return;
        }
        // An update request does not set the manual override, so the schedule keeps control.
        if ("update".equals(type)) {
            handler.post(() -> AppUpdater.start(this));
            return;
        }
        // Comando direto do gestor: prevalece até a próxima mudança de estado da agenda.
        store.setManualOverride(true);
        manualOverrideActive = true;
        // Applied on the main thread because launching touches launchRunnable and starts
        // activities.
        handler.post(() -> applyRemoteCommand(type));
    }

    private void applyRemoteCommand(String type) {
        if ("open".equals(type)) {
            // A visible panel gets the open action directly. Otherwise launchPanel runs, and it
            // may defer while an update confirmation is on screen.
            if (isAppVisible()) {
                requestActivityAction(ACTION_REMOTE_OPEN);
            } else {
                launchPanel(ACTION_REMOTE_OPEN);
            }
            return;
        }
        // "close" is handled exactly like "standby". When the panel is hidden, only the flag is
        // set, and that is enough to stop later scheduled or screen-on launches.
        if ("standby".equals(type) || "close".equals(type)) {
            if (isAppVisible()) {
                requestActivityAction(ACTION_REMOTE_STANDBY);
            } else {
                new ConfigStore(this).setStandby(true);
            }
            return;
        }
        if ("power_off".equals(type)) {
            requestScreenOff();
            return;
        }
        if ("uninstall".equals(type)) {
            // Uninstall is delegated to the activity, and the intent is sent even when the panel
            // is not visible.
            requestActivityAction(ACTION_REMOTE_UNINSTALL);
        }
    }

    // Verifica os prazos de atualização e reporta o status assim que o monitor inicia.
    private void settleUpdateStateOnStart() {
        AppUpdater.checkDeadlines(this);
        // Setting this here delays the first periodic report by STATUS_REPORT_MILLIS from start.
        lastStatusReportAt = System.currentTimeMillis();
        AppStatusReporter.report(this);
    }

    private void pollOperationSchedule(ConfigStore.AppConfig config) {
        final JSONObject schedule = fetchJson(config.url + "operacao.json");
        if (schedule == null) {
            return;
        }
        // A disabled or missing "enabled" clears the override in both places and resets the
        // tri-state, so re-enabling the schedule acts on its first reading.
        if (!schedule.optBoolean("enabled", false)) {
            lastScheduledRunning = null;
            manualOverrideActive = false;
            new ConfigStore(this).setManualOverride(false);
            return;
        }
        final boolean running = isScheduleRunning(schedule, System.currentTimeMillis());
        // The previous state is captured before being overwritten, because the transition checks
        // below compare the two.
        final Boolean previous = lastScheduledRunning;
        lastScheduledRunning = running;
        final ConfigStore store = new ConfigStore(this);
        // The persisted flag also counts, so an override survives a service restart, which resets
        // the in-memory one.
        if (manualOverrideActive || store.isManualOverride()) {
            // An override holds until the schedule actually changes state, and on the first
            // reading (previous null) as well. Example: a manual standby during running hours
            // (true → true) is kept; at the end time (true → false) it is cleared and the close
            // action runs.
            if (previous == null || previous == running) {
                return;
            }
            // A agenda mudou de estado: a intervenção manual volta a ser transitória.
            manualOverrideActive = false;
            store.setManualOverride(false);
        }
        if (running) {
            // Opens on the first reading or on entering the period. While running without an
            // override, a standby flag makes every poll relaunch, so standby is undone within one
            // cycle.
            if (!Boolean.TRUE.equals(previous) || new ConfigStore(this).isStandby()) {
                handler.post(() -> launchPanel(ACTION_REMOTE_OPEN));
            }
            return;
        }
        // Fora do período: age na primeira leitura ou na transição para fora da agenda.
        if (!Boolean.FALSE.equals(previous)) {
            // Any close_action other than "power_off", including a missing one, is treated as
            // standby.
            final String closeAction = schedule.optString("close_action", "standby");
            handler.post(() -> {
                if ("power_off".equals(closeAction)) {
                    requestScreenOff();
                } else if (isAppVisible()) {
                    requestActivityAction(ACTION_REMOTE_STANDBY);
                } else {
                    new ConfigStore(this).setStandby(true);
                }
            });
        }
    }

    /**
     * True when today's rule covers the current minute, or when yesterday's overnight window
     * reaches into today. Example: Friday 22:00–02:00 on Saturday at 01:30 gives minute 90 ≤ 120,
     * so true via the previous-day check.
     */
    static boolean isScheduleRunning(JSONObject schedule, long nowMillis) {
        // A missing timezone falls back to America/Sao_Paulo.
        final String timezoneId = schedule.optString("timezone", "America/Sao_Paulo");
        TimeZone timezone = TimeZone.getTimeZone(timezoneId);
        // TimeZone inválida cai em GMT; aceita GMT apenas quando o identificador pedia isso.
        if ("GMT".equals(timezone.getID())
                && !timezoneId.toUpperCase(Locale.ROOT).startsWith("GMT")) {
            timezone = TimeZone.getTimeZone("America/Sao_Paulo");
        }
        final Calendar now = Calendar.getInstance(timezone);
        now.setTimeInMillis(nowMillis);
        // Minute of the day, from 0 to 1439. Example: 13:45 gives 13 × 60 + 45 = 825.
        final int currentMinute = now.get(Calendar.HOUR_OF_DAY) * 60 + now.get(Calendar.MINUTE);
        final int today = now.get(Calendar.DAY_OF_WEEK);
        final JSONObject days = schedule.optJSONObject("days");
        if (days == null) {
            return false;
        }
        final JSONObject todayRule = days.optJSONObject(dayKey(today));
        if (dayContainsMinute(todayRule, currentMinute, false)) {
            return true;
        }
        // Calendar numbers SUNDAY as 1 and SATURDAY as 7, so Sunday wraps back to Saturday.
        final int yesterday = today == Calendar.SUNDAY ? Calendar.SATURDAY : today - 1;
        final JSONObject yesterdayRule = days.optJSONObject(dayKey(yesterday));
        return dayContainsMinute(yesterdayRule, currentMinute, true);
    }

    private static boolean dayContainsMinute(
        JSONObject day,
        int currentMinute,
        boolean previousDay
    ) {
        // A missing or disabled day never runs, for either today or the previous-day check.
        if (day == null || !day.optBoolean("enabled", false)) {
            return false;
        }
        // Missing start or end default to 08:00 and 18:00.
        final int start = parseMinute(day.optString("start", "08:00"));
        final int end = parseMinute(day.optString("end", "18:00"));
        // A malformed time turns off the whole day rather than guessing a window.
        if (start < 0 || end < 0) {
            return false;
        }
        // Equal start and end mean the whole day, but only on that day; nothing spills into the
        // next one.
        if (start == end) {
            return !previousDay;
        }
        if (start < end) {
            // A same-day window is inclusive at both ends. 08:00–18:00 covers minute 1080 (18:00)
            // and never applies to the following day.
            return !previousDay && currentMinute >= start && currentMinute <= end;
        }
        // An overnight window covers start through 23:59 on its own day, then 00:00 through end,
        // inclusive, on the next day.
        return previousDay ? currentMinute <= end : currentMinute >= start;
    }

    private static int parseMinute(String value) {
        // Only zero-padded 24-hour HH:MM passes, so "8:00" and "24:00" both give -1.
        if (value == null || !value.matches("(?:[01][0-9]|2[0-3]):[0-5][0-9]")) {
            return -1;
        }
        try {
            // Example: "07:30" gives 7 × 60 + 30 = 450.
            return Integer.parseInt(value.substring(0, 2)) * 60
                + Integer.parseInt(value.substring(3, 5));
        } catch (NumberFormatException ignored) {
            return -1;
        }
    }

    /**
     * Maps Calendar day constants to the lowercase keys of the "days" object. Any value not listed
     * falls to "sunday".
     */
    private static String dayKey(int calendarDay) {
        switch (calendarDay) {
            case Calendar.MONDAY:
                return "monday";
            case Calendar.TUESDAY:
                return "tuesday";
            case Calendar.WEDNESDAY:
                return "wednesday";
            case Calendar.THURSDAY:
                return "thursday";
            case Calendar.FRIDAY:
                return "friday";
            case Calendar.SATURDAY:
                return "saturday";
            default:
                return "sunday";
        }
    }

    private JSONObject fetchJson(String baseUrl) {
        HttpURLConnection connection = null;
        try {
            // A current-millis query parameter defeats caches. It is joined with "&" when the URL
            // already has a query, otherwise with "?".
            final URL remoteUrl = new URL(baseUrl
                + (baseUrl.contains("?") ? "&" : "?")
                + "_=" + System.currentTimeMillis());
            connection = (HttpURLConnection) remoteUrl.openConnection();
            // Timeouts are in milliseconds and keep a hung server from stalling the single network
            // thread indefinitely.
            connection.setConnectTimeout(4_500);
            connection.setReadTimeout(6_000);
            connection.setUseCaches(false);
            connection.setRequestProperty("Accept", "application/json");
            connection.setRequestProperty("User-Agent", "PainelTV-Android/1.4");
            // Any status other than 200 returns null, and the caller skips that part of the cycle.
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                return null;
            }
            try (InputStream input = connection.getInputStream();
                BufferedReader reader = new BufferedReader(
                    new InputStreamReader(input, StandardCharsets.UTF_8))) {
                final StringBuilder body = new StringBuilder();
                String line;
                // The limit is checked before each append, so reading stops once 256 × 1024 = 262
                // 144 characters are reached; the last line can overshoot it. readLine drops line
                // breaks, which JSON does not need.
                while ((line = reader.readLine()) != null && body.length() < 256 * 1024) {
                    body.append(line);
                }
                return new JSONObject(body.toString());
            }
        } catch (Exception ignored) {
            return null;
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
    }

    private void registerWakeReceiver() {
        // Guard against registering twice, which would double-schedule launches.
        if (wakeReceiver != null) {
            return;
        }
        wakeReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context ctx, Intent received) {
                // Qualquer sinal de que a tela foi acesa agenda a abertura.
                final ConfigStore store = new ConfigStore(ctx);
                final ConfigStore.AppConfig config = store.read();
                // Receivers registered without a Handler run on the main thread, so calling
                // scheduleLaunch from here is consistent with the other callers.
                if (config.autoStart && config.isConfigured()
                    && !isAppVisible() && !store.isStandby()) {
                    scheduleLaunch(config.startupDelaySeconds);
                }
            }
        };
        final IntentFilter filter = new IntentFilter();
        filter.addAction(Intent.ACTION_SCREEN_ON);
        filter.addAction(Intent.ACTION_USER_PRESENT);
        filter.addAction(Intent.ACTION_USER_UNLOCKED);
        filter.addAction(Intent.ACTION_DREAMING_STOPPED);
        // Context.RECEIVER_NOT_EXPORTED exists from API 33. Apps outside this one cannot deliver
        // to an unexported receiver, while the system screen and unlock broadcasts still arrive.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            registerReceiver(wakeReceiver, filter, Context.RECEIVER_NOT_EXPORTED);
        } else {
            registerReceiver(wakeReceiver, filter);
        }
    }

    private void scheduleLaunch(int delaySeconds) {
        final ConfigStore store = new ConfigStore(this);
        // Standby takes precedence over every launch source and also clears any countdown already
        // running.
        if (store.isStandby()) {
            BootDiagnostics.record(this, "abertura cancelada: TV em espera (gestor ou horário)");
            cancelPendingLaunch();
            return;
        }
        if (isAppVisible()) {
            BootDiagnostics.record(this, "abertura cancelada: painel marcado como aberto");
            cancelPendingLaunch();
            return;
        }
        final int delay = ConfigStore.normalizeStartupDelay(delaySeconds);
        // Keeps the CPU awake through the countdown plus a margin; see holdWakeLock.
        holdWakeLock(delay);
        // Replaces instead of stacking. Example: screen-on at t = 0 with 30 s, then USER_PRESENT
        // at t = 5, gives a single launch at t = 35.
        if (launchRunnable != null) {
            handler.removeCallbacks(launchRunnable);
        }
        launchRunnable = () -> {
            // Cleared first, so cancelPendingLaunch and onDestroy no longer see a launch as
            // pending.
            launchRunnable = null;
            // Visibility is checked again when the timer fires, because the panel may have opened
            // during the delay.
            if (!isAppVisible()) {
                launchPanel(ACTION_REMOTE_OPEN);
            } else {
                BootDiagnostics.record(this, "abertura dispensada: painel marcado como aberto");
            }
        };
        if (delay <= 0) {
            handler.post(launchRunnable);
        } else {
            handler.postDelayed(launchRunnable, delay * 1_000L);
        }
    }

    private void launchPanel(String action) {
        final ConfigStore store = new ConfigStore(this);
        // A visible panel is left alone unless it is in standby, in which case it is relaunched to
        // wake it.
        if (isAppVisible() && !store.isStandby()) {
            return;
        }
        // Não atropela a tela de confirmação de uma atualização.
        if (AppUpdater.isConfirmationScreenUp(this)) {
            BootDiagnostics.record(this, "abertura adiada: aguardando OK da atualização");
            return;
        }
        // Standby is cleared before starting, so later polls and the wake receiver see normal
        // operation.
        store.setStandby(false);
        BootDiagnostics.record(this, "abertura do painel solicitada");
        final Intent launch = panelIntent(action);
        final PendingIntent content = PendingIntent.getActivity(this,
            LAUNCH_NOTIFICATION_ID, launch,
            immutableFlag() | PendingIntent.FLAG_UPDATE_CURRENT);
        try {
            startActivity(launch);
            // A direct start can be blocked while the app is in the background. If the visible
            // mark still has not appeared 1.5 s later, a full-screen notification is posted as a
            // fallback.
            handler.postDelayed(() -> {
                if (!isAppVisible()) {
                    showLaunchNotification(content);
                }
            }, 1_500L);
        } catch (RuntimeException ignored) {
            // When startActivity throws, the notification is posted and the same PendingIntent is
            // sent at once as a second attempt.
            showLaunchNotification(content);
            try {
                content.send();
            } catch (PendingIntent.CanceledException ignoredAgain) {
                // A notificação permanece como alternativa.
            }
        }
    }

    private void requestActivityAction(String action) {
        final Intent intent = panelIntent(action);
        try {
            // Failures are swallowed with no fallback, unlike launchPanel.
            startActivity(intent);
        } catch (RuntimeException ignored) {
            // Falha ao abrir a Activity é ignorada.
        }
    }

    private void requestScreenOff() {
        // Standby is set first, so every launch path refuses to open the panel afterwards.
        new ConfigStore(this).setStandby(true);
        try {
            final DevicePolicyManager policy = (DevicePolicyManager)
                getSystemService(Context.DEVICE_POLICY_SERVICE);
            final ComponentName admin = new ComponentName(this, TvDeviceAdminReceiver.class);
            // With device admin active, a visible panel is told to stand by first, and then the
            // screen is locked.
            if (policy != null && policy.isAdminActive(admin)) {
                if (isAppVisible()) {
                    requestActivityAction(ACTION_REMOTE_STANDBY);
                }
                policy.lockNow();
                return;
            }
        } catch (RuntimeException ignored) {
            // Sem administrador de dispositivo ativo, a Activity trata o desligamento.
        }
        // Without an active admin, the activity handles power-off, but only when it is visible;
        // otherwise only the standby flag remains.
        if (isAppVisible()) {
            requestActivityAction(ACTION_REMOTE_POWER_OFF);
        }
    }

    private Intent panelIntent(String action) {
        // NEW_TASK is required to start an activity from a service. CLEAR_TOP with SINGLE_TOP
        // delivers the action to an existing instance through onNewIntent instead of creating
        // another one.
        return new Intent(this, MainActivity.class)
            .setAction(action)
            .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK
                | Intent.FLAG_ACTIVITY_CLEAR_TOP
                | Intent.FLAG_ACTIVITY_SINGLE_TOP);
    }

    private void showLaunchNotification(PendingIntent content) {
        // The full-screen intent needs the high-importance channel. Auto-cancel removes the
        // notification once it is tapped.
        final Notification notification = notificationBuilder(LAUNCH_CHANNEL)
            .setSmallIcon(R.drawable.ic_notification)
            .setContentTitle("Abrir Joybox Display")
            .setContentText("Toque para exibir a transmissão programada.")
            .setContentIntent(content)
            .setFullScreenIntent(content, true)
            .setAutoCancel(true)
            .build();
        final NotificationManager manager = (NotificationManager)
            getSystemService(Context.NOTIFICATION_SERVICE);
        if (manager != null) {
            manager.notify(LAUNCH_NOTIFICATION_ID, notification);
        }
    }

    private Notification monitorNotification() {
        // Tapping the ongoing monitor notification opens the panel with the same action a remote
        // open uses.
        final PendingIntent content = PendingIntent.getActivity(this,
            MONITOR_NOTIFICATION_ID,
            panelIntent(ACTION_REMOTE_OPEN),
            immutableFlag() | PendingIntent.FLAG_UPDATE_CURRENT);
        return notificationBuilder(MONITOR_CHANNEL)
            .setSmallIcon(R.drawable.ic_notification)
            .setContentTitle("Joybox Display ativo")
            .setContentText("Monitorando horários e comandos remotos.")
            .setContentIntent(content)
            .setOngoing(true)
            .build();
    }

    private Notification.Builder notificationBuilder(String channelId) {
        // The channel id is only honoured from API 26; older builders ignore channels.
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.O
            ? new Notification.Builder(this, channelId)
            : new Notification.Builder(this);
    }

    private void createNotificationChannels() {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
            return;
        }
        final NotificationManager manager = (NotificationManager)
            getSystemService(Context.NOTIFICATION_SERVICE);
        if (manager == null) {
            return;
        }
        // Low importance keeps the permanent monitor notification silent.
        final NotificationChannel monitor = new NotificationChannel(MONITOR_CHANNEL,
            "Monitor do Joybox Display",
            NotificationManager.IMPORTANCE_LOW);
        monitor.setDescription("Monitora horários e comandos do painel mesmo em espera.");
        manager.createNotificationChannel(monitor);

        // High importance allows the launch notification to show heads-up or full-screen.
        final NotificationChannel launch = new NotificationChannel(LAUNCH_CHANNEL,
            "Abrir Joybox Display",
            NotificationManager.IMPORTANCE_HIGH);
        launch.setDescription("Abre a transmissão quando chega o horário programado.");
        launch.setLockscreenVisibility(Notification.VISIBILITY_PUBLIC);
        manager.createNotificationChannel(launch);
    }

    private void holdWakeLock(int delaySeconds) {
        try {
            final PowerManager power = (PowerManager) getSystemService(Context.POWER_SERVICE);
            if (power == null) {
                return;
            }
            final PowerManager.WakeLock wakeLock = power.newWakeLock(
                PowerManager.PARTIAL_WAKE_LOCK,
                "PainelWebTV:autoStart");
            // Each call takes a new timed partial lock that releases itself. Example: a 30 s delay
            // holds the CPU for (30 + 45) × 1000 = 75 000 ms; the screen is not kept on.
            wakeLock.acquire((delaySeconds + 45L) * 1_000L);
        } catch (RuntimeException ignored) {
            // Segue sem WakeLock.
        }
    }

    private boolean isAppVisible() {
        return AutoStartRules.isVisibleMark(
            statePreferences().getLong(KEY_VISIBLE_UNTIL, 0L), System.currentTimeMillis());
    }

    /** Apaga a marca de tela aberta. */
    static void forgetVisibility(Context context) {
        // commit(): grava de forma síncrona, ao contrário de apply().
        statePreferences(context).edit().remove(KEY_VISIBLE_UNTIL).commit();
    }

    private void markVisibleFor(long durationMillis) {
        // apply() writes asynchronously, but reads in this process see the new value immediately.
        statePreferences().edit()
            .putLong(KEY_VISIBLE_UNTIL, System.currentTimeMillis() + durationMillis)
            .apply();
    }

    private SharedPreferences statePreferences() {
        return statePreferences(this);
    }

    private static SharedPreferences statePreferences(Context context) {
        // Device-protected storage is readable before the user unlocks after boot, so the
        // visibility mark works at boot time on API 24 and later.
        final Context storage = Build.VERSION.SDK_INT >= Build.VERSION_CODES.N
            ? context.createDeviceProtectedStorageContext()
            : context;
        return storage.getSharedPreferences(STATE_PREFS, MODE_PRIVATE);
    }

    private void cancelPendingLaunch() {
        if (launchRunnable != null) {
            handler.removeCallbacks(launchRunnable);
        }
        launchRunnable = null;
        final AlarmManager alarms = (AlarmManager) getSystemService(Context.ALARM_SERVICE);
        if (alarms != null) {
            // A lookup only. FLAG_NO_CREATE returns null unless a PendingIntent already exists
            // with the same request code 902 and a matching intent (component and action), so
            // those must stay identical to wherever the delayed boot alarm is scheduled.
            final PendingIntent pending = PendingIntent.getActivity(this,
                902,
                new Intent(this, MainActivity.class)
                    .setAction(AutoStartManager.ACTION_DELAYED_BOOT)
                    .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK
                        | Intent.FLAG_ACTIVITY_CLEAR_TOP
                        | Intent.FLAG_ACTIVITY_SINGLE_TOP),
                immutableFlag() | PendingIntent.FLAG_NO_CREATE);
            if (pending != null) {
                alarms.cancel(pending);
                // Cancelling the PendingIntent as well makes sure it can no longer be sent from
                // anywhere.
                pending.cancel();
            }
        }
        final NotificationManager manager = (NotificationManager)
            getSystemService(Context.NOTIFICATION_SERVICE);
        if (manager != null) {
            // Also removes the fallback launch notification, so it cannot open the panel after the
            // launch was called off.
            manager.cancel(LAUNCH_NOTIFICATION_ID);
        }
    }

    private static int immutableFlag() {
        // Every PendingIntent built here uses this flag, which keeps its intent from being changed
        // by whoever sends it.
        return PendingIntent.FLAG_IMMUTABLE;
    }
}
