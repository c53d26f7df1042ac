package ru.zenvaria.tablet;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;
import static ru.zenvaria.tablet.Harness.*;

import android.os.Looper;

import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;
import ru.zenvaria.tablet.stubs.AndroidKeyStoreStandIn;

/** The one-time web setup from a PC browser (jobs E1 to E5) through ControlService serving real HTTP. */
@RunWith(RobolectricTestRunner.class)
public class WebSetupTest {
  /**
   * The service under test and the HTTP port it listens on, both set afresh in start for each
   * test.
   */
  private ServiceController<ControlService> service;
  private int port;
  @Before public void start()throws Exception{AndroidKeyStoreStandIn.register();port=enableHttp();service=startRequestedService();}
  @After public void stopService(){stop(service);}

  /** A call as setup.js makes it: the setup header, the page's Origin on POST, and the session once it has one. */
  private Response setup(String method,String path,String type,String body,String session)throws Exception{
    List<String> headers=new ArrayList<>(List.of("X-ZenvaRia-Setup: 1"));
    // Only POST carries an Origin, built from the tablet IP and this port; the key test shows that
    // a POST without it is refused with origin_denied even when the code is right.
    if(method.equals("POST"))headers.add("Origin: http://"+IP+":"+port);
    if(type!=null)headers.add("Content-Type: "+type);
    // A null session makes an unpaired call, as key does for /setup/key.
    if(session!=null)headers.add("X-ZenvaRia-Session: "+session);
    return request(port,method,path,body,headers.toArray(new String[0]));
  }
  /**
   * Posts the pairing code as the raw text body, with no session.
   */
  private Response key(String code)throws Exception{return setup("POST","/setup/key","text/plain;charset=UTF-8",code,null);}
  /** PC access opened on the tablet and its code entered on the page. */
  private String pair()throws Exception{return key(ControlService.webPairing.open(ControlPreferences.token(app()))).json().getString("session");}
  private Response save(String session,String... changes)throws Exception{
    Map<String,String> f=new LinkedHashMap<>();
    String[] defaults={"enabled","true","host","127.0.0.1","port","1883","tls","false","username","home","password","","password_action","keep",
        "client_id","tablet1","base","zenvaria/tablet/t1","subscription","","commands","true","boot","true"};
    // The map keeps insertion order, so a change overwrites a default's value in place instead of
    // adding a second key, and a key not among the defaults is appended at the end.
    for(int i=0;i<defaults.length;i+=2)f.put(defaults[i],defaults[i+1]);
    for(int i=0;i<changes.length;i+=2)f.put(changes[i],changes[i+1]);
    StringBuilder body=new StringBuilder();
    // Values are URL-encoded as UTF-8, so a space becomes + and Cyrillic letters become %-escaped
    // bytes; keys go unencoded, which the fixed field names allow.
    for(var e:f.entrySet())body.append(body.length()>0?"&":"").append(e.getKey()).append('=').append(URLEncoder.encode(e.getValue(),StandardCharsets.UTF_8));
    return setup("POST","/setup/mqtt","application/x-www-form-urlencoded;charset=UTF-8",body.toString(),session);
  }

  /**
   * The same English page showing version 1.4.1 is expected at all three paths, and setup.js must
   * reference the /setup/key endpoint.
   */
  @Test public void thePageIsServedWithItsLanguageVersionAndFiles()throws Exception{
    for(String path:new String[]{"/","/setup","/setup/"}){
      Response page=request(port,"GET",path,null);
      assertEquals(200,page.status());
      assertTrue(page.head().contains("Content-Type: text/html"));
      assertTrue(page.body().contains("<html lang=\"en\">"));
      assertTrue(page.body().contains("ver. 1.4.1"));
    }
    assertTrue(request(port,"GET","/setup.css",null).head().contains("Content-Type: text/css"));
    Response script=request(port,"GET","/setup.js",null);
    assertTrue(script.head().contains("Content-Type: text/javascript"));
    assertTrue(script.body().contains("/setup/key"));
  }

  @Test public void theTabletsCodeGivesTheKeyWrongCodesLockAndCodesExpire()throws Exception{
    String code=ControlService.webPairing.open(ControlPreferences.token(app()));
    assertEquals("origin_denied",request(port,"POST","/setup/key",code,"X-ZenvaRia-Setup: 1","Content-Type: text/plain;charset=UTF-8").json().getString("error"));
    // Picks a code that differs from the real one, so the 401 cannot come from a lucky match.
    String wrong=code.equals("000000")?"000001":"000000";
    assertEquals(401,key(wrong).status());
    JSONObject json=key(code).json();
    String token=ControlPreferences.token(app());
    assertEquals(token,json.getString("key"));
    assertEquals("X-ZenvaRia-Key: "+token,json.getString("header"));
    assertEquals(IP,json.getString("allowed_ip"));
    assertEquals(port,json.getInt("port"));
    assertTrue(ControlService.webPairing.authorized(json.getString("session")));
    // Reopening issues a fresh code; after it four wrong tries each answer invalid_code and the
    // fifth answers 429 setup_locked.
    ControlService.webPairing.open(token);
    for(int i=1;i<5;i++)assertEquals("invalid_code",key(wrong).json().getString("error"));
    Response locked=key(wrong);
    assertEquals(429,locked.status()); assertEquals("setup_locked",locked.json().getString("error"));
    // A WebSetupSession with a hand-driven nanosecond clock: once five minutes have passed since
    // opening, redeeming the code reports setup_closed.
    long[] now={0}; WebSetupSession session=new WebSetupSession(()->now[0]);
    String late=session.open(token); now[0]=TimeUnit.MINUTES.toNanos(5);
    assertEquals("setup_closed",session.redeem(late).status);
  }

  @Test public void mqttSettingsAreReadWithoutThePasswordAndSavedWithItEncrypted()throws Exception{
    String session=pair();
    JSONObject read=setup("GET","/setup/mqtt",null,null,session).json();
    String id=MqttPreferences.id(app());
    // With nothing saved yet, the read shows port 8883 with TLS and a base topic built from the
    // tablet's MQTT id, and it has no password field at all.
    assertEquals(8883,read.getInt("port")); assertTrue(read.getBoolean("tls"));
    assertEquals("zenvaria/tablet/"+id,read.getString("base"));
    assertFalse(read.getBoolean("password_saved")); assertFalse(read.has("password"));
    Response saved=save(session,"password_action","replace","password","s3cret пароль");
    assertEquals(saved.body(),200,saved.status());
    String stored=MqttPreferences.get(app()).getString("password","");
    // The stored preference is non-empty and lacks the plaintext, while config turns it back into
    // the exact characters, Cyrillic included.
    assertFalse(stored.isEmpty()); assertFalse(stored.contains("s3cret"));
    assertArrayEquals("s3cret пароль".toCharArray(),MqttPreferences.config(app()).password);
    assertTrue(ControlPreferences.get(app()).getBoolean("boot",false));
    // The session is closed and the service restarts with the new settings.
    assertEquals(401,setup("GET","/setup/mqtt",null,null,session).status());
    // Idling the main looper runs the posted work, after which the next started service is
    // expected to be ControlService.
    shadowOf(Looper.getMainLooper()).idle();
    assertEquals(ControlService.class.getName(),nextService().getComponent().getClassName());
    // The save closed the old session, so each further save pairs again; with keep the stored
    // ciphertext stays exactly the same, and clear leaves an empty password.
    session=pair();
    assertTrue(setup("GET","/setup/mqtt",null,null,session).json().getBoolean("password_saved"));
    assertEquals(200,save(session,"username","other").status());
    assertEquals(stored,MqttPreferences.get(app()).getString("password",""));
    MqttConfig kept=MqttPreferences.config(app());
    assertEquals("other",kept.username); assertArrayEquals("s3cret пароль".toCharArray(),kept.password);
    assertEquals(200,save(pair(),"password_action","clear").status());
    assertEquals(0,MqttPreferences.password(app()).length);
  }

  @Test public void invalidMqttSettingsAreRefusedWithTheReason()throws Exception{
    String session=pair();
    // Each case sets one bad field and gives text expected in the Russian reason; password_action
    // replace with the default empty password is refused as well.
    String[][] cases={{"host","broker host","адрес брокера"},{"port","65536","Порт MQTT"},{"client_id","tablet-1","Идентификатор клиента"},
        {"base","home/+/tablet","Базовый топик"},{"subscription","home/#/x","Подписка"},{"password_action","replace","паролем"}};
    for(String[] c:cases){Response r=save(session,c[0],c[1]);
      assertEquals(c[0]+"="+c[1],400,r.status()); assertEquals("invalid_settings",r.json().getString("error")); assertTrue(r.json().getString("message").contains(c[2]));}
    // A subscription with + inside and # as its last level is accepted, unlike # in the middle.
    assertEquals(200,save(session,"subscription","home/+/temp/#").status());
  }

  @Test public void closingEndsTheSession()throws Exception{
    String session=pair();
    // Closing takes only the session header and no body.
    assertEquals(200,setup("POST","/setup/close",null,null,session).status());
    assertEquals("setup_closed",setup("GET","/setup/mqtt",null,null,session).json().getString("error"));
  }
}
