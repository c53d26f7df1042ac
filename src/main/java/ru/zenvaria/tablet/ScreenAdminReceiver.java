/*
 * The device-admin component that lets ControlService lock the screen (policy force-lock).
 */
package ru.zenvaria.tablet;

import android.app.admin.DeviceAdminReceiver;

public final class ScreenAdminReceiver extends DeviceAdminReceiver {}
