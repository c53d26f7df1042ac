/*
 * One MQTT connection's settings, checked when built: a constructor that returns has a host, port,
 * client id, base topic and subscription that a broker can take. A refusal is an
 * IllegalArgumentException whose message is the Russian text shown to the user. The password is
 * the constructor's own copy, which its users zero when they are done.
 */
package ru.zenvaria.tablet;

import java.nio.charset.StandardCharsets;

public final class MqttConfig {
  public final String host,clientId,username,base,subscription;
  public final int port;
  public final boolean tls,commands;
  public final char[] password;

  public MqttConfig(String host,int port,boolean tls,String clientId,String username,char[] password,String base,String subscription,boolean commands){
    // Host names of dot-separated labels (IPv4 literals among them), at most 253 characters.
    if(host.length()>253||!host.matches("[A-Za-z0-9]([A-Za-z0-9-]{0,61}[A-Za-z0-9])?(\\.[A-Za-z0-9]([A-Za-z0-9-]{0,61}[A-Za-z0-9])?)*"))
      throw new IllegalArgumentException("Укажите адрес брокера MQTT: имя хоста или IP-адрес.");
    if(port<1||port>65535) throw new IllegalArgumentException("Порт MQTT должен быть от 1 до 65535.");
    // MQTT 3.1.1 obliges every broker to take 1 to 23 letters and digits.
    if(!clientId.matches("[0-9A-Za-z]{1,23}")) throw new IllegalArgumentException("Идентификатор клиента: от 1 до 23 латинских букв и цифр.");
    if(!topic(base)) throw new IllegalArgumentException("Базовый топик не может быть пустым и содержать +, # или нулевой символ.");
    if(!subscription.isEmpty()&&!filter(subscription))
      throw new IllegalArgumentException("Подписка должна быть фильтром MQTT: + занимает весь уровень, # только последний.");
    this.host=host;this.port=port;this.tls=tls;this.clientId=clientId;this.username=username;
    this.password=password.clone();this.base=base;this.subscription=subscription;this.commands=commands;
  }

  /** A topic name that may be published: no wildcard or NUL, 1 to 65535 UTF-8 bytes. */
  public static boolean topic(String topic){return topic!=null&&!topic.isEmpty()&&topic.indexOf('+')<0&&topic.indexOf('#')<0&&topic.indexOf('\0')<0&&topic.getBytes(StandardCharsets.UTF_8).length<=65535;}

  /** A topic filter: each wildcard is a whole level, and # only the last one. */
  private static boolean filter(String filter){
    if(filter.indexOf('\0')>=0||filter.getBytes(StandardCharsets.UTF_8).length>65535) return false;
    String[] levels=filter.split("/",-1);
    for(int i=0;i<levels.length;i++){String level=levels[i];
      if(level.equals("#")?i!=levels.length-1:!level.equals("+")&&(level.indexOf('+')>=0||level.indexOf('#')>=0)) return false;}
    return true;
  }

  public String uri(){return (tls?"ssl://":"tcp://")+host+":"+port;}
}
