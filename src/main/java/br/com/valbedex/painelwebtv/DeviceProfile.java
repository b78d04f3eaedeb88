/*
 * Detects Fire TV hardware. It answers true when the package manager reports the Fire TV feature;
 * otherwise it checks for an "amazon" manufacturer with a model starting with "aft", ignoring case
 * and surrounding spaces. The Context overload treats any runtime failure as not Fire TV.
 */
package br.com.valbedex.painelwebtv;

import android.content.Context;
import android.os.Build;

import java.util.Locale;

final class DeviceProfile {
    static final String FIRE_TV_FEATURE = "amazon.hardware.fire_tv";

    private DeviceProfile() {
    }

    static boolean isFireTv(Context context) {
        try {
            boolean officialFeature = context.getPackageManager()
                    .hasSystemFeature(FIRE_TV_FEATURE);
            return isFireTv(Build.MANUFACTURER, Build.MODEL, officialFeature);
        } catch (RuntimeException ignored) {
            return false;
        }
    }

    static boolean isFireTv(String manufacturer, String model,
                            boolean officialFeature) {
        if (officialFeature) return true;
        String maker = normalize(manufacturer);
        String device = normalize(model);
        return maker.equals("amazon") && device.startsWith("aft");
    }

    private static String normalize(String value) {
        return value == null ? "" : value.trim().toLowerCase(Locale.ROOT);
    }
}
