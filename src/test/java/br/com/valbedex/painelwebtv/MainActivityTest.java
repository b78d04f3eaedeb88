/*
 * Robolectric tests that start MainActivity through the intents the manifest and the other
 * components use, then check what the screen shows, loads, stores and launches. Each test writes
 * its setup into ConfigStore first, builds the activity with launch, and drives the paused main
 * looper in virtual time with idleFor, so delayed runnables such as the panel load, the retry and
 * the visibility mark run only when a test advances the clock. Started services and activities are
 * read back from the shadow application's queues. The slideshow tests write PNG files into the
 * offline-images folder and fake a main-frame failure through the WebView's shadow client.
 */
package br.com.valbedex.painelwebtv;

import static br.com.valbedex.painelwebtv.TestSupport.click;
import static br.com.valbedex.painelwebtv.TestSupport.find;
import static br.com.valbedex.painelwebtv.TestSupport.shownTexts;
import static br.com.valbedex.painelwebtv.TestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.admin.DevicePolicyManager;
import android.content.ComponentName;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.os.Looper;
import android.provider.Settings;
import android.view.View;
import android.view.WindowManager;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RadioButton;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.util.ReflectionHelpers;

import java.awt.image.BufferedImage;
import java.io.File;
import java.lang.reflect.Method;
import java.time.Duration;
import java.util.concurrent.ExecutorService;

import javax.imageio.ImageIO;

/** The screen's jobs 1, 2, 3, 4, 10 and 11, and the remote actions, as the manifest starts it. */
@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    /**
     * The address the panel is expected to load for the code loja1; several tests compare the
     * WebView's last load with it.
     */
    private static final String PANEL = "https://panel.example/loja1/";
    private final Application app = RuntimeEnvironment.getApplication();
    private final ConfigStore store = new ConfigStore(app);
    /**
     * Set by launch, so each helper acts on the most recently built activity.
     */
    private ActivityController<MainActivity> controller;

    @Test
    public void firstRunRefusesAnInvalidCodeThenSavesAndOpens() {
        final View screen = launch(launcherIntent());
        // showForm focuses the code field, which gives the test its handle on it.
        final EditText code = (EditText) controller.get().getWindow().getCurrentFocus();
        // Two characters are below the three-character minimum, so the save is refused and nothing
        // is stored.
        code.setText("ab");
        click(screen, "Salvar e abrir");
        assertTrue(shownTexts(screen).stream()
                .anyMatch(text -> text.startsWith("Código do painel inválido")));
        assertEquals("", store.read().panelCode);

        // A panel link with upper case must be saved as the bare lower-case code.
        code.setText("https://panel.example/Loja1/");
        click(screen, "Vertical (girada para a esquerda)");
        click(screen, "Salvar e abrir");
        final ConfigStore.AppConfig saved = store.read();
        assertEquals("loja1", saved.panelCode);
        assertEquals("vertical_left", saved.orientation);
        // The delay field kept the value filled in from the empty store, read back here as 60.
        assertEquals(60, saved.startupDelaySeconds);
        // Advances the clock past the startup delay posted for the first load.
        idleFor(60_000);
        assertEquals(PANEL, shadowOf(find(screen, WebView.class)).getLastLoadedUrl());
    }

    @Test
    public void settingsEntryShowsSavedValuesAndOpensThePanel() {
        // Delay 0 and the solo option set, so the form's fields can be checked against known
        // values.
        store.save(new ConfigStore.AppConfig("loja1", "vertical", false, 0, true));
        final View screen = launch(new Intent(Intent.ACTION_MAIN).setComponent(
                new ComponentName(app, "br.com.valbedex.painelwebtv.SettingsShortcut")));
        assertEquals("loja1", ((EditText) controller.get().getWindow().getCurrentFocus())
                .getText().toString());
        assertTrue(((RadioButton) TestSupport.withText(screen, "Vertical (girada para a direita)"))
                .isChecked());
        // The delay field shows the stored 0.
        assertTrue(shownTexts(screen).contains("0"));
        click(screen, "Abrir painel");
        // Runs the load, which showPanel posts even with a zero delay.
        idleFor(0);
        assertFalse(shownTexts(screen).contains("Abrir painel"));
        assertEquals(PANEL, shadowOf(find(screen, WebView.class)).getLastLoadedUrl());
    }

    @Test
    public void panelFillsTheScreenAndKeepsItOn() {
        configure("horizontal");
        final View screen = launch(launcherIntent());
        idleFor(0);
        final WebView web = find(screen, WebView.class);
        assertEquals(PANEL, shadowOf(web).getLastLoadedUrl());
        assertTrue(web.getSettings().getJavaScriptEnabled());
        assertTrue(web.getSettings().getDomStorageEnabled());
        assertFalse(web.getSettings().getMediaPlaybackRequiresUserGesture());
        assertTrue(keepsScreenOn());
        // The WebView's parent is the panel frame, the view that applyOrientation turns.
        assertEquals(0f, ((View) web.getParent()).getRotation(), 0f);
        // No text is shown, so both the form and the countdown are hidden.
        assertTrue(shownTexts(screen).isEmpty());
    }

    @Test
    public void verticalOrientationsTurnThePanelEachWay() {
        configure("vertical");
        View screen = launch(launcherIntent());
        idleFor(0);
        final View turned = (View) find(screen, WebView.class).getParent();
        assertEquals(90f, turned.getRotation(), 0f);
        // A vertical panel has the content area's width and height swapped before it is turned.
        assertEquals(screen.findViewById(android.R.id.content).getHeight(), turned.getWidth());
        assertEquals(screen.findViewById(android.R.id.content).getWidth(), turned.getHeight());

        configure("vertical_left");
        // The old activity is destroyed and a new one launched, so the second orientation is
        // applied on a fresh screen.
        controller.destroy();
        screen = launch(launcherIntent());
        idleFor(0);
        assertEquals(-90f, ((View) find(screen, WebView.class).getParent()).getRotation(), 0f);
    }

    @Test
    public void visibilityMarksFollowTheScreen() {
        configure("horizontal");
        launch(launcherIntent());
        // onStart sends the first mark at once, and one renewal follows after exactly 30 s.
        assertEquals(BootLaunchService.ACTION_APP_VISIBLE, nextServiceAction());
        idleFor(30_000);
        assertEquals(BootLaunchService.ACTION_APP_VISIBLE, nextServiceAction());
        // No other service start happened in between.
        assertNull(shadowOf(app).getNextStartedService());
        controller.pause().stop();
        assertEquals(BootLaunchService.ACTION_APP_HIDDEN, nextServiceAction());
        idleFor(60_000);
        // After stop one hidden mark is sent and no renewal follows for a full minute.
        assertNull(shadowOf(app).getNextStartedService());
    }

    @Test
    public void formHelpersOpenTheSystemScreensAndShowTheirState() {
        BootDiagnostics.record(app, "boot concluído");
        final View screen = launch(launcherIntent());
        // The status line is the last text in the form, below all its buttons.
        final String status = shownTexts(screen).get(shownTexts(screen).size() - 1);
        assertTrue(status.startsWith("App inicial da TV: sim\n"
                + "Instalação automática de atualizações: desligada\n\n"
                + "Últimos eventos automáticos"));
        assertTrue(status.endsWith("boot concluído"));

        click(screen, "Escolher app inicial da TV");
        assertEquals(Settings.ACTION_HOME_SETTINGS, nextActivityAction());
        click(screen, "Ativar controle da tela");
        final Intent admin = shadowOf(app).getNextStartedActivity();
        assertEquals(DevicePolicyManager.ACTION_ADD_DEVICE_ADMIN, admin.getAction());
        assertEquals(new ComponentName(app, TvDeviceAdminReceiver.class),
                admin.getParcelableExtra(DevicePolicyManager.EXTRA_DEVICE_ADMIN));
        click(screen, "Instalação automática do painel");
        assertEquals(Settings.ACTION_ACCESSIBILITY_SETTINGS, nextActivityAction());

        // After a save with auto start on, the battery exemption is asked once per version.
        ((EditText) controller.get().getWindow().getCurrentFocus()).setText("loja1");
        click(screen, "Salvar e abrir");
        assertEquals(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS, nextActivityAction());
        assertFalse(AutoStartManager.shouldPrompt(app));
    }

    @Test
    public void remoteStandbyBlanksThePanel() {
        configure("horizontal");
        final View screen = launch(launcherIntent());
        idleFor(0);
        // A delivered standby intent blanks the panel that is already loaded.
        controller.newIntent(action(BootLaunchService.ACTION_REMOTE_STANDBY));
        assertTrue(store.isStandby());
        assertEquals("about:blank", shadowOf(find(screen, WebView.class)).getLastLoadedUrl());
        assertEquals(View.INVISIBLE, ((View) find(screen, WebView.class).getParent()).getVisibility());
        assertFalse(keepsScreenOn());
        // The backup alarm does not open the panel in standby.
        controller.newIntent(action(AutoStartManager.ACTION_DELAYED_BOOT));
        idleFor(60_000);
        assertEquals("about:blank", shadowOf(find(screen, WebView.class)).getLastLoadedUrl());
    }

    @Test
    public void remoteOpenLeavesStandbyAndLoadsThePanel() {
        configure("horizontal");
        store.setStandby(true);
        // A cold start by the open action with standby stored must clear standby and load.
        final View screen = launch(action(BootLaunchService.ACTION_REMOTE_OPEN));
        idleFor(0);
        assertFalse(store.isStandby());
        assertEquals(PANEL, shadowOf(find(screen, WebView.class)).getLastLoadedUrl());
        assertTrue(keepsScreenOn());
    }

    @Test
    public void remotePowerOffLetsTheScreenGoOff() {
        configure("horizontal");
        final View screen = launch(launcherIntent());
        idleFor(0);
        controller.newIntent(action(BootLaunchService.ACTION_REMOTE_POWER_OFF));
        assertTrue(store.isStandby());
        assertFalse(keepsScreenOn());
        assertEquals("about:blank", shadowOf(find(screen, WebView.class)).getLastLoadedUrl());
    }

    @Test
    public void remoteUninstallStopsAutoStartAndAsksTheSystem() {
        configure("horizontal");
        // The uninstall action alone must turn auto start off and queue the system's delete
        // screen.
        launch(action(BootLaunchService.ACTION_REMOTE_UNINSTALL));
        assertFalse(store.read().autoStart);
        final Intent delete = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_DELETE, delete.getAction());
        assertEquals("package:" + app.getPackageName(), delete.getDataString());
    }

    @Test
    public void updateCountdownShowsSecondsAndCancels() {
        configure("horizontal");
        // The deadline is 60 s ahead, so the first tick reads 60 s.
        countdown(60_000);
        View screen = launch(action(BootLaunchService.ACTION_UPDATE_COUNTDOWN));
        assertEquals("Atualização 1.5 em 60 s", shownTexts(screen).get(0));
        click(screen, "Cancelar");
        // waitFor is used because the cancel is recorded asynchronously.
        waitFor(() -> "cancelled".equals(store.readUpdateStatus().state));

        // Leaving the screen while it counts cancels too.
        countdown(30_000);
        controller.newIntent(action(BootLaunchService.ACTION_UPDATE_COUNTDOWN));
        assertEquals("Atualização 1.5 em 30 s", shownTexts(screen).get(0));
        // userLeaving delivers onUserLeaveHint, which cancels the visible countdown.
        controller.userLeaving();
        waitFor(() -> "cancelled".equals(store.readUpdateStatus().state));

        // At zero it hands over to the install, which here finds no downloaded file.
        countdown(0);
        controller.newIntent(action(BootLaunchService.ACTION_UPDATE_COUNTDOWN));
        waitFor(() -> "error".equals(store.readUpdateStatus().state));
        assertEquals("arquivo baixado não encontrado", store.readUpdateStatus().detail);
        // The countdown box is hidden after the handover.
        assertTrue(shownTexts(screen).isEmpty());
    }

    @Test
    public void slideshowShowsCachedImagesAndMovesOnEveryTenSeconds() throws Exception {
        configure("horizontal");
        // The 40-pixel image has the newer modified time and is shown first; the slideshow moves
        // to the 30-pixel one after 10 s and wraps back after another 10.
        cacheImage("a.img", 40, 2_000_000L);
        cacheImage("b.img", 30, 1_000_000L);
        final View screen = launch(launcherIntent());
        idleFor(0);
        failMainFrame(screen);
        assertEquals(40, shownImageWidth(screen));
        idleFor(10_000);
        assertEquals(30, shownImageWidth(screen));
        idleFor(10_000);
        assertEquals(40, shownImageWidth(screen));
    }

    @Test
    public void failedPanelShowsTheSlideshowUntilItLoadsAgain() {
        configure("horizontal");
        final View screen = launch(launcherIntent());
        idleFor(0);
        final WebView web = find(screen, WebView.class);
        failMainFrame(screen);
        final View slideshow = find(screen, ImageView.class);
        assertTrue(slideshow.isShown());
        // Clearing the shadow's last URL makes the next assertion prove that the retry loaded
        // again.
        ReflectionHelpers.setField(shadowOf(web), "lastUrl", null);
        idleFor(30_000);
        assertEquals(PANEL, shadowOf(web).getLastLoadedUrl());
        // A successful page finish after the retry hides the slideshow.
        shadowOf(web).getWebViewClient().onPageFinished(web, PANEL);
        assertFalse(slideshow.isShown());
    }

    @Test
    public void bridgeManifestRefusesLocalImagesAndAnEmptyOneEndsTheFallback() throws Exception {
        configure("horizontal");
        cacheImage("a.img", 40, 1_000_000L);
        final View screen = launch(launcherIntent());
        idleFor(0);
        failMainFrame(screen);
        // The bridge is fetched by the name the page uses and called by reflection, as the page's
        // script would call it.
        final Object bridge = shadowOf(find(screen, WebView.class)).getJavascriptInterface("PainelTV");
        final Method sync = bridge.getClass().getMethod("syncConfiguredManifest", String.class);
        sync.setAccessible(true);

        // After this manifest the slideshow still shows the cached 40-pixel image.
        sync.invoke(bridge, "{\"images\":[\"http://example.com/a.png\","
                + "{\"url\":\"https://panel.example/a.png\",\"orientation\":\"landscape\"}]}");
        flushOffline();
        idleFor(10_000);
        assertEquals(40, shownImageWidth(screen));

        // An empty manifest leaves the slideshow with a plain colour instead of a bitmap.
        sync.invoke(bridge, "{\"images\":[]}");
        flushOffline();
        idleFor(10_000);
        assertTrue(find(screen, ImageView.class).getDrawable() instanceof ColorDrawable);
    }

    private View launch(Intent intent) {
        controller = Robolectric.buildActivity(MainActivity.class, intent).setup();
        return controller.get().getWindow().getDecorView();
    }

    private Intent launcherIntent() {
        return app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
    }

    private Intent action(String action) {
        return new Intent(app, MainActivity.class).setAction(action);
    }

    private void configure(String orientation) {
        store.save(new ConfigStore.AppConfig("loja1", orientation, true, 0));
    }

    private void countdown(long millis) {
        store.writeUpdateStatus("countdown", 25, "1.5", "");
        store.setCountdownUntil(System.currentTimeMillis() + millis);
    }

    private boolean keepsScreenOn() {
        return (controller.get().getWindow().getAttributes().flags
                & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON) != 0;
    }

    private String nextServiceAction() {
        return shadowOf(app).getNextStartedService().getAction();
    }

    private String nextActivityAction() {
        return shadowOf(app).getNextStartedActivity().getAction();
    }

    private void failMainFrame(View screen) {
        final WebView web = find(screen, WebView.class);
        // Calls the deprecated four-argument callback directly, which the activity treats as a
        // main-frame failure.
        shadowOf(web).getWebViewClient().onReceivedError(web, -2, "net::ERR_NAME_NOT_RESOLVED", PANEL);
    }

    private void cacheImage(String name, int width, long modified) throws Exception {
        // The device-protected offline-images folder is where the tests expect the slideshow to
        // find cached images.
        final File folder = new File(app.createDeviceProtectedStorageContext().getFilesDir(),
                "offline-images");
        folder.mkdirs();
        final File file = new File(folder, name);
        ImageIO.write(new BufferedImage(width, 20, BufferedImage.TYPE_INT_RGB), "png", file);
        // The modified time sets each image's place in the slideshow order.
        file.setLastModified(modified);
    }

    private int shownImageWidth(View screen) {
        final ImageView image = find(screen, ImageView.class);
        assertTrue(image.isShown());
        return ((BitmapDrawable) image.getDrawable()).getBitmap().getWidth();
    }

    /** Waits for the slideshow's worker to finish what was handed to it. */
    private void flushOffline() throws Exception {
        final Object offline = ReflectionHelpers.getField(controller.get(), "offline");
        ((ExecutorService) ReflectionHelpers.getField(offline, "executor")).submit(() -> { }).get();
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static void idleFor(long millis) {
        // Moves the paused main looper's virtual clock forward, running each delayed runnable that
        // falls due within the span.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }
}
