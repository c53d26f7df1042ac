/*
 * Opens the private "http_control" preferences file and keeps a per-install access key in it. The
 * key is made once from 32 random bytes written as 64 lowercase hex characters, then reused on
 * every later call.
 */
package ru.zenvaria.tablet;

import android.content.Context;
import android.content.SharedPreferences;

import java.security.SecureRandom;
import java.util.Locale;

public final class ControlPreferences {
  public static final String VERSION="1.4.1";
  public static final String LOXONE="com.loxone.kerberos";
  public static SharedPreferences get(Context c){return c.getSharedPreferences("http_control",Context.MODE_PRIVATE);} 
  public static synchronized String token(Context c){
    // Only a stored value of exactly 64 characters is reused; a missing or shorter value makes a
    // new key.
    SharedPreferences p=get(c); String t=p.getString("key",""); if(t.length()==64)return t;
    // x&255 turns a signed byte into 0–255, so -1 is written as "ff", not "ffffffff".
    byte[] b=new byte[32]; new SecureRandom().nextBytes(b); StringBuilder s=new StringBuilder(); for(byte x:b)s.append(String.format(Locale.ROOT,"%02x",x&255));
    // commit() writes synchronously, so the key is stored before it is returned.
    t=s.toString(); p.edit().putString("key",t).commit(); return t;
  }
}
