/*
 * Reports this TV's status to the panel server: device id, panel code, app version, settings,
 * standby and the self-update progress, as one JSON object POSTed to the panel's "status" address.
 * report returns at once; the request runs on a single background thread, in call order, and a
 * failure is dropped, since the next state change or the monitor's periodic report sends again.
 */
package br.com.valbedex.painelwebtv;

import android.content.Context;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

final class AppStatusReporter {
    private static final ExecutorService EXECUTOR = Executors.newSingleThreadExecutor();

    private AppStatusReporter() {
    }

    /**
     * The status is read when the change happens, so each report carries its own state; nothing
     * is sent while the TV has no valid panel code.
     */
    static void report(Context context) {
        final ConfigStore store = new ConfigStore(context.getApplicationContext());
        final ConfigStore.AppConfig config = store.read();
        if (!config.isConfigured()) {
            return;
        }
        final ConfigStore.UpdateStatus update = store.readUpdateStatus();
        final byte[] body;
        try {
            body = new JSONObject()
                    .put("device_id", store.deviceId())
                    .put("panel_code", config.panelCode)
                    .put("version_code", BuildConfig.VERSION_CODE)
                    .put("version_name", BuildConfig.VERSION_NAME)
                    .put("orientation", config.orientation)
                    .put("auto_start", config.autoStart)
                    .put("startup_delay_seconds", config.startupDelaySeconds)
                    .put("vertical_video_solo", config.verticalVideoSolo)
                    .put("standby", store.isStandby())
                    .put("update_state", update.state)
                    .put("update_target_code", update.targetCode)
                    .put("update_target_name", update.targetName)
                    .put("update_detail", update.detail)
                    .toString().getBytes(StandardCharsets.UTF_8);
        } catch (JSONException ignored) {
            return;
        }
        EXECUTOR.execute(() -> {
            try {
                post(config.url + "status", body);
            } catch (IOException | RuntimeException ignored) {
                // Sem rede ou servidor fora do ar: o próximo reporte tenta de novo.
            }
        });
    }

    private static void post(String address, byte[] body) throws IOException {
        final HttpURLConnection connection =
                (HttpURLConnection) new URL(address).openConnection();
        try {
            connection.setConnectTimeout(4_500);
            connection.setReadTimeout(6_000);
            connection.setUseCaches(false);
            connection.setRequestMethod("POST");
            connection.setDoOutput(true);
            connection.setFixedLengthStreamingMode(body.length);
            connection.setRequestProperty("Content-Type", "application/json; charset=utf-8");
            connection.setRequestProperty("User-Agent", "PainelTV-Android/1.4");
            try (OutputStream output = connection.getOutputStream()) {
                output.write(body);
            }
            connection.getResponseCode();
        } finally {
            connection.disconnect();
        }
    }
}
