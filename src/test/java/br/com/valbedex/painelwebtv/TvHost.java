package br.com.valbedex.painelwebtv;

import static br.com.valbedex.painelwebtv.TestSupport.find;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.content.pm.PackageInstaller;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.os.Looper;
import android.util.DisplayMetrics;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewRootImpl;
import android.webkit.WebView;
import android.widget.EditText;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.util.ReflectionHelpers;

import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.time.Duration;

import panel.PanelServer;

/**
 * The TV for the start (see the README), not one of the tests: the plain test command leaves it
 * out. Robolectric records what the app asks of Android; this host does Android's part and no
 * more. It serves the sample panel (target/panel) with the stand-in, delivers BOOT_COMPLETED,
 * starts the services and activities the app asks for (later intents reach the running
 * MainActivity through onNewIntent), fires alarms when due, runs the main looper in real time,
 * answers install sessions as the system installer would, and plays the WebView's part for the
 * panel's main frame: it fetches the address and reports the page finished or a main-frame error.
 * It takes the remote control's part from the steps file in -Dhost.steps, one step a line:
 * launcher [LABEL] (the entry with that label), boot, type TEXT (the focused field's text becomes
 * TEXT), key NAME (DPAD_UP, DPAD_DOWN, DPAD_LEFT, DPAD_RIGHT, DPAD_CENTER, ENTER, BACK, HOME),
 * wait SECONDS, screenshot FILE.png. After each step it prints what the screen shows; with no
 * screen of the app up, type and key reach nothing and a screenshot is black.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = TestSupport.QuietSession.class, qualifiers = "w960dp-h540dp-land-television")
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class TvHost {
    private final Application app = RuntimeEnvironment.getApplication();
    private ActivityController<MainActivity> activity;
    private ServiceController<BootLaunchService> service;
    private int startId;
    private int answeredSession = -1;
    private String pageUrl = "";
    private long lastTick = System.nanoTime();

    @Test
    public void run() throws Exception {
        final PanelServer server = PanelServer.start(Paths.get("target/panel"),
                Paths.get("stubs/panel/panel.p12"), org.conscrypt.Conscrypt.newProvider());
        ShadowAlarmManager.setAutoSchedule(true);
        // The TV's owner allowed this app to install its updates.
        shadowOf(app.getPackageManager()).setCanRequestPackageInstalls(true);
        try {
            for (String line : Files.readAllLines(Paths.get(
                    System.getProperty("host.steps", "stubs/panel/steps.txt")))) {
                line = line.trim();
                if (!line.isEmpty() && !line.startsWith("#")) {
                    step(line);
                    runFor(0.5);
                    report(line);
                }
            }
        } finally {
            server.stop();
        }
    }

    private void step(String line) throws Exception {
        final String[] parts = line.split(" ", 2);
        final String argument = parts.length > 1 ? parts[1].trim() : "";
        switch (parts[0]) {
            case "launcher":
                app.startActivity(argument.isEmpty() ? app.getPackageManager()
                        .getLaunchIntentForPackage(app.getPackageName()) : launcherEntry(argument));
                break;
            case "boot":
                if (activity != null) {
                    activity.pause().stop().destroy();
                    activity = null;
                }
                if (service != null) {
                    service.destroy();
                    service = null;
                }
                pageUrl = "";
                // Whatever the app asked just before the power went off dies with it.
                while (shadowOf(app).getNextStartedService() != null
                        || shadowOf(app).getNextStartedActivity() != null) {
                    continue;
                }
                app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
                break;
            case "type":
                final View focus = activity == null ? null
                        : activity.get().getWindow().getCurrentFocus();
                if (!(focus instanceof EditText)) {
                    System.out.println("  [TV] nenhum campo de texto com foco: texto não digitado");
                    break;
                }
                final EditText field = (EditText) focus;
                field.setText(argument);
                field.setSelection(field.length());
                break;
            case "key":
                press(argument);
                break;
            case "wait":
                runFor(Double.parseDouble(argument));
                break;
            case "screenshot":
                final Bitmap bitmap;
                if (activity == null) {
                    // With no screen of the app up, the TV shows black.
                    final DisplayMetrics size = app.getResources().getDisplayMetrics();
                    bitmap = Bitmap.createBitmap(size.widthPixels, size.heightPixels,
                            Bitmap.Config.ARGB_8888);
                    bitmap.eraseColor(Color.BLACK);
                } else {
                    final View screen = activity.get().getWindow().getDecorView();
                    bitmap = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(),
                            Bitmap.Config.ARGB_8888);
                    screen.draw(new Canvas(bitmap));
                }
                try (OutputStream output = new FileOutputStream(argument)) {
                    bitmap.compress(Bitmap.CompressFormat.PNG, 100, output);
                }
                break;
            default:
                throw new IllegalArgumentException("passo desconhecido: " + line);
        }
    }

    /** What the TV's launcher sends for the app's entry with this label: MAIN/LAUNCHER to it. */
    private Intent launcherEntry(String label) {
        final PackageManager pm = app.getPackageManager();
        final Intent launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setPackage(app.getPackageName());
        for (ResolveInfo entry : pm.queryIntentActivities(launch, 0)) {
            if (label.contentEquals(entry.loadLabel(pm))) {
                return launch.setPackage(null).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                        .setClassName(entry.activityInfo.packageName, entry.activityInfo.name);
            }
        }
        throw new IllegalArgumentException("nenhuma entrada do launcher chamada " + label);
    }

    /** HOME never reaches the app: the user leaves, and the TV's home app is started. */
    private void press(String name) {
        if ("HOME".equals(name)) {
            if (activity != null) {
                activity.userLeaving();
            }
            app.startActivity(new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_HOME)
                    .setPackage(app.getPackageName()).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
            return;
        }
        if (activity == null) {
            System.out.println("  [TV] nenhuma tela do app aberta: tecla " + name + " sem efeito");
            return;
        }
        final int code = KeyEvent.keyCodeFromString("KEYCODE_" + name);
        final ViewRootImpl root = activity.get().getWindow().getDecorView().getViewRootImpl();
        root.dispatchInputEvent(new KeyEvent(KeyEvent.ACTION_DOWN, code));
        root.dispatchInputEvent(new KeyEvent(KeyEvent.ACTION_UP, code));
    }

    private void runFor(double seconds) throws InterruptedException {
        final long end = System.nanoTime() + (long) (seconds * 1e9);
        do {
            tick();
            Thread.sleep(50);
        } while (System.nanoTime() < end);
    }

    private void tick() {
        final long now = System.nanoTime();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofNanos(now - lastTick));
        lastTick = now;
        for (Intent intent; (intent = shadowOf(app).getNextStartedService()) != null; ) {
            if (service == null) {
                service = Robolectric.buildService(BootLaunchService.class, intent).create();
            }
            service.withIntent(intent).startCommand(0, ++startId);
        }
        if (service != null && shadowOf(service.get()).isStoppedBySelf()) {
            service.destroy();
            service = null;
        }
        for (Intent intent; (intent = shadowOf(app).getNextStartedActivity()) != null; ) {
            if (!app.getPackageName().equals(intent.getComponent() == null ? intent.getPackage()
                    : intent.getComponent().getPackageName())) {
                System.out.println("  [Android] tela do sistema pedida: " + intent);
            } else if (activity == null) {
                activity = Robolectric.buildActivity(MainActivity.class, intent).setup();
                activity.windowFocusChanged(true);
            } else {
                activity.newIntent(intent);
            }
        }
        if (activity != null && activity.get().isFinishing()) {
            activity.pause().stop().destroy();
            activity = null;
        }
        if (activity != null) {
            playMainFrame(find(activity.get().getWindow().getDecorView(), WebView.class));
        }
        final ConfigStore.UpdateStatus update = new ConfigStore(app).readUpdateStatus();
        if (AppUpdateRules.STATE_WAITING_OK.equals(update.state)
                && update.sessionId >= 0 && update.sessionId != answeredSession) {
            answeredSession = update.sessionId;
            System.out.println("  [Android] instalador: sessão " + answeredSession + " instalada");
            try {
                TestSupport.installerAnswers(answeredSession, PackageInstaller.STATUS_SUCCESS);
            } catch (Exception error) {
                throw new AssertionError(error);
            }
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Each address the WebView is asked to load is fetched once, as its main frame. */
    private void playMainFrame(WebView web) {
        final String url = shadowOf(web).getLastLoadedUrl();
        if (url == null) {
            return;
        }
        ReflectionHelpers.setField(shadowOf(web), "lastUrl", null);
        pageUrl = url;
        String error = null;
        if (url.startsWith("https://")) {
            try {
                final HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
                final int code = connection.getResponseCode();
                connection.disconnect();
                error = code == 200 ? null : "HTTP " + code;
            } catch (IOException failure) {
                error = failure.toString();
            }
        }
        if (error == null) {
            shadowOf(web).getWebViewClient().onPageFinished(web, url);
        } else {
            pageUrl = url + " (falhou: " + error + ")";
            shadowOf(web).getWebViewClient().onReceivedError(web, -2, error, url);
        }
    }

    private void report(String line) {
        System.out.println("> " + line);
        System.out.println("  tela: " + (activity == null ? "(nenhuma)"
                : String.join(" | ", TestSupport.shownTexts(activity.get().getWindow()
                        .getDecorView())).replace('\n', ' ')));
        final View focus = activity == null ? null : activity.get().getWindow().getCurrentFocus();
        System.out.println("  foco: " + (focus instanceof android.widget.TextView
                ? ((android.widget.TextView) focus).getText() : String.valueOf(focus)));
        System.out.println("  WebView: " + pageUrl);
        System.out.println("  diagnóstico: " + BootDiagnostics.lastStatus(app).replace("\n", " / "));
    }
}
