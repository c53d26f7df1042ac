/*
 * Keeps one MQTT connection alive on a daemon worker thread and reconnects with growing delays
 * after any failure. Outgoing publishes from other threads and incoming broker messages share one
 * bounded queue, and only the worker drains it. The worker also publishes retained state every 30
 * seconds and runs whitelisted commands under a rate limit. A bridge that replaces an older one
 * waits for the older one to stop before connecting. close() stops the worker, and awaitStopped()
 * waits for it to finish.
 */
package ru.zenvaria.tablet;

import java.nio.ByteBuffer;
import java.nio.charset.CharacterCodingException;
import java.nio.charset.CodingErrorAction;
import java.nio.charset.StandardCharsets;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.eclipse.paho.client.mqttv3.IMqttDeliveryToken;
import org.eclipse.paho.client.mqttv3.MqttCallback;
import org.eclipse.paho.client.mqttv3.MqttClient;
import org.eclipse.paho.client.mqttv3.MqttConnectOptions;
import org.eclipse.paho.client.mqttv3.MqttException;
import org.eclipse.paho.client.mqttv3.MqttMessage;
import org.eclipse.paho.client.mqttv3.persist.MemoryPersistence;

public final class MqttBridge implements AutoCloseable {
    public interface Listener { String state(); String command(String command); }

    public final MqttConfig config; private final Listener listener; private volatile MqttClient client;
    /**
     * previous is the bridge being replaced; run() waits for it so two connections never overlap.
     * The queue holds 32 items in both directions, and offers fail instead of blocking when it is
     * full.
     */
    private MqttBridge previous; private final ArrayBlockingQueue<Item> queue=new ArrayBlockingQueue<>(32);
    /**
     * history keeps the newest log entry first, at most 8 of them. commands holds nanoTime stamps
     * of the commands accepted in the last 10 seconds.
     */
    private final ArrayDeque<String> history=new ArrayDeque<>(); private final ArrayDeque<Long> commands=new ArrayDeque<>();
    private final CountDownLatch stopped=new CountDownLatch(1);
    /**
     * nextState is the nanoTime deadline for the next state publish; lowering it makes the worker
     * publish sooner.
     */
    private volatile boolean closed; private volatile long nextState; public volatile boolean connected; public volatile String status="Остановлено";
    private Thread thread;

    public MqttBridge(MqttConfig c, Listener l, MqttBridge p){this.config=c;listener=l;previous=p;}
    /**
     * The worker compares System.nanoTime() against this deadline, so resetting it makes the next
     * loop pass publish state.
     */
    public void requestState(){nextState=0;}

    public synchronized void start(){
        // Starting is one-time only: a second call, or a call after close(), does nothing.
        if(thread!=null||closed)return;
        thread=new Thread(this::run,"zenvaria-mqtt"); thread.setDaemon(true); thread.start();
    }

    public boolean publish(String topic,String text,boolean retain){
        // The size limit counts UTF-8 bytes, so 2100 Cyrillic characters (4200 bytes) are refused.
        // The four topics the bridge manages itself cannot be published by callers.
        if(closed||!connected||!MqttConfig.topic(topic)||text==null||text.getBytes(StandardCharsets.UTF_8).length>4096
                ||topic.equals(config.base+"/state")||topic.equals(config.base+"/availability")||topic.equals(config.base+"/result")||topic.equals(config.base+"/command"))return false;
        return queue.offer(new Item(topic,text,false,retain,false));
    }
    public synchronized String history(){return String.join("\n\n",history);}
    private synchronized void log(String s){history.addFirst(s.length()>700?s.substring(0,700)+"…":s); while(history.size()>8)history.removeLast();}

    private void run(){
        // The old bridge gets up to 20 s to stop. The reference is dropped so the old bridge can
        // be collected. Retry delays start at 2 s.
        try{MqttBridge old=previous; previous=null; if(old!=null&&!old.stopped.await(20,TimeUnit.SECONDS)){status="Предыдущее соединение ещё закрывается. Повторите сохранение настроек.";return;} long retry=2;
            while(!closed){MqttClient c=null; try{status="Подключение…";queue.clear();
                c=new MqttClient(config.uri(),config.clientId,new MemoryPersistence()); client=c; c.setTimeToWait(10000);
                c.setCallback(new MqttCallback(){@Override public void connectionLost(Throwable t){connected=false;if(!closed)status="Соединение потеряно. Повторное подключение…";}
                    // This callback runs on the client's own thread. Oversized or malformed UTF-8
                    // payloads are rejected and logged, and offer() never blocks the client.
                    @Override public void messageArrived(String topic,MqttMessage message){if(closed)return;if(message.getPayload().length>4096){log("Получено слишком большое сообщение; предел 4096 байт.");return;}try{String t=StandardCharsets.UTF_8.newDecoder().onMalformedInput(CodingErrorAction.REPORT).onUnmappableCharacter(CodingErrorAction.REPORT).decode(ByteBuffer.wrap(message.getPayload())).toString();if(!queue.offer(new Item(topic,t,true,message.isRetained(),message.isDuplicate())))log("Входящая очередь заполнена; сообщение пропущено.");}catch(CharacterCodingException e){log("Пропущено сообщение: требуется текст UTF-8.");}}
                    @Override public void deliveryComplete(IMqttDeliveryToken t){} });
                // Automatic reconnect is off because this loop does its own reconnecting with
                // backoff.
                MqttConnectOptions o=new MqttConnectOptions(); o.setMqttVersion(MqttConnectOptions.MQTT_VERSION_3_1_1); o.setCleanSession(true); o.setAutomaticReconnect(false);
                o.setConnectionTimeout(8); o.setKeepAliveInterval(30); o.setHttpsHostnameVerificationEnabled(true);
                // The retained "offline" will marks the device unavailable if the connection drops
                // without a clean disconnect.
                if(!config.username.isEmpty()){o.setUserName(config.username); o.setPassword(config.password);} o.setWill(config.base+"/availability","offline".getBytes(StandardCharsets.UTF_8),1,true);
                // If close() happened during connect, the return still runs the finally block,
                // which publishes "offline" because closed is now true.
                c.connect(o); if(closed)return;
                List<String> subs=new ArrayList<>(); if(config.commands)subs.add(config.base+"/command"); if(!config.subscription.isEmpty()&&!subs.contains(config.subscription))subs.add(config.subscription);
                // "online" is sent before connected becomes true, so callers' publish() calls are
                // refused until the subscriptions and availability are in place.
                if(!subs.isEmpty()){int[] qos=new int[subs.size()];Arrays.fill(qos,1);c.subscribe(subs.toArray(new String[0]),qos);} send(config.base+"/availability","online",true);
                connected=true;status="Подключено";retry=2;nextState=0;
                // The 300 ms poll lets the loop notice closed, lost connections and the state
                // deadline even when nothing is queued.
                while(!closed&&c.isConnected()){Item item=queue.poll(300,TimeUnit.MILLISECONDS);if(item!=null)handle(item);long now=System.nanoTime();if(now>=nextState){send(config.base+"/state",listener.state(),true);nextState=now+TimeUnit.SECONDS.toNanos(30);} }
            }catch(InterruptedException e){if(!closed)status="Соединение прервано.";}catch(Exception e){if(!closed)status=describe(e);}finally{connected=false;queue.clear();cleanup(c,closed);client=null;}
            // The delay doubles on each failure up to 60 s: 2, 4, 8, 16, 32, 60, 60… close()
            // interrupts the sleep, which ends the outer loop.
            if(!closed){Thread.sleep(retry*1000L);retry=Math.min(retry*2,60);} }
        }catch(InterruptedException e){Thread.currentThread().interrupt();}finally{connected=false;queue.clear();Arrays.fill(config.password,'\0');if(closed)status="Остановлено";stopped.countDown();}
    }

    private void handle(Item item)throws MqttException{
        // Items older than 10 seconds are dropped, so a slow reconnect never replays stale
        // commands or publishes.
        if(closed||System.nanoTime()-item.created>TimeUnit.SECONDS.toNanos(10))return;
        if(!item.inbound){send(item.topic,item.text,item.retained);log("Отправлено (брокер подтвердил): "+item.topic+"\n"+item.text);return;}
        // The checks run in order: retained, duplicate, unknown, then a sliding window of 30
        // commands per 10 s. If 30 commands arrive within 4 s, the 31st is refused until the
        // oldest is more than 10 s old. State is pushed 2 s after each result.
        if(item.topic.equals(config.base+"/command")){if(config.commands){String cmd=item.text.trim(); if(item.retained){log("Сохранённая команда пропущена (retain).");return;} if(item.duplicate){log("Повторная доставка команды пропущена (DUP).");return;} if(!validCommand(cmd)){log("Неизвестная MQTT-команда; действие не выполнялось.");return;} long now=System.nanoTime();while(!commands.isEmpty()&&now-commands.peekFirst()>TimeUnit.SECONDS.toNanos(10))commands.removeFirst();if(commands.size()>=30){log("Команда пропущена: превышен лимит 30 за 10 секунд.");return;}commands.addLast(now);String result=listener.command(cmd);if(!closed){send(config.base+"/result",result,false);log("Команда: "+cmd+"\n"+result);nextState=System.nanoTime()+TimeUnit.SECONDS.toNanos(2);}}}
        else log("Получено"+(item.retained?" (retain)":"")+": "+item.topic+"\n"+item.text);
    }

    /**
     * Match is exact and case-sensitive; callers trim the command first.
     */
    public static boolean validCommand(String command){return Arrays.asList("zenvaria","loxone","screen_on","screen_off","status").contains(command);}

    /**
     * Throwing once closed ends the worker's inner loop and skips client.publish.
     */
    private void send(String topic,String payload,boolean retain)throws MqttException{if(closed)throw new MqttException(MqttException.REASON_CODE_CLIENT_CLOSED);MqttMessage m=new MqttMessage(payload.getBytes(StandardCharsets.UTF_8));m.setQos(1);m.setRetained(retain);client.publish(topic,m);}    
    /**
     * Each step has its own try, so a failure in the graceful offline publish still leads to the
     * forced disconnect and close().
     */
    private void cleanup(MqttClient c,boolean gracefulOffline){if(c==null)return;try{c.setTimeToWait(1500);if(gracefulOffline&&c.isConnected()){MqttMessage offline=new MqttMessage("offline".getBytes(StandardCharsets.UTF_8));offline.setQos(1);offline.setRetained(true);c.publish(config.base+"/availability",offline);c.disconnect(500);}}catch(Exception ignored){} try{if(c.isConnected())c.disconnectForcibly(0,500,false);}catch(Exception ignored){}try{c.close(true);}catch(Exception ignored){}}
    private static String describe(Exception e){ if(e instanceof MqttException){int code=((MqttException)e).getReasonCode(); if(code==MqttException.REASON_CODE_FAILED_AUTHENTICATION||code==MqttException.REASON_CODE_NOT_AUTHORIZED) return "Брокер отклонил логин или доступ. Проверьте настройки и ACL.";} return "Нет соединения. Проверьте адрес, порт, сеть и сертификат TLS. Повторяем подключение…";}
    /**
     * close() interrupts the worker to wake its poll or sleep. If the worker never started, it
     * releases the latch itself so awaitStopped() returns.
     */
    public boolean awaitStopped(long timeout)throws InterruptedException{return stopped.await(timeout,TimeUnit.MILLISECONDS);} public void close(){closed=true;connected=false;queue.clear();Thread t=thread;if(t!=null)t.interrupt();else stopped.countDown();}

    /**
     * created feeds the 10-second staleness check in handle().
     */
    private static final class Item{ final long created=System.nanoTime(); final String topic,text; final boolean inbound,retained,duplicate; Item(String topic,String text,boolean inbound,boolean retained,boolean duplicate){this.topic=topic;this.text=text;this.inbound=inbound;this.retained=retained;this.duplicate=duplicate;}}
}
