package ru.zenvaria.tablet;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;
import static ru.zenvaria.tablet.Harness.*;

import android.app.Notification;
import android.content.ComponentName;
import android.content.ContextWrapper;
import android.content.Intent;
import android.os.Looper;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

/** ControlService's start, notification and stop, and its start after a reboot (jobs C1 and C2). */
@RunWith(RobolectricTestRunner.class)
public class ControlServiceTest {
  private ServiceController<ControlService> service;
  @After public void stopService(){stop(service);}

  @Test public void refreshRunsTheServiceInTheForegroundAndItsNotificationTurnsItOffOrOpensAccess()throws Exception{
    ControlService.refresh(app());
    assertNotNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStoppedService());
    enableHttp(); service=startRequestedService();
    Notification notification=shadowOf(service.get()).getLastForegroundNotification();
    assertEquals(R.drawable.ic_control,notification.getSmallIcon().getResId());
    assertEquals("Выключить",notification.actions[0].title.toString());
    Intent tap=shadowOf(notification.contentIntent).getSavedIntent();
    Robolectric.buildActivity(ControlSettingsActivity.class,tap).create();
    Intent settings=nextActivity();
    assertEquals(SettingsActivity.class.getName(),settings.getComponent().getClassName());
    assertEquals("access",settings.getStringExtra("tab"));
    MqttPreferences.get(app()).edit().putBoolean("enabled",true).commit();
    service.withIntent(shadowOf(notification.actions[0].actionIntent).getSavedIntent()).startCommand(0,2);
    assertFalse(ControlService.active(app()));
    assertTrue(shadowOf(service.get()).isStoppedBySelf());
  }

  @Test public void afterARebootTheServiceStartsWhenActiveAndBootIsSetAndARefusalLeavesItsError()throws Exception{
    enableHttp();
    app().sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED)); shadowOf(Looper.getMainLooper()).idle();
    assertNull(nextService());
    ControlPreferences.get(app()).edit().putBoolean("boot",true).commit();
    app().sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED)); shadowOf(Looper.getMainLooper()).idle();
    assertEquals(ControlService.class.getName(),nextService().getComponent().getClassName());
    new ControlBootReceiver().onReceive(new ContextWrapper(app()){
      @Override public ComponentName startForegroundService(Intent intent){throw new IllegalStateException("background start not allowed");}
    },new Intent(Intent.ACTION_BOOT_COMPLETED));
    assertTrue(ControlPreferences.get(app()).getString("error","").startsWith("Android запретил запуск"));
  }
}
