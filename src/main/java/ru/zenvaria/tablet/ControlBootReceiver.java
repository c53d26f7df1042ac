/*
 * Starts the control service after the device finishes booting, but only when the service reports
 * itself active and the stored "boot" flag is true. If Android refuses the foreground start, the
 * message is saved under "error" in the shared preferences.
 */
package ru.zenvaria.tablet;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

public final class ControlBootReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        if (!Intent.ACTION_BOOT_COMPLETED.equals(intent.getAction())) return;
        SharedPreferences p = ControlPreferences.get(context);
        if (!ControlService.active(context) || !p.getBoolean("boot", false)) return;
        // startForegroundService can throw when the system forbids a background start; catching it
        // keeps the receiver from crashing and leaves a message for the user.
        try { context.startForegroundService(new Intent(context, ControlService.class)); }
        catch (RuntimeException e) {
            p.edit().putString("error", "Android запретил запуск после перезагрузки. Откройте ZenvaRia и включите управление.").apply();
        }
    }
}
