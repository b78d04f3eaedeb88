/*
 * Empty device-admin receiver; it only supplies the component the system registers.
 */
package br.com.valbedex.painelwebtv;

import android.app.admin.DeviceAdminReceiver;

public final class TvDeviceAdminReceiver extends DeviceAdminReceiver {
}
