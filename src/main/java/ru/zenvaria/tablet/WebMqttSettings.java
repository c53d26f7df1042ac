package ru.zenvaria.tablet;

import java.net.URLDecoder;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

public final class WebMqttSettings {
  private static final Set<String> FIELDS=new HashSet<>(Arrays.asList("enabled","host","port","tls","username","password",
      "password_action","client_id","base","subscription","commands","boot"));
  private final Map<String,String> fields=new HashMap<>();

  public WebMqttSettings(String body){
    try{
      // The -1 limit keeps trailing empty items, so a body like "a=1&" is rejected instead of
      // silently trimmed.
      for(String item:body.split("&",-1)){
        int separator=item.indexOf('=');
        // An index below 1 means either no '=' or an empty name such as "=x".
        if(separator<1) throw new IllegalArgumentException();
        String name=URLDecoder.decode(item.substring(0,separator),"UTF-8");
        String value=URLDecoder.decode(item.substring(separator+1),"UTF-8");
        // A put returning non-null means the field appeared twice.
        if(!FIELDS.contains(name)||fields.put(name,value)!=null) throw new IllegalArgumentException();
      }
      if(!fields.keySet().equals(FIELDS)) throw new IllegalArgumentException();
      for(String key:new String[]{"enabled","tls","commands","boot"})
        if(!Arrays.asList("true","false").contains(get(key))) throw new IllegalArgumentException();
      if(!Arrays.asList("keep","replace","clear").contains(get("password_action"))) throw new IllegalArgumentException();
      // Only "replace" may carry a password, and it must be non-empty; "keep" and "clear" require
      // an empty one, so "clear" later yields a zero-length password.
      if(get("password_action").equals("replace")==get("password").isEmpty()) throw new IllegalArgumentException();
      if(!get("port").matches("[0-9]{1,5}")) throw new IllegalArgumentException();
    }catch(Exception e){throw new IllegalArgumentException("Проверьте поля формы MQTT и действие с паролем.");}
  }

  public String get(String key){return fields.get(key);}
  public boolean flag(String key){return "true".equals(get(key));}
  /**
   * With "keep" the caller's current password is cloned; this temporary array is zeroed once the
   * constructor returns.
   */
  public MqttConfig config(char[] currentPassword){char[] password="keep".equals(get("password_action"))?currentPassword.clone():get("password").toCharArray();
    try{return new MqttConfig(get("host"),Integer.parseInt(get("port")),flag("tls"),get("client_id"),get("username"),password,
        get("base"),get("subscription"),flag("commands"));}finally{Arrays.fill(password,'\0');}
  }
}
