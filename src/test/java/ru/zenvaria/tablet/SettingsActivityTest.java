/*
 * Drives SettingsActivity tab by tab under Robolectric, opening it through open with a "tab" extra
 * and working it by the labels on its views through Harness's find, type, click and texts. Menu
 * choices are checked on a MainActivity built by the test, which acts when it resumes after the
 * settings screen finishes; intents fired by either screen are read with nextActivity. The access
 * and mqtt tests also start ControlService and reach it over HTTP or a mosquitto broker. The
 * @After hook tears down MainActivity, if built, and the service.
 */
package ru.zenvaria.tablet;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;
import static ru.zenvaria.tablet.Harness.*;

import android.app.AlertDialog;
import android.app.admin.DevicePolicyManager;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.os.Looper;
import android.provider.Settings;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.CheckBox;
import android.widget.EditText;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowSettings;
import org.robolectric.shadows.ShadowToast;
import ru.zenvaria.tablet.stubs.AndroidKeyStoreStandIn;

/** The settings screen, SettingsActivity, one test a tab (jobs B1 to B6 and A5). */
@RunWith(RobolectricTestRunner.class)
public class SettingsActivityTest {
  private ServiceController<ControlService> service;
  private ActivityController<MainActivity> main;
  /**
   * MainActivity goes through the full pause, stop, destroy order only if a test built it; stop
   * receives the service controller even when no test started one.
   */
  @After public void close(){if(main!=null)main.pause().stop().destroy();stop(service);}

  /**
   * setup() runs create, start and resume, so the returned screen is laid out and showing the
   * requested tab.
   */
  private static SettingsActivity open(String tab){return Robolectric.buildActivity(SettingsActivity.class,new Intent(app(),SettingsActivity.class).putExtra("tab",tab)).setup().get();}
  /**
   * Fields are located by their hint text on the decor view and must be EditText.
   */
  private static void type(SettingsActivity s,String hint,String value){((EditText)find(s.getWindow().getDecorView(),hint)).setText(value);}
  /**
   * Moves the main looper's clock one second ahead so delayed work on the UI thread runs before
   * the screen's texts are read.
   */
  private static void tick(){shadowOf(Looper.getMainLooper()).idleFor(1,TimeUnit.SECONDS);}
  private WebView web(){return WeatherDisplayTest.web(main.get());}
  /** A menu item chosen on the settings screen, which closes; MainActivity resumes and acts. */
  private void choose(String item){SettingsActivity menu=open("menu");click(menu,item);assertTrue(menu.isFinishing());main.pause().resume();}

  @Test public void menuItemsLeaveTheWeatherDisplayDoingTheirAction(){
    main=Robolectric.buildActivity(MainActivity.class).setup();
    choose("Account");
    // Account loads the login page with next set to the display's path, URL-encoded (%2F for the
    // slash).
    assertEquals("https://weather-tablet.example/account.html?mode=login&next=%2Ftablet-weather.html",shadowOf(web()).getLastLoadedUrl());
    choose("Weather display");
    assertEquals(WeatherDisplayTest.WEATHER,shadowOf(web()).getLastLoadedUrl());
    choose("Display settings");
    WebViewClient client=shadowOf(web()).getWebViewClient();
    // The display-settings script is evaluated after a page finishes, so both load callbacks are
    // played before the last script is read.
    client.onPageStarted(web(),WeatherDisplayTest.WEATHER,null); client.onPageFinished(web(),WeatherDisplayTest.WEATHER);
    assertTrue(shadowOf(web()).getLastEvaluatedJavascript().contains("settingsToggle"));
    choose("Open the website in a browser");
    assertEquals(WeatherDisplayTest.WEATHER,nextActivity().getDataString());
    choose("About");
    // The About dialog's title carries the app name and version.
    assertEquals("ZenvaRia · ver. 1.4.1",shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString());
    WebView before=web();
    choose("Clear data");
    // Confirming Clear data must destroy the current WebView, build a new one that loads the
    // default weather page, and drop weatherUrl from the "tablet" preferences.
    ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick(); shadowOf(Looper.getMainLooper()).idle();
    assertTrue(shadowOf(before).wasDestroyCalled());
    assertNotSame(before,web()); assertEquals(WeatherDisplayTest.WEATHER,shadowOf(web()).getLastLoadedUrl());
    assertFalse(app().getSharedPreferences("tablet",0).contains("weatherUrl"));
    choose("Exit");
    // Exit finishes MainActivity itself, not only the settings screen.
    assertTrue(main.get().isFinishing());
  }

  @Test public void accessSavesControlStartsTheServiceAndOpensPcAccessWithACode()throws Exception{
    AndroidKeyStoreStandIn.register();
    SettingsActivity access=open("access");
    ((CheckBox)find(access.getWindow().getDecorView(),"HTTP control")).setChecked(true);
    // "87x" is not a number: a toast explains it and the enabled flag stays false, so nothing was
    // saved.
    type(access,"Port","87x"); click(access,"Save");
    assertEquals("The port must be a number.",ShadowToast.getTextOfLatestToast());
    assertFalse(ControlPreferences.get(app()).getBoolean("enabled",false));
    int port=freePort();
    type(access,"Port",String.valueOf(port)); type(access,"Controller IP (private IPv4)","8.8.8.8"); click(access,"Save");
    service=startNextService();
    tick();
    assertTrue(texts(access).contains("HTTP не запущен"));
    // With the Harness controller address IP, the second start command gets the HTTP server
    // running, and the screen lists the key header and the server address.
    type(access,"Controller IP (private IPv4)",IP); click(access,"Save");
    service.startCommand(0,2);
    assertTrue(ControlService.running);
    String shown=texts(access);
    assertTrue(shown.contains("X-ZenvaRia-Key: "+ControlPreferences.token(app())));
    assertTrue(shown.contains("http://"+IP+":"+port+"/"));
    click(access,"Open PC access");
    // The code is six digits followed by a time in m:ss form, for example "Code for the PC: 123456
    // · 4:59".
    Matcher code=Pattern.compile("Code for the PC: (\\d{6}) · (\\d):(\\d\\d)").matcher(texts(access));
    assertTrue(code.find());
    // The code goes as a plain-text body to /setup/key with the setup header and an Origin equal
    // to the server's own address; after a 200 and a tick the screen reports a connected PC.
    Response key=request(port,"POST","/setup/key",code.group(1),"X-ZenvaRia-Setup: 1","Origin: http://"+IP+":"+port,"Content-Type: text/plain;charset=UTF-8");
    assertEquals(200,key.status());
    tick();
    assertTrue(texts(access).contains("A PC is connected."));
    click(access,"Close access");
    // Close access withdraws the pairing held in ControlService.webPairing.
    assertFalse(ControlService.webPairing.hasAccess());
  }

  @Test public void loxoneShowsTheAppAndTheControllersCommands(){
    SettingsActivity loxone=open("loxone");
    // Without the Loxone package the tab says so; the command block starts with the key header,
    // then the two API calls a controller uses.
    assertTrue(texts(loxone).contains("The Loxone app is not installed."));
    assertTrue(texts(loxone).contains("X-ZenvaRia-Key: "+ControlPreferences.token(app())+"\nGET /api/v1/status\nPOST /api/v1/screen/on"));
    // Opened again after the package is installed; Open Loxone then launches that package.
    ControlApiTest.installLoxone();
    loxone=open("loxone");
    click(loxone,"Open Loxone");
    assertEquals(ControlPreferences.LOXONE,nextActivity().getComponent().getPackageName());
  }

  @Test public void mqttShowsTheBridgeAndSendsATestMessageAndTheState()throws Exception{
    // With no bridge running, the stored error text is what the tab shows.
    MqttPreferences.get(app()).edit().putString("error","MQTT не запущен.").commit();
    assertTrue(texts(open("mqtt")).contains("MQTT не запущен."));
    try(Broker broker=new Broker()){
      enableMqtt(broker.port,""); service=startRequestedService();
      assertTrue(waitFor(()->ControlService.mqtt.connected,15000));
      List<String> seen=new CopyOnWriteArrayList<>();
      broker.subscribe("tablet/test",seen);
      SettingsActivity mqtt=open("mqtt");
      // Once the bridge is connected the tab shows "Подключено" (connected).
      assertTrue(texts(mqtt).contains("Подключено"));
      type(mqtt,"Topic","tablet/test"); type(mqtt,"Text","hello"); click(mqtt,"Send");
      assertTrue(waitFor(()->seen.contains("tablet/test hello"),15000));
      // A hand-sent message on the bridge's own state topic is refused with a toast.
      type(mqtt,"Topic","zenvaria/tablet/t1/state"); click(mqtt,"Send");
      assertEquals("Not sent: check the connection and the topic.",ShadowToast.getTextOfLatestToast());
      List<String> states=new CopyOnWriteArrayList<>();
      broker.subscribe("zenvaria/tablet/t1/state",states);
      // The retained state reaches the new subscriber at once, so one message arrives before Send
      // state now and a second after it.
      assertTrue(waitFor(()->states.size()==1,15000));
      click(mqtt,"Send state now");
      assertTrue(waitFor(()->states.size()==2,15000));
    }
  }

  @Test public void permissionsShowEachStateAndOpenAndroidsRequestScreens(){
    SettingsActivity permissions=open("permissions");
    assertTrue(texts(permissions).contains("Display over other apps: not allowed"));
    click(permissions,"Open Android setting: Display over other apps");
    Intent overlay=nextActivity();
    // The overlay request names this package in a package: URI.
    assertEquals(Settings.ACTION_MANAGE_OVERLAY_PERMISSION,overlay.getAction()); assertEquals("package:ru.zenvaria.tablet",overlay.getDataString());
    click(permissions,"Open Android setting: Screen lock");
    Intent admin=nextActivity();
    assertEquals(DevicePolicyManager.ACTION_ADD_DEVICE_ADMIN,admin.getAction());
    // The device admin request carries the component given by ControlService.admin.
    assertEquals(ControlService.admin(app()),admin.getParcelableExtra(DevicePolicyManager.EXTRA_DEVICE_ADMIN));
    click(permissions,"Open Android setting: No battery restrictions");
    assertEquals(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS,nextActivity().getAction());
    ShadowSettings.setCanDrawOverlays(true);
    // Once overlays are allowed, the tab shows the new state after a pause and resume.
    ActivityController<SettingsActivity> again=Robolectric.buildActivity(SettingsActivity.class,new Intent().putExtra("tab","permissions")).setup();
    again.pause().resume();
    assertTrue(texts(again.get()).contains("Display over other apps: allowed"));
  }

  @Test public void textsAndColoursFollowTheLanguageAndTheme(){
    // Russian texts with the light theme; the content root's background colour is kept for
    // comparison.
    UiLanguage.save(app(),"ru","light");
    SettingsActivity russian=open("access");
    assertTrue(texts(russian).contains("Настройки")); assertTrue(texts(russian).contains("Доступ с ПК"));
    ViewGroup root=(ViewGroup)((ViewGroup)russian.findViewById(android.R.id.content)).getChildAt(0);
    int light=((ColorDrawable)root.getBackground()).getColor();
    // English with the dark theme must change both the texts and that background colour.
    UiLanguage.save(app(),"en","dark");
    SettingsActivity english=open("menu");
    assertTrue(texts(english).contains("Settings"));
    root=(ViewGroup)((ViewGroup)english.findViewById(android.R.id.content)).getChildAt(0);
    assertNotEquals(light,((ColorDrawable)root.getBackground()).getColor());
  }
}
