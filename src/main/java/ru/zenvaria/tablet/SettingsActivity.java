/*
 * The native settings screen: a row of tab buttons over one scrolling page. "menu" hands the
 * weather display's actions back through the "menuAction" preference, "access" edits HTTP control
 * and opens PC access, "loxone" shows the Loxone app and the controller's commands, "mqtt" shows
 * the bridge and sends test messages, and "permissions" leads to Android's request screens. Texts
 * follow UiLanguage, colours its theme.
 */
package ru.zenvaria.tablet;

import android.app.Activity;
import android.app.admin.DevicePolicyManager;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.PowerManager;
import android.provider.Settings;
import android.text.InputType;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import java.net.InetAddress;
import java.net.NetworkInterface;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

public final class SettingsActivity extends Activity {
  private static final List<String> TABS=Arrays.asList("menu","access","loxone","mqtt","permissions");
  private final Handler handler=new Handler(Looper.getMainLooper());
  private LinearLayout tabs,page;
  private TextView accessStatus;
  private String tab="menu";
  private int fg;
  /** Renews the stored error, the PC-access code with its countdown and the connected line every second while "access" shows. */
  private final Runnable tick=new Runnable(){@Override public void run(){if(accessStatus==null)return;accessStatus.setText(accessStatus());handler.postDelayed(this,1000);}};

  @Override public void onCreate(Bundle saved){
    super.onCreate(saved);
    String wanted=getIntent().getStringExtra("tab"); if(TABS.contains(wanted))tab=wanted;
    boolean light="light".equals(UiLanguage.theme(this));
    int bg=light?Color.rgb(245,247,250):Color.rgb(8,24,32); fg=light?Color.rgb(20,30,40):Color.WHITE;
    LinearLayout root=new LinearLayout(this); root.setOrientation(LinearLayout.VERTICAL); root.setBackgroundColor(bg);
    root.setPadding(dp(16),dp(12),dp(16),dp(12)); root.setFitsSystemWindows(true);
    TextView title=new TextView(this); title.setText("ZenvaRia · "+t("Настройки","Settings")+" · ver. "+ControlPreferences.VERSION);
    title.setTextColor(fg); title.setTextSize(22); root.addView(title);
    tabs=new LinearLayout(this);
    for(String name:TABS){Button b=new Button(this);b.setText(tabName(name));b.setAllCaps(false);b.setTextColor(Color.WHITE);b.setOnClickListener(v->show(name));tabs.addView(b);}
    HorizontalScrollView row=new HorizontalScrollView(this); row.addView(tabs); root.addView(row);
    ScrollView scroll=new ScrollView(this); page=new LinearLayout(this); page.setOrientation(LinearLayout.VERTICAL); scroll.addView(page);
    root.addView(scroll,new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,0,1));
    setContentView(root);
  }

  /** Every resume draws the tab again, so permission states and the bridge's status are read anew. */
  @Override protected void onResume(){super.onResume();show(tab);}
  @Override protected void onPause(){handler.removeCallbacks(tick);super.onPause();}

  private void show(String name){
    tab=name; handler.removeCallbacks(tick); accessStatus=null; page.removeAllViews();
    // The shown tab is blue, the others slate; both keep white text.
    for(int i=0;i<TABS.size();i++)tabs.getChildAt(i).setBackgroundColor(TABS.get(i).equals(name)?Color.rgb(0,110,170):Color.rgb(70,90,100));
    switch(name){
      case "access" -> access();
      case "loxone" -> loxone();
      case "mqtt" -> mqtt();
      case "permissions" -> permissions();
      default -> menu();
    }
  }

  private String tabName(String name){
    return switch(name){
      case "menu" -> t("Меню","Menu");
      case "access" -> t("Доступ с ПК","PC access");
      case "permissions" -> t("Разрешения","Permissions");
      case "mqtt" -> "MQTT";
      default -> "Loxone";
    };
  }

  /** Each item is carried out by MainActivity when it resumes. */
  private void menu(){
    action("weather",t("Погодный экран","Weather display"));
    action("reload",t("Обновить страницу","Reload page"));
    button(t("Настройки экрана","Display settings"),v->{menuPrefs().edit().putBoolean("openWeatherSettings",true).putString("menuAction","weather").apply();finish();});
    action("browser",t("Открыть сайт в браузере","Open the website in a browser"));
    action("account",t("Аккаунт","Account"));
    action("clear",t("Очистить данные","Clear data"));
    action("about",t("О приложении","About"));
    action("exit",t("Выход","Exit"));
  }
  private SharedPreferences menuPrefs(){return getSharedPreferences("tablet",MODE_PRIVATE);}
  private void action(String action,String label){button(label,v->{menuPrefs().edit().putString("menuAction",action).apply();finish();});}

  private void access(){
    SharedPreferences p=ControlPreferences.get(this);
    CheckBox enabled=check(t("Управление по HTTP","HTTP control"),p.getBoolean("enabled",false));
    EditText ip=field(t("IP контроллера (частный IPv4)","Controller IP (private IPv4)"),p.getString("ip",""),InputType.TYPE_CLASS_TEXT);
    EditText port=field(t("Порт","Port"),String.valueOf(p.getInt("port",8765)),InputType.TYPE_CLASS_NUMBER);
    CheckBox boot=check(t("Запускать после перезагрузки","Start after reboot"),p.getBoolean("boot",false));
    button(t("Сохранить","Save"),v->{
      int number;
      try{number=Integer.parseInt(port.getText().toString().trim());}
      catch(NumberFormatException e){toast(t("Порт должен быть числом.","The port must be a number."));return;}
      p.edit().putBoolean("enabled",enabled.isChecked()).putString("ip",ip.getText().toString().trim()).putInt("port",number).putBoolean("boot",boot.isChecked()).apply();
      ControlService.refresh(this); toast(t("Сохранено.","Saved.")); show("access");
    });
    String key=ControlPreferences.token(this);
    text(t("Заголовок для контроллера:","Header for the controller:"));
    text("X-ZenvaRia-Key: "+key).setTextIsSelectable(true);
    String address=localAddress();
    text(t("Страница настройки с ПК: ","Setup page for a PC: ")+(address==null?t("нет адреса в локальной сети","no local network address"):"http://"+address+":"+p.getInt("port",8765)+"/"));
    button(t("Открыть доступ с ПК","Open PC access"),v->{
      if(ControlService.running)ControlService.webPairing.open(key);
      else toast(t("Сначала включите управление по HTTP и сохраните.","Turn HTTP control on and save first."));
      renew();
    });
    button(t("Закрыть доступ","Close access"),v->{ControlService.webPairing.close();renew();});
    accessStatus=text(""); renew();
  }
  private void renew(){handler.removeCallbacks(tick);tick.run();}
  private String accessStatus(){
    WebSetupSession session=ControlService.webPairing; StringBuilder s=new StringBuilder(ControlPreferences.get(this).getString("error",""));
    int left=session.remainingSeconds();
    if(left>0)s.append('\n').append(t("Код для ПК: ","Code for the PC: ")).append(session.displayCode()).append(String.format(Locale.ROOT," · %d:%02d",left/60,left%60));
    if(session.hasAccess())s.append('\n').append(t("ПК подключён.","A PC is connected."));
    return s.toString().trim();
  }
  /** The first address of the tablet's interfaces that ControlServer accepts as a private IPv4. */
  private static String localAddress(){
    try{for(NetworkInterface n:Collections.list(NetworkInterface.getNetworkInterfaces()))for(InetAddress a:Collections.list(n.getInetAddresses()))
      if(ControlServer.privateIpv4(a.getHostAddress()))return a.getHostAddress();}catch(Exception ignored){}
    return null;
  }

  private void loxone(){
    Intent launch=getPackageManager().getLaunchIntentForPackage(ControlPreferences.LOXONE);
    text(launch!=null?t("Приложение Loxone установлено.","The Loxone app is installed."):t("Приложение Loxone не установлено.","The Loxone app is not installed."));
    if(launch!=null)button(t("Открыть Loxone","Open Loxone"),v->open(launch));
    text(t("Команды контроллера, каждая с заголовком ключа:","Controller commands, each with the key header:"));
    text("X-ZenvaRia-Key: "+ControlPreferences.token(this)+"\nGET /api/v1/status\nPOST /api/v1/screen/on\nPOST /api/v1/screen/off\nPOST /api/v1/apps/loxone\nPOST /api/v1/apps/zenvaria").setTextIsSelectable(true);
  }

  private void mqtt(){
    MqttBridge bridge=ControlService.mqtt; String error=MqttPreferences.get(this).getString("error","");
    text(bridge!=null?bridge.status+(bridge.connected?"":" · "+t("нет связи","not connected")):!error.isEmpty()?error:t("Остановлено.","Stopped."));
    if(bridge!=null)text(t("История:\n","History:\n")+bridge.history());
    EditText topic=field(t("Топик","Topic"),"",InputType.TYPE_CLASS_TEXT);
    EditText message=field(t("Текст","Text"),"",InputType.TYPE_CLASS_TEXT);
    CheckBox retain=check(t("Сохранить на брокере (retain)","Keep on the broker (retain)"),false);
    button(t("Отправить","Send"),v->{MqttBridge b=ControlService.mqtt;
      toast(b!=null&&b.publish(topic.getText().toString(),message.getText().toString(),retain.isChecked())?t("Сообщение передано для отправки.","Message queued for sending."):t("Не отправлено: проверьте подключение и топик.","Not sent: check the connection and the topic."));});
    button(t("Отправить состояние сейчас","Send state now"),v->{MqttBridge b=ControlService.mqtt;if(b!=null)b.requestState();});
    text(t("Брокер настраивается с ПК: откройте «Доступ с ПК» и страницу настройки.","The broker is set up from a PC: open PC access and its setup page."));
  }

  private void permissions(){
    Uri pkg=Uri.parse("package:"+getPackageName()); DevicePolicyManager policy=getSystemService(DevicePolicyManager.class);
    permission(Settings.canDrawOverlays(this),t("Показ поверх других приложений","Display over other apps"),new Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION,pkg));
    permission(policy!=null&&policy.isAdminActive(ControlService.admin(this)),t("Блокировка экрана","Screen lock"),
        new Intent(DevicePolicyManager.ACTION_ADD_DEVICE_ADMIN).putExtra(DevicePolicyManager.EXTRA_DEVICE_ADMIN,ControlService.admin(this)));
    permission(getSystemService(PowerManager.class).isIgnoringBatteryOptimizations(getPackageName()),t("Работа без ограничений батареи","No battery restrictions"),
        new Intent(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS,pkg));
  }
  private void permission(boolean granted,String name,Intent request){
    text(name+": "+(granted?t("разрешено","allowed"):t("не разрешено","not allowed")));
    button(t("Открыть настройку Android: ","Open Android setting: ")+name,v->open(request));
  }

  private void open(Intent intent){try{startActivity(intent);}catch(ActivityNotFoundException e){toast(t("Android не открыл этот экран.","Android could not open this screen."));}}
  private String t(String ru,String en){return UiLanguage.text(this,ru,en);}
  private int dp(int value){return (int)(value*getResources().getDisplayMetrics().density+0.5f);}
  private void toast(String message){Toast.makeText(this,message,Toast.LENGTH_LONG).show();}
  private TextView text(String value){TextView v=new TextView(this);v.setText(value);v.setTextColor(fg);v.setTextSize(16);v.setPadding(0,dp(8),0,dp(4));page.addView(v);return v;}
  private void button(String label,View.OnClickListener click){Button b=new Button(this);b.setText(label);b.setAllCaps(false);b.setOnClickListener(click);page.addView(b);}
  private EditText field(String hint,String value,int type){EditText e=new EditText(this);e.setHint(hint);e.setText(value);e.setInputType(type);e.setTextColor(fg);e.setHintTextColor(Color.GRAY);page.addView(e);return e;}
  private CheckBox check(String label,boolean on){CheckBox c=new CheckBox(this);c.setText(label);c.setChecked(on);c.setTextColor(fg);page.addView(c);return c;}
}
