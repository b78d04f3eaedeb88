/*
 * The kiosk's only screen, built in code. Unconfigured, or started through the settings launcher
 * entry, it shows the setup form; otherwise it shows the panel full screen in a WebView, after the
 * rest of the startup delay when the TV has just booted. An offline slideshow covers the panel
 * while its page cannot load, and the panel page hands images to it through the PainelTV bridge.
 * The vertical orientations turn the panel 90 degrees. Intents from the monitor service, the
 * updater and the backup alarm arrive in onCreate or onNewIntent: open, standby, power off,
 * uninstall and the update countdown. While started, it renews its visibility mark with
 * BootLaunchService so the service does not launch the panel over it.
 */
package br.com.valbedex.painelwebtv;

import android.app.Activity;
import android.app.admin.DevicePolicyManager;
import android.content.ComponentName;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.provider.Settings;
import android.text.InputType;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.webkit.JavascriptInterface;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.ScrollView;
import android.widget.TextView;

/**
 * Built once in onCreate: root stacks the panel (WebView with the slideshow over it), the setup
 * form and the countdown box as siblings, and every later step only switches their visibility, so
 * no view is rebuilt while the activity lives.
 */
public final class MainActivity extends Activity {
    /** The second launcher entry, declared in the manifest as an alias of this activity. */
    private static final String SETTINGS_ALIAS = "br.com.valbedex.painelwebtv.SettingsShortcut";
    /** Well inside AutoStartRules.VISIBLE_WINDOW_MILLIS, so the mark never lapses while shown. */
    private static final long VISIBLE_RENEW_MILLIS = 30_000L;
    /**
     * Wait between a main-frame failure and the next load attempt; a new failure before it runs
     * pushes the retry back by the full 30 s.
     */
    private static final long OFFLINE_RETRY_MILLIS = 30_000L;
    private static final int MATCH = ViewGroup.LayoutParams.MATCH_PARENT;
    private static final int WRAP = ViewGroup.LayoutParams.WRAP_CONTENT;

    /**
     * Every delayed step here (load, retry, visibility mark, countdown tick) runs on the main
     * thread through this one handler, which lets onDestroy drop all of them with a single call.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());
    private ConfigStore store;
    private FrameLayout root;
    private FrameLayout panel;
    private WebView web;
    private OfflineContentManager offline;
    private FireTvVideoRotator rotator;
    private View form;
    private EditText codeField;
    private RadioGroup orientationGroup;
    private CheckBox autoStartBox;
    private EditText delayField;
    private CheckBox soloBox;
    private TextView formMessage;
    private TextView formStatus;
    private Button openButton;
    private View countdown;
    private TextView countdownText;
    /** The address the panel shows or is about to load; empty in standby and before the first. */
    private String panelUrl = "";
    /**
     * Set by onReceivedError and cleared at the start of each load, because onPageFinished also
     * fires for a page that failed, and without this flag it would hide the slideshow over an
     * error page.
     */
    private boolean mainFrameFailed;
    /**
     * Keeps the YouTube script to one install per WebView, made just before the first load that
     * happens in Fire TV vertical mode.
     */
    private boolean youtubeScriptInstalled;

    /**
     * Clearing the flag first lets the onPageFinished of this new attempt hide the slideshow if it
     * succeeds.
     */
    private final Runnable loadPanel = () -> {
        mainFrameFailed = false;
        if (!youtubeScriptInstalled && isFireTvVertical()) {
            FireTvVideoRotator.installYoutubeScript(web);
            youtubeScriptInstalled = true;
        }
        web.loadUrl(panelUrl);
    };

    /** Tries the panel again while the offline slideshow covers it. */
    private final Runnable retryPanel = () -> {
        // Does nothing if the page has come back meanwhile (slideshow hidden) or standby cleared
        // the address.
        if (offline.isVisible() && !panelUrl.isEmpty()) {
            loadPanel.run();
        }
    };

    /**
     * Reposts itself every 30 s; onStart starts the chain and onStop removes it, so renewals are
     * sent only while the activity is started.
     */
    private final Runnable visibleMark = new Runnable() {
        @Override
        public void run() {
            sendMark(BootLaunchService.ACTION_APP_VISIBLE);
            handler.postDelayed(this, VISIBLE_RENEW_MILLIS);
        }
    };

    /**
     * Reads the stored update status on every tick instead of keeping its own copy, so a cancel or
     * any other state change made elsewhere ends the display at the next second.
     */
    private final Runnable countdownTick = new Runnable() {
        @Override
        public void run() {
            final ConfigStore.UpdateStatus status = store.readUpdateStatus();
            if (!AppUpdateRules.STATE_COUNTDOWN.equals(status.state)) {
                hideCountdown();
                return;
            }
            final long now = System.currentTimeMillis();
            // hideCountdown runs before installNow and the return skips the repost, so the install
            // is started once and the tick chain ends there.
            if (AppUpdateRules.isCountdownDue(status.state, status.countdownUntilMillis, now)) {
                hideCountdown();
                AppUpdater.installNow(MainActivity.this);
                return;
            }
            // With the deadline 60 s ahead the box reads "Atualização 1.5 em 60 s", as the test
            // expects.
            countdownText.setText("Atualização " + status.targetName + " em "
                    + AppUpdateRules.secondsLeft(status.countdownUntilMillis, now) + " s");
            handler.postDelayed(this, 1_000L);
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        store = new ConfigStore(this);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        root = new FrameLayout(this);
        root.setBackgroundColor(Color.BLACK);

        panel = new FrameLayout(this);
        web = new WebView(this);
        offline = new OfflineContentManager(this);
        configureWebView();
        panel.addView(web, new FrameLayout.LayoutParams(MATCH, MATCH));
        panel.addView(offline.getView(), new FrameLayout.LayoutParams(MATCH, MATCH));
        root.addView(panel, new FrameLayout.LayoutParams(MATCH, MATCH, Gravity.CENTER));
        form = buildForm();
        root.addView(form, new FrameLayout.LayoutParams(MATCH, MATCH));
        countdown = buildCountdown();
        root.addView(countdown, new FrameLayout.LayoutParams(WRAP, WRAP, Gravity.CENTER));
        // Re-applies the orientation whenever root's size changes, the first layout from zero to
        // full size included, which replaces the display-metrics guess with root's real size; the
        // call is posted so the panel's layout params are not changed during the layout pass
        // itself.
        root.addOnLayoutChangeListener((view, left, top, right, bottom,
                                        oldLeft, oldTop, oldRight, oldBottom) -> {
            if (right - left != oldRight - oldLeft || bottom - top != oldBottom - oldTop) {
                handler.post(this::applyOrientation);
            }
        });
        setContentView(root);
        // The launching intent takes the same path as later ones, so a cold start by a remote
        // action behaves like a delivered one.
        handleIntent(getIntent());
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // setIntent makes getIntent return this newest intent rather than the one that first
        // created the activity.
        setIntent(intent);
        handleIntent(intent);
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Removing first keeps a restart from leaving two renewal chains running.
        handler.removeCallbacks(visibleMark);
        visibleMark.run();
        // In standby the panel is invisible and the address empty, and before the first showPanel
        // the address is empty, so no rotator starts in either case.
        if (panel.getVisibility() == View.VISIBLE && !panelUrl.isEmpty()) {
            startRotator();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Back from a settings screen the form shows the new state.
        if (form.getVisibility() == View.VISIBLE) {
            refreshFormStatus();
        }
    }

    @Override
    protected void onStop() {
        // The pending renewal is removed before the hidden mark is sent, so no visible mark can
        // follow it.
        handler.removeCallbacks(visibleMark);
        sendMark(BootLaunchService.ACTION_APP_HIDDEN);
        stopRotator();
        super.onStop();
    }

    @Override
    protected void onDestroy() {
        // Pending loads and retries are dropped before web.destroy, so none of them can reach a
        // destroyed WebView.
        handler.removeCallbacksAndMessages(null);
        stopRotator();
        offline.destroy();
        web.destroy();
        super.onDestroy();
    }

    @Override
    protected void onUserLeaveHint() {
        super.onUserLeaveHint();
        // Sair da tela durante a contagem desiste da atualização.
        cancelCountdown();
    }

    @Override
    @SuppressWarnings("deprecation")
    public void onBackPressed() {
        // Back during the countdown cancels the update and keeps the activity open.
        if (countdown.getVisibility() == View.VISIBLE) {
            cancelCountdown();
            return;
        }
        super.onBackPressed();
    }

    private void handleIntent(Intent intent) {
        // A null action becomes the string "null", which matches no case and falls to the default
        // branch.
        final String action = intent == null ? "" : String.valueOf(intent.getAction());
        switch (action) {
            // Both remote actions end in the same black standby screen and return before the
            // form-or-panel choice below.
            case BootLaunchService.ACTION_REMOTE_STANDBY:
            case BootLaunchService.ACTION_REMOTE_POWER_OFF:
                enterStandby();
                return;
            case BootLaunchService.ACTION_REMOTE_UNINSTALL:
                // Boot and wake must not reopen the app while the system asks to remove it.
                store.disableAutoStart();
                startSystemScreen(new Intent(Intent.ACTION_DELETE,
                        Uri.parse("package:" + getPackageName())));
                return;
            case BootLaunchService.ACTION_REMOTE_OPEN:
                // Standby is cleared before falling through, because showPanel would otherwise go
                // straight back to standby.
                store.setStandby(false);
                break;
            case BootLaunchService.ACTION_UPDATE_COUNTDOWN:
                // The countdown box opens over whatever the choice below then shows.
                showCountdown();
                break;
            default:
                break;
        }
        // Only a launch through the alias entry carries the alias class name as its component,
        // which forces the form even on a configured TV.
        final boolean settingsEntry = intent != null && intent.getComponent() != null
                && SETTINGS_ALIAS.equals(intent.getComponent().getClassName());
        if (settingsEntry || !store.read().isConfigured()) {
            showForm();
        } else {
            showPanel();
        }
    }

    // ---- panel ----------------------------------------------------------

    private void configureWebView() {
        final WebSettings settings = web.getSettings();
        // JavaScript is needed for the PainelTV bridge, DOM storage for the page's own storage,
        // and media may start without a tap.
        settings.setJavaScriptEnabled(true);
        settings.setDomStorageEnabled(true);
        settings.setMediaPlaybackRequiresUserGesture(false);
        web.setBackgroundColor(Color.BLACK);
        // Registered before any load, so the panel page finds the PainelTV object from its first
        // script on.
        web.addJavascriptInterface(new PanelBridge(offline), "PainelTV");
        web.setWebViewClient(new WebViewClient() {
            @Override
            public void onPageFinished(WebView view, String url) {
                // Skipped after a failed load and in standby, where the about:blank load must not
                // hide anything.
                if (!mainFrameFailed && !panelUrl.isEmpty()) {
                    handler.removeCallbacks(retryPanel);
                    offline.hide();
                }
            }

            /** Main-frame errors only: newer WebViews call this for the main frame alone. */
            @Override
            @SuppressWarnings("deprecation")
            public void onReceivedError(WebView view, int errorCode, String description,
                                        String failingUrl) {
                // Errors from loads made in standby are ignored, so standby never shows the
                // slideshow or schedules a retry.
                if (panelUrl.isEmpty()) {
                    return;
                }
                mainFrameFailed = true;
                offline.show();
                // Remove then post keeps exactly one retry pending.
                handler.removeCallbacks(retryPanel);
                handler.postDelayed(retryPanel, OFFLINE_RETRY_MILLIS);
            }
        });
    }

    /** Shows the panel, or the black standby screen while standby is stored. */
    private void showPanel() {
        // A stored standby wins over every request to show the panel, the backup alarm's included,
        // as the standby test checks.
        if (store.isStandby()) {
            enterStandby();
            return;
        }
        final ConfigStore.AppConfig config = store.read();
        form.setVisibility(View.GONE);
        panel.setVisibility(View.VISIBLE);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        applyOrientation();
        // Only a changed address reloads; a repeated showPanel with the same configuration keeps
        // the page already shown, while the address emptied by standby always counts as changed.
        if (!config.url.equals(panelUrl)) {
            panelUrl = config.url;
            handler.removeCallbacks(loadPanel);
            // Right after boot the panel waits for the rest of the configured startup delay.
            handler.postDelayed(loadPanel,
                    AutoStartManager.remainingInitialBootDelay(config.startupDelaySeconds));
        }
        // The rotator is rebuilt on each show so it follows the stored orientation.
        startRotator();
    }

    /** Black screen, no page and no sound; the screen is no longer kept on. */
    private void enterStandby() {
        // Stored, so a later start, new intent or backup alarm also ends in standby until an open
        // action or the form's open button clears it.
        store.setStandby(true);
        handler.removeCallbacks(loadPanel);
        handler.removeCallbacks(retryPanel);
        stopRotator();
        // The empty address makes the next showPanel load again and makes the WebView callbacks
        // ignore the blank page.
        panelUrl = "";
        web.stopLoading();
        // Loading about:blank replaces the panel page, which ends its sound and video.
        web.loadUrl("about:blank");
        offline.hide();
        panel.setVisibility(View.INVISIBLE);
        form.setVisibility(View.GONE);
        getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
    }

    /**
     * Vertical orientations lay the panel out with width and height swapped and turn it 90
     * degrees about its centre, clockwise for vertical and counter-clockwise for vertical_left.
     */
    private void applyOrientation() {
        // Example: root of 1920 by 1080 with vertical gives the panel 1080 wide by 1920 high,
        // centred by its gravity, and turning it 90 degrees makes it cover 1920 by 1080 again.
        final String orientation = store.read().orientation;
        final boolean vertical = ConfigStore.isVertical(orientation);
        final DisplayMetrics metrics = getResources().getDisplayMetrics();
        // Before the first layout root measures zero, so the display size stands in until the
        // layout listener calls again.
        final int screenWidth = root.getWidth() > 0 ? root.getWidth() : metrics.widthPixels;
        final int screenHeight = root.getHeight() > 0 ? root.getHeight() : metrics.heightPixels;
        final FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) panel.getLayoutParams();
        final int width = vertical ? screenHeight : MATCH;
        final int height = vertical ? screenWidth : MATCH;
        // Layout params are set only when they change, which avoids a relayout on every call.
        if (params.width != width || params.height != height) {
            params.width = width;
            params.height = height;
            panel.setLayoutParams(params);
        }
        panel.setRotation(!vertical ? 0f
                : ConfigStore.ORIENTATION_VERTICAL_LEFT.equals(orientation) ? -90f : 90f);
    }

    private boolean isFireTvVertical() {
        return ConfigStore.isVertical(store.read().orientation) && DeviceProfile.isFireTv(this);
    }

    private void startRotator() {
        // Stopping first keeps at most one rotator alive.
        stopRotator();
        if (isFireTvVertical() && FireTvVideoRotator.isSupported()) {
            rotator = new FireTvVideoRotator(root, ConfigStore.ORIENTATION_VERTICAL_LEFT
                    .equals(store.read().orientation));
            rotator.start();
        }
    }

    private void stopRotator() {
        if (rotator != null) {
            rotator.stop();
            rotator = null;
        }
    }

    /**
     * A failed start of the service is dropped; the next renewal or mark sends again.
     */
    private void sendMark(String action) {
        try {
            startService(new Intent(this, BootLaunchService.class).setAction(action));
        } catch (RuntimeException ignored) {
            // Sem o serviço agora; a próxima marca tenta de novo.
        }
    }

    private void startSystemScreen(Intent intent) {
        try {
            // NEW_TASK opens the system screen in its own task; a TV without that screen leaves
            // the form as it was.
            startActivity(intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
        } catch (RuntimeException ignored) {
            // Tela de sistema ausente nesta TV.
        }
    }

    /** The panel page's bridge: it hands images over for the offline slideshow. */
    private static final class PanelBridge {
        private final OfflineContentManager offline;

        PanelBridge(OfflineContentManager offline) {
            this.offline = offline;
        }

        @JavascriptInterface
        public void cacheRemoteImage(String url) {
            offline.cacheRemoteImage(url);
        }

        @JavascriptInterface
        public void syncConfiguredImages(String manifestJson) {
            offline.syncConfiguredImages(manifestJson);
        }

        @JavascriptInterface
        public void syncConfiguredManifest(String manifestJson) {
            offline.syncConfiguredManifest(manifestJson);
        }
    }

    // ---- update countdown -----------------------------------------------

    private View buildCountdown() {
        final LinearLayout box = new LinearLayout(this);
        box.setOrientation(LinearLayout.VERTICAL);
        box.setGravity(Gravity.CENTER);
        box.setPadding(48, 32, 48, 32);
        box.setBackgroundColor(Color.rgb(16, 24, 36));
        countdownText = text("", 28);
        box.addView(countdownText);
        // The cancel button has to stay the second child, because showCountdown gives focus to
        // getChildAt(1) so the remote's OK key cancels.
        final Button cancel = new Button(this);
        cancel.setText("Cancelar");
        cancel.setOnClickListener(view -> cancelCountdown());
        box.addView(cancel);
        box.setVisibility(View.GONE);
        return box;
    }

    private void showCountdown() {
        countdown.setVisibility(View.VISIBLE);
        // bringToFront keeps the box above the form and the panel.
        countdown.bringToFront();
        ((ViewGroup) countdown).getChildAt(1).requestFocus();
        // Remove then run shows the text at once and keeps a single tick chain.
        handler.removeCallbacks(countdownTick);
        countdownTick.run();
    }

    private void hideCountdown() {
        handler.removeCallbacks(countdownTick);
        countdown.setVisibility(View.GONE);
    }

    private void cancelCountdown() {
        // Only a visible countdown is cancelled, so leaving the screen at other times changes no
        // update state.
        if (countdown.getVisibility() == View.VISIBLE) {
            hideCountdown();
            AppUpdater.cancelCountdown(this);
        }
    }

    // ---- setup form -----------------------------------------------------

    private View buildForm() {
        final LinearLayout fields = new LinearLayout(this);
        fields.setOrientation(LinearLayout.VERTICAL);
        fields.setPadding(48, 32, 48, 32);
        row(fields, text(getString(R.string.app_name), 28));
        row(fields, text("Código do painel (ou o link do painel)", 18));
        codeField = new EditText(this);
        codeField.setSingleLine(true);
        codeField.setHint("ex.: loja1");
        row(fields, codeField);
        row(fields, text("Orientação da tela", 18));
        orientationGroup = new RadioGroup(this);
        // Each option's tag holds the stored orientation value; showForm selects an option and
        // saveAndOpen reads the choice back by this tag.
        orientationGroup.addView(orientationOption(ConfigStore.ORIENTATION_HORIZONTAL, "Horizontal"));
        orientationGroup.addView(orientationOption(ConfigStore.ORIENTATION_VERTICAL,
                "Vertical (girada para a direita)"));
        orientationGroup.addView(orientationOption(ConfigStore.ORIENTATION_VERTICAL_LEFT,
                "Vertical (girada para a esquerda)"));
        row(fields, orientationGroup);
        autoStartBox = checkBox(R.string.auto_start_label);
        row(fields, autoStartBox);
        row(fields, text("Atraso ao ligar a TV (segundos, até "
                + ConfigStore.MAX_STARTUP_DELAY_SECONDS + ")", 18));
        delayField = new EditText(this);
        delayField.setSingleLine(true);
        delayField.setInputType(InputType.TYPE_CLASS_NUMBER);
        row(fields, delayField);
        soloBox = checkBox(R.string.vertical_video_solo_label);
        row(fields, soloBox);
        formMessage = text("", 18);
        formMessage.setTextColor(Color.rgb(255, 138, 128));
        formMessage.setVisibility(View.GONE);
        row(fields, formMessage);
        row(fields, button(R.string.save_and_open, view -> saveAndOpen()));
        // Standby is cleared first, since showPanel would otherwise bring back the black screen.
        openButton = button(R.string.open_panel, view -> {
            store.setStandby(false);
            showPanel();
        });
        row(fields, openButton);
        row(fields, button(R.string.choose_startup_app,
                view -> AutoStartManager.openHomeSettings(this)));
        row(fields, button(R.string.enable_screen_control, view -> startSystemScreen(
                new Intent(DevicePolicyManager.ACTION_ADD_DEVICE_ADMIN)
                        .putExtra(DevicePolicyManager.EXTRA_DEVICE_ADMIN,
                                new ComponentName(this, TvDeviceAdminReceiver.class))
                        .putExtra(DevicePolicyManager.EXTRA_ADD_EXPLANATION,
                                getString(R.string.device_admin_description)))));
        row(fields, button(R.string.auto_install_service_label,
                view -> startSystemScreen(new Intent(Settings.ACTION_ACCESSIBILITY_SETTINGS))));
        formStatus = text("", 16);
        row(fields, formStatus);
        final ScrollView scroll = new ScrollView(this);
        scroll.setBackgroundColor(Color.rgb(16, 24, 36));
        scroll.addView(fields);
        // Hidden until showForm fills it with the stored values.
        scroll.setVisibility(View.GONE);
        return scroll;
    }

    private void showForm() {
        final ConfigStore.AppConfig config = store.read();
        codeField.setText(config.panelCode);
        for (int index = 0; index < orientationGroup.getChildCount(); index++) {
            final View option = orientationGroup.getChildAt(index);
            // An option is checked only when its tag equals the stored value; if none matches, the
            // group keeps its previous check.
            if (config.orientation.equals(option.getTag())) {
                orientationGroup.check(option.getId());
            }
        }
        autoStartBox.setChecked(config.autoStart);
        delayField.setText(String.valueOf(config.startupDelaySeconds));
        soloBox.setChecked(config.verticalVideoSolo);
        // The open button appears only when a valid configuration is already stored.
        openButton.setVisibility(config.isConfigured() ? View.VISIBLE : View.GONE);
        formMessage.setVisibility(View.GONE);
        refreshFormStatus();
        form.setVisibility(View.VISIBLE);
        codeField.requestFocus();
    }

    private void refreshFormStatus() {
        // The boot diagnostics follow after a blank line, and only when there is any.
        final String diagnostics = BootDiagnostics.lastStatus(this);
        formStatus.setText("App inicial da TV: "
                + (AutoStartManager.isDefaultHome(this) ? "sim" : "não")
                + "\nInstalação automática de atualizações: "
                + (AppUpdater.isAutoInstallEnabled(this) ? "ligada" : "desligada")
                + (diagnostics.isEmpty() ? "" : "\n\n" + diagnostics));
    }

    private void saveAndOpen() {
        final String code = codeField.getText().toString();
        // Validation and normalising are left to ConfigStore; the test shows a panel link with
        // capitals being saved as the bare code "loja1".
        if (!ConfigStore.isValidPanelCode(code)) {
            formMessage.setText("Código do painel inválido: use de 3 a 64 letras minúsculas, "
                    + "números, _ ou -, ou o link do painel.");
            formMessage.setVisibility(View.VISIBLE);
            return;
        }
        int delay;
        try {
            // A blank or non-numeric delay becomes the default instead of blocking the save.
            delay = Integer.parseInt(delayField.getText().toString().trim());
        } catch (NumberFormatException ignored) {
            delay = ConfigStore.DEFAULT_STARTUP_DELAY_SECONDS;
        }
        // With no option checked the id is -1, findViewById returns null and the config receives a
        // null orientation.
        final View orientation = orientationGroup.findViewById(
                orientationGroup.getCheckedRadioButtonId());
        final ConfigStore.AppConfig config = new ConfigStore.AppConfig(code,
                orientation == null ? null : (String) orientation.getTag(),
                autoStartBox.isChecked(), delay, soloBox.isChecked());
        // A failed save shows the message and leaves standby, the mark and the screen unchanged.
        if (!store.save(config)) {
            formMessage.setText("Não foi possível salvar a configuração.");
            formMessage.setVisibility(View.VISIBLE);
            return;
        }
        store.setStandby(false);
        // Brings up the monitor on a TV that was configured after its last boot.
        sendMark(BootLaunchService.ACTION_APP_VISIBLE);
        showPanel();
        // markPrompted runs before the settings screens open, so shouldPrompt is false afterwards
        // and the next save does not ask again.
        if (config.autoStart && AutoStartManager.shouldPrompt(this)) {
            AutoStartManager.markPrompted(this);
            if (!AutoStartManager.isDefaultHome(this)) {
                AutoStartManager.openHomeSettings(this);
            }
            AutoStartManager.requestBatteryOptimizationBypassIfNeeded(this);
        }
    }

    /** Form rows fill the width, so the remote's up and down keys move from row to row. */
    private static void row(LinearLayout fields, View view) {
        fields.addView(view, new LinearLayout.LayoutParams(MATCH, WRAP));
    }

    private RadioButton orientationOption(String orientation, String label) {
        final RadioButton option = new RadioButton(this);
        // A generated id lets the RadioGroup check this option by id.
        option.setId(View.generateViewId());
        option.setTag(orientation);
        option.setText(label);
        option.setTextColor(Color.WHITE);
        return option;
    }

    private CheckBox checkBox(int label) {
        final CheckBox box = new CheckBox(this);
        box.setText(label);
        box.setTextColor(Color.WHITE);
        return box;
    }

    private Button button(int label, View.OnClickListener listener) {
        final Button button = new Button(this);
        button.setText(label);
        button.setOnClickListener(listener);
        return button;
    }

    private TextView text(String value, int sizeSp) {
        final TextView view = new TextView(this);
        view.setText(value);
        view.setTextSize(sizeSp);
        view.setTextColor(Color.WHITE);
        return view;
    }
}
