package ru.zenvaria.tablet;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowApplication;
import ru.zenvaria.tablet.stubs.AndroidKeyStoreStandIn;

/**
 * The start (job H), not a test: surefire's default includes leave it out and the README's start
 * command names it. Robolectric plays Android: the app's settings are stored, the device "reboots",
 * each service the app asks for is started, the launcher opens MainActivity and PC access is
 * opened; then the main looper runs until the time is up. Properties: zenvaria.ip (the allowed
 * controller), zenvaria.port (8765), zenvaria.mqttHost and zenvaria.mqttPort (an optional plain
 * TCP broker, 1883), zenvaria.seconds (300).
 */
@RunWith(RobolectricTestRunner.class)
public class TabletStart {
  private ServiceController<ControlService> service;

  @Test public void run()throws Exception{
    AndroidKeyStoreStandIn.register();
    Application app=RuntimeEnvironment.getApplication(); ShadowApplication android=shadowOf(app);
    int port=Integer.getInteger("zenvaria.port",8765); String broker=System.getProperty("zenvaria.mqttHost","");
    ControlPreferences.get(app).edit().putBoolean("enabled",true).putString("ip",System.getProperty("zenvaria.ip","")).putInt("port",port).putBoolean("boot",true).commit();
    if(!broker.isEmpty())MqttPreferences.get(app).edit().putBoolean("enabled",true).putString("host",broker)
        .putInt("port",Integer.getInteger("zenvaria.mqttPort",1883)).putBoolean("tls",false).commit();
    app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
    serveAndroid(android);
    ActivityController<MainActivity> main=Robolectric.buildActivity(MainActivity.class,app.getPackageManager().getLaunchIntentForPackage(app.getPackageName())).setup();
    String code=ControlService.running?ControlService.webPairing.open(ControlPreferences.token(app)):"";
    long end=System.currentTimeMillis()+1000L*Integer.getInteger("zenvaria.seconds",300);
    for(long until=System.currentTimeMillis()+5000;!broker.isEmpty()&&System.currentTimeMillis()<until&&!(ControlService.mqtt!=null&&ControlService.mqtt.connected);)serveAndroid(android);
    // The first state went out while the display was being built and the main looper was held up; send it again.
    if(ControlService.mqtt!=null)ControlService.mqtt.requestState();
    System.out.println("Display loaded: "+shadowOf(WeatherDisplayTest.web(main.get())).getLastLoadedUrl()
        +"\nHTTP control: "+(ControlService.running?"port "+port:"not running: "+ControlPreferences.get(app).getString("error",""))
        +"\nX-ZenvaRia-Key: "+ControlPreferences.token(app)+"\nPC access code: "+code
        +"\nMQTT: "+(ControlService.mqtt!=null?ControlService.mqtt.status+" · base "+ControlService.mqtt.config.base:MqttPreferences.get(app).getString("error","off")));
    while(System.currentTimeMillis()<end)serveAndroid(android);
    main.pause().stop().destroy();
    if(service!=null)service.destroy();
  }

  /** Android's part for a moment: starts or stops the service as the app asked, and runs the main looper. */
  private void serveAndroid(ShadowApplication android){
    shadowOf(Looper.getMainLooper()).idle();
    if(android.getNextStoppedService()!=null&&service!=null){service.destroy();service=null;}
    for(Intent start;(start=android.getNextStartedService())!=null;)
      service=service==null?Robolectric.buildService(ControlService.class,start).create().startCommand(0,1):service.withIntent(start).startCommand(0,2);
    Harness.sleep(20);
  }
}
