package ru.zenvaria.tablet;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;
import static ru.zenvaria.tablet.Harness.*;

import android.app.KeyguardManager;
import android.app.admin.DevicePolicyManager;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ComponentName;
import android.os.Looper;
import android.os.PowerManager;

import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowSettings;

/** The controller's HTTP API (jobs D1 to D6, A6 and G) through ControlService serving real HTTP. */
@RunWith(RobolectricTestRunner.class)
public class ControlApiTest {
  private ServiceController<ControlService> service;
  private int port;
  @Before public void start()throws Exception{port=enableHttp();service=startRequestedService();ShadowSettings.setCanDrawOverlays(true);}
  @After public void stopService(){stop(service);}

  private static String error(Response r)throws Exception{return r.json().getString("error");}

  @Test public void statusReportsTheTabletsStateAndTheLastCommand()throws Exception{
    assertTrue(ControlService.running);
    command(port,"POST","/api/v1/apps/loxone");
    Response r=command(port,"GET","/api/v1/status");
    assertEquals(r.body(),200,r.status());
    assertEquals("1.4.1",r.json().getString("version"));
    assertTrue(r.json().getBoolean("http_enabled"));
    assertEquals("loxone",r.json().getString("last_command"));
    assertEquals("loxone_missing",r.json().getString("last_result"));
  }

  @Test public void screenOnWakesTheScreenThroughWakeActivityWhichEndsAfterASecond()throws Exception{
    ShadowSettings.setCanDrawOverlays(false);
    assertEquals("overlay_required",error(command(port,"POST","/api/v1/screen/on")));
    ShadowSettings.setCanDrawOverlays(true);
    // The screen is off, so the keyguard is up.
    shadowOf(app().getSystemService(PowerManager.class)).setIsInteractive(false);
    shadowOf(app().getSystemService(KeyguardManager.class)).setKeyguardLocked(true);
    assertEquals(202,command(port,"POST","/api/v1/screen/on").status());
    Intent wake=nextActivity();
    assertEquals(WakeActivity.class.getName(),wake.getComponent().getClassName());
    ActivityController<WakeActivity> activity=Robolectric.buildActivity(WakeActivity.class,wake).setup();
    assertTrue(shadowOf(activity.get()).getTurnScreenOn());
    assertTrue(shadowOf(activity.get()).getShowWhenLocked());
    shadowOf(Looper.getMainLooper()).idleFor(900,TimeUnit.MILLISECONDS);
    assertFalse(activity.get().isFinishing());
    shadowOf(Looper.getMainLooper()).idleFor(200,TimeUnit.MILLISECONDS);
    assertTrue(activity.get().isFinishing());
  }

  @Test public void screenOffLocksThroughTheDeviceAdminAndEndsAWakeEarly()throws Exception{
    Response refused=command(port,"POST","/api/v1/screen/off");
    assertEquals(409,refused.status()); assertEquals("admin_required",error(refused));
    shadowOf(app().getSystemService(DevicePolicyManager.class)).setActiveAdmin(ControlService.admin(app()));
    shadowOf(app().getSystemService(KeyguardManager.class)).setKeyguardLocked(true);
    ActivityController<WakeActivity> wake=Robolectric.buildActivity(WakeActivity.class).setup();
    assertEquals(202,command(port,"POST","/api/v1/screen/off").status());
    assertTrue(wake.get().isFinishing());
    assertFalse(shadowOf(wake.get()).getTurnScreenOn());
    assertTrue(app().getSystemService(KeyguardManager.class).isDeviceLocked());
  }

  @Test public void loxoneOpensTheInstalledAppAndIsRefusedWithoutIt()throws Exception{
    Response missing=command(port,"POST","/api/v1/apps/loxone");
    assertEquals(409,missing.status()); assertEquals("loxone_missing",error(missing));
    installLoxone();
    assertEquals(202,command(port,"POST","/api/v1/apps/loxone").status());
    assertEquals(ControlPreferences.LOXONE,nextActivity().getComponent().getPackageName());
  }
  static void installLoxone(){
    ComponentName main=new ComponentName(ControlPreferences.LOXONE,ControlPreferences.LOXONE+".Main");
    var pm=shadowOf(app().getPackageManager()); pm.addActivityIfNotPresent(main);
    IntentFilter launcher=new IntentFilter(Intent.ACTION_MAIN); launcher.addCategory(Intent.CATEGORY_LAUNCHER); launcher.addCategory(Intent.CATEGORY_DEFAULT);
    pm.addIntentFilterForActivity(main,launcher);
  }

  @Test public void zenvariaBringsTheWeatherDisplayForward()throws Exception{
    ActivityController<MainActivity> main=Robolectric.buildActivity(MainActivity.class).setup();
    main.get().getSharedPreferences("tablet",0).edit().putString("menuAction","account").commit();
    main.pause().resume();
    assertEquals(202,command(port,"POST","/api/v1/apps/zenvaria").status());
    Intent show=nextActivity();
    assertEquals(MainActivity.SHOW_WEATHER,show.getAction());
    main.newIntent(show);
    assertEquals(WeatherDisplayTest.WEATHER,shadowOf(WeatherDisplayTest.web(main.get())).getLastLoadedUrl());
    main.pause().stop().destroy();
  }

  @Test public void refusalsNameTheirReason()throws Exception{
    String key="X-ZenvaRia-Key: "+ControlPreferences.token(app());
    assertEquals("ip_denied",error(raw("127.0.0.1",port,"GET /api/v1/status HTTP/1.1\r\nHost: 127.0.0.1:"+port+"\r\n"+key+"\r\n\r\n")));
    assertEquals("host_denied",error(raw(IP,port,"GET /api/v1/status HTTP/1.1\r\nHost: tablet.local:"+port+"\r\n"+key+"\r\n\r\n")));
    assertEquals("browser_denied",error(request(port,"GET","/api/v1/status",null,key,"Origin: http://"+IP+":"+port)));
    assertEquals("unauthorized",error(request(port,"GET","/api/v1/status",null,"X-ZenvaRia-Key: "+"0".repeat(64))));
    assertEquals("body_not_allowed",error(request(port,"POST","/api/v1/screen/on","on",key)));
    assertEquals("method_not_allowed",error(command(port,"POST","/api/v1/status")));
    assertEquals("method_not_allowed",error(command(port,"GET","/api/v1/screen/on")));
    assertEquals("not_found",error(command(port,"POST","/api/v1/apps/other")));
    assertEquals("bad_request",error(raw(IP,port,"GET /api/v1/status\r\n\r\n")));
    assertEquals("timeout",error(raw(IP,port,"GET /api/v1/status HTTP/1.1\r\n")));
    shadowOf(app().getSystemService(KeyguardManager.class)).setKeyguardLocked(true);
    assertEquals("unlock_required",error(command(port,"POST","/api/v1/apps/zenvaria")));
    shadowOf(app().getSystemService(PowerManager.class)).setIsInteractive(false);
    assertEquals("screen_off",error(command(port,"POST","/api/v1/apps/zenvaria")));
    int admitted=0; Response r;
    while((r=command(port,"GET","/api/v1/status")).status()==200)admitted++;
    assertEquals("rate_limited",error(r)); assertTrue(admitted<30);
    ControlPreferences.get(app()).edit().putBoolean("enabled",false).commit();
    assertEquals("disabled",error(command(port,"GET","/api/v1/status")));
  }
}
