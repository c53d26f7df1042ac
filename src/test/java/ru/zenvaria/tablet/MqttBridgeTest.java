/*
 * Checks the MQTT bridge that ControlService runs, against a real mosquitto broker started through
 * Harness's Broker. Each test sets MQTT up with enableMqtt and the MqttPreferences store, starts
 * the service and waits for ControlService.mqtt to report connected. It then works the broker
 * side: subscribed clients gather what they receive into lists, and send publishes commands.
 * Broker callbacks fill the lists while the test thread reads them, so they are
 * CopyOnWriteArrayList. The @After hook hands the service controller to stop after every test.
 */
package ru.zenvaria.tablet;

import static org.junit.Assert.*;
import static ru.zenvaria.tablet.Harness.*;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.security.cert.CertificateFactory;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.eclipse.paho.client.mqttv3.MqttClient;
import org.eclipse.paho.client.mqttv3.MqttMessage;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;
import ru.zenvaria.tablet.stubs.AndroidKeyStoreStandIn;

/** The MQTT bridge run by ControlService against mosquitto (jobs F1 to F4). */
@RunWith(RobolectricTestRunner.class)
public class MqttBridgeTest {
  /**
   * Topic root the bridge uses in these tests; the availability, state, command and result topics
   * all hang off it.
   */
  private static final String BASE="zenvaria/tablet/t1";
  private ServiceController<ControlService> service;
  /**
   * Going by the asserted prefixes, each entry reads as topic, a space and the payload, with "
   * retained" appended when the broker delivered it as retained.
   */
  private final List<String> seen=new CopyOnWriteArrayList<>();
  @Before public void keyStore(){AndroidKeyStoreStandIn.register();}
  @After public void stopService(){stop(service);}

  /**
   * Static because ControlService.mqtt is a static field; the null check covers the time before
   * the service has built a bridge.
   */
  private static boolean connected(){return waitFor(()->ControlService.mqtt!=null&&ControlService.mqtt.connected,15000);}
  private boolean seen(String prefix){return waitFor(()->seen.stream().anyMatch(m->m.startsWith(prefix)),15000);}
  /**
   * QoS 1 makes the broker acknowledge each publish; retained asks the broker to keep the payload
   * for later subscribers, which the command test relies on.
   */
  private static void send(MqttClient client,String topic,String text,boolean retained)throws Exception{MqttMessage m=new MqttMessage(text.getBytes(StandardCharsets.UTF_8));m.setQos(1);m.setRetained(retained);client.publish(topic,m);}

  @Test public void theBridgeAnnouncesItselfKeepsStateRetainedAndSaysOfflineOnClose()throws Exception{
    try(Broker broker=new Broker()){
      enableMqtt(broker.port,""); service=startRequestedService();
      assertTrue(connected());
      broker.subscribe(BASE+"/#",seen);
      // The subscription is made after connecting, so the online announcement can only be seen
      // because it is retained.
      assertTrue(seen(BASE+"/availability online retained"));
      assertTrue(seen(BASE+"/state {\"ok\":true"));
      // A late subscriber still gets the state: it is retained.
      List<String> late=new CopyOnWriteArrayList<>(); broker.subscribe(BASE+"/state",late);
      assertTrue(waitFor(()->late.stream().anyMatch(m->m.startsWith(BASE+"/state {")&&m.endsWith(" retained")),15000));
      // Nulled so the @After hook gets null instead of the destroyed controller; destroying the
      // service must leave "offline" on availability.
      service.destroy(); service=null;
      assertTrue(seen(BASE+"/availability offline"));
    }
  }

  @Test public void theBridgeLogsInWithTheStoredPasswordAndReportsARefusedOne()throws Exception{
    // mosquitto_passwd -b writes user tablet into a password file; the space in the password
    // checks that it survives storage and encryption intact.
    File users=temp(".users"); run("/usr/bin/mosquitto_passwd","-b",users.getPath(),"tablet","pa55 word");
    try(Broker broker=new Broker(freePort(),"allow_anonymous false\npassword_file "+users+"\n")){
      enableMqtt(broker.port,"");
      // The password is stored encrypted, so the bridge has to decrypt it before it logs in.
      MqttPreferences.get(app()).edit().putString("username","tablet").putString("password",MqttPreferences.encrypt("pa55 word")).commit();
      service=startRequestedService();
      assertTrue(connected());
      stop(service);
      // Anonymous login is off, so with the wrong password the bridge's status must begin with
      // "Брокер отклонил" (the broker refused).
      MqttPreferences.get(app()).edit().putString("password",MqttPreferences.encrypt("wrong")).commit();
      service=startRequestedService();
      assertTrue(waitFor(()->ControlService.mqtt.status.startsWith("Брокер отклонил"),15000));
    }
  }

  @Test public void theBridgeConnectsOverTlsToABrokerItsTrustStoreVouchesFor()throws Exception{
    File key=temp(".key"),cert=temp(".pem"),trust=temp(".p12");
    // Self-signed certificate for localhost with a matching subjectAltName, valid two days; -nodes
    // leaves the key without a passphrase so mosquitto can read it.
    run("openssl","req","-x509","-newkey","rsa:2048","-nodes","-days","2","-subj","/CN=localhost","-addext","subjectAltName=DNS:localhost","-keyout",key.getPath(),"-out",cert.getPath());
    KeyStore store=KeyStore.getInstance("PKCS12"); store.load(null,null);
    try(FileInputStream in=new FileInputStream(cert)){store.setCertificateEntry("broker",CertificateFactory.getInstance("X.509").generateCertificate(in));}
    try(FileOutputStream out=new FileOutputStream(trust)){store.store(out,"trust".toCharArray());}
    // The JVM default trust store now holds just the broker's certificate, letting the bridge
    // verify the self-signed broker through default trust.
    System.setProperty("javax.net.ssl.trustStore",trust.getPath()); System.setProperty("javax.net.ssl.trustStorePassword","trust"); System.setProperty("javax.net.ssl.trustStoreType","PKCS12");
    try(Broker broker=new Broker(freePort(),"allow_anonymous true\ncertfile "+cert+"\nkeyfile "+key+"\n")){
      enableMqtt(broker.port,"");
      MqttPreferences.get(app()).edit().putString("host","localhost").putBoolean("tls",true).commit();
      service=startRequestedService();
      assertTrue(connected());
      assertEquals("ssl://localhost:"+broker.port,ControlService.mqtt.config.uri());
    }finally{System.clearProperty("javax.net.ssl.trustStore");}
  }

  @Test public void commandsAnswerOnResultAndRetainedUnknownOrTooManyAreSkipped()throws Exception{
    try(Broker broker=new Broker()){
      MqttClient controller=broker.subscribe(BASE+"/result",seen);
      // A command kept on the broker reaches the bridge as retained when it subscribes.
      send(controller,BASE+"/command","screen_off",true);
      enableMqtt(broker.port,""); service=startRequestedService();
      assertTrue(connected());
      assertTrue(waitFor(()->ControlService.mqtt.history().contains("Сохранённая команда пропущена"),15000));
      send(controller,BASE+"/command","status",false);
      assertTrue(seen(BASE+"/result {\"ok\":true"));
      send(controller,BASE+"/command","reboot",false);
      assertTrue(waitFor(()->ControlService.mqtt.history().contains("Неизвестная MQTT-команда"),15000));
      // Only status answered; the skipped retained command and the unknown reboot ("Неизвестная
      // MQTT-команда") put nothing on result.
      assertEquals(1,seen.size());
      // One answer is already in seen and 31 more commands go out, yet only 30 results arrive and
      // history records the limit exceeded ("превышен лимит"), so at least two are dropped.
      for(int i=0;i<31;i++)send(controller,BASE+"/command","status",false);
      assertTrue(waitFor(()->ControlService.mqtt.history().contains("превышен лимит"),20000));
      assertEquals(30,seen.size());
    }
  }

  @Test public void theExtraSubscriptionIsKeptInTheHistory()throws Exception{
    try(Broker broker=new Broker()){
      enableMqtt(broker.port,"home/sensors/#"); service=startRequestedService();
      assertTrue(connected());
      // The client returned by subscribe is used only to publish; the extra subscription
      // home/sensors/# matches the kitchen topic, and history holds topic and payload split by a
      // newline.
      send(broker.subscribe("unused",seen),"home/sensors/kitchen","21.5",false);
      assertTrue(waitFor(()->ControlService.mqtt.history().contains("Получено: home/sensors/kitchen\n21.5"),15000));
    }
  }

  @Test public void theBridgeReconnectsAndANewOneWaitsForTheOld()throws Exception{
    int port=freePort();
    Broker broker=new Broker(port,"allow_anonymous true\n");
    enableMqtt(port,""); service=startRequestedService();
    assertTrue(connected());
    MqttBridge old=ControlService.mqtt;
    // Closed by hand instead of try-with-resources because the broker is started again on the same
    // port.
    broker.close();
    assertTrue(waitFor(()->!old.connected,15000));
    try(Broker again=new Broker(port,"allow_anonymous true\n")){
      // The old bridge reconnects by itself once the broker is back, given 20000 ms.
      assertTrue(waitFor(()->old.connected,20000));
      // Passing old as the last argument makes next wait for it: next stays disconnected for 1500
      // ms while old is open and connects only after old.close().
      MqttBridge next=new MqttBridge(MqttPreferences.config(app()),new MqttBridge.Listener(){
        @Override public String state(){return "{}";}
        @Override public String command(String command){return "{}";}
      },old);
      next.start(); sleep(1500);
      assertFalse(next.connected);
      old.close();
      assertTrue(waitFor(()->next.connected,15000));
      // After close, awaitStopped(5000) must report true.
      next.close(); assertTrue(next.awaitStopped(5000));
    }
  }
}
