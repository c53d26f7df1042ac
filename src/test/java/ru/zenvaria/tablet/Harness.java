package ru.zenvaria.tablet;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.io.File;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;
import java.util.List;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import org.eclipse.paho.client.mqttv3.MqttClient;
import org.eclipse.paho.client.mqttv3.MqttConnectOptions;
import org.eclipse.paho.client.mqttv3.persist.MemoryPersistence;
import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

/** Shared test helpers: the controller's address, raw HTTP, a mosquitto broker, and Android's part in starting the service. */
final class Harness {
  /** The private address that the test JVM's network namespace holds (src/test/jvm/bin/java). */
  static final String IP=System.getProperty("zenvaria.ip","10.77.0.2");
  private Harness(){}

  static Context app(){return RuntimeEnvironment.getApplication();}
  static Intent nextActivity(){return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();}
  static Intent nextService(){return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();}
  static int freePort()throws Exception{try(ServerSocket s=new ServerSocket(0)){return s.getLocalPort();}}
  static void sleep(long millis){try{Thread.sleep(millis);}catch(InterruptedException e){throw new AssertionError(e);}}

  /** Runs the main looper, where commands wait, until the condition holds or the time is up. */
  static boolean waitFor(BooleanSupplier condition,long millis){
    long end=System.currentTimeMillis()+millis;
    while(!condition.getAsBoolean()){if(System.currentTimeMillis()>end)return false;shadowOf(Looper.getMainLooper()).idle();sleep(10);}
    return true;
  }

  record Response(int status,String head,String body){JSONObject json()throws Exception{return new JSONObject(body);}}

  /** Sends the text as it stands from this namespace to address:port and reads the whole answer. */
  static Response raw(String address,int port,String text)throws Exception{
    FutureTask<String> call=new FutureTask<>(()->{try(Socket s=new Socket()){s.connect(new InetSocketAddress(address,port),2000);s.getOutputStream().write(text.getBytes(UTF_8));return new String(s.getInputStream().readAllBytes(),UTF_8);}});
    new Thread(call).start(); waitFor(call::isDone,15000);
    String answer=call.get(1,TimeUnit.SECONDS); int split=answer.indexOf("\r\n\r\n");
    return new Response(Integer.parseInt(answer.substring(9,12)),answer.substring(0,split),answer.substring(split+4));
  }

  /** A request from the controller's address with the right Host, the given header lines and an optional body. */
  static Response request(int port,String method,String path,String body,String... headers)throws Exception{
    StringBuilder r=new StringBuilder(method+" "+path+" HTTP/1.1\r\nHost: "+IP+":"+port+"\r\n");
    for(String h:headers)r.append(h).append("\r\n");
    if(body!=null)r.append("Content-Length: ").append(body.getBytes(UTF_8).length).append("\r\n");
    return raw(IP,port,r.append("\r\n").append(body==null?"":body).toString());
  }
  static Response command(int port,String method,String path)throws Exception{return request(port,method,path,null,"X-ZenvaRia-Key: "+ControlPreferences.token(app()));}

  /** Stores HTTP control as the access tab does and returns the port. */
  static int enableHttp()throws Exception{int port=freePort();ControlPreferences.get(app()).edit().putBoolean("enabled",true).putString("ip",IP).putInt("port",port).commit();return port;}

  /** Android's part: ControlService.refresh asked for a start, which Robolectric records; run it. */
  static ServiceController<ControlService> startRequestedService(){
    ControlService.refresh(app());
    return startNextService();
  }
  /** Runs the start that the app asked for last. */
  static ServiceController<ControlService> startNextService(){
    Intent intent=nextService(); assertNotNull(intent);
    return Robolectric.buildService(ControlService.class,intent).create().startCommand(0,1);
  }
  static void stop(ServiceController<ControlService> service){if(service!=null)service.destroy();MainActivity.visible=false;}

  /** A mosquitto broker on a free loopback port, stopped by its process handle. */
  static final class Broker implements AutoCloseable {
    final int port; private final Process process;
    Broker()throws Exception{this(freePort(),"allow_anonymous true\n");}
    /** The broker with the given settings after its listener. */
    Broker(int port,String settings)throws Exception{
      this.port=port; File conf=temp(".conf");
      Files.writeString(conf.toPath(),"listener "+port+" 127.0.0.1\n"+settings);
      process=new ProcessBuilder("/usr/sbin/mosquitto","-c",conf.getPath()).redirectErrorStream(true).redirectOutput(ProcessBuilder.Redirect.DISCARD).start();
      for(int i=0;i<100;i++){try(Socket s=new Socket("127.0.0.1",port)){return;}catch(Exception e){sleep(50);}}
      throw new AssertionError("mosquitto did not start");
    }
    /** A client that records "topic payload" (with " retained" for retained ones) for every message under the filter; it may have 50 publishes in flight. */
    MqttClient subscribe(String filter,List<String> into)throws Exception{
      MqttClient c=new MqttClient("tcp://127.0.0.1:"+port,"test"+System.nanoTime()%100000,new MemoryPersistence());
      MqttConnectOptions options=new MqttConnectOptions(); options.setMaxInflight(50); c.connect(options);
      c.subscribe(filter,1,(topic,m)->into.add(topic+" "+new String(m.getPayload(),UTF_8)+(m.isRetained()?" retained":""))); return c;
    }
    @Override public void close()throws Exception{process.destroy();process.waitFor();}
  }

  static File temp(String suffix)throws Exception{File f=File.createTempFile("zenvaria",suffix);f.deleteOnExit();return f;}
  /** Runs a command to its end and fails unless it succeeds. */
  static void run(String... command)throws Exception{assertEquals(String.join(" ",command),0,new ProcessBuilder(command).redirectErrorStream(true).redirectOutput(ProcessBuilder.Redirect.DISCARD).start().waitFor());}

  /** Stores MQTT settings as the web setup does, without a password. */
  static void enableMqtt(int port,String subscription){
    MqttPreferences.get(app()).edit().putBoolean("enabled",true).putString("host","127.0.0.1").putInt("port",port).putBoolean("tls",false)
        .putString("client_id","tablet1").putString("base","zenvaria/tablet/t1").putString("subscription",subscription).putBoolean("commands",true).commit();
  }

  /** All texts shown under a view, one a line. */
  static String texts(View view){
    if(view instanceof TextView t)return t.getText()+"\n";
    StringBuilder s=new StringBuilder(); if(view instanceof ViewGroup g)for(int i=0;i<g.getChildCount();i++)s.append(texts(g.getChildAt(i)));
    return s.toString();
  }
  static String texts(Activity activity){return texts(activity.getWindow().getDecorView());}
  /** The view under root whose text, or an empty field's hint, is exactly the given one. */
  static View find(View view,String text){
    if(view instanceof TextView t&&(text.contentEquals(t.getText())||t.getHint()!=null&&text.contentEquals(t.getHint())))return view;
    if(view instanceof ViewGroup g)for(int i=0;i<g.getChildCount();i++){View v=find(g.getChildAt(i),text);if(v!=null)return v;}
    return null;
  }
  static void click(Activity activity,String text){View v=find(activity.getWindow().getDecorView(),text);assertNotNull(text,v);v.performClick();shadowOf(Looper.getMainLooper()).idle();}
}
